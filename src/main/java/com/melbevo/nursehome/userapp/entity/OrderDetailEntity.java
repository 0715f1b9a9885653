/*
 * Holds one line of a nursing service order and derives its dates, day and week counts, hour span
 * and price from the stored fields. getToatlMoney combines getTotalDays, which depends on
 * nurseType, with getTotalTimes and feeUnit, and ShoppingEntity sums those amounts.
 * getShoppingOrderStatus checks the current clock against startDate plus startTime hours before
 * returning, so startDate must be set before it is called.
 */
package com.melbevo.nursehome.userapp.entity;

import android.util.Log;

import com.melbevo.nursehome.userapp.tools.Tools;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderDetailEntity implements Serializable {

  private static final long serialVersionUID = 1L;
  private String ObjectId;
  private String nurseId;

  private String orderType;
  private String workType;
  /**
   * startTime and endTime are whole hours of the day; getTotalTimes subtracts them and
   * isNowBigerThanStartTime adds startTime hours to startDate.
   */
  private int startTime;
  private int endTime;
  private Date startDate;
  private Date endDate;
  private float feeUnit;
  private int serviceLevel;
  private int id;
  private String nurseName;
  private String serviceLevelName;
  private Date createTime;
  private Date updateTime;
  private String nurseLocation;
  private int shoppingOrderStatus;
  private int nurseType;// 1表示全日， 0表示时工

  private String hospitals;
  private int status;//订单中状态

  public int getShoppingOrderStatus() {
    // Once now is at or after the start, the field itself is overwritten with -1, so the value set
    // earlier is lost, not just hidden; a null startDate throws from the time check.
    if (isNowBigerThanStartTime()) {
      shoppingOrderStatus = -1;
    }

    return shoppingOrderStatus;
  }

  public void setShoppingOrderStatus(int shoppingOrderStatus) {
    this.shoppingOrderStatus = shoppingOrderStatus;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getObjectId() {
    return ObjectId;
  }

  public void setObjectId(String objectId) {
    ObjectId = objectId;
  }

  public String getNurseName() {
    return nurseName;
  }

  public void setNurseName(String nurseName) {
    this.nurseName = nurseName;
  }

  public String getOrderType() {
    return orderType;
  }

  public String getWorkType() {
    return workType;
  }

  public void setWorkType(String workType) {
    this.workType = workType;
  }

  public void setOrderType(String orderType) {
    this.orderType = orderType;
  }

  public int getStartTime() {
    return startTime;
  }

  public String getStartTimeStr() {
    // No zero padding: 9 gives "9:00" and 14 gives "14:00".
    return startTime + ":00";
  }

  public void setStartTime(int startTime) {
    this.startTime = startTime;
  }

  public int getEndTime() {
    return endTime;
  }

  public String getEndTimeStr() {
    return endTime + ":00";
  }

  public void setEndTime(int endTime) {
    this.endTime = endTime;
  }

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public float getFeeUnit() {
    return feeUnit;
  }

  public void setFeeUnit(float feeUnit) {
    this.feeUnit = feeUnit;
  }

  public String getNurseId() {
    return nurseId;
  }

  public void setNurseId(String nurseId) {
    this.nurseId = nurseId;
  }

  public int getServiceLevel() {
    return serviceLevel;
  }

  public void setServiceLevel(int serviceLevel) {
    this.serviceLevel = serviceLevel;
  }

  public String getServiceLevelName() {

    return serviceLevelName;
  }

  public void setServiceLevelName(String serviceLevelName) {
    this.serviceLevelName = serviceLevelName;
  }

  public Date getCreateTime() {
    return createTime;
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


  /**
   * Counts calendar days between the two dates' local midnights. Both dates must be non-null.
   */
  public int getTotalDays() {

    int between = Tools.getDaysBetween(startDate, endDate);
    int days = 0;
    // Hourly orders (0) count both end days and full-day orders (1) count the gap only. If
    // getDaysBetween returns 3, type 0 gives 4 and type 1 gives 3; any other nurseType leaves 0.
    switch (nurseType){
      case 1:
        days = between;
        break;
      case 0:
        days = between + 1;
        break;
    }
    Log.i("xxxxxx","days="+days);
    return days;
  }

  public int getTotalWeeks() {
    // Rounds up to whole weeks: 14 days gives 2 and 15 days gives 2 + 1 = 3. getTotalDays runs
    // twice, so its log line appears twice.
    return getTotalDays() / 7 + (getTotalDays() % 7 == 0 ? 0 : 1);
  }

  public int getTotalTimes() {

    // Hours per day, so an 8 to 12 slot gives 4; nothing clamps it, so an endTime below startTime
    // gives a negative count.
    return endTime - startTime;
  }

  public String getStartDateStr() {

    // A new formatter is built on each call and uses the default time zone; a null startDate
    // throws.
    SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
    return sdf.format(startDate);
  }

  public String getEndDateStr() {

    SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
    return sdf.format(endDate);
  }

  public float getToatlMoney() {
    float money = 0;
    // Hourly orders price each hour of each day and full-day orders price each day. Type 0 with 4
    // days, an 8 to 12 slot and feeUnit 25 gives 4 * 4 * 25 = 400; type 1 with 3 days and feeUnit
    // 300 gives 900; other types give 0.
    switch (nurseType) {
      case 0://时工计算
        money = getTotalDays() * getTotalTimes() * getFeeUnit();
        break;
      case 1:
        money = getTotalDays() * getFeeUnit();
        break;
    }
    return money;
  }

  /**
   * @return the nurseLocation
   */
  public String getNurseLocation() {
    return nurseLocation;
  }

  /**
   * @param nurseLocation the nurseLocation to set
   */
  public void setNurseLocation(String nurseLocation) {
    this.nurseLocation = nurseLocation;
  }

  private boolean isNowBigerThanStartTime() {
    boolean flag = true;
    Date currentDate = new Date();
    Date startDate = getStartDate();
    int startTime = getStartTime();

    // The start instant is startDate plus startTime hours, so for a startDate at midnight and
    // startTime 9 the delta turns non-negative at 09:00 that day. The int product stays in range
    // for startTime values up to 596.
    long timeDelta = currentDate.getTime() - startDate.getTime() - startTime * 60 * 60 * 1000;
    flag = timeDelta >= 0 ? true : false;

    return flag;
  }

  public int getNurseType() {
    return nurseType;
  }

  public void setNurseType(int nurseType) {
    this.nurseType = nurseType;
  }

  public String getHospitals() {
    return hospitals;
  }

  public void setHospitals(String hospitals) {
    this.hospitals = hospitals;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }
}
