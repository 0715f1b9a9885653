/*
 * Shows an about page whose layout comes from the xUtils ContentView annotation; its only
 * behaviour is the left action-bar button, which closes the page.
 */
package com.melbevo.nursehome.userapp.me;

import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;

/**
 * <p>文件名称：   AboutMeActivity.java</p>
 * <p>说明：       关于页面实现类</p>
 */
@ContentView(R.layout.activity_about_me)
public class AboutMeActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Registered only for the left action-bar button, so pressing it finishes the activity and the
     * default branch is not reached through this binding.
     */
    @OnClick({R.id.actionBarLeft})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBarLeft:
                finish();
                break;
            default:
                break;
        }
    }

}
