/*
 * Completes a phone-based password reset: it takes the phone number from its intent extra,
 * requests an SMS code at once in onCreate, and lets the user enter the code and a new password
 * twice. A successful code request starts a one-second Timer whose task counts
 * mSendValidateCodeCount down on the UI thread and shows it on the resend label, which stays
 * unclickable until the count reaches zero. Tapping the resend label restarts both the countdown
 * and the request. The reset button validates the new passwords and calls
 * resetPasswordBySmsCodeInBackground; success logs out, calls the stopPushNotification cloud
 * function and opens the home and login screens.
 */
package com.melbevo.nursehome.userapp.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.HomePageActivity;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_reset_pwd_for_phone)
public class ResetPwdForPhoneActivity extends BaseActivity {

	/**
	 * Seconds left before another code may be requested; 60 is both the start value and the marker
	 * the task uses to disable the label on its first tick.
	 */
	private  int mSendValidateCodeCount = 60;
	private  Timer mTimer ;
	private  SendCodeTimerTask mTimerTask ;
	
	@ViewInject(R.id.actionBarRight)
	private ImageButton actionBarRight;
	
	@ViewInject(R.id.actionBarTitle)
	private TextView actionBarTitle;
	
	@ViewInject(R.id.verification_code_eidt)
	private EditText verification_code_eidt;
	
	@ViewInject(R.id.input_newpwd_edit)
	private EditText input_newpwd_edit;
	
	@ViewInject(R.id.input_newpwd_again_edit)
	private EditText input_newpwd_again_edit;
	
	@ViewInject(R.id.sms_verification_code_time_txt_3)
	private TextView smsVerificationCodeTxt;
	
	private String phone;
	private String verificationCode;
	private String newPwd;
	private String newPwdAgain;
	
	/**
	 * The phone number travels under the "phone" key, which onCreate reads back.
	 */
	public static Intent createIntent(Context context, String phone) {
		Intent intent = new Intent(context, ResetPwdForPhoneActivity.class);
		intent.putExtra("phone", phone);
		return intent;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		phone = getIntent().getStringExtra("phone");
		// The request runs in the background, so the countdown starts only later, from its success
		// callback.
		toSendResetPwdVerification(phone);
		initActionBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so no further ticks post updates to this screen's views after it is
		// destroyed.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	private void changeTime() {
		// only one countdown may run at a time
		if (mTimer != null) {
			mTimer.cancel();
		}
		// A new Timer and task are made each time because a cancelled Timer cannot schedule again
		// and a TimerTask cannot be scheduled twice.
		mTimer = new Timer();
		mTimerTask = new SendCodeTimerTask();
		// The first tick runs at once (delay 0), then one follows every 1000 ms.
		mTimer.schedule(mTimerTask, 0, 1000);
	}
	
