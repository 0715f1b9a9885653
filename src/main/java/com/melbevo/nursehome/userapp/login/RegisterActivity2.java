/*
 * Runs a phone-number sign-up screen as a small state machine over one shared input box: steps is
 * 1 while the user types phone and password, and 2 once an SMS code has been sent. The Next button
 * calls nextRegister, which in step 1 calls the cloud function isMobileExist and then sendSmsCode;
 * a successful send switches the view to code entry and starts a 60-second resend countdown run by
 * SendCodeTimerTask. In step 2 the code, the saved phone and the saved password go to
 * signUpOrlogInWithMobilePhone, and on success the activity logs in, opens HomePageActivity and
 * finishes. The countdown Timer is shared state, cancelled when it is replaced and in onDestroy.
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
import android.widget.ImageView;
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
import com.melbevo.nursehome.userapp.HomePageActivity;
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
 * The layout is inflated and the annotated fields below are filled by xUtils injection in the base
 * class, so the views exist by the time onCreate reaches initView2InputPhone.
 */
@ContentView(R.layout.activity_register_2)
public class RegisterActivity2 extends BaseFragmentActivity implements View.OnClickListener {
    @ViewInject(R.id.ll_actionbar_top)
    private LinearLayout actionBarLayout;
    @ViewInject(R.id.actionBarLeft)
    private ImageButton actionBarLeft;
    @ViewInject(R.id.actionBarTitle)
    private TextView actionBarTitle;
    @ViewInject(R.id.actionBarRight)
    private ImageButton actionBarRight;
    @ViewInject(R.id.input_phone_txt_2)
    private TextView inputPhoneTxt;
    @ViewInject(R.id.sms_verification_txt_2)
    private TextView smsVerificationTxt;
    @ViewInject(R.id.register_input_box_iv_2)
    private ImageView registerInputBoxIv;
    @ViewInject(R.id.register_input_box_edit_2)
    private EditText registerInputBoxEdit;
    @ViewInject(R.id.register_hint_txt_2)
    private TextView registerHintTxt;
    @ViewInject(R.id.terms_service_checkbox_2)
    private CheckBox termsServiceCheckbox;
    @ViewInject(R.id.nurse_home_terms_service_txt_2)
    private TextView termsServiceTxt;
    @ViewInject(R.id.input_phone_next_btn_2)
    private Button nextBtn;
    @ViewInject(R.id.sms_verification_code_time_txt_2)
    private TextView smsVerificationCodeTxt;
    /**
     * Row holding the password box, hidden once the screen moves to code entry so the shared input
     * box can take the code.
     */
    @ViewInject(R.id.ll_register_input_pwd)
    private LinearLayout ll_register_input_pwd;
    @ViewInject(R.id.pwd_edit_2)
    private EditText pwdEdit;

