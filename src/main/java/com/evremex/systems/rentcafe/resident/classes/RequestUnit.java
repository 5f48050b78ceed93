package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * The Class RequestUnit.
 * </p>
 * <ul>
 * <li>Occupants – element for each occupant</li>
 * <li>Occupant Id – string value - Contained in occupant list</li>
 * <li>Occupant Name – string value - Contained in occupant list</li>
 * </ul>
 */
public class RequestUnit implements Serializable {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 1L;

  /** The m unit id. */
  private String mUnitId = "";

  /** The m unit name. */
  private String mUnitName = "";

  /** The m occupants. */
  private HashMap<String, String> mOccupants = new HashMap<String, String>();

  /**
   * Gets the unit id.
   * 
   * @return the unit id
   */
  public String getUnitId() {

    return mUnitId;
  }

  /**
   * Sets the unit id.
   * 
   * @param aUnitId
   *          the unit id
   */
  public void setUnitId(String aUnitId) {

    mUnitId = aUnitId;
  }

  /**
   * Gets the unit name.
   * 
   * @return the unit name
   */
  public String getUnitName() {

    return mUnitName;
  }

  /**
   * Sets the unit name.
   * 
   * @param aUnitName
   *          the unit name
   */
  public void setUnitName(String aUnitName) {

    mUnitName = aUnitName;
  }

  /**
   * Gets the occupants.
   * 
   * @return the occupants
   */
  public HashMap<String, String> getOccupants() {

    // The live map is returned, so changes made through it affect this unit.
    return mOccupants;
  }

  /**
   * Sets the occupants.
   * 
   * @param aOccupants
   *          the occupants
   */
  public void setOccupants(HashMap<String, String> aOccupants) {

    if (aOccupants == mOccupants) {
      return;
    }

    // Clearing first means entries from an earlier call never remain, and a null argument leaves
    // no occupants.
    mOccupants.clear();

    if (aOccupants != null) {
      // Entries are copied one by one into this unit's own map. Later changes to aOccupants
      // therefore do not reach this unit.
      for (Map.Entry<String, String> lentry : aOccupants.entrySet()) {
        mOccupants.put(lentry.getKey(), lentry.getValue());
      }
    }
  }

  /**
   * Clone.
   * 
   * @return the request unit
   */
  @Override
  public RequestUnit clone() {

    RequestUnit lclonedUnit = new RequestUnit();

    lclonedUnit.setUnitId(mUnitId);
    lclonedUnit.setUnitName(mUnitName);
    // The occupant entries are copied into a new map, and keys and values are Strings. The clone
    // therefore shares no map with this unit.
    lclonedUnit.setOccupants(mOccupants);

    return lclonedUnit;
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

    RequestUnit lrequestUnit = null;
    boolean lisEqual = true;

    // test if same memory reference
    if (this != obj) {
      // test for instance type equality
      if (obj instanceof RequestUnit) {

        lrequestUnit = (RequestUnit) obj;

        if ((lrequestUnit.getUnitId() == null && mUnitId == null) || (lrequestUnit.getUnitId() != null && lrequestUnit.getUnitId().equals(mUnitId))) {
          if ((lrequestUnit.getUnitName() == null && mUnitName == null) || (lrequestUnit.getUnitName() != null && lrequestUnit.getUnitName().equals(mUnitName))) {
            // HashMap.equals compares the key/value pairs regardless of insertion order.
            if ((lrequestUnit.getOccupants() == null && mOccupants == null) || (lrequestUnit.getOccupants() != null && lrequestUnit.getOccupants().equals(mOccupants))) {}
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

    return lisEqual;
  }

  /**
   * Hash code.
   * 
   * @return the hash code
   */
  @Override
  public int hashCode() {

    int lresult = 17;
    lresult = 31 * lresult + (mUnitId == null ? 0 : mUnitId.hashCode());
    lresult = 31 * lresult + (mUnitName == null ? 0 : mUnitName.hashCode());
    lresult = 31 * lresult + (mOccupants == null ? 0 : mOccupants.hashCode());
    return lresult;
  }
}
