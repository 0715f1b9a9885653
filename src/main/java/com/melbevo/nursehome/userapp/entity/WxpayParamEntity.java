/*
 * Plain holder for the seven string fields of a WeChat pay request, set and read through accessors
 * with no checks or conversion. Every value, the time stamp included, is kept as a String.
 */
package com.melbevo.nursehome.userapp.entity;

/**
 * The parameters of one WeChat pay request, as getWXPayParams returns them.
 */
public class WxpayParamEntity {
	private String appId;
	private String nonceStr;
	/**
	 * Named packages because package is a reserved word in Java and cannot be used as a field
	 * name.
	 */
	private String packages;
	private String partnerId;
	private String prepayId;
	private String sign;
	/**
	 * Kept as text rather than a number, so the value passes through exactly as it was set.
	 */
	private String timeStamp;
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getNonceStr() {
		return nonceStr;
	}
	public void setNonceStr(String nonceStr) {
		this.nonceStr = nonceStr;
	}
	public String getPackages() {
		return packages;
	}
	public void setPackages(String packages) {
		this.packages = packages;
	}
	public String getPartnerId() {
		return partnerId;
	}
	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}
	public String getPrepayId() {
		return prepayId;
	}
	public void setPrepayId(String prepayId) {
		this.prepayId = prepayId;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
}
