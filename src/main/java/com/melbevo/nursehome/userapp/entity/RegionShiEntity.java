/*
 * The top node of the region tree, made of an id, a name and a list of RegionQuEntity districts,
 * each of which holds its own RegionLuEntity list.
 */
package com.melbevo.nursehome.userapp.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RegionShiEntity implements Serializable{
	private static final long serialVersionUID = -1093037439621707552L;
	//市
	private String shiId;
	private String shiName;
	//下属区 List
	private List<RegionQuEntity> quList = new ArrayList<RegionQuEntity>();
	
	public String getShiName() {
		return shiName;
	}
	public void setShiName(String ShiName) {
		this.shiName = ShiName;
	}
	public String getShiId() {
		return shiId;
	}
	public void setShiId(String ShiId) {
		this.shiId = ShiId;
	}
	/**
	 * Returns the field's own list, which is created empty at construction, so adding to it
	 * changes this entity.
	 */
	public List<RegionQuEntity> getQuList() {
		return quList;
	}
	public void setQuList(List<RegionQuEntity> quList) {
		this.quList = quList;
	}
	
}
