/*
 * Lets the signed-in user attach an email address and ask for it to be verified. On open, the hint
 * line shows one of three states read from the current user: no email, an email not yet verified,
 * or a verified email. The bind button checks the typed address and saves it to the user in the
 * background. Only after that save succeeds does it call the verifyUserEmail cloud function. A
 * user already marked verified is stopped before any save, and the page closes once the cloud call
 * succeeds.
 */
package com.melbevo.nursehome.userapp.me;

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
import com.avos.avoscloud.SaveCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.tools.Tools;

/**
 * <p>文件名称：   BindingEmailActivity.java</p>
 * <p>说明：       绑定邮箱页面实现类 </p>
 */
@ContentView(R.layout.activity_binding_email)
public class BindingEmailActivity extends BaseActivity {

    @ViewInject(R.id.actionBarLeft)
    private ImageButton actionBarLeft;
    @ViewInject(R.id.actionBarTitle)
    private TextView actionBarTitle;
    @ViewInject(R.id.actionBarRight)
    private ImageButton actionBarRight;
    @ViewInject(R.id.actionBarRight_txt)
    private TextView actionBarRightTxt;
    @ViewInject(R.id.actionBarLeft_txt)
    private TextView actionBarLeftTxt;
    @ViewInject(R.id.binding_email_hint)
    private TextView binding_email_hint;
    @ViewInject(R.id.email_binding_edit1)
    private EditText email_binding_edit1;

    private String mark;
    /**
     * The signed-in user, taken once in onCreate and used both for the hint text and for the save
     * in toBindingEmail.
     */
    private AVUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mark = getIntent().getStringExtra("mark");
        currentUser = AVUser.getCurrentUser();
        initActionBar();

        // The branches are tested in order, so an empty email always gets the first hint whatever
        // emailVerified holds. A non-empty address then gets the second or third hint, with the
        // address passed through Tools.formatEmailString.
        String email = currentUser.getString("email");
        if (TextUtils.isEmpty(email)) {
            binding_email_hint.setText(getString(R.string.binding_email_hint_1));
        } else if (!TextUtils.isEmpty(email) && !currentUser.getBoolean("emailVerified")) {
            binding_email_hint.setText(getString(R.string.binding_email_hint_2, Tools.formatEmailString(email)));
        } else if (currentUser.getBoolean("emailVerified")) {
            binding_email_hint.setText(getString(R.string.binding_email_hint_3, Tools.formatEmailString(email)));
        }
    }

    /**
     * 初始化ActionBar
     */
    protected void initActionBar() {
        actionBarRight.setVisibility(View.GONE);
        actionBarTitle.setText("绑定邮箱");
    }

    /**
     * 按钮点击响应函数
     *
     * @param v view组件
     */
    @OnClick({R.id.email_binding_btn, R.id.actionBarLeft})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email_binding_btn:
                //绑定邮箱
                toBindingEmail();
                break;
            case R.id.actionBarLeft:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Validates the trimmed input, then refuses to rebind if the user is already verified.
     * Otherwise it sets and saves the email and requests verification from the save callback, so
     * the cloud function runs only after the new address is stored.
     */
    private void toBindingEmail() {
        String email = email_binding_edit1.getText().toString().trim();
        if (!Tools.isEmail(email)) {
            Tools.showToastWithLongTime(getApplicationContext(), "邮箱格式不正确！");
        } else if (TextUtils.isEmpty(email)) {
            Tools.showToastWithLongTime(getApplicationContext(), "邮箱不能为空！");
        } else {
            // Reads the raw field and converts it to text. A missing field becomes "null", which
            // parseBoolean reads as false, so such a user counts as unverified; only text equal to
            // "true", in any case, counts as verified.
            Object obj = currentUser.get("emailVerified");
            boolean isEmailVerified = Boolean.parseBoolean(obj + "");
            if (isEmailVerified) {
                Tools.showToastWithLongTime(getApplicationContext(), "你已经绑定过邮箱，无需再次绑定！");
            } else {
                currentUser.setEmail(email);
                // Set before saving so that the save also brings the server's field values back
                // into currentUser.
                currentUser.setFetchWhenSave(true);
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            verifyUserEmail();
                        } else {
                            Tools.showToastWithLongTime(getApplicationContext(), "设置邮箱失败");
                        }
                    }
                });
            }
        }
    }

    private void verifyUserEmail() {
        // Passes no parameters and is reached only from the successful save callback in
        // toBindingEmail.
        AVCloud.callFunctionInBackground("verifyUserEmail", null, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, AVException e) {
                if (e == null) {
                    Tools.showToastWithLongTime(getApplicationContext(), "邮件已发送至您的邮件，请及时查收并验证");
                    Tools.myLog("邮箱验证...obj=" + o);
                    // The page closes only on success; on failure the error is shown and the page
                    // stays open.
                    finish();
                } else {
                    // On failure the server's error message is both logged and shown as a long
                    // toast, and the page stays open.
                    Tools.myLog("邮箱验证...e.getMessage()=" + e.getMessage());
                    Tools.showToastWithLongTime(getApplicationContext(), e.getMessage());
                }
            }
        });
    }
}
