/*
 * Base for fragment activities: on create it records an app open in analytics, injects annotated
 * views and registers itself with UserAppApplication. On destroy it unregisters, so exit() sees
 * only live activities.
 */
package com.melbevo.nursehome.userapp.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.avos.avoscloud.AVAnalytics;
import com.lidroid.xutils.ViewUtils;
import com.melbevo.nursehome.userapp.UserAppApplication;

public class BaseFragmentActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AVAnalytics.trackAppOpened(getIntent());
		ViewUtils.inject(this);
		
		UserAppApplication.addActivity(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		UserAppApplication.removeActivity(this);
	}
}
