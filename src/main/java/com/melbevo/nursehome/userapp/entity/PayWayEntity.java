/*
 * A serializable pair of a payment method key and its display name, with plain getters and setters
 * and no checks.
 */
package com.melbevo.nursehome.userapp.entity;

import java.io.Serializable;

public class PayWayEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	private String payKey;
	private String payName;
	public String getPayKey() {
		return payKey;
	}
	public void setPayKey(String payKey) {
		this.payKey = payKey;
	}
	public String getPayName() {
		return payName;
	}
	public void setPayName(String payName) {
		this.payName = payName;
	}
	
}
