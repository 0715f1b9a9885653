package com.melbevo.nursehome.userapp.entity;

import java.io.Serializable;

/**
 * A service or contact address of the user (home care), or the hospital contact of a bedside
 * order; district is a district id and cityId the id of its city.
 */
public class UserAddressEntity implements Serializable {
	/**
	 * With a fixed id, serialized addresses still read back while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String objectId;
	private String contactName;
	private String contactPhone;
	/**
	 * A second number kept apart from contactPhone.
	 */
	private String emergePhone;
	private String street;
	/**
	 * Holds an id, not a name, so it must be resolved before it is shown.
	 */
	private String district;
	private String cityId;
	/**
	 * The same entity serves both kinds of address, and each kind fills only the fields it needs.
	 */
	private String hospitalId;
	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	public String getContactName() {
		return contactName;
	}
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
	public String getContactPhone() {
		return contactPhone;
	}
	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}
	public String getEmergePhone() {
		return emergePhone;
	}
	public void setEmergePhone(String emergePhone) {
		this.emergePhone = emergePhone;
	}
	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public String getDistrict() {
		return district;
	}
	public void setDistrict(String district) {
		this.district = district;
	}
	public String getCityId() {
		return cityId;
	}
	public void setCityId(String cityId) {
		this.cityId = cityId;
	}
	public String getHospitalId() {
		return hospitalId;
	}
	public void setHospitalId(String hospitalId) {
		this.hospitalId = hospitalId;
	}
}