	private class SendCodeTimerTask extends TimerTask{
		@Override
		public void run() {
			// Timer ticks run on the Timer's own thread, so the view changes are posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Trace: the tick at 60 disables the label and shows 60, later ticks show 59
					// down to 1, and the tick at 0 re-enables the label with the send-again text,
					// resets the count to 60 and cancels the timer, about 60 seconds after the
					// start.
					if (mSendValidateCodeCount ==0) {
						smsVerificationCodeTxt.setClickable(true);
						smsVerificationCodeTxt.setText(R.string.send_sms_verification_code_again);
						mSendValidateCodeCount = 60;
						mTimer.cancel();
					}else if(mSendValidateCodeCount == 60){
						smsVerificationCodeTxt.setClickable(false);
						smsVerificationCodeTxt.setText(mSendValidateCodeCount + getString(R.string.send_sms_verification_code_time));
						mSendValidateCodeCount--;
					}else{
						smsVerificationCodeTxt.setText(mSendValidateCodeCount + getString(R.string.send_sms_verification_code_time));
						mSendValidateCodeCount--;
					}
				}
			});
		}
		
	}
	
	private void initActionBar() {
		actionBarTitle.setText("重设密码");
		actionBarRight.setVisibility(View.INVISIBLE);
	}
	
	
	@OnClick({R.id.actionBarLeft, R.id.resetpwd_btn, R.id.sms_verification_code_time_txt_3})
	public void onClick(View v) {
		// All three fields are read on every click, so toResetPwd sees the current text.
		verificationCode = verification_code_eidt.getText().toString().trim();
		newPwd = input_newpwd_edit.getText().toString().trim();
		newPwdAgain = input_newpwd_again_edit.getText().toString().trim();
		switch(v.getId()) {
		case R.id.actionBarLeft:
			finish();
			break;
		case R.id.sms_verification_code_time_txt_3:
			// The count is reset before restarting, so a countdown cancelled partway through
			// begins again at 60.
			mSendValidateCodeCount = 60;
			changeTime();
			toSendResetPwdVerification(phone);
			break;
		case R.id.resetpwd_btn:
			toResetPwd();
			break;
		}
	}

	/**
	 * 重置密码
	 */
	private void toResetPwd() {
		// Checks stop at the first failure; the isPwdLegal format check runs only after both
		// entries are non-empty and equal.
		if(TextUtils.isEmpty(newPwd)) {
			Tools.showToastWithShotTime(getApplicationContext(), "新密码不能为空");
		}else if(TextUtils.isEmpty(newPwdAgain)) {
			Tools.showToastWithShotTime(getApplicationContext(), "再次输入密码不能为空");
		}else if(!newPwd.equals(newPwdAgain)) {
			Tools.showToastWithShotTime(getApplicationContext(), "两次输入的密码不一致");
		}else if (!Tools.isPwdLegal(newPwd) || !Tools.isPwdLegal(newPwdAgain)){
			Tools.showToastWithShotTime(getApplicationContext(), getString(R.string.pwd_format_hint));
		}else {
			// A failed reset shows the server's message and leaves the screen open.
			AVUser.resetPasswordBySmsCodeInBackground(verificationCode, newPwd, new UpdatePasswordCallback() {
				
				@Override
				public void done(AVException e) {
					if(e==null) {
						Tools.showToastWithLongTime(getApplicationContext(), "密码重置完成，请重新登录");
						// Logging out before the new screens start means they see no current user;
						// the login screen is started last, so it sits on top.
						AVUser.logOut();
						stopPushNotification();
						startActivity(new Intent(getApplicationContext(), HomePageActivity.class));
						startActivity(new Intent(getApplicationContext(), LoginLevel2Activity.class));
						finish();
					}else {
						Tools.showToastWithLongTime(getApplicationContext(), e.getMessage());
					}
				}
			});
		}
	}
	
	
	/**
	 * 向指定手机发送重置密码验证码
	 */
	private void toSendResetPwdVerification(String bindingPhone) {
		AVUser.requestPasswordResetBySmsCodeInBackground(bindingPhone, new RequestMobileCodeCallback() {
			
			@Override
			public void done(AVException e) {
				if(e==null) {
					Tools.showToastWithLongTime(getApplicationContext(), "短信验证码发送成功");
					changeTime();
				}else {
					// Every failure of the code request shows this same message, whatever the
					// actual error was.
					Tools.showToastWithLongTime(getApplicationContext(), "手机号码没有验证，无法通过此手机号码找回密码！");
				}
				
			}
		});
	}
	
	/**
	 * 退出停止消息推送通知服务
	 */
	private void stopPushNotification() {
		// The call is not awaited and its result is only logged, so the screen change in
		// toResetPwd does not depend on it.
		AVCloud.callFunctionInBackground("stopPushNotification", null, new FunctionCallback<Object>() {

			
			@Override
			public void done(Object obj, AVException e) {
				if(e==null) {
					if(obj!=null) {
						Tools.myLog("...obj="+obj);
					}
				}else {
					Tools.myLog("...e.getMessage()="+e.getMessage());
				}
			}
		});
	}
}
