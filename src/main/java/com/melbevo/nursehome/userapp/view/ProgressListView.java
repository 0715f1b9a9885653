/*
 * A RelativeLayout that inflates view_progress_listview and holds a ListView, a no-data TextView
 * and a loading ProgressBar. Callers switch between the loading, empty and content states by
 * toggling these three views. Each toggle returns this so calls can be chained, as in
 * hideProgressDialog(true).hideListView(false).
 */
package com.melbevo.nursehome.userapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevo.nursehome.userapp.R;

/***
 * ListView封装，带加载进度条和无数据提示
 * <p>注意：布局文件view_progress_listview是必须存在的
 */
public class ProgressListView extends RelativeLayout {
	private ListView lvContent;
	private TextView tvNoData;
	private ProgressBar pbLoading;

	/**
	 * The only constructor, so instances are created in code rather than from layout attributes.
	 */
	public ProgressListView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.view_progress_listview, this);
		lvContent = (ListView) findViewById(R.id.lv_content);
		tvNoData = (TextView) findViewById(R.id.tv_no_data);
		pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
	}

	/**
	 * 隐藏或显示进度条
	 * 
	 * @param isHiden
	 *            true-隐藏，false-显示
	 * @return ProgressListView
	 */
	public ProgressListView hideProgressDialog(boolean isHiden) {
		// true sets GONE and false sets VISIBLE. Both branches act through the getter, so if
		// setPbLoading replaced the view, the replacement is the one changed.
		if (isHiden)
			this.getPbLoading().setVisibility(View.GONE);
		else
			this.getPbLoading().setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * 隐藏无数据时候的TextView显示 <br>
	 * 无内容提示
	 * 
	 * @param isHiden
	 *            true-隐藏，false-显示
	 * @return ProgressListView
	 */
	public ProgressListView hideNoDataTextview(boolean isHiden) {
		if (isHiden)
			this.getTvNoData().setVisibility(View.GONE);
		else
			this.getTvNoData().setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * 隐藏或显示ListView
	 * 
	 * @param isHiden
	 *            true-隐藏，false-显示
	 * @return ProgressListView
	 */
	public ProgressListView hideListView(boolean isHiden) {
		if (isHiden) {
			this.getLvContent().setVisibility(View.GONE);
		} else {
			this.getLvContent().setVisibility(View.VISIBLE);
		}
		return this;
	}

	/**
	 * 设置错误或状态信息 无内容提示
	 * 
	 * @param instruction
	 * @return ProgressListView
	 */
	public ProgressListView setInstruction(String instruction) {
		// The null check lets the call return quietly if the no-data view was replaced with null
		// through setTvNoData.
		if (tvNoData != null) {
			tvNoData.setText(instruction);
		}
		return this;
	}

	public ListView getLvContent() {
		return lvContent;
	}

	/**
	 * Changes only the field; the inflated ListView in this layout is not removed or swapped.
	 */
	public void setLvContent(ListView lvContent) {
		this.lvContent = lvContent;
	}

	public TextView getTvNoData() {
		return tvNoData;
	}

	public void setTvNoData(TextView tvNoData) {
		this.tvNoData = tvNoData;
	}

	public ProgressBar getPbLoading() {
		return pbLoading;
	}

	public void setPbLoading(ProgressBar pbLoading) {
		this.pbLoading = pbLoading;
	}

}
