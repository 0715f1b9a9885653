/*
 * Runs a three-step phone-number sign-up screen in which one EditText is reused for the phone
 * number, the SMS code and the password, and the steps field decides which one it holds. The next
 * button goes through nextRegister. Step 1 calls the cloud function sendSmsCode. Step 2 checks the
 * code's format locally and moves to password entry. Step 3 calls signUpOrlogInWithMobilePhone,
 * then logs in and opens MainActivity. A java.util.Timer runs SendCodeTimerTask once a second to
 * count down the resend link, and cloud callbacks re-enter the view-setup methods to change step.
 */
package com.melbevo.nursehome.userapp.login;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.LogInCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.MainActivity;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseFragmentActivity;
import com.melbevo.nursehome.userapp.me.WebViewActivity;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册页面
 */
@ContentView(R.layout.activity_register)
public class RegisterActivity extends BaseFragmentActivity implements View.OnClickListener{

    @ViewInject(R.id.ll_actionbar_top) private LinearLayout actionBarLayout;
    @ViewInject(R.id.actionBarLeft) private ImageButton actionBarLeft;
    @ViewInject(R.id.actionBarTitle) private TextView actionBarTitle;
    @ViewInject(R.id.actionBarRight) private ImageButton actionBarRight;
    @ViewInject(R.id.input_phone_txt) private TextView inputPhoneTxt;
    @ViewInject(R.id.input_phone_next_btn) private Button nextBtn;
    @ViewInject(R.id.terms_service_checkbox) private CheckBox termsServiceCheckbox;
    @ViewInject(R.id.nurse_home_terms_service_txt) private TextView termsServiceTxt;
    @ViewInject(R.id.register_hint_txt) private TextView registerHintTxt;
    @ViewInject(R.id.register_input_box_edit) private EditText registerInputBox;
    @ViewInject(R.id.sms_verification_txt) private TextView smsVerificationTxt;
    @ViewInject(R.id.sms_verification_code_time_txt) private TextView smsVerificationCodeTxt;
    @ViewInject(R.id.setting_pwd_txt) private TextView settingPwdTxt;

