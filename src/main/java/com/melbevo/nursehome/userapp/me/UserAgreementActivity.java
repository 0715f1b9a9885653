/*
 * Shows the static user agreement layout through the xUtils content view annotation, adding no
 * behaviour beyond closing the screen when the action bar's left button is tapped.
 */
package com.melbevo.nursehome.userapp.me;

import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;

@ContentView(R.layout.activity_user_agreement)
public class UserAgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Only the left button id is bound here, so the default branch is never reached.
     */
    @OnClick({R.id.actionBarLeft})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBarLeft:
                this.finish();
                break;
            default:
                break;
        }
    }
}
