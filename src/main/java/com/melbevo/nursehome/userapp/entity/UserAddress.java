/*
 * Typed accessors for a cloud-stored address record. Each setter puts a string under a fixed key
 * and the matching getter reads the same key back with getString, so both keys in a pair must
 * match the stored field name.
 */
package com.melbevo.nursehome.userapp.entity;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 类描述：用户详细地址
 */
@AVClassName("UserAddress")
public class UserAddress extends AVObject {

	/**
	 * put only changes this object in memory; the record still has to be saved separately to reach
	 * the server.
	 */
	public void setEmergePhone(String emergePhone) {
		put("emergePhone", emergePhone);
	}
	public String getEmergePhone() {
		return getString("emergePhone");
	}

	public void setContactName(String contactName) {
		put("contactName", contactName);
	}
	public String getContactName() {
		return getString("contactName");
	}

	public void setDistrict(String district) {
		put("district", district);
	}
	public String getDistrict() {
		return getString("district");
	}

	public void setStreet(String street) {
		put("street", street);
	}
	public String getStreet() {
		return getString("street");
	}

	public void setContactPhone(String contactPhone) {
		put("contactPhone", contactPhone);
	}
	public String getContactPhone() {
		return getString("contactPhone");
	}
}
