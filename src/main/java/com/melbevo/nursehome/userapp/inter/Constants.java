/*
 * Shared constants: two activity request codes, plus the app id, callback URL, app key and
 * permission scope string used for social-service login.
 */
package com.melbevo.nursehome.userapp.inter;

public interface Constants {

	int YUYUEHOSPITALREQUESTCODE=160;
	int YUYUENURSEREQUESTCODE=150;
	// 微信登录常量key
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	// 新浪微博
	public static final String REDIRECT_URL = "https://leancloud.cn/1.1/sns/callback/YOUR_CALLBACK_ID";
	public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	/**
	 * Scope names are joined with commas and no spaces into one string.
	 */
	public static final String SCOPE = "email,direct_messages_read," + "direct_messages_write," + "friendships_groups_read," + "friendships_groups_write," + "statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
}
