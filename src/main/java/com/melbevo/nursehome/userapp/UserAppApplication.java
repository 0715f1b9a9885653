/*
 * Application entry point that registers the two cloud object subclasses and initializes the cloud
 * SDK, crash reporting and the update SDK. It then loads the opened cities and caches system
 * parameters through Tools, and creates the nurseuser folder on external storage. It also saves
 * the installation in the background to record its id. A static activity list lets exit() finish
 * every activity still open.
 */
package com.melbevo.nursehome.userapp;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.melbevo.nursehome.userapp.entity.CustomerProfile;
import com.melbevo.nursehome.userapp.entity.UserAddress;
import com.melbevo.nursehome.userapp.tools.Tools;

import im.fir.sdk.FIR;

import java.io.File;
import java.util.ArrayList;

public class UserAppApplication extends Application{
	/**
	 * Activities are added here when created and removed when destroyed, so exit() visits only the
	 * ones still alive.
	 */
	private static ArrayList<Activity> activities = new ArrayList<Activity>();
	/**
	 * Name of the folder created under the external storage root at startup.
	 */
	public static final String APPFOLDER = "nurseuser";
	public static Boolean hasUnpayed = false;
	private AVUser user;
	/**
	 * Null until the background installation save succeeds, and stays null if that save fails.
	 */
	public static String installationId;
	@Override
	public void onCreate()
	{
		//注册云平台子类
		AVObject.registerSubclass(CustomerProfile.class);
		AVObject.registerSubclass(UserAddress.class);
		AVCloud.setProductionMode(true); 
		AVOSCloud.initialize(this,
								"YOUR_APP_ID",
								"YOUR_APP_KEY");
		// 开启错误报告
		AVAnalytics.enableCrashReport(this.getApplicationContext(), true);
		// 初始化 自动更新
		FIR.init(this);
		
		super.onCreate();
		
		Tools.getOpenedCity();
		//缓存系统参数
		Tools.getSysParamsToStore(getApplicationContext(), Tools.preferenceName, Tools.keySystemParam);		
		//初始化文件夹APPFOLDER
		File file = new File(Environment.getExternalStorageDirectory() + "/" +APPFOLDER);
		// Created only when absent, as a single directory directly under the external storage
		// root.
		if (!file.exists())
		{
			file.mkdir();
		}
		
		//保存installation
		AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback()
		{
			@Override
			public void done(AVException e)
			{
				// The id is read and stored only on success.
				if(e==null){
					 installationId = AVInstallation.getCurrentInstallation().getInstallationId();
					 Tools.myLog("================installationId="+installationId);
				}
			}
		});
	}
	
	public static void addActivity(Activity ac) {
		activities.add(ac);
	}

	public static void removeActivity(Activity ac) {
		activities.remove(ac);
	}

	public static void exit() {
		for (Activity activity : activities) 
		{
			// Null entries and activities already finishing are skipped, so finish() is not called
			// twice on one activity.
			if (activity != null && !activity.isFinishing()) 
			{
				activity.finish();
			}
		}
	}
}
