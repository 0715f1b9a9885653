/*
 * Shows the signed-in user's account names and last access time, and whether an ID card, an email
 * and a phone are bound; it also opens the screens that change these. Binding state comes from two
 * background calls: checkUserInfo once in onCreate, and a fetch of the current user with its
 * profileUser in every onStart. Both paint the same three icons, so the call that answers last
 * decides what is shown. Taps on most rows go through toJumpActivity, which sends the user to
 * login while no fetch has succeeded yet.
 */
package com.melbevo.nursehome.userapp.me;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.HashMap;

/**
 * 个人信息界面
 */

@ContentView(value = R.layout.activity_personal_information)
public class PersonalInfoActivity extends BaseActivity {

	/**
	 * Holds values per user; initView reads the last login time under "lastLoginTime_" plus the
	 * username, and gets 0 when none is stored.
	 */
	private SharedPreferences sp;

	@ViewInject(R.id.actionBarRight)
	private ImageButton actionBarRight;

	@ViewInject(R.id.actionBarTitle)
	private TextView actionBarTitle;

	@ViewInject(R.id.personal_information_username1_txt)
	private TextView accountName1;// 左端显示用户名(用户名过长时显示手机号)

	@ViewInject(R.id.personal_information_username2_txt)
	private TextView accountName2;// 右端显示用户名

	@ViewInject(R.id.personal_information_lasttime_txt)
	private TextView lastTime;// 最近访问显示最后登录时间

	@ViewInject(R.id.binding_idcard_iv)
	private ImageView binding_idcard_iv;// 绑定身份证
	
	@ViewInject(R.id.binding_email_iv)
	private ImageView binding_email_iv;// 绑定邮箱

	@ViewInject(R.id.binding_phone_iv)
	private ImageView binding_phone_iv;// 绑定手机

	/**
	 * Filled only by a successful fetch in getCurrentUser, and null or false until then.
	 */
	private String userName;
	private String mobilePhoneNumber;
	private String idCard;

	/**
	 * Stays null until the first successful fetch; toJumpActivity treats null as not signed in.
	 */
	private AVUser currentUser;

