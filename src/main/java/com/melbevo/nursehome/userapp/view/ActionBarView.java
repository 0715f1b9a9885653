/*
 * A three-slot title bar. initView inflates actionbar_layout into this LinearLayout and keeps the
 * left, center and right containers, plus an image view and a text view for each. setLeftView,
 * setCenterView and setRightView each fill one slot: they hide its text when Tools.isStringNull
 * reports the string, and hide its image when the drawable is null. setDefaultView builds on
 * setLeftView to show a back image with no text.
 */
package com.melbevo.nursehome.userapp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.tools.Tools;

/**
 * 自定义ActionBar
 * 
 */
public class ActionBarView extends LinearLayout {

	private LinearLayout layoutLeft, layoutCenter, layoutRight;
	private ImageView imgLeft, imgCenter, imgRight;
	private TextView tvLeft, tvCenter, tvRight;
	/**
	 * Kept so setDefaultView can load the back drawable from resources.
	 */
	private Context context;

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ActionBarView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.actionbar_layout, this);

		layoutLeft = (LinearLayout) findViewById(R.id.left_layout);
		imgLeft = (ImageView) findViewById(R.id.img_left);
		tvLeft = (TextView) findViewById(R.id.tv_left);

		layoutCenter = (LinearLayout) findViewById(R.id.center_layout);
		imgCenter = (ImageView) findViewById(R.id.img_center);
		tvCenter = (TextView) findViewById(R.id.tv_center);

		layoutRight = (LinearLayout) findViewById(R.id.right_layout);
		imgRight = (ImageView) findViewById(R.id.img_right);
		tvRight = (TextView) findViewById(R.id.tv_right);
	}

	/**
	 * 设置左侧栏的图片或文字
	 * 
	 * @param text
	 * @param drawable
	 */
	public void setLeftView(String text, Drawable drawable) {
		// Views are only ever hidden here, never set back to VISIBLE. A later call with text or a
		// drawable therefore fills a view that stays GONE if an earlier call hid it.
		if (Tools.isStringNull(text)){
			tvLeft.setVisibility(View.GONE);}
		else{
			tvLeft.setText(text);}
		if (drawable == null){
			imgLeft.setVisibility(View.GONE);}
		else{
			imgLeft.setImageDrawable(drawable);}
	}

	/**
	 * 设置右侧栏的图片或文字
	 * 
	 * @param text
	 * @param drawable
	 */
	public void setRightView(String text, Drawable drawable) {
		if (Tools.isStringNull(text)){
			tvRight.setVisibility(View.GONE);}
		else{
			tvRight.setText(text);}
		if (drawable == null){
			imgRight.setVisibility(View.GONE);}
		else{
			imgRight.setImageDrawable(drawable);}
	}

	/***
	 * 设置中间的图片或文字
	 * 
	 * @param text
	 * @param drawable
	 */
	public void setCenterView(String text, Drawable drawable) {
		if (Tools.isStringNull(text)){
			tvCenter.setVisibility(View.GONE);}
		else{
			tvCenter.setText(text);}
		if (drawable == null){
			imgCenter.setVisibility(View.GONE);}
		else{
			imgCenter.setImageDrawable(drawable);}
	}

	/**
	 * 设置标题栏的默认控件
	 * 
	 * @return
	 */
	public ActionBarView setDefaultView() {
		// Null text hides the left label, and the selector drawable fills the left image.
		// Returning this allows chaining right after construction.
		setLeftView(null, context.getResources().getDrawable(R.drawable.back_click_selector));
		return this;
	}

	/**
	 * Exposes the right label so callers can attach listeners to it or change it after
	 * setRightView.
	 */
	public TextView getRightTv() {
		return tvRight;
	}

	

	public LinearLayout getLayoutLeft() {
		return layoutLeft;
	}

	/**
	 * Replaces only the stored reference; the inflated container in the hierarchy stays as it is.
	 */
	public void setLayoutLeft(LinearLayout layoutLeft) {
		this.layoutLeft = layoutLeft;
	}

	public LinearLayout getLayoutCenter() {
		return layoutCenter;
	}

	public void setLayoutCenter(LinearLayout layoutCenter) {
		this.layoutCenter = layoutCenter;
	}

	public LinearLayout getLayoutRight() {
		return layoutRight;
	}

	public void setLayoutRight(LinearLayout layoutRight) {
		this.layoutRight = layoutRight;
	}

}
