/*
 * Holds the five string parts of a postal address, each starting as an empty string, with a getter
 * and setter for each part. clone builds the copy through the setters, and hashCode and equals
 * both cover the same five fields in the same order, so instances that are equal also hash alike.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Address value object representing a postal address.
 */
public class Address implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The fields start as "" rather than null, but the setters accept null, so equals and hashCode
	 * are written to handle null parts.
	 */
	private String mAddressLine1 = "";
	private String mAddressLine2 = ""; 
	private String mCity = "";
	private String mState = "";
	private String mZipCode = "";
	
	public String getAddressLine1() {
		return mAddressLine1;
	}
	
	public void setAddressLine1(String addressLine1) {
		this.mAddressLine1 = addressLine1;
	}
	
	public String getAddressLine2() {
		return mAddressLine2;
	}
	
	public void setAddressLine2(String addressLine2) {
		this.mAddressLine2 = addressLine2;
	}
	
	public String getCity() {
		return mCity;
	}
	
	public void setCity(String city) {
		this.mCity = city;
	}
	
	public String getState() {
		return mState;
	}
	
	public void setState(String state) {
		this.mState = state;
	}
	
	public String getZipCode() {
		return mZipCode;
	}
	
	public void setZipCode(String zipCode) {
		this.mZipCode = zipCode;
	}

	@Override
	public Address clone() {
		// Builds the copy with the no-argument constructor instead of super.clone; the String
		// values are shared, which is harmless because strings are immutable.
		Address addressObj = new Address();
		addressObj.setAddressLine1(this.getAddressLine1());
		addressObj.setAddressLine2(this.getAddressLine2());
		addressObj.setCity(this.getCity());
		addressObj.setState(this.getState());
		addressObj.setZipCode(this.getZipCode());
		return addressObj;
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode treats a null element as 0, so an address with null parts still hashes
		// without error.
		return Arrays.hashCode(new Object[] {mAddressLine1, mAddressLine2, mCity, mState, mZipCode});
	}

	/**
	 * Checks structural equality between two Address instances.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o) {
			return true;
		} else if(!(o instanceof Address)) {
			return false;
		}
		
		Address a = (Address)o;
		
		// Two parts match only when both are null or both hold equal text, so a null city and an
		// empty "" city are unequal.
		return 
			(a.getAddressLine1() == null && mAddressLine1 == null || 
			(a.getAddressLine1() != null && a.getAddressLine1().equals(mAddressLine1))) &&
			(a.getAddressLine2() == null && mAddressLine2 == null || 
			(a.getAddressLine2() != null && a.getAddressLine2().equals(mAddressLine2))) &&
			(a.getCity() == null && mCity == null || 
			(a.getCity() != null && a.getCity().equals(mCity))) &&
			(a.getState() == null && mState == null || 
			(a.getState() != null && a.getState().equals(mState))) &&
			(a.getZipCode() == null && mZipCode == null || 
			(a.getZipCode() != null && a.getZipCode().equals(mZipCode)));	
	}	
}
