package com.melbevo.nursehome.userapp.base;

import android.app.Activity;
import android.os.Bundle;

import com.avos.avoscloud.AVAnalytics;
import com.lidroid.xutils.ViewUtils;
import com.melbevo.nursehome.userapp.UserAppApplication;

/**
 * Base for plain screens, the twin of {@link BaseFragmentActivity}. It injects annotated views and
 * registers with the application so exit() can close it.
 */
public class BaseActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Each screen reports an app open, using the intent that started it.
		AVAnalytics.trackAppOpened(getIntent());
		// Fills the subclass's @ViewInject fields and binds its @OnClick methods. The layout named
		// in @ContentView becomes the content view.
		ViewUtils.inject(this);
		
		UserAppApplication.addActivity(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with addActivity in onCreate, so exit() no longer reaches a destroyed screen.
		UserAppApplication.removeActivity(this);
	}
}
