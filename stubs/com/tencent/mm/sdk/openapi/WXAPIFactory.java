// Stand-in for the WeChat SDK's WXAPIFactory (sign-in and pay service). WeChat is not installed on
// this device: nothing registers, every request is refused, and no intent carries an answer.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class WXAPIFactory {

	private static final String TAG = "WXAPI";

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// appId and checkSignature are ignored here, unlike the WeChat SDK.
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Log.w(TAG, "WeChat is not installed; request of type " + req.getType() + " not sent");
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}

			@Override
			public int getWXAppSupportAPI() {
				return 0;
			}

			@Override
			public boolean isWXAppInstalled() {
				return false;
			}
		};
	}
}
