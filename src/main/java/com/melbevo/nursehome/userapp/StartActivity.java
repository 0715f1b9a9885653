/*
 * Splash screen: on create it logs the cached AVUser and schedules a one-shot Timer task that
 * opens HomePageActivity after 3000 ms. That task also finishes this screen and applies a fade
 * transition. The screen then starts its entry animation, a translate on iv1 that hands off to an
 * alpha animation on iv2 when it ends. onDestroy cancels the Timer, so leaving early drops the
 * pending jump.
 */
package com.melbevo.nursehome.userapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.avos.avoscloud.AVUser;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_start_page)
public class StartActivity extends BaseActivity {
	@ViewInject(R.id.iv_start_1)
	ImageView iv1;
	@ViewInject(R.id.iv_start_2)
	ImageView iv2;
	/**
	 * Kept in a field so onDestroy can cancel the task scheduled in onCreate.
	 */
	Timer time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		//获取缓存用户
		AVUser currentUser = AVUser.getCurrentUser();
		Tools.myLog("StartActivity......currentUser="+currentUser);
		// 3秒后跳转到首页
		time = new Timer();
		TimerTask task = new TimerTask()
		{
			
			@Override
			public void run() 
			{
				startActivity(new Intent(StartActivity.this, HomePageActivity.class));
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			
		};
		// One-shot delay: run() fires once, 3000 ms from now, on the Timer's own background
		// thread.
		time.schedule(task, 3000);
		// Starts the chain: iv1's translate runs first, and its listener starts iv2's alpha
		// animation when it ends.
		Alpha_Translatee();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// 提前离开时不再跳转到首页
		time.cancel();
	}

	//Alpha+Translate动画效果
	public void Alpha_Translate()
	{
		// With true, both children share the set's interpolator; the fade from 0 to 1 and the 200
		// px upward slide run together over the same 2000 ms.
		AnimationSet animationSet = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1);
		alphaAnimation.setDuration(2000);
		animationSet.addAnimation(alphaAnimation);
		// Arguments are fromX, toX, fromY, toY: the view starts 200 px below its place and moves
		// up to it.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 200, 0);
		translateAnimation.setDuration(2000);
		animationSet.addAnimation(translateAnimation);
		translateAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				// iv2 is made visible when the slide begins, so the fade-in can be seen.
				iv2.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
			}
		});
		// Keeps the end state, opaque and in place, once the set finishes; the start state is not
		// applied before it begins.
		animationSet.setFillAfter(true);
		animationSet.setFillBefore(false);
		iv2.startAnimation(animationSet);
	}
	
	//Alpha动画效果
	public void Alpha_Alpha()
	{
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.startactivity_alpha);
		iv2.startAnimation(animation);
	}
	
	//Translate动画效果
    Animation.AnimationListener transLateeListener = new Animation.AnimationListener()
    {

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Runs only after iv1's translate ends, so the two images appear one after the other.
			Alpha_Alpha();
			iv2.setVisibility(View.VISIBLE);
		}
    };
    
	public void  Alpha_Translatee()
	{
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.startactivity_translate);
		// The listener is attached before the animation starts, so its end callback is sure to
		// fire.
		animation.setAnimationListener(transLateeListener);
		iv1.startAnimation(animation);
	}
}
