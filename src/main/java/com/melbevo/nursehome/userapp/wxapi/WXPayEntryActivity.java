/*
 * Receives the WeChat payment result through an SDK handler registered with the static appid. A
 * successful payment clears the application's unpaid flag, asks the confirmOrder cloud function to
 * confirm the static orderId, and removes that order's stored pay parameters. The confirm callback
 * then opens the home screen with that order's detail on top. A failed (-1) or cancelled payment
 * shows a dialog whose confirm button leads to the same order detail. Both values are static, so
 * they must be set before this activity is created and the result arrives.
 */
package com.melbevo.nursehome.userapp.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.melbevo.nursehome.userapp.HomePageActivity;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.UserAppApplication;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.yuyue.OrderDetailActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	/**
	 * Read in onCreate to create and register the SDK handler; setAppid changes it for every later
	 * instance.
	 */
	public static String appid = "xxxxxx";
	
	
	public static String getAppid() {
		return appid;
	}

	public static void setAppid(String mappid) {
		appid = mappid;
	}

	/**
	 * Shared across instances and read when the pay result is handled and when the order detail is
	 * opened; it stays null if setOrderId was never called.
	 */
	public static String orderId;
	AlertDialog myDialog;
	

	public static String getOrderId() {
		return orderId;
	}

	public static void setOrderId(String orderId) {
		WXPayEntryActivity.orderId = orderId;
		
		Tools.myLog(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + orderId);
	}
	
	private ProgressDialog progressDialog;
	
	private void showProgressDialog(Context context) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.show();
		progressDialog.setContentView(R.layout.progress_layout);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, appid, false);
		api.registerApp(appid);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		Tools.myLog(req.toString());
	
	}

	// 第三方应用发送到微信的请求处理后的响应结果
	@Override
	public void onResp(BaseResp resp) {
		Tools.myLog(resp.toString());
		// Only pay responses are handled; any other response type is only logged.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Tools.myLog("wx...resp.getType()== ConstantsAPI.COMMAND_PAY_BY_WX); is:" + resp.getType());
			String content = "";
			// confirmOrder runs in the background, while the stored pay parameters are deleted at
			// once without waiting for it.
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				UserAppApplication.hasUnpayed = false;
				confirmOrder(orderId);
				DBUtils.deleWxpayParams(this, orderId);
			} else if (-1 == resp.errCode) {
				content = "支付失败";
			} else if (BaseResp.ErrCode.ERR_USER_CANCEL == resp.errCode) {
				content = "支付取消";
			}
			
			if (!Tools.isStringNull(content)) {
				showErrorDialog(this,"提示", content);
			}
		} else {
			Tools.myLog("wx...resp.getType()!= ConstantsAPI.COMMAND_PAY_BY_WX); is:" + resp.getType());

		}
	}
	/**
	 * Opens home first and then the order detail, so the detail sits above the home screen.
	 */
	private void gotoOrderManagerActivity() {
		gotoHome();
		startActivity(OrderDetailActivity.createIntent(this, getOrderId()));
	}

	private void gotoHome() {
		// 主页面逻辑
		Intent iHome = new Intent(WXPayEntryActivity.this, HomePageActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a HomePageActivity already in the task and closes the
		// activities above it instead of stacking a new copy.
		iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(iHome);
	}
	
	private void confirmOrder(String orderId) {
		showProgressDialog(this);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("orderId", orderId);
		Tools.myLog("confirmOrder  params" + params.toString());

		AVCloud.callFunctionInBackground("confirmOrder", params,
				new FunctionCallback<Object>() {
					@Override
					public void done(Object obj, AVException e) {
						// The spinner is closed before branching, so both outcomes dismiss it. On
						// success, the cloud result's text is shown as a toast.
						dismissProgressDialog();
						if (e == null) {
							Tools.myLog("confirmOrder  done right" + obj.toString());
							gotoOrderManagerActivity();
							Tools.showToastWithShotTime(WXPayEntryActivity.this, obj.toString());

						} else {
							Tools.myLog("confirmOrder  done error" + e.getMessage());
							
							showErrorDialog(WXPayEntryActivity.this,"提示", e.getMessage());
							
						}
					}
				});
	}

	
	/**
	 * The dialog is shown before its window content is replaced with the custom layout. It is kept
	 * in myDialog so the confirm listener can dismiss it, and the cancel button is hidden.
	 */
	public void  showErrorDialog(Context context,String title,String content){
		myDialog = new AlertDialog.Builder(context).create();
		myDialog.show();
		myDialog.setCancelable(true);
		myDialog.getWindow().setContentView(R.layout.alert_common_dialog_layout);
		TextView tvTitle = (TextView) myDialog.getWindow().findViewById(
				R.id.tv_titile);
		TextView tvContent = (TextView) myDialog.getWindow().findViewById(
				R.id.tv_content);
		TextView tvConfirm = (TextView) myDialog.getWindow().findViewById(
				R.id.tv_confirm);
		tvConfirm.setText("确定");
		TextView tvCanccel = (TextView) myDialog.getWindow().findViewById(
				R.id.tv_cancel);
		tvTitle.setText(title);
		tvContent.setText(content);
		tvConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming any message, failure or not, leads to the home screen and this
				// order's detail.
				gotoOrderManagerActivity();
				myDialog.dismiss();
			}
		});
		tvCanccel.setVisibility(View.GONE);
		
	}
}
