/*
 * Lets a signed-in user change their login password by typing the old password and the new one
 * twice. A click on the submit button runs toChangePwd, which checks the three fields in order and
 * stops at the first empty or mismatched one with a toast. Only when every check passes does it
 * ask the current AVUser to update the password in the background. On success the user is logged
 * out, the stopPushNotification cloud function is called, and the home and login screens are
 * started before this one finishes; on failure a toast is shown and the error is logged.
 */
package com.melbevo.nursehome.userapp.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.HomePageActivity;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.tools.Tools;

@ContentView(R.layout.activity_pwd_manage)
public class PwdManageActivity extends BaseActivity {

	@ViewInject(R.id.actionBarLeft)
	protected ImageButton actionBarLeft;

	@ViewInject(R.id.actionBarRight)
	protected ImageButton actionBarRight;

	@ViewInject(R.id.actionBarTitle)
	protected TextView actionBarTitle;

	@ViewInject(R.id.actionBarLeft_txt)
	protected TextView actionBarLeftTxt;

	@ViewInject(R.id.actionBarRight_txt)
	protected TextView actionBarRightTxt;

	@ViewInject(R.id.pwd_manage_edit1)
	private EditText pwd_manage_edit1;

	@ViewInject(R.id.pwd_manage_edit2)
	private EditText pwd_manage_edit2;

	@ViewInject(R.id.pwd_manage_edit3)
	private EditText pwd_manage_edit3;

	@ViewInject(R.id.pwd_manage_btn)
	protected Button pwd_manage_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		initView();
	}

	private void initView() {
		pwd_manage_btn.setText(getString(R.string.commit));
	}

	protected void initActionBar() {
		actionBarRight.setVisibility(View.GONE);
		actionBarTitle.setText("登陆密码");
	}

	/**
	 * The submit button and the action bar's left button are routed here; any other id falls
	 * through to the empty default.
	 */
	@OnClick({R.id.pwd_manage_btn, R.id.actionBarLeft})
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.actionBarLeft:
			finish();
			break;
		case R.id.pwd_manage_btn:  				//提交
			toChangePwd();						
			break;
		default:
			break;
		}
	}

	/**
	 * 更改密码
	 */
	private void toChangePwd () {
		// Inputs are trimmed, so leading or trailing spaces never become part of a password, and a
		// field holding only spaces counts as empty below.
		String oldPwd=pwd_manage_edit1.getText().toString().trim();
		String newPwd=pwd_manage_edit2.getText().toString().trim();
		String newPwdAgain=pwd_manage_edit3.getText().toString().trim();
		// Only the first failing check shows a toast; for example, an empty old password together
		// with mismatched new ones reports only the empty old password.
		if(TextUtils.isEmpty(oldPwd)) {
			Toast.makeText(getApplicationContext(), "原密码不能为空", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(newPwd)){
			Toast.makeText(getApplicationContext(), "新密码不能为空", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(newPwdAgain)) {
			Toast.makeText(getApplicationContext(), "请再次输入您的新密码", Toast.LENGTH_SHORT).show();
		}else if(!newPwd.equals(newPwdAgain)) {
			Toast.makeText(getApplicationContext(), "两次密码输入不一致", Toast.LENGTH_SHORT).show();
		}else {
			// The old password is sent so the server can check it; the callback runs once the
			// request ends, with e null on success.
			AVUser.getCurrentUser().updatePasswordInBackground(oldPwd, newPwd, new UpdatePasswordCallback() {
				
				@Override
				public void done(AVException e) {
					if(e == null) {
						Toast.makeText(getApplicationContext(), "密码修改成功,请重新登录", Toast.LENGTH_SHORT).show();
						// Logging out before the screens start means they see no current user; the
						// login screen is started last, so it sits on top of the home screen.
						AVUser.logOut();
						stopPushNotification();
						startActivity(new Intent(getApplicationContext(), HomePageActivity.class));
						startActivity(new Intent(getApplicationContext(), LoginLevel2Activity.class));
						finish();
					}else {
						Toast.makeText(getApplicationContext(), "密码修改失败", Toast.LENGTH_SHORT).show();
						Tools.myLog("...e.getMessage()"+e.getMessage());
					}
				}
			});
		}
	}
	
	/**
	 * 退出停止消息推送通知服务
	 */
	private void stopPushNotification() {
		// The call is not awaited and its result is only logged, so the screen change above goes
		// ahead whether or not it succeeds; no parameters are passed.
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