    /**
     * Timer and task belong together: each send creates a fresh pair, and the task cancels mTimer
     * itself when the countdown runs out.
     */
    private SendCodeTimerTask mTimerTask;
    private Timer mTimer;
    /**
     * Chooses which branch nextRegister takes, so every view switch must set it before the next
     * button press.
     */
    private int steps = 1;//steps == 1 InputPhone  steps == 2 SmsVerification  steps == 3 SetPwd
    /**
     * Seconds left before the resend label becomes clickable again, read and changed only inside
     * the UI-thread runnable and in initView2SmsVerification.
     */
    private int mSendValidateCodeCount = 60;//验证码倒计时
    /**
     * phone and pwd are captured in step 1 and reused in step 2, when the shared box no longer
     * shows them.
     */
    private String phone, pwd, verificationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView2InputPhone();
        initActionBar();
        initControl();
    }

    /**
     * Puts the screen in step 1 and makes the Next button match the terms checkbox, so it starts
     * disabled when the box is unchecked.
     */
    private void initView2InputPhone() {
        steps = 1;
        termsServiceTxt.setOnClickListener(this);
        if (!termsServiceCheckbox.isChecked()) {
            nextBtn.setBackgroundResource(R.drawable.btn_not_allow_click_bg);
            nextBtn.setClickable(false);
        } else {
            nextBtn.setBackgroundResource(R.drawable.login_btn_bg);
            nextBtn.setClickable(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops pending ticks from posting view updates after the activity is
        // gone; mTimer is null if no code was ever sent.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void initActionBar() {
        // Clears the bar background and hides title and right button, leaving only the green back
        // icon on the left.
        actionBarLayout.setBackgroundDrawable(null);
        actionBarRight.setVisibility(View.INVISIBLE);
        actionBarTitle.setVisibility(View.INVISIBLE);
        actionBarLeft.setImageDrawable(getResources().getDrawable(R.drawable.back_green));
    }

    /**
     * These listeners route clicks to the same onClick that the OnClick annotation covers.
     */
    private void initControl() {
        smsVerificationCodeTxt.setOnClickListener(this);
        termsServiceCheckbox.setOnClickListener(this);
    }

    /**
     * One handler serves the back arrow, the Next button, the terms link, the resend label and the
     * terms checkbox.
     */
    @OnClick(value = {R.id.actionBarLeft, R.id.input_phone_next_btn_2, R.id.nurse_home_terms_service_txt_2,  R.id.sms_verification_code_time_txt_2, R.id.terms_service_checkbox_2})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBarLeft:
                finish();
                break;
            case R.id.sms_verification_code_time_txt_2:
                // Resends to the phone saved in step 1; the label is only clickable once the
                // countdown reaches zero.
                toSendVerificationCode(phone);
                break;
            case R.id.terms_service_checkbox_2:
                // A CheckBox has already toggled when its click listener runs, so isChecked here
                // is the new state and the Next button follows it.
                if (!termsServiceCheckbox.isChecked()) {
                    nextBtn.setBackgroundResource(R.drawable.btn_not_allow_click_bg);
                    nextBtn.setClickable(false);
                } else {
                    nextBtn.setBackgroundResource(R.drawable.login_btn_bg);
                    nextBtn.setClickable(true);
                }
                break;
            case R.id.nurse_home_terms_service_txt_2:
                startActivity(WebViewActivity.createIntent(RegisterActivity2.this, "用户条款"));
                break;
            case R.id.input_phone_next_btn_2:
                nextRegister();
                break;
        }
    }

    /**
     * 下一步注册
     */
    private void nextRegister() {
        // Step 1 checks format locally before any network call: a bad phone is reported first,
        // then a bad password, and only when both pass is the server asked.
        switch (steps) {
            case 1:
                phone = registerInputBoxEdit.getText().toString().trim();
                pwd = pwdEdit.getText().toString().trim();
                if (Tools.isMobileNO(phone)) {
                    if (Tools.isPwdLegal(pwd)) {
                        toVerificationPhone(phone);
                    } else {
                        Toast.makeText(this, R.string.pwd_format_hint, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "手机号码格式错误", Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                // In step 2 the same box holds the SMS code, because initView2SmsVerification
                // emptied it and changed its hint.
                verificationCode = registerInputBoxEdit.getText().toString().trim();
                if (Tools.isTrue2VerificationCode(verificationCode)) {
                    // Empty strings are passed for email and username; toRegister does not read
                    // those two arguments anyway.
                    toRegister(phone, verificationCode, "", "", pwd);
                } else {
                    Tools.showToastWithLongTime(this, getString(R.string.please_input_verification_code));
                }
                break;
        }
    }

    /**
     * 查询用户是否存在
     */
    private void toVerificationPhone(final String phone) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", phone);
        // Asks the server whether the number is already registered; only a false answer leads on
        // to sending a code.
        AVCloud.callFunctionInBackground("isMobileExist", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                if (e == null) {
                    // When there is no error but the result is null, nothing happens and the
                    // screen stays in step 1.
                    if (obj != null) {
                        boolean isExist = (Boolean) obj;
                        if (!isExist) {// 不存在
                            toSendVerificationCode(phone);
                        } else {
                            Tools.showToastWithLongTime(RegisterActivity2.this, "手机号码已经被注册");
                        }
                    }
                } else {
                    Tools.myLog("...e.getMessage()=" + e.getMessage());
                    Tools.showToastWithLongTime(RegisterActivity2.this, e.getMessage());
                }
            }
        });

    }

    /**
     * 发送验证码
     */
    private void toSendVerificationCode(final String phone) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", phone);
        AVCloud.callFunctionInBackground("sendSmsCode", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                if (e == null) {
                    // Every successful send, first or resend, restarts the countdown at 60 and
                    // puts the screen in step 2.
                    initView2SmsVerification(60);
                    Tools.showToastWithLongTime(RegisterActivity2.this, "短信验证码" + obj);
                    Tools.myLog("发送短信验证码...obj=" + obj);
                } else {
                    Toast.makeText(RegisterActivity2.this, "验证码发送失败！", Toast.LENGTH_SHORT).show();
                    Tools.myLog("发送短信验证码...e.getMessage()=" + e.getMessage());
                }
            }
        });
    }

    /**
     * Switches the shared input box to SMS-code entry and starts a new countdown Timer on every
     * call, cancelling the previous one, so that two quick sends still run a single countdown.
     */
    private void initView2SmsVerification(int count) {
        steps = 2;

        registerInputBoxEdit.setText("");
        ll_register_input_pwd.setVisibility(View.GONE);
        termsServiceCheckbox.setVisibility(View.GONE);
        termsServiceTxt.setVisibility(View.GONE);
        smsVerificationCodeTxt.setVisibility(View.VISIBLE);
        nextBtn.setText(R.string.register);
        // The count sets whether the resend label starts clickable; with 60, as both callers pass,
        // it stays disabled until the timer reaches zero.
        if (count == 0) {
            smsVerificationCodeTxt.setClickable(true);
        } else {
            smsVerificationCodeTxt.setClickable(false);
        }
        mSendValidateCodeCount = count;
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimerTask = new SendCodeTimerTask();
        // A zero delay makes the first tick run at once, so the label shows the count without
        // waiting a second.
        mTimer.schedule(mTimerTask, 0, 1000);
        // Highlights the SMS step title and greys the phone step title to mark progress.
        smsVerificationTxt.setTextColor(Color.rgb(0, 156, 131));
        inputPhoneTxt.setTextColor(Color.GRAY);

        registerInputBoxIv.setImageResource(R.drawable.register_input_verificationcode_pic);
        registerInputBoxEdit.setHint(R.string.please_input_verification_code);
        registerHintTxt.setText(getString(R.string.send_sms_verification_code_to, Tools.formatMobile(phone)));
    }

    /**
     * 注册
     */
    private void toRegister(final String mobilePhoneNumber, String smsCode, String email, String username, final String password) {
        // The password was already checked in step 1; this check repeats it before the request is
        // built.
        if (!Tools.isPwdLegal(password)) {
            Tools.showToastWithLongTime(this, getString(R.string.pwd_format_hint));
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("mobilePhoneNumber", mobilePhoneNumber);
            params.put("smsCode", smsCode);
            params.put("email", "");
            // The phone number doubles as the username, and email is always sent empty.
            params.put("username", mobilePhoneNumber);
            params.put("password", password);
            AVCloud.callFunctionInBackground("signUpOrlogInWithMobilePhone", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object obj, AVException e) {
                    if (obj != null) {
                        // login runs in the background while the home screen opens and this
                        // activity finishes, so its toasts may appear after the switch.
                        login(mobilePhoneNumber, password);
                        startActivity(new Intent(RegisterActivity2.this, HomePageActivity.class));
                        finish();
                    } else {
                        Tools.myLog("注册...e.getMessage()=" + e.getMessage());
                        Tools.showErrorDialog(RegisterActivity2.this, "提示", e.getMessage());
                    }
                }
            });
        }

    }

    private void login(String accountStr, String pwdStr) {
        AVUser.loginByMobilePhoneNumberInBackground(accountStr, pwdStr, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser avUser, AVException e) {
                if (e == null) {
                    if (avUser != null) {
                        Tools.myLog("登陆成功...avUser=" + avUser);
                        // A logged-in user with no profileUser value gets a warning toast instead
                        // of the success toast.
                        Object object = avUser.get("profileUser");
                        if (object != null) {
                            Tools.showToastWithShotTime(RegisterActivity2.this, "登陆成功");
                        } else {
                            Tools.showToastWithLongTime(RegisterActivity2.this, "后台注册方法异常，没有生成profileUser");
                        }
                    }
                } else {
                    Tools.showToastWithLongTime(RegisterActivity2.this, "用户名或密码错误");
                }
            }
        });
    }

    /**
     * 验证手机号码
     */
    private void toVerifyMobilePhone(String smsCode) {
        // Checks the code against the current user's phone number instead of taking the number as
        // an argument.
        AVUser.verifyMobilePhoneInBackground(smsCode, new AVMobilePhoneVerifyCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    Toast.makeText(RegisterActivity2.this, "验证码输入正确！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegisterActivity2.this, "验证码输入错误，请重新输入！", Toast.LENGTH_SHORT).show();
                    Tools.myLog("验证用户输入的验证码是否正确...e.getMessage()=" + e.getMessage());
                }
            }
        });
    }

    /**
     * 验证码验证
     */
    private void toVerificationSmsCode(String verificationCode) {
        // Checks the code against the saved phone; on success the screen moves to step 3 for
        // password entry.
        AVOSCloud.verifySMSCodeInBackground(verificationCode, phone, new AVMobilePhoneVerifyCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    initView2SettingPwd();
                    Toast.makeText(RegisterActivity2.this, "验证码输入正确！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegisterActivity2.this, "验证码输入错误，请重新输入！", Toast.LENGTH_SHORT).show();
                    Tools.myLog("验证用户输入的验证码是否正确...e.getMessage()=" + e.getMessage());
                }
            }
        });
    }

    /**
     * 修改用户密码
     */
    private void updatePassword(String pwd) {
        if (!Tools.isPwdLegal(pwd)) {
            Toast.makeText(this, "密码格式不对，请重新输入！", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("password", pwd);
            // On success opens MainActivity and finishes; a failure is only logged, so the user
            // stays on this screen with no message.
            AVCloud.callFunctionInBackground("updatePassword", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object obj, AVException e) {
                    if (e == null) {
                        startActivity(new Intent(RegisterActivity2.this, MainActivity.class));
                        finish();
                    } else {
                        Tools.myLog("注册...e.getMessage()=" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Step 3 reuses the shared box for a new password, greys both earlier step titles and hides
     * the code and terms controls.
     */
    private void initView2SettingPwd() {
        steps = 3;
        registerInputBoxEdit.setText(null);
        termsServiceCheckbox.setVisibility(View.GONE);
        termsServiceTxt.setVisibility(View.GONE);
        smsVerificationCodeTxt.setVisibility(View.GONE);
        nextBtn.setText(R.string.register);
        inputPhoneTxt.setTextColor(Color.GRAY);
        smsVerificationTxt.setTextColor(Color.GRAY);
        toChangeIcon(R.drawable.register_input_password_pic);
        registerInputBoxEdit.setHint(R.string.please_setting_pwd);
        registerHintTxt.setText(getString(R.string.pwd_format_hint));
    }

    private void toChangeIcon(int rId) {
        Drawable drawable = getResources().getDrawable(rId);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first; without them the icon would not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        registerInputBoxEdit.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Timer runs ticks on its own background thread, so each tick posts its work to the UI thread
     * before touching views.
     */
    private class SendCodeTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Starting from 60, the first tick disables the label and shows 60, later
                    // ticks show 59 down to 1, and the tick that sees 0 enables resend, resets the
                    // count to 60 and cancels the timer, about 60 seconds in all.
                    if (mSendValidateCodeCount == 0) {
                        smsVerificationCodeTxt.setClickable(true);
                        smsVerificationCodeTxt.setText(R.string.send_sms_verification_code_again);
                        mSendValidateCodeCount = 60;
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
