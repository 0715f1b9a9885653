/*
 * A district node in a serializable region tree, made of an id, a name and its list of
 * RegionLuEntity children, and held inside the list of a RegionShiEntity.
 */
package com.melbevo.nursehome.userapp.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RegionQuEntity implements Serializable{

	private static final long serialVersionUID = -8529648833292924137L;
	//区 id
	private String quId;
	private String quName;
	//街道List
	private List<RegionLuEntity> luList = new ArrayList<RegionLuEntity>();

	public String getQuName() {
		return quName;
	}

	public void setQuName(String QuName) {
		this.quName = QuName;
	}

	public String getQuId() {
		return quId;
	}

	public void setQuId(String QuId) {
		this.quId = QuId;
	}

	/**
	 * The list starts empty rather than null, so callers can iterate or add to it at once unless
	 * setLuList replaces it with null.
	 */
	public List<RegionLuEntity> getLuList() {
		return luList;
	}

	public void setLuList(List<RegionLuEntity> luList) {
		this.luList = luList;
	}

}
