package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>
 * The Class RequestProperty.
 * </p>
 * <ul>
 * <li>Property Id – string value - Contained in property list</li>
 * <li>Property Name – string value - Contained in property list</li>
 * <li>Unit – element for each unit</li>
 * <li>Unit Id – string value - Contained in unit list</li>
 * <li>Unit Name – string value - Contained in unit list</li>
 * <li>Occupants – element for each occupant</li>
 * <li>Occupant Id – string value - Contained in occupant list</li>
 * <li>Occupant Name – string value - Contained in occupant list</li>
 * </ul>
 */
public class RequestProperty implements Serializable {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 1L;

  /** The m property id. */
  private String mPropertyId = "";

  /** The m property name. */
  private String mPropertyName = "";

  /** The m units. */
  private ArrayList<RequestUnit> mUnits = new ArrayList<RequestUnit>();

  /**
   * Gets the property id.
   * 
   * @return the property id
   */
  public String getPropertyId() {

    return mPropertyId;
  }

  /**
   * Sets the property id.
   * 
   * @param aPropertyId
   *          the property id
   */
  public void setPropertyId(String aPropertyId) {

    mPropertyId = aPropertyId;
  }

  /**
   * Gets the property name.
   * 
   * @return the property name
   */
  public String getPropertyName() {

    return mPropertyName;
  }

  /**
   * Sets the property name.
   * 
   * @param aPropertyName
   *          the property name
   */
  public void setPropertyName(String aPropertyName) {

    mPropertyName = aPropertyName;
  }

  /**
   * Gets the units.
   * 
   * @return the units
   */
  public ArrayList<RequestUnit> getUnits() {

    // The live list is returned, so a caller that adds or removes units changes this property
    // directly.
    return mUnits;
  }

  /**
   * Sets the units.
   * 
   * @param aUnits
   *          the units
   */
  public void setUnits(ArrayList<RequestUnit> aUnits) {

    // Copies into the existing list rather than keeping the caller's list. Clearing first means
    // old units never remain, and a null argument leaves the list empty.
    if (aUnits == mUnits) {
      return;
    }
    mUnits.clear();
    if (aUnits != null) {
      mUnits.addAll(aUnits);
    }
  }

  /**
   * Clone.
   * 
   * @return the request property
   */
  @Override
  public RequestProperty clone() {

    RequestProperty lclonedProperty = new RequestProperty();

    lclonedProperty.setPropertyId(mPropertyId);
    lclonedProperty.setPropertyName(mPropertyName);
    // setUnits puts the units into the clone's own new list, but the RequestUnit objects
    // themselves are shared, so editing a unit through the clone also changes it here.
    lclonedProperty.setUnits(mUnits);

    return lclonedProperty;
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

    RequestProperty lrequestProperty = null;
    boolean lisEqual = true;

    // Test for same memory reference
    if (this != obj) {
      // Test for type equality
      if (obj instanceof RequestProperty) {

        lrequestProperty = (RequestProperty) obj;

        // Id, name and units are each compared in a null-safe way, and a mismatch anywhere makes
        // the result false. Units are compared with ArrayList.equals, which calls
        // RequestUnit.equals on each pair in order, so the same units in a different order are not
        // equal.
        if ((lrequestProperty.getPropertyId() == null && mPropertyId == null) || (lrequestProperty.getPropertyId() != null && lrequestProperty.getPropertyId().equals(mPropertyId))) {
          if ((lrequestProperty.getPropertyName() == null && mPropertyName == null) || (lrequestProperty.getPropertyName() != null && lrequestProperty.getPropertyName().equals(mPropertyName))) {
            if ((lrequestProperty.getUnits() == null && mUnits == null) || (lrequestProperty.getUnits() != null && lrequestProperty.getUnits().equals(mUnits))) {
            }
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
      }
      else {
        lisEqual = false;
      }
    }

    // Stays true when obj is this same instance. Stays true when every field matched.
    return lisEqual;
  }

  /**
   * Hash code.
   * 
   * @return the hash code
   */
  @Override
  public int hashCode() {

    int lhash = (mPropertyId == null ? 0 : mPropertyId.hashCode());
    lhash = 31 * lhash + (mPropertyName == null ? 0 : mPropertyName.hashCode());
    lhash = 31 * lhash + (mUnits == null ? 0 : mUnits.hashCode());

    return lhash;
  }
}
