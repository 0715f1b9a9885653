/*
 * A screen that only shows the activity_push layout, declared through xUtils' ContentView
 * annotation, and adds nothing of its own in onCreate.
 */
package com.melbevo.nursehome.userapp.me;

import android.os.Bundle;

import com.lidroid.xutils.view.annotation.ContentView;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;

@ContentView(R.layout.activity_push)
public class PushActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
