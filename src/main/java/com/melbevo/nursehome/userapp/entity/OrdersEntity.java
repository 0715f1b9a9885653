/*
 * Holds a placed order as returned for listing, with its amounts, discount, promo code, address,
 * nurse type and detail lines. Two status values live side by side: orderStatus, whose text is
 * supplied separately in orderStatusStr, and status, whose text getStatusStr builds from a fixed
 * table. Other classes in this package can set the package-private fields directly, bypassing the
 * setters.
 */
package com.melbevo.nursehome.userapp.entity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrdersEntity implements Serializable{
  private static final long serialVersionUID = 1L;
  private String objectId;
  private Date createTime;
  private Date updateTime;
  private String remarks;
  /**
   * fee and feeOrigin are plain stored values here, unlike ShoppingEntity, which computes both
   * from its detail lines.
   */
  private float fee;
  private float feeOrigin;
  private int orderStatus;
  private String orderType;
  List<OrderDetailEntity> orderDetails;

  int status;
  UserAddressEntity userAddress;
  float discount;
  String proCode;
  int nurseType;

  private String orderStatusStr;


  public int getOrderStatus() {
    return orderStatus;
  }

  public void setOrderStatus(int orderStatus) {
    this.orderStatus = orderStatus;
  }


  public String getRemarks() {
    return remarks;
  }
  public String getObjectId() {
    return objectId;
  }

  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  public void setRemarks(String remarks) {
    this.remarks = remarks;
  }
  public float getFee() {
    return fee;
  }

  public void setFee(float fee) {
    this.fee = fee;
  }

  public float getFeeOrigin() {
    return feeOrigin;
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

  public String getStatusStr() {
    String result ="";
    // Payment status labels are 0 unpaid, 1 paid, 2 cancelled, 3 refunded and 4 payment failed;
    // any other value returns an empty string.
    switch (getStatus()){
      case 0:
        result = "未付";break;
      case 1:
        result = "已付";break;
      case 2:
        result = "已撤销";break;
      case 3:
        result = "已退款";break;
      case 4:
        result = "支付失败";break;
    }
    return result;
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

  public Date getCreateTime() {
    return createTime;
  }

  public String getCreateTimeStr() {

    // Formats the full creation date and time with Chinese unit characters, using a new formatter
    // in the default time zone; a null createTime throws.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
    return sdf.format(getCreateTime());
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  public Date getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(Date updateTime) {
    this.updateTime = updateTime;
  }

  public String getOrderStatusStr() {
    // Returned as stored; nothing in this class derives it from orderStatus.
    return orderStatusStr;
  }

  public void setOrderStatusStr(String orderStatusStr) {
    this.orderStatusStr = orderStatusStr;
  }

  public int getNurseType() {
    return nurseType;
  }

  public void setNurseType(int nurseType) {
    this.nurseType = nurseType;
  }
}
