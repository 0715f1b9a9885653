/*
 * Login screen driven by click handlers. The login button shows a progress dialog, checks the
 * inputs and starts either a phone-number or a user-name log-in on the cloud service; both
 * callbacks end in verificationDone. That method closes the dialog and accepts only an account
 * that has a profileUser. For such an account it stores the push flag and the log-in times in the
 * shared preferences loaded in onCreate, then finishes with RESULT_OK. Errors show a toast and
 * leave the screen open.
 */
package com.melbevo.nursehome.userapp.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.inter.Constants;
import com.melbevo.nursehome.userapp.me.ResetPwdActivity;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Date;

/**
 * 登录页面: log-in by user name or phone number and password, or by WeChat (the answer goes to
 * WXEntryActivity). On success it returns RESULT_OK to the screen that asked and closes.
 */
@ContentView(R.layout.activity_login_level2)
public class LoginLevel2Activity extends BaseActivity {

	@ViewInject(R.id.actionBarTitle)
	private TextView actionBarTitle;

	@ViewInject(R.id.actionBarRight)
	private ImageButton actionBarRight;

	@ViewInject(R.id.account_edit)
	private EditText accountEdit;

	@ViewInject(R.id.pwd_edit)
	private EditText pwdEdit;

	/**
	 * Created on first use and reused across attempts. It is dismissed by login's invalid-input
	 * branch and by verificationDone.
	 */
	private ProgressDialog progressDialog;
	private SharedPreferences sp;

	private void showProgressDialog(Context context) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// Called after show: the dialog sets up its own content on first show, which would
		// otherwise replace this layout.
		progressDialog.setContentView(R.layout.progress_layout);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before any log-in completes, since verificationDone and storeLastLoginTime
		// write through it.
		sp = Tools.getSP(this);
		initActionBar();
	}

	private void initActionBar() {
		actionBarTitle.setText("登录");
		actionBarRight.setVisibility(View.INVISIBLE);
	}

	@OnClick({ R.id.actionBarLeft, R.id.level2_login_btn, R.id.register_btn, R.id.forget_password_btn,
			R.id.sns_login_weixin })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionBarLeft:
			finish();
			break;
		case R.id.level2_login_btn:
			showProgressDialog(this);
			// Both fields are trimmed, so leading and trailing spaces are never sent.
			login(accountEdit.getText().toString().trim(), pwdEdit.getText().toString().trim());
			break;
		case R.id.register_btn:
			startActivity(new Intent(getApplicationContext(), RegisterActivity2.class));
			break;
		case R.id.forget_password_btn:
			startActivity(new Intent(getApplicationContext(), ResetPwdActivity.class));
			break;
		case R.id.sns_login_weixin:
			loginByWeixin();
			break;
		default:
			break;
		}
	}

	/**
	 * 微信登录: asks WeChat for an authorization code; WeChat answers WXEntryActivity, which logs
	 * the user in.
	 */
	private void loginByWeixin() {
		IWXAPI api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, true);
		api.registerApp(Constants.WX_APP_ID);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "nurseuser_login";
		// sendReq returns false when WeChat cannot take the request. On true, this screen closes
		// at once instead of waiting for an answer.
		if (api.sendReq(req)) {
			finish();
		} else {
			Tools.showToastWithLongTime(this, "您的手机未安装微信或安装版本过低");
		}
	}

	private void login(String accountStr, String pwdStr) {
		// An empty account or a password that Tools.isPwdLegal rejects is refused locally.
		// Otherwise, an account that Tools.isMobileNO accepts is sent as a phone number, and
		// anything else as a user name.
		if (!TextUtils.isEmpty(accountStr) && Tools.isPwdLegal(pwdStr)) {
			if (Tools.isMobileNO(accountStr)) {
				AVUser.loginByMobilePhoneNumberInBackground(accountStr, pwdStr, new LogInCallback<AVUser>() {
					public void done(AVUser avUser, AVException e) {
						verificationDone(avUser, e);
					}
				});
			} else {
				AVUser.logInInBackground(accountStr, pwdStr, new LogInCallback<AVUser>() {

					@Override
					public void done(AVUser avUser, AVException e) {
						verificationDone(avUser, e);
					}
				});
			}
		} else {
			Tools.showToastWithShotTime(this, "用户名或密码输入错误");
			dismissProgressDialog();
		}
	}

	/**
	 * 登录完成对于返回结果的处理
	 */
	private void verificationDone(AVUser avUser, AVException e) {
		dismissProgressDialog();
		// No error with a null user shows nothing and leaves the screen open.
		if (e == null) {
			if (avUser != null) {
				// 存在profileUser用户才算登录成功
				if (avUser.get("profileUser") != null) {
					// commit writes the notifyEnabled flag synchronously, before Tools.pushMsg
					// runs.
					sp.edit().putBoolean("pushFlag", avUser.getBoolean("notifyEnabled")).commit();
					Tools.pushMsg(this, avUser);
					storeLastLoginTime(avUser);
					setResult(RESULT_OK);
					finish();
				} else {
					// Signs the session out again, so an account without a profile does not stay
					// logged in.
					AVUser.logOut();
					Tools.showToastWithLongTime(this, "该用户不存在");
				}
			}
		} else {
			String loginErrorMsg = "用户名或密码错误";
			// Matches the server's English error texts; any other message keeps the generic text.
			if (e.getMessage().contains("Could not find user")) {
				loginErrorMsg = "用户名错误";
			} else if (e.getMessage().contains("The username and password mismatch")) {
				loginErrorMsg = "密码错误";
			}
			Tools.showToastWithLongTime(this, loginErrorMsg);
		}
	}

	/**
	 * Keeps the time of this log-in, and the one before it as the last log-in time that
	 * PersonalInfoActivity shows.
	 */
	private void storeLastLoginTime(AVUser avUser) {
		// Keys are per user name. Example: if the stored current time is 1000, this log-in copies
		// 1000 to lastLoginTime_ and writes now as the new current time. On a first log-in the
		// default 0 leaves lastLoginTime_ unset.
		long longCurrentLoginTime = sp.getLong("currentLoginTime_" + avUser.getUsername(), 0);
		if (longCurrentLoginTime > 0) {
			sp.edit().putLong("lastLoginTime_" + avUser.getUsername(), longCurrentLoginTime).commit();
		}
		sp.edit().putLong("currentLoginTime_" + avUser.getUsername(), new Date().getTime()).commit();
	}
}
