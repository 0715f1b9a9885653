/*
 * Lets the signed-in user either rename their account or bind a mobile number. The "mark" extra,
 * read into mode in onCreate, sets the action-bar label and initView's hint and input type.
 * Tapping the right action-bar text checks the value in newNameOrPhone. In rename mode it saves
 * the username and closes; in binding mode it asks for an SMS code and shows the verification
 * panel. The bind button then sends the typed code through verifyMobilePhone, which stores the
 * number and closes on success. A Timer running SendCodeTimerTask counts mSendValidateCodeCount
 * down on the UI thread, so the resend label stays disabled during the countdown.
 */
package com.melbevo.nursehome.userapp.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
* @ClassName: UpdateUsernameActivity
* @Description: 更新用户昵称，或绑定手机
*
 */
@ContentView(R.layout.activity_update_username)
public class UpdateUsernameActivity extends BaseActivity {

	@ViewInject(R.id.actionBarLeft)
	private ImageButton actionBarLeft;
	@ViewInject(R.id.actionBarLeft_txt)
	private TextView actionBarLeftTxt;
	@ViewInject(R.id.actionBarRight)
	private ImageButton actionBarRight;
	@ViewInject(R.id.actionBarRight_txt)
	private TextView actionBarRightTxt;
	@ViewInject(R.id.actionBarTitle)
	private TextView actionBarTitle;
	@ViewInject(R.id.update_username_edit1)
	private EditText update_username_edit1;
	@ViewInject(R.id.verification_edit)
	private EditText verification_edit;
	@ViewInject(R.id.update_username_del_ibtn)
	private ImageButton update_username_del_ibtn;
	@ViewInject(R.id.update_phone_text)
	private TextView updatePhoneText;
	@ViewInject(R.id.ll_binding_phone_verification)
	private LinearLayout ll_binding_phone_verification;
	@ViewInject(R.id.sms_verification_code_time_txt_4)
	private TextView smsVerificationCodeTxt;
	@ViewInject(R.id.view)
	private LinearLayout view;
	/**
	 * Timer behind the resend countdown. changeTime replaces it, and it is cancelled when the
	 * count reaches zero and in onDestroy.
	 */
	private Timer mTimer;
	private SendCodeTimerTask mTimerTask;
	private int mark = 1;
	/**
	 * Trimmed text of the input field. The watcher refreshes it on every edit and the action-text
	 * tap reads it again, so the network calls use the latest value.
	 */
	private String newNameOrPhone;
	/**
	 * Value supplied by the caller. It prefills the field, and toSendVerificationCode compares
	 * against it to tell whether the number was changed.
	 */
	private String oldNameOrPhone;
	/**
	 * Expected to be "updateUsername" or "bindingPhone". Any other value leaves the action label
	 * and hint unset, and tapping the action text then only runs the empty-input check.
	 */
	private String mode;
	/**
	 * SMS code the user typed, read when the bind button is tapped.
	 */
	private String code;
	/**
	 * Countdown ticks left. 60 marks a fresh countdown and 0 marks a finished one;
	 * SendCodeTimerTask reads both values.
	 */
	private int mSendValidateCodeCount = 60;
	
	/**
	 * Builds the launch intent. The mark string must match one of the two mode values that
	 * onCreate compares against.
	 */
	public static Intent createIntent(Context context, String mark, String oldNameOrPhone) {
		Intent intent = new Intent(context, UpdateUsernameActivity.class);
		intent.putExtra("mark", mark);
		intent.putExtra("oldNameOrPhone", oldNameOrPhone);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Trimming lets a mode extra with surrounding whitespace still match the mode comparisons.
		mode = getIntent().getStringExtra("mark").trim();
		oldNameOrPhone = getIntent().getStringExtra("oldNameOrPhone");
		initActionBar();
		initView();
	}
	
