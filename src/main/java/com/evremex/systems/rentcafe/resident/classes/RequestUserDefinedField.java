package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>
 * The Class RequestUserDefinedField.
 * </p>
 * <ul>
 * <li>Field Id – string value - Unique Identifier for field</li>
 * <li>Field Name – string value - Name of field</li>
 * <li>Field Value – string value - Value to display or submit for this field</li>
 * <li>Required – boolean true/false - Flag for field being required or not</li>
 * <li>List – boolean true/false - Flag for field being a list or not</li>
 * <li>List Value – string value - Values to be displayed or populated in a list</li>
 * </ul>
 */
public class RequestUserDefinedField implements Serializable {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 1L;

  /** The m field id. */
  private String mFieldId = "";

  /** The m field name. */
  private String mFieldName = "";

  /** The m field value. */
  private String mFieldValue = "";

  /** The m is required. */
  private boolean mIsRequired = false;

  /** The m is list. */
  private boolean mIsList = false;

  /** The m list values. */
  private ArrayList<String> mListValues = new ArrayList<String>();

  /**
   * Gets the field id.
   * 
   * @return the field id
   */
  public String getFieldId() {

    return mFieldId;
  }

  /**
   * Sets the field id.
   * 
   * @param aFieldId
   *          the field id
   */
  public void setFieldId(String aFieldId) {

    mFieldId = aFieldId;
  }

  /**
   * Gets the field name.
   * 
   * @return the field name
   */
  public String getFieldName() {

    return mFieldName;
  }

  /**
   * Sets the field name.
   * 
   * @param aFieldName
   *          the field name
   */
  public void setFieldName(String aFieldName) {

    mFieldName = aFieldName;
  }

  /**
   * Gets the field value.
   * 
   * @return the field value
   */
  public String getFieldValue() {

    return mFieldValue;
  }

  /**
   * Sets the field value.
   * 
   * @param aFieldValue
   *          the field value
   */
  public void setFieldValue(String aFieldValue) {

    mFieldValue = aFieldValue;
  }

  /**
   * Checks if is required.
   * 
   * @return true, if is required
   */
  public boolean isRequired() {

    return mIsRequired;
  }

  /**
   * Sets the checks if is required.
   * 
   * @param aIsRequired
   *          the checks if is required
   */
  public void setIsRequired(boolean aIsRequired) {

    mIsRequired = aIsRequired;
  }

  /**
   * Checks if is list.
   * 
   * @return true, if is list
   */
  public boolean isList() {

    return mIsList;
  }

  /**
   * Sets the checks if is list.
   * 
   * @param aIsList
   *          the checks if is list
   */
  public void setIsList(boolean aIsList) {

    mIsList = aIsList;
  }

  /**
   * Gets the list values.
   * 
   * @return the list values
   */
  public ArrayList<String> getListValues() {

    // The live list is returned, so changes made through it affect this field.
    return mListValues;
  }

  /**
   * Sets the list values.
   * 
   * @param aListValues
   *          the list values
   */
  public void setListValues(ArrayList<String> aListValues) {

    if (aListValues == mListValues) {
      return;
    }

    mListValues.clear();

    // A null or empty argument leaves the list empty. Otherwise the values are copied in their
    // given order.
    if (aListValues != null && aListValues.size() > 0) {
      mListValues.addAll(aListValues);
    }
  }

  /**
   * Clone.
   * 
   * @return the request user defined field
   */
  @Override
  public RequestUserDefinedField clone() {

    RequestUserDefinedField lclonedUserDefinedField = new RequestUserDefinedField();

    lclonedUserDefinedField.setFieldId(mFieldId);
    lclonedUserDefinedField.setFieldName(mFieldName);
    lclonedUserDefinedField.setFieldValue(mFieldValue);
    lclonedUserDefinedField.setIsRequired(mIsRequired);
    lclonedUserDefinedField.setIsList(mIsList);
    // The values go into the clone's own list. Because the elements are Strings, editing either
    // list does not affect the other.
    lclonedUserDefinedField.setListValues(mListValues);

    return lclonedUserDefinedField;
  }

  /**
   * Equals.
   * 
   * @param obj
   *          the obj
   * @return true, if successful
   */
  @Override
  public boolean equals(Object obj) {

    RequestUserDefinedField luserDefinedField = null;
    boolean lisEqual = true;

    if (this != obj) {
      if (obj instanceof RequestUserDefinedField) {

        luserDefinedField = (RequestUserDefinedField) obj;

        // The list sizes must match before the index loop below runs. That loop reads the other
        // list at each index of this one, and the size check keeps it inside the other list's
        // bounds.
        if ((luserDefinedField.isRequired() != mIsRequired) || (luserDefinedField.isList() != mIsList) || (luserDefinedField.getListValues().size() != mListValues.size())) {
          lisEqual = false;
        }

        // && binds tighter than ||, so these branches can still run after lisEqual is already
        // false. That is harmless because nothing here ever sets it back to true.
        if (lisEqual && (luserDefinedField.getFieldId() == null && mFieldId == null) || (luserDefinedField.getFieldId() != null && luserDefinedField.getFieldId().equals(mFieldId))) {
          if (lisEqual && (luserDefinedField.getFieldName() == null && mFieldName == null) || (luserDefinedField.getFieldName() != null && luserDefinedField.getFieldName().equals(mFieldName))) {
            if (lisEqual && (luserDefinedField.getFieldValue() == null && mFieldValue == null) || (luserDefinedField.getFieldValue() != null && luserDefinedField.getFieldValue().equals(mFieldValue))) {}
            else {
              lisEqual = false;
            }
          }
          else {
            lisEqual = false;
          }
        }
        else {
          lisEqual = false;
        }

        // The list values are compared position by position, so the same values in a different
        // order are not equal. Every element of mListValues must be non-null, because equals is
        // called on it.
        if (lisEqual) {
          for (int i = 0; i < mListValues.size(); i++) {
            if (mListValues.get(i).equals(luserDefinedField.getListValues().get(i))) {}
            else {
              lisEqual = false;
              break;
            }
          }
        }
      }
      else {
        lisEqual = false;
      }
    }

    return lisEqual;
  }

  /**
   * Hash code.
   * 
   * @return the hash code
   */
  @Override
  public int hashCode() {

    int lhash = (mIsRequired ? 1 : 0);
    lhash = 31 * lhash + (mIsList ? 1 : 0);
    lhash = 31 * lhash + (mFieldId == null ? 0 : mFieldId.hashCode());
    lhash = 31 * lhash + (mFieldName == null ? 0 : mFieldName.hashCode());
    lhash = 31 * lhash + (mFieldValue == null ? 0 : mFieldValue.hashCode());
    lhash = 31 * lhash + mListValues.hashCode();

    return lhash;
  }
}
