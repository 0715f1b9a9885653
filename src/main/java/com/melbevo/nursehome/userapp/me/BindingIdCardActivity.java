/*
 * Collects a real name and an ID card number and sends them to the identifyUser cloud function for
 * real-name verification. The input is checked locally first. The cloud call runs in the
 * background, and its callback either shows the returned text and closes the page, or shows the
 * error and keeps the page open.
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
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>文件名称：   BindingIdCardActivity.java</p>
 * <p>说明：       绑定实名认证页面实现类</p>
 */
@ContentView(R.layout.activity_binding_idcard)
public class BindingIdCardActivity extends BaseActivity {

    @ViewInject(R.id.actionBarLeft)
    protected ImageButton actionBarLeft;
    @ViewInject(R.id.actionBarTitle)
    protected TextView actionBarTitle;
    @ViewInject(R.id.actionBarRight)
    protected ImageButton actionBarRight;
    @ViewInject(R.id.actionBarRight_txt)
    protected TextView actionBarRightTxt;
    @ViewInject(R.id.actionBarLeft_txt)
    protected TextView actionBarLeftTxt;
    @ViewInject(R.id.realName_binding_edit1)
    private EditText realName_binding_edit1;
    @ViewInject(R.id.idcard_binding_edit1)
    private EditText idcard_binding_edit1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
    }

    /**
     * 初始化ActionBar
     */
    protected void initActionBar() {
        actionBarRight.setVisibility(View.GONE);
        actionBarTitle.setText("绑定身份证");
    }

    /**
     * 按钮点击响应函数
     *
     * @param v view组件
     */
    @OnClick({R.id.idcard_binding_btn, R.id.actionBarLeft})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.idcard_binding_btn:
                //绑定身份证
                toBingdingIdCard();
                break;
            case R.id.actionBarLeft:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * The checks run in a fixed order and stop at the first failure. The ID number must pass
     * Tools.isIdCard before the name and the number are checked for emptiness, and each failure
     * shows a short toast.
     */
    private void toBingdingIdCard() {
        String realName = realName_binding_edit1.getText().toString().trim();
        String idCard = idcard_binding_edit1.getText().toString().trim();
        if (!Tools.isIdCard(idCard)) {
            Tools.showToastWithShotTime(getApplicationContext(), "身份证输入不正确，请重新输入！");
        } else if (TextUtils.isEmpty(realName)) {
            Tools.showToastWithShotTime(getApplicationContext(), "真实姓名不能为空！");
        } else if (TextUtils.isEmpty(idCard)) {
            Tools.showToastWithShotTime(getApplicationContext(), "身份证号码不能为空！");
        } else {
            // "IdCard" and "realName" are the parameter names the cloud function receives;
            // LinkedHashMap keeps them in the order they are put.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("IdCard", idCard);
            map.put("realName", realName);

            AVCloud.callFunctionInBackground("identifyUser", map, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, AVException e) {
                    if (e == null) {
                        // A successful call with a null result shows nothing and leaves the page
                        // open. A non-null result is treated as a String message, shown as a long
                        // toast, and then the page finishes.
                        if (o != null) {
                            Tools.myLog("实名认证...obj=" + o);
                            String obj = (String) o;
                            Tools.showToastWithLongTime(getApplicationContext(), obj);
                            finish();
                        }
                    } else {
                        // An error leaves the page open with the typed values still in place, so
                        // the user can correct them and try again.
                        Tools.myLog("...e.getMessage()=" + e.getMessage());
                        Tools.showToastWithLongTime(getApplicationContext(), e.getMessage());
                    }
                }
            });
        }
    }
}
