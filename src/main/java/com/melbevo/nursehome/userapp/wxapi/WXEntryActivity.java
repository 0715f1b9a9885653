/*
 * Completes the WeChat OAuth sign-in. The SDK delivers the authorization response to onResp. One
 * worker thread trades the code for an access token and openid, and a second thread fetches the
 * nickname. Each result is posted to mHandler, so the next step runs on the UI thread. The token,
 * openid, expiry and nickname are kept in fields and combined into userAuth. A cloud-function
 * check then either logs straight in by auth data, logs in and creates a profile, or binds the
 * auth data to a phone or username account the user types in. Cancelled or denied authorization
 * and failed binding attempts leave this screen open.
 */
package com.melbevo.nursehome.userapp.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.HomePageActivity;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.entity.CustomerProfile;
import com.melbevo.nursehome.userapp.login.LoginActivity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.service.RefreshTokenService;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The annotated view fields below are filled by ViewUtils.inject in onCreate, so they stay null
 * until then.
 */
@SuppressLint("HandlerLeak")
@ContentView(R.layout.activity_wxentry)
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;

	@ViewInject(R.id.actionBarLeft)
	private ImageButton actionBarLeft;

	@ViewInject(R.id.actionBarRight)
	private ImageButton actionBarRight;

	@ViewInject(R.id.actionBarRight_txt)
	private TextView actionBarRightTxt;

	@ViewInject(R.id.actionBarTitle)
	private TextView actionBarTitle;

	@ViewInject(R.id.binding_sns_account_view_wx)
	private LinearLayout binding_sns_account_view;

	@ViewInject(R.id.binding_sns_account_btn_wx)
	private Button binding_sns_account_btn;

	@ViewInject(R.id.empt_view_wx)
	private LinearLayout empt_view;

	@ViewInject(R.id.binding_phone_edit_wx)
	private EditText phone_edit;

	@ViewInject(R.id.binding_pwd_edit_wx)
	private EditText pwd_edit;

	/**
	 * Created lazily and reused by every step, so one dismissProgressDialog call closes whatever
	 * spinner is showing.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Read from preferences in onCreate; each successful login path later overwrites the same
	 * "pushFlag" key with the user's notifyEnabled value.
	 */
	private boolean pushFlag;
	private SharedPreferences sp;
	
	/**
	 * openid, access_token and expiredAt are set when the token message (what 0) is handled, and
	 * nickname when the user-info message arrives.
	 */
	private String openid;
	private String access_token;
	private String expiredAt;
	private String nickname;
	
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001; // 支持图文分享最低版本
	/**
	 * Built only once the nickname message arrives; isRegistered, anonymousLogin and jump all use
	 * it, so none of them may run before that.
	 */
	private AVUser.AVThirdPartyUserAuth userAuth;
	private String refresh_token;
	/**
	 * Message codes for mHandler. The token result uses what 0, so these two values must stay
	 * different from 0 and from each other.
	 */
	private static final int GET_USERINFO_OK = 156489;
	private static final int LOGIN_FAILED = 156490;

	/**
	 * Repeated calls reuse the same dialog. setContentView is called after show so the spinner
	 * layout replaces the dialog's default content.
	 */
	private void showProgressDialog(Context context) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setCanceledOnTouchOutside(false);// 避免点击progressdialog以外其它地方消散dialog
		progressDialog.show();
		progressDialog.setContentView(R.layout.progress_layout);// 加载了新layout
																// ，有圆圈加载动画
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Also applies the @ContentView layout, so it must run before any injected view or the
		// bind form is touched.
		ViewUtils.inject(this); // 注入view和事件

		sp = Tools.getSP(this);
		pushFlag = sp.getBoolean("pushFlag", false);
		
		api = WXAPIFactory
				.createWXAPI(this, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");

		// Hands the launching intent to the SDK, which calls back onReq or onResp on this
		// activity.
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent in step with the intent just handled.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
	}

	// 第三方应用发送到微信的请求处理后的响应结果
	@Override
	public void onResp(BaseResp resp) {

		/**
		 * `errCode` 错误码。<br>
		 * `0` 成功<br>
		 * `-2` 用户取消<br>
		 * `-4` 用户拒绝授权
		 */
		int result = 0;

		// Only ERR_OK continues the sign-in. The other codes merely pick a string id that is
		// logged, and the screen stays open with nothing else shown.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// 表示成功，所以请求 access_token 和 openid
			// 制成线程,发起请求
			showProgressDialog(this);
			result = R.string.errcode_success;
			// Network calls run off the UI thread; results and failures come back only as messages
			// to mHandler.
			new Thread(){
				public void run() {
					// 请求 access_token
					String code = ((SendAuth.Resp) resp).code;
					// Builds the token exchange request from the code in the auth response. The
					// cast assumes the response came from a SendAuth request.
					String requestUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
							+ "YOUR_WX_APP_ID"
							+ "&secret=" + "YOUR_WX_APP_SECRET" + "&code="
							+ code + "&grant_type=authorization_code";
					HttpGet get = new HttpGet(requestUrl);
					try {
						HttpResponse httpResponse = new DefaultHttpClient()
								.execute(get);
						String retString = EntityUtils.toString(httpResponse
								.getEntity());
						// A non-200 status is turned into an exception so the catch below reports
						// it through the same LOGIN_FAILED path as I/O and JSON errors.
						if (httpResponse.getStatusLine().getStatusCode() != 200) {
							throw new ClientProtocolException(
									"Server service is down, status code is:"
											+ httpResponse.getStatusLine()
													.getStatusCode()
											+ " Message is: " + retString);
						}

						Tools.myLog("response-->" + httpResponse.getStatusLine().getStatusCode());
						JSONObject jsonObject = new JSONObject(retString);
						// optString yields "" and optInt yields 0 for missing keys, so a 200 body
						// without these fields still goes on with empty values.
						String access_token = jsonObject
								.optString("access_token");// 接口调用凭证
						int expires_in = jsonObject.optInt("expires_in");// access_token接口调用凭证超时时间
						String refresh_token = jsonObject
								.optString("refresh_token");
						String openid = jsonObject.optString("openid");// 授权用户唯一标识
						String unionid = jsonObject.optString("unionid");

						// what 0 marks the token result; all values travel in a Bundle held in
						// msg.obj.
						Message msg = mHandler.obtainMessage();
						msg.what = 0;
						Bundle b = new Bundle();
						b.putString("access_token", access_token);
						b.putInt("expires_in", expires_in);
						b.putString("refresh_token", refresh_token);
						b.putString("openid", openid);
						b.putString("unionid", unionid);
						msg.obj = b;
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(LOGIN_FAILED);
					}
				};
			}.start();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}
		Tools.myLog("...result = " + result);
	}
	
	/**
	 * Constructed while the activity is built on the main thread, so the no-argument Handler binds
	 * to the main looper and handleMessage may touch views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// LOGIN_FAILED arrives through sendEmptyMessage with a null obj, so b is null in that
			// case; only cases 0 and GET_USERINFO_OK read it.
			Bundle b = (Bundle) msg.obj;
			
			switch (msg.what) {
			case 0:

				refresh_token = b.getString("refresh_token");
				access_token = b.getString("access_token");

				// Stores the expiry as the Date string of now plus expires_in seconds. For
				// example, expires_in 7200 adds 7,200,000 ms, two hours ahead. The multiplication
				// is done in int.
				expiredAt = new Date(System.currentTimeMillis()
						+ b.getInt("expires_in") * 1000) + "";
				openid = b.getString("openid");
				
				// The refresh token is handed to RefreshTokenService before the profile request
				// starts.
				Intent intent = new Intent(WXEntryActivity.this, RefreshTokenService.class);
				intent.putExtra("refresh_token", refresh_token);
				startService(intent);
				// 通过access_token获取用户信息
				getUserInfo(b.getString("access_token"), b.getString("openid"));
				break;

			// The token fields set in case 0 are always present here, because getUserInfo is
			// started only from case 0.
			case GET_USERINFO_OK:
				nickname = b.getString("nickname");
				userAuth = new AVUser.AVThirdPartyUserAuth(access_token,
						expiredAt, "weixin", openid);
				isRegistered();

				break;
			// The shared failure path for token, user-info and bind-status errors: it shows a
			// toast, reopens LoginLevel2Activity and finishes.
			case LOGIN_FAILED:
				// 授权或获取用户信息失败,返回登录页面
				Tools.showToastWithLongTime(WXEntryActivity.this, "微信登录失败");
				startActivity(new Intent(WXEntryActivity.this, LoginLevel2Activity.class));
				dismissProgressDialog();
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	@OnClick({ R.id.actionBarLeft })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionBarLeft:
			// The back button abandons the sign-in and returns to LoginLevel2Activity.
			startActivity(new Intent(this, LoginLevel2Activity.class));
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取用户的基本信息
	 * 
	 * @param access_token
	 * @param openid
	 */
	private void getUserInfo(final String access_token, final String openid) {
		new Thread() {
			public void run() {
				// Requests the user profile with the token and openid passed in from the token
				// message.
				String requestUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token +"&openid=" +openid;
				HttpGet get = new HttpGet(requestUrl);

				try {
					HttpResponse httpResponse = new DefaultHttpClient()
							.execute(get);
					String retString = EntityUtils.toString(httpResponse
							.getEntity());
					if (httpResponse.getStatusLine().getStatusCode() != 200) {
						throw new ClientProtocolException(
								"Server service is down, status code is:"
										+ httpResponse.getStatusLine()
												.getStatusCode()
										+ " Message is: " + retString);
					}
					Tools.myLog("response-->" + retString);
					JSONObject jsonObject = new JSONObject(retString);

					jsonObject.optString("openid");// 普通用户的标识，对当前开发者帐号唯一
					String nickname = jsonObject.optString("nickname");// 普通用户昵称

					// 解析微信返回的用户昵称乱码
					String name = new String(nickname.getBytes("ISO-8859-1"));
					nickname = new String(name.getBytes());

					jsonObject.optString("sex");
					jsonObject.optString("headimgurl");// 用户头像链接

					jsonObject.optString("unionid");

					// The user-info result carries only the nickname; the other fields read above
					// are not passed on.
					Message msg = mHandler.obtainMessage();
					msg.what = GET_USERINFO_OK;
					Bundle b = new Bundle();
					b.putString("nickname", nickname);
					msg.obj = b;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(LOGIN_FAILED);
				}
			};
		}.start();
	}
	
	/**
	 * 判断openid是否已绑定账号. 已绑定: 直接第三方登录. 未绑定: 弹窗提示用户关联账号或跳过
	 */
	private void isRegistered() {
		// Sends the platform and openid to the checkSnsBindStatus cloud function; its reply
		// decides between direct login and the bind dialog.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// 校验openid是否已经绑定
		String platform = "weixin";
		String id = openid;

		params.put("platform", platform);
		params.put("id", id);

		AVCloud.callFunctionInBackground("checkSnsBindStatus", params,
				new FunctionCallback<Object>() {

					@Override
					public void done(Object obj, AVException e) {
						
						// parseBoolean is true only for the text "true" in any case, so any other
						// non-null reply counts as unbound. An error or a null reply goes to
						// LOGIN_FAILED.
						if (e == null && obj != null) {
							boolean isBindingSNS = Boolean.parseBoolean(obj
									+ "");
							isShowDialog(isBindingSNS);
						} else {
							mHandler.sendEmptyMessage(LOGIN_FAILED);
						}
					}
				});
	}

	@SuppressLint("NewApi")
	protected void isShowDialog(boolean isBindingSNS) {
		// The openid is already bound, so it logs in by auth data without creating a profile, and
		// the spinner stays up until that callback.
		if (isBindingSNS) {
			// 已经绑定,直接登录
			anonymousLogin(false);
		} else {
			// 未绑定
			dismissProgressDialog();
			// Shows the empty view and hides the bind form while the choice dialog is up.
			show(empt_view).hideGone(binding_sns_account_view);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					WXEntryActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setMessage("您是第三方登录用户, 如果您在本站有注册过账号, 请关联账号, 以合并订单和交易记录");
			builder.setPositiveButton("关联账号", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							actionBarTitle.setVisibility(View.VISIBLE);
							actionBarTitle.setText("关联账号");
							actionBarTitle.setTextColor(Color.rgb(0, 156, 131));
							show(binding_sns_account_view).hideGone(empt_view);
							// The bind button's handler is installed here, so the form only works
							// after the user picks the bind option.
							binding_sns_account_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showProgressDialog(WXEntryActivity.this);
									String accountStr = phone_edit.getText().toString().trim();
									String pwdStr = pwd_edit.getText().toString().trim();
									// An empty account or a password that fails isPwdLegal is
									// rejected here before any network call; login repeats the
									// same checks.
									if (Tools.isStringNull(accountStr) || !Tools.isPwdLegal(pwdStr)) {
										Tools.showToastWithLongTime(
												WXEntryActivity.this,
												"手机号或密码填写不正确");
										dismissProgressDialog();
									} else {
										// 非空校验通过,开始登录
										login(accountStr,	pwdStr);
									}

								}
							});
						}
					});
			// Skip logs in by auth data and asks anonymousLogin to create a profile and set a
			// username.
			builder.setNegativeButton("跳过",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
							showProgressDialog(WXEntryActivity.this);
							anonymousLogin(true);
						}
					});
			// The dialog cannot be dismissed with back or an outside tap, so the user must choose
			// one of the two buttons.
			builder.setCancelable(false);
			builder.create().show();
		}
	}

	protected void anonymousLogin(final boolean isCreateProfile) {

		// Logs in, or signs up, with userAuth. On failure it returns to LoginLevel2Activity and
		// finishes; on success it stores the push setting and opens the next screens.
		AVUser.loginWithAuthData(userAuth, new LogInCallback<AVUser>() {

			public void done(AVUser user, AVException e) {

				if (e == null) {
					if (isCreateProfile) {
						CustomerProfile cp = new CustomerProfile();
						user.put("profileUser", cp);
						// 昵称已被别的用户占用时保存失败,则保留登录时的用户名再保存,以免资料丢失
						final String name = user.getUsername();
						// For example, the nickname "Ann" becomes the username "weixin_Ann". If
						// that save fails, the callback restores the earlier name and saves again.
						user.setUsername("weixin_" + nickname);
						user.saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								if (e != null) {
									user.setUsername(name);
									user.saveInBackground();
								}
							}
						});
					}
					// The server-side notifyEnabled value becomes the local pushFlag before
					// Tools.pushMsg is called with the user.
					sp.edit().putBoolean("pushFlag",
							user.getBoolean("notifyEnabled")).commit();
					Tools.pushMsg(WXEntryActivity.this, user);

					startActivity(new Intent(WXEntryActivity.this,
							HomePageActivity.class));
					startActivity(new Intent(WXEntryActivity.this,
							LoginActivity.class));
					dismissProgressDialog();
					finish();
				} else {
					// 若登录失败,需要返回登录页面.
					Tools.myLog("weixin SSO登录...e.getMessage() = " + e.getMessage());
					startActivity(new Intent(WXEntryActivity.this,
							LoginLevel2Activity.class));
					dismissProgressDialog();
					finish();
				}
			}
		});
	}
	
	/**
	 * isMobileNO chooses between phone-number login and username login. Both callbacks end in
	 * verificationDone, which decides between binding and an error toast.
	 */
	private void login(String accountStr, String pwdStr) {
		if (!TextUtils.isEmpty(accountStr) && Tools.isPwdLegal(pwdStr)) {
			if (Tools.isMobileNO(accountStr)) {
				AVUser.loginByMobilePhoneNumberInBackground(accountStr, pwdStr,
						new LogInCallback<AVUser>() {
							public void done(AVUser avUser, AVException e) {
								verificationDone(avUser, e);
							}
						});
			} else {
				AVUser.logInInBackground(accountStr, pwdStr,
						new LogInCallback<AVUser>() {

							@Override
							public void done(AVUser avUser, AVException e) {
								verificationDone(avUser, e);
							}
						});
			}
		} else {
			Tools.showToastWithShotTime(WXEntryActivity.this, "用户名或密码输入错误");
			dismissProgressDialog();
		}
	}

	/**
	 * 登录完成对于返回结果的处理
	 * 
	 * @param avUser
	 * @param e
	 */
	private void verificationDone(AVUser avUser, AVException e) {
		// A successful login counts only if the user has a profileUser. Without one, the session
		// is logged out and the form stays open for another try.
		if (e == null) {
			if (avUser != null) {
				// 开始判断是否存在profileUser用户， 如果存在，则登录成功。 否则提示该用户不存在
				Object object = avUser.get("profileUser");
				if (object != null) {
					sp.edit().putBoolean("pushFlag",
							avUser.getBoolean("notifyEnabled")).commit();
					Tools.pushMsg(WXEntryActivity.this, avUser);
					// The login times are recorded before jump binds the auth data and leaves the
					// screen.
					storeLastLoginTime(avUser);
					// 关联微信账号并跳转进主页
					jump();
				} else {
					AVUser.logOut();
					Tools.showToastWithLongTime(this, "该用户不存在");
					dismissProgressDialog();
				}
			}
		} else {
			// 登录失败后的回调
			String loginErrorMsg = "用户名或密码错误";
			// The server message is matched by substring to choose a more specific toast; any
			// other text keeps the generic message.
			if (e.getMessage().contains("Could not find user")) {
				loginErrorMsg = "用户名错误";
			} else if (e.getMessage().contains(
					"The username and password mismatch")) {
				loginErrorMsg = "密码错误";
			}
			Tools.showToastWithLongTime(WXEntryActivity.this, loginErrorMsg);
			dismissProgressDialog();
		}
	}
	
	/**
	 * Keeps per-username keys. For example, with currentLoginTime_bob = 1000, that value is copied
	 * to lastLoginTime_bob and the current key gets now. On a first login the stored 0 skips the
	 * copy.
	 */
	private void storeLastLoginTime(AVUser avUser) {
		sp = Tools.getSP(WXEntryActivity.this);

		// 获取上次登录的记录
		long longCurrentLoginTime = sp.getLong("currentLoginTime_"
				+ avUser.getUsername(), 0);

		if (longCurrentLoginTime > 0) {
			// 说明上一次有登录，所有也要将上一次的时间存下来
			sp.edit()
					.putLong(
							"lastLoginTime_" + avUser.getUsername(),
							longCurrentLoginTime).commit();
		}

		// 更新这次登录的时间，存到该user对应的登录时间key-value上

		sp.edit()
				.putLong("currentLoginTime_" + avUser.getUsername(),
						new Date().getTime()).commit();
	}
	
	/**
	 * Binds userAuth to the account that verificationDone just logged in. On success it opens
	 * HomePageActivity and finishes; on error it shows the message and leaves the form for a
	 * retry.
	 */
	public void jump() {
		// 登录完成，关联微信账号后跳转
		AVUser.associateWithAuthData(AVUser.getCurrentUser(), userAuth,
				new SaveCallback() {

					@Override
					public void done(AVException e) {
						if (e == null) {
							Tools.showToastWithLongTime(WXEntryActivity.this,
									"绑定成功");
							// 绑定成功,跳转到主页
							startActivity(new Intent(WXEntryActivity.this,
									HomePageActivity.class));
							dismissProgressDialog();
							finish();
						} else {
							Tools.showToastWithLongTime(WXEntryActivity.this,
									e.getMessage());
							dismissProgressDialog();
						}
					}
				});
	}

	/** 将控件设为visible */
	private WXEntryActivity show(View view) {
		// Null views are skipped; returning this lets calls chain, as in show(a).hideGone(b).
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		return this;
	}

	/** 将控件设为gone */
	private WXEntryActivity hideGone(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		return this;
	}

	/** 将控件设为invisible */
	private WXEntryActivity hideInVisible(View view) {
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
		return this;
	}
}
