/*
 * Serializable value holder for one service level. compareTo orders by levelInt alone and ignores
 * levelStr and both fees, so two entries with the same level compare as equal.
 */
package com.melbevo.nursehome.userapp.entity;

import java.io.Serializable;

/**
 * A home-care service level with its hourly fees for day and night shifts; lists sort by level.
 */
public class ServiceLevelEntity implements Serializable, Comparable<ServiceLevelEntity> {
	private static final long serialVersionUID = 1L;
	private int levelInt;
	private String levelStr;
	private float dayUnitFee;
	private float nightUnitFee;

	public int getLevelInt() {
		return levelInt;
	}

	public void setLevelInt(int levelInt) {
		this.levelInt = levelInt;
	}

	public String getLevelStr() {
		return levelStr;
	}

	public void setLevelStr(String levelStr) {
		this.levelStr = levelStr;
	}

	public float getDayUnitFee() {
		return dayUnitFee;
	}

	public void setDayUnitFee(float dayUnitFee) {
		this.dayUnitFee = dayUnitFee;
	}

	public float getNightUnitFee() {
		return nightUnitFee;
	}

	public void setNightUnitFee(float nightUnitFee) {
		this.nightUnitFee = nightUnitFee;
	}

	@Override
	public int compareTo(ServiceLevelEntity another) {
		// Three-way comparison: levels 2 and 5 give -1, so a sort puts lower levels first.
		return levelInt < another.levelInt ? -1 : (levelInt == another.levelInt ? 0 : 1);
	}
}
