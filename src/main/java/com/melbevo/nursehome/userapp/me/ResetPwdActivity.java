/*
 * Offers two ways to recover a forgotten password: through the bound email address or through a
 * phone number. Each click first reads and trims both fields into bindingEmail and bindingPhone,
 * then acts by button. The email button validates the address and asks AVUser to send a reset
 * email, closing the screen once it is sent. The phone button validates the number and opens
 * ResetPwdForPhoneActivity with it.
 */
package com.melbevo.nursehome.userapp.me;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RequestPasswordResetCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.tools.Tools;

@ContentView(R.layout.activity_reset_pwd)
public class ResetPwdActivity extends BaseActivity {

	
	@ViewInject(R.id.actionBarRight)
	private ImageButton actionBarRight;
	
	@ViewInject(R.id.actionBarTitle)
	private TextView actionBarTitle;
	
	@ViewInject(R.id.email_binding_resetpwd_edit)
	private EditText email_binding_resetpwd_edit;
	
	@ViewInject(R.id.phone_binding_resetpwd_edit)
	private EditText phone_binding_resetpwd_edit;
	
	private String bindingEmail;
	private String bindingPhone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
	}

	private void initActionBar() {
		actionBarTitle.setText("找回密码");
		actionBarRight.setVisibility(View.INVISIBLE);
	}
	
	@OnClick({R.id.actionBarLeft, R.id.email_binding_resetpwd_btn, R.id.phone_binding_resetpwd_btn})
	public void onClick(View v) {
		// Both fields are read on every click, the back button included, so each case works on the
		// current text.
		bindingEmail = email_binding_resetpwd_edit.getText().toString().trim();
		bindingPhone = phone_binding_resetpwd_edit.getText().toString().trim();
		switch(v.getId()) {
		case R.id.actionBarLeft:
			finish();
			break;
		case R.id.email_binding_resetpwd_btn:
			toSendResetPwdEmail(bindingEmail);
			break;
		case R.id.phone_binding_resetpwd_btn:
			// Only a number that passes Tools.isMobileNO is passed on; otherwise a long toast
			// reports a bad format and nothing opens.
			if(Tools.isMobileNO(bindingPhone)) {
				startActivity(ResetPwdForPhoneActivity.createIntent(this, bindingPhone));
			}else{
				Tools.showToastWithLongTime(getApplicationContext(), "手机号码格式不正确");
			}
			
			break;
		}
	}
	
	/**
	 * 绑定的邮箱发送重置密码邮件
	 */
	private void toSendResetPwdEmail(String bindingEmail ) {
		if(!Tools.isEmail(bindingEmail)) {
			Tools.showToastWithLongTime(getApplicationContext(), "邮箱格式不正确");
		}else {
			// On success the screen closes; on failure the server's error message is shown as is
			// and the screen stays open for another try.
			AVUser.requestPasswordResetInBackground(bindingEmail, new RequestPasswordResetCallback() {
				
				@Override
				public void done(AVException e) {
					if(e==null) {
						Toast.makeText(getApplicationContext(), "已发送一份重置密码的邮件到指定的邮箱", Toast.LENGTH_SHORT).show();
						finish();
					}else {
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					
				}
			});
		}
		
	}
}