	private boolean emailVerified;
	private boolean mobilePhoneVerified;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = Tools.getSP(this.getApplicationContext());
		initActionBar();
		checkUserInfo();		
	}

	private void initActionBar() {
		actionBarTitle.setText(getString(R.string.personal_information));
		actionBarRight.setVisibility(View.INVISIBLE);
	}
	
	private void checkUserInfo() {
		// Called with no parameters, and the reply is read as a map. Each flag is parsed from its
		// string form, so a missing key gives "null" and shows the unbound icon. Errors and null
		// replies leave the icons as they are.
		AVCloud.callFunctionInBackground("checkUserInfo", null, new FunctionCallback<Object>() {

			@SuppressWarnings("unchecked")
			@Override
			public void done(Object resp, AVException e) {
				if(e == null){
					if(resp != null){
						HashMap<String,Object> checkMap = (HashMap<String, Object>) resp;
						Boolean identify=Boolean.parseBoolean(checkMap.get("identify")+"");
						if(identify){
							binding_idcard_iv.setImageResource(R.drawable.person_info_binding_pic);
						} else {
							binding_idcard_iv.setImageResource(R.drawable.person_info_no_binding_pic);
						}
						
						Boolean email=Boolean.parseBoolean(checkMap.get("email")+"");
						if(email){
							binding_email_iv.setImageResource(R.drawable.person_info_binding_pic);
						} else {
							binding_email_iv.setImageResource(R.drawable.person_info_no_binding_pic);
						}
						
						Boolean phone=Boolean.parseBoolean(checkMap.get("phone")+"");
						if(phone){
							binding_phone_iv.setImageResource(R.drawable.person_info_binding_pic);
						} else {
							binding_phone_iv.setImageResource(R.drawable.person_info_no_binding_pic);
						}
					}
				}
			}
		});
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time this screen comes back into view, so changes made in the edit screens
		// show up on return.
		getCurrentUser(null);
	}
	
	private void getCurrentUser(String key) {
		// Passing profileUser asks the fetch to include that linked object, which the IdCard read
		// below depends on.
		AVUser.getCurrentUser().fetchInBackground("profileUser", new GetCallback<AVObject>() {
			@Override
			public void done(AVObject object, AVException e) {
				if (e == null) {
					currentUser = (AVUser) object;
					userName = currentUser.getUsername();
					mobilePhoneNumber = currentUser.getMobilePhoneNumber();
					// Parsed from their string form, so a missing value counts as false.
					emailVerified = Boolean.parseBoolean(currentUser.get("emailVerified")+"");
					mobilePhoneVerified = Boolean.parseBoolean(currentUser.get("mobilePhoneVerified")+"");
					
					idCard = (String) currentUser.getAVObject("profileUser").get("IdCard");
					Tools.myLog("...身份证idCard = "+idCard);
					
					// The view is refreshed only on success; on error the earlier values stay on
					// screen.
					initView();
				}
			}
		});
	}

	private void initView() {
		// On the left, a name longer than 24 characters is replaced by the formatted phone number,
		// or kept if there is no phone; for example, a 30-character name with a stored number
		// shows the number. The right side always shows the full name.
		if(userName.length() > 24){
			accountName1.setText(TextUtils.isEmpty(mobilePhoneNumber) ? userName : Tools.formatMobile(mobilePhoneNumber));
		} else {
			accountName1.setText(userName);
		}
		accountName2.setText(userName);
		if(emailVerified){
			binding_email_iv.setImageResource(R.drawable.person_info_binding_pic);
		} else {
			binding_email_iv.setImageResource(R.drawable.person_info_no_binding_pic);
		}
		if(mobilePhoneVerified){
			binding_phone_iv.setImageResource(R.drawable.person_info_binding_pic);
		} else {
			binding_phone_iv.setImageResource(R.drawable.person_info_no_binding_pic);
		}
		// An empty or missing IdCard counts as unbound.
		if(!TextUtils.isEmpty(idCard)){
			binding_idcard_iv.setImageResource(R.drawable.person_info_binding_pic);
		} else {
			binding_idcard_iv.setImageResource(R.drawable.person_info_no_binding_pic);
		}
		
		
		// 最后登录时间
		long latelyAccessTime = sp.getLong("lastLoginTime_"+AVUser.getCurrentUser().getUsername(), 0);		
		String lastLoginTimeStr = Tools.getLastLoginTimeStr(latelyAccessTime);
		lastTime.setText(getString(R.string.lasttime_access) + lastLoginTimeStr);

	}

	@OnClick(value = { R.id.actionBarLeft, R.id.ll_account_name, R.id.ll_live_address, R.id.ll_binding_idcard, R.id.ll_login_pwd, R.id.ll_binding_email, R.id.ll_binding_phone })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionBarLeft:
			finish();
			break;

		case R.id.ll_account_name:
			// 修改用户名
			startActivity(UpdateUsernameActivity.createIntent(getApplicationContext(), "updateUsername", userName));
			break;
		case R.id.ll_live_address:
			// 现居地址
			toJumpActivity(UserAddressListActivity.class, "personalInfo");
			break;
		case R.id.ll_binding_idcard:
			// 绑定身份证
			toJumpActivity(BindingIdCardActivity.class, "bindingIdCard");
			break;
		case R.id.ll_binding_email:
			// 绑定邮箱
			toJumpActivity(BindingEmailActivity.class, "bindingEmail");
			break;

		case R.id.ll_binding_phone:
			// 绑定手机
			startActivity(UpdateUsernameActivity.createIntent(getApplicationContext(), "bindingPhone", mobilePhoneNumber));
			break;
		case R.id.ll_login_pwd:
			// 登录密码管理
			toJumpActivity(PwdManageActivity.class, "pwdManage");
			break;
			
		default:
			break;
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void toJumpActivity(Class activiy, String mark) {
		if (currentUser == null) {
			startActivity(new Intent(this.getApplicationContext(), LoginLevel2Activity.class));
		} else {
			Intent intent = new Intent(this.getApplicationContext(), activiy);
			intent.putExtra("mark", mark);
			startActivity(intent);
		}
	}

}
