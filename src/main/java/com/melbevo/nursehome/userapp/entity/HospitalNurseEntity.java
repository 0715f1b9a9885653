package com.melbevo.nursehome.userapp.entity;

/**
 * A bedside-care service level (11, 12, 13) with its fee per day; lists sort by level.
 */
public class HospitalNurseEntity implements Comparable<HospitalNurseEntity> {
	private int level;
	private String levelName;
	private int price;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	@Override
	public int compareTo(HospitalNurseEntity another) {
		// Ascending by level only. Name and price are ignored, so two entries of the same level
		// compare as 0.
		return level < another.level ? -1 : (level == another.level ? 0 : 1);
	}
}
