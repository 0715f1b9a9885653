/*
 * Carries one service review as read from a key-value map, with display helpers for the hour
 * range, the service level name and the avatar address. getEvaluateEntityFromMap copies each
 * present key into its field and leaves absent ones at their defaults, so reviewType stays -1 when
 * the map lacks it.
 */
package com.melbevo.nursehome.userapp.entity;

import android.content.Context;

import com.melbevo.nursehome.userapp.tools.Tools;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class OrderEvaluateEntity implements Serializable{
	private static final long serialVersionUID = 1093064298777484898L;

	private String nurseId; //护士id

	private int serviceLevel;// 服务项目
	private Date startDateReal;// 开始时间
	private Date endDateReal; // 结束时间

	private String remark; // 评价内容

	private int score; // 评分
	private String trueName; // 护士姓名
	private String avatar; // 头像id

	private String orderId; // 订单id

	private int reviewType = -1; // 是否已评论
	private int startTime; // 订单服务开始时间
	private int endTime; // 订单服务结束时间

	public String getNurseId() {
		return nurseId;
	}
	public void setNurseId(String nurseId) {
		this.nurseId = nurseId;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getTrueName() {
		return trueName;
	}
	public void setTrueName(String trueName) {
		this.trueName = trueName;
	}
	public String getAvatar() {
		// The fixed image query suffix is appended on every read, so the stored value is the bare
		// address; passing getAvatar() back into setAvatar would add the suffix twice.
		return avatar + "?imageView2/0/w/120/h/120/interlace/1";
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public int getServiceLevel() {
		return serviceLevel;
	}
	public String getServiceLevelStr(Context context) {
		// The numeric level is turned into its decimal string before the lookup, so 2 becomes "2".
		return Tools.getServiceLevelNameByType(context,
				"" + getServiceLevel());
	}

	public void setServiceLevel(int serviceLevel) {
		this.serviceLevel = serviceLevel;
	}
	public Date getStartDateReal() {
		return startDateReal;
	}
	public void setStartDateReal(Date startDateReal) {
		this.startDateReal = startDateReal;
	}
	public Date getEndDateReal() {
		return endDateReal;
	}
	public void setEndDateReal(Date endDateReal) {
		this.endDateReal = endDateReal;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public int getReviewType() {
		return reviewType;
	}
	public void setReviewType(int reviewType) {
		this.reviewType = reviewType;
	}

	public int getStartTime() {
		return startTime;
	}

	public String getStartTimeStr() {
		// Same unpadded hour text as OrderDetailEntity, so 8 gives "8:00".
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

	/**
	 * 根据MAP 对象创建一个 OrderEvaluateEntity 如果map对象为null,则返回为null
	 * @param datas 评价数据
	 */
	public static OrderEvaluateEntity getEvaluateEntityFromMap(Map<String,Object> datas){
		if (datas == null)
			return null;
		OrderEvaluateEntity ev = new OrderEvaluateEntity();
		// The map's "id" entry fills nurseId and its "gid" entry fills orderId.
		Object obj = datas.get("id");
		if (obj != null) {
			ev.setNurseId(obj.toString());
		}
		obj = datas.get("gid");
		if (obj != null) {
			ev.setOrderId(obj.toString());
		}
		obj = datas.get("startDateReal");
		if (obj != null) {
			// A date string that fails to parse is printed and skipped, which leaves that date
			// null while the rest of the map is still read.
			try {
				ev.setStartDateReal(Tools.paseISOTimeStrToDate(obj.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		obj = datas.get("endDateReal");
		if (obj != null) {
			try {
				ev.setEndDateReal(Tools.paseISOTimeStrToDate(obj.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		obj = datas.get("trueName");
		if (obj != null) {
			ev.setTrueName(obj.toString());
		}
		obj = datas.get("remark");
		if (obj != null) {
			ev.setRemark(obj.toString());
		}
		obj = datas.get("avatar");
		if (obj != null) {
			ev.setAvatar(obj.toString());
		}

		obj = datas.get("reviewType");
		if (obj != null) {
			// Concatenating with "" accepts Integer, Long or numeric String values alike. A value
			// whose text is not a plain integer, such as 3.0 from a Double, throws
			// NumberFormatException out of this method, because the numeric fields have no try
			// block.
			ev.setReviewType(Integer.valueOf("" + obj));
		}
		obj = datas.get("serviceLevel");
		if (obj != null) {
			ev.setServiceLevel(Integer.valueOf("" + obj));
		}
		obj = datas.get("startTime");
		if (obj != null) {
			ev.setStartTime(Integer.valueOf("" + obj));
		}
		obj = datas.get("endTime");
		if (obj != null) {
			ev.setEndTime(Integer.valueOf("" + obj));
		}

		obj = datas.get("score");
		if (obj != null) {
			ev.setScore(Integer.valueOf("" + obj));
		}

		return ev;
	}



}
