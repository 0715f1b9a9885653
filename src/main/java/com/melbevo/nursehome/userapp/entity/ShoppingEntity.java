/*
 * Models a cart-stage order whose price is computed rather than stored: getFeeOrigin totals
 * getToatlMoney over every OrderDetailEntity, and getFee subtracts discount from that total.
 * setFee and setFeeOrigin store values that these getters never read, so the detail list and the
 * discount alone decide the amounts.
 */
package com.melbevo.nursehome.userapp.entity;

import java.io.Serializable;
import java.util.List;

public class ShoppingEntity implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Shift codes exposed for other classes; nothing in this class reads them.
	 */
	public static final int NIGHT_SHIFT  = 2;//夜班
	public static final int DAY_SHIFT  = 1;//白班

	private String objectId;

    private String remarks;
    private float fee;
    private float feeOrigin;
	private int nurseType;

    private String orderType;
    List<OrderDetailEntity> orderDetails;


    int status;
    UserAddressEntity userAddress;
    float discount;
    String proCode;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public float getFee() {
		// For example, details worth 400 and 900 with a discount of 50 give 1300 - 50 = 1250; the
		// result is not floored at zero.
		return getFeeOrigin() - discount;
	}
	public void setFee(float fee) {
		this.fee = fee;
	}
	public float getFeeOrigin() {
		// 由各订单明细的金额累加得出
		int f = 0;
		// orderDetails must be set first, because a null list throws here. The int total drops
		// each fraction as it adds, so amounts of 10.5 and then 3.2 give 10 and then 13.
		for (OrderDetailEntity dt:orderDetails){
			f += dt.getToatlMoney();
		}
		return  f;
	}

	public void setFeeOrigin(float feeOrigin) {
		this.feeOrigin = feeOrigin;
	}

	public String getOrderType() {
		return orderType;
	}
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	public List<OrderDetailEntity> getOrderDetails() {
		return orderDetails;
	}
	public void setOrderDetails(List<OrderDetailEntity> orderDetails) {
		this.orderDetails = orderDetails;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public UserAddressEntity getUserAddress() {
		return userAddress;
	}

	public void setUserAddress(UserAddressEntity userAddress) {
		this.userAddress = userAddress;
	}

	public float getDiscount() {
		return discount;
	}

	public void setDiscount(float discount) {
		this.discount = discount;
	}

	public String getProCode() {
		return proCode;
	}

	public void setProCode(String proCode) {
		this.proCode = proCode;
	}

	public int getNurseType() {
		return nurseType;
	}

	public void setNurseType(int nurseType) {
		this.nurseType = nurseType;
	}
}
