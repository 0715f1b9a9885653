/*
 * Serializable holder of four integer bounds, day max and min and night max and min, plus a list
 * of NurseScheduleShift entries. It has plain getters and setters and a toString that prints all
 * five fields.
 */
package com.melbevo.nursehome.userapp.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Description: 护士安排
 */
public class NurseSchedule implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private int daymax;
	private int daymin;
	private int nightmax;
	private int nightmin;
	/**
	 * Stored and returned by reference: setShifts keeps the caller's list, so later changes to
	 * that list show through getShifts and toString.
	 */
	private ArrayList<NurseScheduleShift> shifts;
	
	public int getDaymax()
	{
		return daymax;
	}
	
	public void setDaymax(int daymax)
	{
		this.daymax = daymax;
	}
	
	public int getDaymin()
	{
		return daymin;
	}
	
	public void setDaymin(int daymin)
	{
		this.daymin = daymin;
	}

	public int getNightmin()
	{
		return nightmin;
	}
	
	public int getNightmax()
	{
		return nightmax;
	}
	
	public void setNightmax(int nightmax)
	{
		this.nightmax = nightmax;
	}

	public void setNightmin(int nightmin)
	{
		this.nightmin = nightmin;
	}

	public ArrayList<NurseScheduleShift> getShifts()
	{
		return shifts;
	}

	public void setShifts(ArrayList<NurseScheduleShift> shifts)
	{
		this.shifts = shifts;
	}

	@Override
	public String toString()
	{
		return "NurseSchedule [daymax=" + daymax + ", daymin=" + daymin + ", nightmax=" + nightmax + ", nightmin=" + nightmin + ", shifts=" + shifts + "]";
	}
	
	
}
