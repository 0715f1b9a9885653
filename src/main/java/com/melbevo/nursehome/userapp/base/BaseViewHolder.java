package com.melbevo.nursehome.userapp.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one row of a {@link BaseCommonAdapter}: the row view, its child views looked up once,
 * and the position the row shows now.
 */
public class BaseViewHolder {

	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;
	private int mPosition;

	private BaseViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// get() finds this holder through the tag when the row view is recycled.
		mConvertView.setTag(this);
		mPosition = position;
	}

	/**
	 * Reuses the holder kept in the tag of convertView, or inflates a new row.
	 */
	public static BaseViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		// A recycled view whose tag is something else is not reused, and a new row is inflated.
		if (convertView == null || !(convertView.getTag() instanceof BaseViewHolder)) {
			return new BaseViewHolder(context, parent, layoutId, position);
		}
		BaseViewHolder holder = (BaseViewHolder) convertView.getTag();
		// The recycled row now shows another position, so getPosition must follow it.
		holder.mPosition = position;
		return holder;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		// Views are looked up once per id. A missing id stores null, so findViewById runs again on
		// the next call.
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		// The cast is unchecked. If the view is not the type the caller expects, a
		// ClassCastException is thrown at the call site.
		return (T) view;
	}

	public BaseViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	public BaseViewHolder setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		return this;
	}

	public int getPosition() {
		return mPosition;
	}

	public View getConvertView() {
		return mConvertView;
	}
}
