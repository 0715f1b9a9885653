/*
 * Maps one stored OrderDetail record onto an AVObject subclass bound to that class name. Each
 * getter and setter reads or writes a single field through the inherited get and put methods. The
 * key constants are public, so other code can name the same fields directly, for example in
 * queries. The schedule is kept twice, as Long start and end times and as Date start and end
 * dates, and nothing here keeps the two pairs in step.
 */
package com.melbevo.nursehome.userapp.entity;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.Date;

@AVClassName("OrderDetail")
public class OrderDetail extends AVObject
{
    public static final String ORDERTYPE = "orderType";
    public static final String STARTTIME = "startTime";
    public static final String ENDTIME = "endTime";
    public static final String STARTDATE = "startDate";
    public static final String ENDDATE = "endDate";
    public static final String SERVICELEVEL = "serviceLevel";
    public static final String FEEUNIT = "feeUnit";
    public static final String NURSEID = "nurseId";

    public String getOrderType()
    {
        return getString(ORDERTYPE);
    }

    public void setOrderType(String orderType)
    {
        put(ORDERTYPE, orderType);
    }

    public Long getStartTime()
    {
        return getLong(STARTTIME);
    }

    public void setStartTime(Long startTime)
    {
        put(STARTTIME, startTime);
    }

    public Long getEndTime()
    {
        return getLong(ENDTIME);
    }

    public void setEndTime(Long endTime)
    {
        put(ENDTIME, endTime);
    }

    public Date getStartDate()
    {
        return getDate(STARTDATE);
    }

    public void setStartDate(Date startDate)
    {
        put(STARTDATE, startDate);
    }

    public Date getEndDate()
    {
        return getDate(ENDDATE);
    }

    public void setEndDate(Date endDate)
    {
        put(ENDDATE, endDate);
    }

    public int getServiceLevel()
    {
        return getInt(SERVICELEVEL);
    }

    public void setServiceLevel(int serviceLevel)
    {
        put(SERVICELEVEL, serviceLevel);
    }

    public int getFeeUnit()
    {
        return getInt(FEEUNIT);
    }

    public void setFeeUnit(int feeUnit)
    {
        put(FEEUNIT, feeUnit);
    }

    /**
     * The nurse is held as a plain id string rather than a linked object, so finding the nurse
     * needs a separate lookup.
     */
    public String getNurseId()
    {
        return getString(NURSEID);
    }

    public void setNurseId(String nurseId)
    {
        put(NURSEID, nurseId);
    }

}