	private void initActionBar() {
		// Hides the image buttons and shows the text buttons instead, with the right-hand label
		// chosen by mode.
		actionBarRight.setVisibility(View.GONE);
		actionBarTitle.setVisibility(View.INVISIBLE);
		if ("updateUsername".equals(mode)) {
			actionBarRightTxt.setText("\u4fdd\u5b58");
		} else if ("bindingPhone".equals(mode)) {
			actionBarRightTxt.setText("\u7ed1\u5b9a");
		}
		actionBarRightTxt.setTextColor(Color.WHITE);
		actionBarRightTxt.setVisibility(View.VISIBLE);
		actionBarLeft.setVisibility(View.GONE);
		actionBarLeftTxt.setText("\u53d6\u6d88");
		actionBarLeftTxt.setVisibility(View.VISIBLE);
	}
	
	private void initView() {
		// Both reads assume a user is currently signed in.
		boolean moblePhoneVerified = AVUser.getCurrentUser().getBoolean("mobilePhoneVerified");
		String mobilePhoneNumber = AVUser.getCurrentUser().getString("mobilePhoneNumber");
		if ("updateUsername".equals(mode)) {
			updatePhoneText.setVisibility(View.GONE);
			update_username_edit1.setHint("\u8bf7\u8f93\u5165\u65b0\u7528\u6237\u540d");
		} else if ("bindingPhone".equals(mode)) {
			update_username_edit1.setHint("\u8bf7\u8f93\u5165\u8981\u7ed1\u5b9a\u7684\u624b\u673a\u53f7\u7801");
			// Switches to a phone keypad for number entry.
			update_username_edit1.setInputType(InputType.TYPE_CLASS_PHONE);
			if (moblePhoneVerified) {
				// When the number is already verified, the hint text shows it in the form produced
				// by Tools.formatMobile.
				updatePhoneText.setText(getString(R.string.binding_phone_hint2, Tools.formatMobile(mobilePhoneNumber)));
			} else {
				updatePhoneText.setText(getString(R.string.binding_phone_hint1));
			}
		}
		// Prefills the old value and puts the cursor after it; for example, "Tom" gives selection
		// index 3.
		update_username_edit1.setText(oldNameOrPhone);
		if (!TextUtils.isEmpty(oldNameOrPhone)) {
			update_username_edit1.setSelection(oldNameOrPhone.length());
		}
		// Keeps newNameOrPhone and the clear button's visibility in step with every edit.
		update_username_edit1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				newNameOrPhone = s.toString().trim();
				if (TextUtils.isEmpty(newNameOrPhone)) {
					update_username_del_ibtn.setVisibility(View.GONE);
				} else {
					update_username_del_ibtn.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	@OnClick({R.id.actionBarLeft_txt, R.id.actionBarRight_txt, R.id.binding_phone_btn , R.id.update_username_del_ibtn, R.id.sms_verification_code_time_txt_4})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionBarLeft_txt:
			finish();
			break;
		case R.id.actionBarRight_txt:
			newNameOrPhone = update_username_edit1.getText().toString().trim();
			toUpdateUserNameOrBindingPhone();
			break;
		case R.id.sms_verification_code_time_txt_4:
			// Resetting to 60 first makes the first tick take the 60 branch, which disables the
			// label.
			mSendValidateCodeCount = 60;
			changeTime();
			// Resends the code through the cloud function for the current number.
			toSendVerification();
			break;
		case R.id.binding_phone_btn:
			code = verification_edit.getText().toString().trim();
			verifyMobilePhone();
			break;
		case R.id.update_username_del_ibtn:
			// Clearing the text fires the watcher, which hides this button again.
			update_username_edit1.setText("");
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops ticks from touching the views after the activity is destroyed.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	private void changeTime() {
		// A new Timer is made on every call and the previous one is cancelled first; two
		// running timers would each decrement the shared count.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimerTask = new SendCodeTimerTask();
		mTimer.schedule(mTimerTask, 0, 1000);
	}
	
	/**
	 * 
	* @Title: UpdateUserNameOrBindingPhone
	* @Description: 更新用户名，或绑定手机
	* @return void
	 */
	private void toUpdateUserNameOrBindingPhone() {
		// The empty check applies to both modes before any network call.
		if (TextUtils.isEmpty(newNameOrPhone)) {
			Tools.showToastWithLongTime(getApplicationContext(), "\u8f93\u5165\u5185\u5bb9\u4e0d\u53ef\u4e3a\u7a7a");
			return;
		}
		if ("updateUsername".equals(mode)) {
			AVUser user = AVUser.getCurrentUser(); 
			user.setUsername(newNameOrPhone);
		    // The save runs in the background without a callback, and finish runs at once, so the
		    // result is never reported to the user.
		    user.saveInBackground();
		    finish();
		} else if ("bindingPhone".equals(mode)) {
			// Only a number accepted by Tools.isMobileNO goes on to the code request; any other
			// input gets a toast.
			boolean isphone = Tools.isMobileNO(newNameOrPhone);
			if (isphone) {
				//绑定手机前的准备------发送验证码
				toSendVerificationCode();
			} else {
				Tools.showToastWithShotTime(getApplicationContext(), "\u624b\u673a\u53f7\u7801\u683c\u5f0f\u4e0d\u6b63\u786e");
			}
			
		}
		
	}
	
	private void toSendVerification() {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("mobile", newNameOrPhone);
		// Calls the "sendSmsCode" cloud function with the mobile number. Success shows a toast;
		// failures are only logged.
		AVCloud.callFunctionInBackground("sendSmsCode", params,
			new FunctionCallback<Object>() {
				@Override
				public void done(Object object, AVException e) {
					if (e == null) {
						Tools.showToastWithShotTime(getApplicationContext(), "\u53d1\u9001\u9a8c\u8bc1\u7801\u6210\u529f");
					} else {
						Tools.myLog("...e.getMessage()=" + e.getMessage());
					}
				}
			});
	}
	
	/**
	 * Sends the number and the typed code to the "verifySmsCode" cloud function; on success it
	 * writes the number to the user, saves and closes.
	 */
	private void verifySmsCode() {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("mobile", newNameOrPhone);
		params.put("smsCode", code);
		AVCloud.callFunctionInBackground("verifySmsCode", params,
			new FunctionCallback<Object>() {
				@Override
				public void done(Object object, AVException e) {
					if (e == null) {
						Tools.showToastWithLongTime(getApplicationContext(), "\u624b\u673a\u53f7\u7ed1\u5b9a\u6210\u529f");
						AVUser user = AVUser.getCurrentUser();
						user.setMobilePhoneNumber(newNameOrPhone);
						user.saveInBackground();
						finish();
					} else {
						Tools.myLog("...e.getMessage()=" + e.getMessage());
					}
				}
			});
	}
	
	/*
	发送手机验证码
	1.号码有变化时先设置新电话号码
	2.否则重新请求当前号码的验证码
	*/
	private void toSendVerificationCode() {
		// Parses the string form of the raw value, so a missing value becomes "null" and counts as
		// false.
		Object object = AVUser.getCurrentUser().get("mobilePhoneVerified");
		boolean isPhoneVerified = Boolean.parseBoolean("" + object);
		if (isPhoneVerified) {
			Tools.showToastWithLongTime(getApplicationContext(),
					"\u4f60\u5df2\u7ecf\u7ed1\u5b9a\u8fc7\u624b\u673a\u53f7\uff0c\u65e0\u9700\u518d\u6b21\u7ed1\u5b9a\uff01");
		} else {
			// A changed number is saved to the user first. The save callback shows one toast on
			// success and a different one on failure.
			if (!newNameOrPhone.equals(oldNameOrPhone)) {
				AVUser user = AVUser.getCurrentUser();
				user.setMobilePhoneNumber(newNameOrPhone);
				user.saveInBackground(new SaveCallback() {
					
					@Override
					public void done(AVException e) {
						if (e == null) {
							Tools.showToastWithLongTime(getApplicationContext(), "\u624b\u673a\u9a8c\u8bc1\u7801\u53d1\u9001\u6210\u529f");
							Tools.myLog("\u624b\u673a\u9a8c\u8bc1\u7801\u53d1\u9001\u6210\u529f");
						} else {
							Tools.showToastWithLongTime(getApplicationContext(), "\u8be5\u624b\u673a\u53f7\u5df2\u7ecf\u88ab\u5176\u4ed6\u7528\u6237\u4f7f\u7528\u4e86");
							Tools.myLog("\u624b\u673a\u9a8c\u8bc1\u7801\u53d1\u9001\u5931\u8d25" + "...e.getMessage()=" + e.getMessage());
						}
					}
				});
			} else {
				// When the number is unchanged, requests a verification SMS for the number already
				// stored on the user.
				AVUser.requestMobilePhoneVerifyInBackground(AVUser.getCurrentUser().getMobilePhoneNumber(), new RequestMobileCodeCallback() {

					@Override
					public void done(AVException e) {
						if (e == null) {
							Tools.showToastWithLongTime(getApplicationContext(), "\u624b\u673a\u9a8c\u8bc1\u7801\u53d1\u9001\u6210\u529f");
							Tools.myLog("\u624b\u673a\u9a8c\u8bc1\u7801\u53d1\u9001\u6210\u529f");
						} else {
							Tools.myLog("\u624b\u673a\u9a8c\u8bc1\u7801\u53d1\u9001\u5931\u8d25" + "...e.getMessage()=" + e.getMessage());
						}
					}
				});
			}
			// The countdown and panel switch run right away, without waiting for either callback.
			// They hide the input row and the action text, leaving the code panel as the next
			// step.
			changeTime();
			ll_binding_phone_verification.setVisibility(View.VISIBLE);
			view.setVisibility(View.GONE);
			updatePhoneText.setVisibility(View.GONE);
			actionBarRightTxt.setVisibility(View.INVISIBLE);
		}
	}
	
	private void verifyMobilePhone() {
		// Checks the typed code with the SDK. On success it writes newNameOrPhone to the user,
		// saves and closes; on failure the toast includes the server message.
		AVUser.verifyMobilePhoneInBackground(code, new AVMobilePhoneVerifyCallback() {
			
			@Override
			public void done(AVException e) {
				if (e == null) {
					Tools.showToastWithLongTime(getApplicationContext(), "\u624b\u673a\u53f7\u7ed1\u5b9a\u6210\u529f");
					AVUser user = AVUser.getCurrentUser();
					user.setMobilePhoneNumber(newNameOrPhone);
					user.saveInBackground();
					finish();
				} else {
					Tools.showToastWithLongTime(getApplicationContext(), "\u624b\u673a\u53f7\u7ed1\u5b9a\u4e0d\u6210\u529f," + e.getMessage());
					Tools.myLog("\u624b\u673a\u53f7\u7ed1\u5b9a\u4e0d\u6210\u529f," + e.getMessage());
				}
			}
		});
	}

	/**
	 * Timer runs tasks on its own thread, so each tick is posted to the UI thread before touching
	 * views.
	 */
	private class SendCodeTimerTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Trace: the first tick shows 60, disables the label and drops to 59. Each
					// later tick shows the count and drops it, down to 1 → 0. The next tick
					// restores the label, resets the count to 60 and cancels the timer.
					if (mSendValidateCodeCount == 0) {
						smsVerificationCodeTxt.setClickable(true);
						smsVerificationCodeTxt.setText(R.string.send_sms_verification_code_again);
						mSendValidateCodeCount = 60;
						// Cancelling ends the ticks, and the reset above lets the next resend tap
						// start a fresh countdown.
						mTimer.cancel();
					} else if (mSendValidateCodeCount == 60) {
						smsVerificationCodeTxt.setClickable(false);
						smsVerificationCodeTxt.setText(mSendValidateCodeCount + getString(R.string.send_sms_verification_code_time));
						mSendValidateCodeCount--;
					} else {
						smsVerificationCodeTxt.setText(mSendValidateCodeCount + getString(R.string.send_sms_verification_code_time));
						mSendValidateCodeCount--;
					}
				}
			});
		}
	}

}
