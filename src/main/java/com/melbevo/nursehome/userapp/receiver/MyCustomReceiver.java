/*
 * Turns a push broadcast into a system notification. onReceive parses the JSON in the intent's
 * data extra, passes its "alert" text to showIntentActivityNotify, and then logs every key and
 * value. Tapping the notification opens TransactionListActivity. Every notification is posted
 * under the same id, so a new message replaces the one still showing.
 */
package com.melbevo.nursehome.userapp.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.order.TransactionListActivity;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.Iterator;

import org.json.JSONObject;

public class MyCustomReceiver extends BroadcastReceiver {

	/**
	 * Fixed notification id shared by every post from this receiver. Notifying with an id that is
	 * already showing updates that entry instead of adding a new one.
	 */
	int notifyId = 100;
	@Override
	public void onReceive(Context context, Intent intent) {
		Tools.myLog("...Get Broadcat");
		try {
			String action = intent.getAction();
			String channel = intent.getExtras().getString("com.avos.avoscloud.Channel");
			// Any failure here or below lands in the catch and is only logged, so no notification
			// is shown. Examples are missing extras, data that is not JSON, or a JSON object
			// without "alert".
			JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
			showIntentActivityNotify(context, json.getString("alert"));
			Tools.myLog("...got action " + action + " on channel " + channel + " with:");
			Iterator itr = json.keys();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				String value = json.getString(key);
				Tools.myLog("..." + key + " => " + value);
			}
		} catch (Exception e) {
			Tools.myLog("...Exception: " + e.getMessage());
		}
	}

	public void showIntentActivityNotify(Context context, String alert) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle("护工之家")
		.setContentText(alert)
		.setContentIntent(getDefalutIntent(PendingIntent.FLAG_UPDATE_CURRENT, context))
		.setTicker("您有一条新的消息")
		.setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知信息里显示

		.setPriority(Notification.PRIORITY_DEFAULT)// 设置该通知优先级
		.setOngoing(false)// ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,
		//因此占用设备(如一个文件下载,同步操作,主动网络连接)
		.setDefaults(Notification.DEFAULT_ALL)// 向通知添加声音、闪灯和振动效果的最简单、最一致的方式是使用当前的用户默认设置，使用defaults属性，可以组合
		// requires VIBRATE permission

		.setSmallIcon(R.drawable.ic_launcher);

		mBuilder.setAutoCancel(true)
			.setContentTitle("护工之家")
			.setContentText(alert)
			.setTicker("您有一条新的消息");
		//点击通知之后，启动哪个activity
		Intent resultIntent;

		resultIntent = new Intent(context, TransactionListActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 
				0,
				resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);//获取PendingIntent
		// This replaces the content intent set earlier in the builder chain, so the empty intent
		// from getDefalutIntent is not the one used on tap.
		mBuilder.setContentIntent(pendingIntent);
		
		
		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	public PendingIntent getDefalutIntent(int flags, Context context) {
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
				new Intent(), flags);
		return pendingIntent;
	}
}
