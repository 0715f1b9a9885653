package com.melbevo.nursehome.userapp.entity;

/**
 * WeChat pay parameters kept in the local database for one order (see DBUtils), so the same
 * order can be paid again without asking the server; id is the table's key.
 */
public class WxpayOrderParamEntity extends WxpayParamEntity {
	/**
	 * Neither id nor orderId has a getter, so they are reached only by direct field access.
	 */
	private int id;
	private String orderId;

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
