/*
 * Serializable value object for one shift of a schedule, filled and read through plain accessors.
 * getMonth and getDayOfMonth each build a fresh Calendar in the device's default time zone, so
 * they keep no state between calls. toString prints every field for logging.
 */
package com.melbevo.nursehome.userapp.entity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * One service week of a schedule: its name, week number, first and last day, number of days and
 * whether the nurse is free then.
 */
public class NurseScheduleShift implements Serializable {
	/**
	 * Fixed so that a serialized copy stays readable while the class keeps a compatible shape.
	 */
	private static final long serialVersionUID = 1L;
	private boolean available;
	private int days;
	private String name;
	private int week;
	private Date start;
	private Date end;

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	/**
	 * The month of date, 1 for January.
	 */
	public int getMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.MONTH counts from 0, hence the +1: a date in March gives 2 + 1 = 3.
		return calendar.get(Calendar.MONTH) + 1;
	}

	public int getDayOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// DAY_OF_MONTH is already 1-based, so there is no shift: the 5th gives 5.
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public String toString() {
		return "NurseScheduleShift [available=" + available + ", days=" + days + ", name=" + name + ", week=" + week
				+ ", start=" + start + ", end=" + end + "]";
	}
}
