package com.melbevo.nursehome.userapp.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter over the very list it was built with: callers change that list and notify, or hand a
 * new one to {@link #updateAdapter(List)}, which copies it in. Each row is filled by
 * {@link #convert(BaseViewHolder, Object)}. A selection flag per position is kept in
 * {@link #getIsSelected()}, false for every position until a caller sets it.
 */
public abstract class BaseCommonAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mDatas;
	protected final int mItemLayoutId;
	/**
	 * Keys are positions, not items. A flag stays with its position when the list is reordered or
	 * shortened, until initSelectData runs again.
	 */
	private HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	public BaseCommonAdapter(Context context, List<T> datas, int itemLayoutId) {
		mContext = context;
		mDatas = datas;
		mItemLayoutId = itemLayoutId;
		// getCount works here because mDatas is set above. A null list gives no flags.
		initSelectData();
	}

	/**
	 * Puts false for every position of the current list, dropping any other key.
	 */
	public void initSelectData() {
		isSelected.clear();
		for (int i = 0; i < getCount(); i++) {
			isSelected.put(i, false);
		}
	}

	public HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	/**
	 * Copies list into the adapter's own list (unless it is that list), clears the selection and
	 * refreshes the rows.
	 */
	public void updateAdapter(List<T> list) {
		// Copying the list onto itself would clear it before addAll and leave it empty. mDatas
		// must be non-null here, and a null list empties the adapter.
		if (list != mDatas) {
			mDatas.clear();
			if (list != null) {
				mDatas.addAll(list);
			}
		}
		// After the update, positions may hold other items, so every flag goes back to false.
		initSelectData();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseViewHolder holder = BaseViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
		// Adds a flag for a position that appeared after the last reset, for example when a caller
		// changed mDatas and only called notify.
		if (!isSelected.containsKey(position)) {
			isSelected.put(position, false);
		}
		convert(holder, getItem(position));
		return holder.getConvertView();
	}

	public abstract void convert(BaseViewHolder holder, T item);
}