    /**
     * Set in step 1 and reused later for resending the code, for the step 2 hint text and for the
     * sign-up call.
     */
    private String phone;// 输入的用户账号信息
    /**
     * Captured in step 2 but only sent to the server in step 3, so a wrong code is first reported
     * when sign-up fails.
     */
    private String verificationCode;// 收到的验证码信息
    private Timer mTimer;
    private SendCodeTimerTask mTimerTask;
    /**
     * Seconds left before a resend is allowed; the timer treats 60 as the start of a countdown and
     * 0 as finished.
     */
    private int mSendValidateCodeCount = 60;// 倒计时时间
    /**
     * Read by nextRegister to decide what the shared input box currently holds.
     */
    private int steps;// 当前的步骤。 1--输入用户账号；2--输入短信验证码，3--设置密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The injected views are first used after this call, so it must stay before the init
        // methods.
        super.onCreate(savedInstanceState);
        // Runs first so that steps is 1 and the next button's clickable state matches the checkbox
        // before any click arrives.
        initView2InputPhone();
        initActionBar();
        initControl();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mTimer stays null until step 2 is first shown; cancelling stops ticks that would
        // otherwise keep posting view updates after the activity is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void initControl() {
        smsVerificationCodeTxt.setOnClickListener(this);
        termsServiceCheckbox.setOnClickListener(this);
    }

    private void initView2InputPhone() {
        // Returns to step 1. The next button is enabled only while the terms checkbox is ticked,
        // the same rule the checkbox click handler applies.
        steps = 1;
        // 初始化状态
        termsServiceCheckbox.setVisibility(View.VISIBLE);
        termsServiceTxt.setVisibility(View.VISIBLE);
        smsVerificationCodeTxt.setVisibility(View.GONE);

        // 初始化数据
        registerHintTxt.setText(getString(R.string.agreed_to));
        termsServiceTxt.setOnClickListener(this);
        nextBtn.setText(getString(R.string.next));
        if (!termsServiceCheckbox.isChecked()) {
            nextBtn.setBackgroundResource(R.drawable.btn_not_allow_click_bg);
            nextBtn.setClickable(false);
        } else {
            nextBtn.setBackgroundResource(R.drawable.login_btn_bg);
            nextBtn.setClickable(true);
        }

        // 颜色的变化
        inputPhoneTxt.setTextColor(Color.rgb(0, 156, 131));
        smsVerificationTxt.setTextColor(Color.GRAY);
        settingPwdTxt.setTextColor(Color.GRAY);

        // 多媒体文件的变化
        toChangeIcon(R.drawable.register_input_phone_pic);

        // 提示内容的变化
        registerInputBox.setHint(R.string.please_input_phone);
    }

    // 如果是验证码的话，需要注意是“发送验证码”还是“点击重发”
    private void initView2SmsVerification(int restTimes) {
        // restTimes is 60 after a successful send and 0 after a failed sign-up. With 60, the first
        // tick (delay 0) shows 60, disables the link and counts to 59. With 0, the first tick
        // enables the resend text at once and stops the timer.
        steps = 2;
        // Clears the phone number or the rejected code so the box starts empty for the new input.
        registerInputBox.setText(null);

        // 初始化控件
        termsServiceCheckbox.setVisibility(View.GONE);
        termsServiceTxt.setVisibility(View.GONE);
        smsVerificationCodeTxt.setVisibility(View.VISIBLE);
        nextBtn.setText(R.string.next);

        // 初始化倒计时的内容
        if (restTimes == 0) {
            smsVerificationCodeTxt.setClickable(true);
        } else {
            smsVerificationCodeTxt.setClickable(false);
        }
        mSendValidateCodeCount = restTimes;// 0--点击重新发送； 非0-提示的方式。
        // 只保留一个倒计时
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimerTask = new SendCodeTimerTask();
        // First tick runs immediately, then once every 1000 ms.
        mTimer.schedule(mTimerTask, 0, 1000);
        smsVerificationTxt.setTextColor(Color.rgb(0, 156, 131));
        inputPhoneTxt.setTextColor(Color.GRAY);
        settingPwdTxt.setTextColor(Color.GRAY);

        // 多媒体文件的变化
        toChangeIcon(R.drawable.register_input_verificationcode_pic);

        // 提示内容的变化
        registerInputBox.setHint(R.string.please_input_verification_code);
        // Inserts the phone number kept from step 1 into the hint text.
        registerHintTxt.setText(getString(R.string.send_sms_verification_code_to, phone));
    }

    private void initView2SettingPwd() {
        steps = 3;
        // Clears the code so it is not left in the box that now takes the password.
        registerInputBox.setText(null);
        // 初始化控件
        termsServiceCheckbox.setVisibility(View.GONE);
        termsServiceTxt.setVisibility(View.GONE);
        smsVerificationCodeTxt.setVisibility(View.GONE);
        nextBtn.setText(R.string.register);

        // 颜色的变化
        settingPwdTxt.setTextColor(Color.rgb(0, 156, 131));
        inputPhoneTxt.setTextColor(Color.GRAY);
        smsVerificationTxt.setTextColor(Color.GRAY);

        // 多媒体文件的变化
        toChangeIcon(R.drawable.register_input_password_pic);

        // 提示内容的变化
        registerInputBox.setHint(R.string.please_setting_pwd);
        registerHintTxt.setText(getString(R.string.pwd_format_hint));
    }

    private void toChangeIcon(int resid) {
        // setCompoundDrawables draws nothing unless bounds are set, so the intrinsic minimum size
        // is used as the bounds here.
        Drawable drawable = getResources().getDrawable(resid);
        drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
          /* 设置图片相对于TextView的位置 * 0--left  1--top  2--right   3--bottom */
        registerInputBox.setCompoundDrawables(drawable, null, null, null);
    }

    private void initActionBar() {
        // Removes the bar background and hides the title and right button, leaving only the back
        // arrow.
        actionBarLayout.setBackgroundDrawable(null);
        actionBarRight.setVisibility(View.INVISIBLE);
        actionBarTitle.setVisibility(View.INVISIBLE);
        actionBarLeft.setImageDrawable(getResources().getDrawable(R.drawable.back_green));
    }

    @Override
    @OnClick({R.id.actionBarLeft, R.id.input_phone_next_btn, R.id.sms_verification_code_time_txt, R.id.terms_service_checkbox, R.id.nurse_home_terms_service_txt})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBarLeft:
                finish();
                break;
            case R.id.input_phone_next_btn:// 根据不同的内容，采取不同的操作。 输入用户账号，检验符合要求，发送验证码、输入验证码、注册成功
                nextRegister();
                break;
            case R.id.sms_verification_code_time_txt:// 重新发送验证码
                // Resends to the number stored in step 1; the link is clickable only once the
                // countdown reaches 0.
                toSendVerificationCode(phone);
                break;
            case R.id.terms_service_checkbox:
                // A CheckBox has already toggled when its click is delivered, so isChecked gives
                // the new state.
                if (!termsServiceCheckbox.isChecked()) {
                    nextBtn.setBackgroundResource(R.drawable.btn_not_allow_click_bg);
                    nextBtn.setClickable(false);
                } else {
                    nextBtn.setBackgroundResource(R.drawable.login_btn_bg);
                    nextBtn.setClickable(true);
                }
                break;
            case R.id.nurse_home_terms_service_txt:
                startActivity(WebViewActivity.createIntent(RegisterActivity.this,"用户条款"));
                break;
            default:
                break;
        }
    }


    private void nextRegister(){
        switch (steps) {
            case 1:
                // Trimmed before validation and kept in the phone field; an invalid number leaves
                // the screen on step 1.
                phone = registerInputBox.getText().toString().trim();
                if (Tools.isMobileNO(phone)) {
                    toSendVerificationCode(phone);
                } else {
                    Toast.makeText(getApplicationContext(), "手机号码格式错误", Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                verificationCode = registerInputBox.getText().toString().trim();
                // Only a local format check; the code itself is checked by the server during
                // sign-up.
                if (Tools.isTrue2VerificationCode(verificationCode)) {
                    initView2SettingPwd();
                } else {
                    Tools.showToastWithLongTime(getApplicationContext(),getString(R.string.please_input_verification_code));
                }

                break;
            case 3:
                String pwd = registerInputBox.getText().toString().trim();
                // The empty email and username arguments are unused; toRegister always sends an
                // empty email and the phone number as username.
                toRegister(phone, verificationCode, "", "", pwd);
                break;
            default:
                break;
        }
    }
    private void toSendVerificationCode(String phone) {
        // On success the screen moves to step 2 with a 60-second countdown; on failure it stays
        // where it was and shows a toast.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", phone);
        AVCloud.callFunctionInBackground("sendSmsCode", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                if (e == null) {
                    initView2SmsVerification(60);
                    // Shows whatever the cloud function returned next to the label.
                    Tools.showToastWithLongTime(getApplicationContext(), "短信验证码" + obj);
                    Tools.myLog("发送短信验证码...obj=" + obj);
                } else {
                    Toast.makeText(getApplicationContext(), "验证码发送失败！", Toast.LENGTH_SHORT).show();
                    Tools.myLog("发送短信验证码...e.getMessage()=" + e.getMessage());
                }
            }
        });
    }

    private void toRegister(final String mobilePhoneNumber, final String smsCode, String email, String username, final String password) {
        // An invalid password keeps the screen on step 3 with the format hint, and no request is
        // made.
        if (!Tools.isPwdLegal(password)) {
            Tools.showToastWithLongTime(getApplicationContext(), getString(R.string.pwd_format_hint));
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobilePhoneNumber", mobilePhoneNumber);
        params.put("smsCode", smsCode);
        params.put("email", "");
        params.put("username", mobilePhoneNumber);
        params.put("password", password);
        AVCloud.callFunctionInBackground("signUpOrlogInWithMobilePhone", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                // Success is judged by a non-null result object, not by e being null.
                if (obj != null) {
                    // The login is asynchronous: MainActivity starts and this activity finishes
                    // without waiting, so login's toasts use the application context.
                    login(mobilePhoneNumber, password);
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                } else {
                    Tools.myLog("注册...e.getMessage()=" + e.getMessage());
                    // 重新回到验证码界面
                    initView2SmsVerification(0);
                    Tools.showErrorDialog(RegisterActivity.this, "提示", e.getMessage());
                }
            }
        });
    }

    private void login(String accountStr, String pwdStr) {
        // Logs in with the number and password just registered, and reports whether the returned
        // user carries a profileUser value.
        AVUser.loginByMobilePhoneNumberInBackground(accountStr, pwdStr, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser avUser, AVException e) {
                if (e == null) {
                    if (avUser != null) {
                        Tools.myLog("登陆成功...avUser=" + avUser);
                        Object object = avUser.get("profileUser");
                        if (object != null) {
                            Tools.showToastWithShotTime(getApplicationContext(), "登陆成功");
                        } else {
                            Tools.showToastWithLongTime(getApplicationContext(), "注册成功，但后台注册时没有生成profileUser");
                        }
                    }
                } else {
                    Tools.showToastWithLongTime(getApplicationContext(), "用户名或密码错误");
                }
            }
        });
    }

    private void toVerifyMobilePhone(String smsCode) {
        // Asks the server to verify the current user's phone with the given code, and only shows a
        // toast with the outcome.
        AVUser.verifyMobilePhoneInBackground(smsCode, new AVMobilePhoneVerifyCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    Toast.makeText(getApplicationContext(), "验证码输入正确！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "验证码输入错误，请重新输入！", Toast.LENGTH_SHORT).show();
                    Tools.myLog("验证用户输入的验证码是否正确...e.getMessage()=" + e.getMessage());
                }
            }
        });
    }

    private void toVerificationSmsCode(final String verificationCode) {
        // Checks the code against the stored phone number on the server; only a success moves the
        // screen to password entry.
        AVOSCloud.verifySMSCodeInBackground(verificationCode, phone, new AVMobilePhoneVerifyCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    // 验证完成，转到下一层
                    initView2SettingPwd();

                    Toast.makeText(getApplicationContext(), "验证码输入正确！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "验证码输入错误，请重新输入！", Toast.LENGTH_SHORT).show();
                    Tools.myLog("验证用户输入的验证码是否正确...e.getMessage()=" + e.getMessage());
                }
            }
        });
    }

    private void updatePassword(String pwd) {
        // Checks the format locally; only a valid password is sent to the updatePassword cloud
        // function, whose success opens MainActivity and closes this screen.
        if (!Tools.isPwdLegal(pwd)) {
            Toast.makeText(getApplicationContext(), "密码格式不对，请重新输入！", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("password", pwd);
            AVCloud.callFunctionInBackground("updatePassword", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object obj, AVException e) {
                    if (e == null) {
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    } else {
                        Tools.myLog("注册...e.getMessage()=" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Runs on the Timer's own thread, so every read and write of the counter and the link is
     * posted to the UI thread.
     */
    private class SendCodeTimerTask extends TimerTask {

        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example trace from 60: tick 1 shows 60 and counts to 59, ticks 2–60 show 59
                    // down to 1, and tick 61 sees 0, enables resend, resets to 60 and stops. That
                    // is about 60 seconds in all.
                    if (mSendValidateCodeCount == 0) {
                        smsVerificationCodeTxt.setClickable(true);
                        smsVerificationCodeTxt.setText(R.string.send_sms_verification_code_again);
                        mSendValidateCodeCount = 60;
                        // A cancelled Timer cannot be scheduled again, which is why
                        // initView2SmsVerification builds a new one for each countdown.
                        mTimer.cancel();
                    } else if (mSendValidateCodeCount == 60) {
                        // 倒计时开始，禁止重发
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
