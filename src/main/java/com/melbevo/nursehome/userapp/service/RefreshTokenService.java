package com.melbevo.nursehome.userapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/***
 * 微信刷新access_token服务
 */
public class RefreshTokenService extends Service {
	/**
	 * Created anew on every start command; the one before it is cancelled first, so onDestroy
	 * cancels the only one left.
	 */
	private Timer timer;
	private String refresh_token;

	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A sticky restart brings a null intent; the held token then stays as it is.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
			refresh_token = intent.getStringExtra("refresh_token");
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		// First run comes one hour after start, then hourly: 60*60*1000 = 3,600,000 ms.
		timer.schedule(new MyTimerTask(), 60*60*1000, 60*60*1000);
		return super.onStartCommand(intent, flags, startId);
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy() {
		super.onDestroy();
		// The Timer thread keeps running after the service is gone unless it is cancelled here.
		timer.cancel();
		stopSelf();
	}

	public class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			String refreshTokenRequestUrl = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=YOUR_WECHAT_APP_ID&grant_type=refresh_token&refresh_token="
					+ refresh_token;
			HttpGet httpGet = new HttpGet(refreshTokenRequestUrl);
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpGet);
				String retString = EntityUtils.toString(response.getEntity());
				// The body is read before the status check so a failing response's text can go
				// into the exception message.
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new ClientProtocolException("Server service is down, status code is:"
							+ response.getStatusLine().getStatusCode() + " Message is: " + retString);
				}
				Tools.myLog("response-->" + response.getStatusLine().getStatusCode());
				JSONObject jsonObject = new JSONObject(retString);
				// The held refresh_token is replaced by the new one (kept when the answer has
				// none); the other values are local and discarded.
				@SuppressWarnings("unused")
				String mAccessToken = jsonObject.optString("access_token");
				@SuppressWarnings("unused")
				int mExpiresIn = jsonObject.optInt("expires_in");
				String mRefreshToken = jsonObject.optString("refresh_token", refresh_token);
				refresh_token = mRefreshToken;
				@SuppressWarnings("unused")
				String mOpenId = jsonObject.optString("openid");
				@SuppressWarnings("unused")
				String mUnionId = jsonObject.optString("unionid");
			} catch (Exception e) {
				// Any network or parse failure is only printed; the timer keeps its schedule and
				// tries again next hour.
				e.printStackTrace();
			}
		}
	}
}
