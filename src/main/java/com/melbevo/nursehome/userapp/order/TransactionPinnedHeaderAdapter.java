/*
 * Feeds a sectioned list in which each section is a header row above a group of transaction rows.
 * sections and items run in parallel: section i takes its header text from sections.get(i) and its
 * rows from items.get(i). Both lists are kept by reference as passed in.
 */
package com.melbevo.nursehome.userapp.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.entity.TransactionItemEntity;
import com.melbevo.nursehome.userapp.view.SectionedBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.List;

public class TransactionPinnedHeaderAdapter extends SectionedBaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	List<String> sections;
	List<List<TransactionItemEntity>> items;

	public TransactionPinnedHeaderAdapter(Context context,List<String> sections,List<List<TransactionItemEntity>> items) {
		mContext = context;
		this.sections=sections;
		this.items=items;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public Object getItem(int section, int position) {
		return items.get(section).get(position);

	}

	@Override
	public long getItemId(int section, int position) {
		// Ids are positions within a section, so rows in different sections share ids.
		return position;
	}

	@Override
	public int getSectionCount() {
		// The section count comes from items, so sections must have at least as many entries.
		return items.size();
	}

	@Override
	public int getCountForSection(int section) {
		return items.get(section).size();
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		LinearLayout layout = null;
		// A recycled view is reused as it is, and the row layout's root must be a LinearLayout for
		// either cast to work.
		if (convertView == null) {
			layout = (LinearLayout) mInflater.inflate(
					R.layout.item_trading_record_layout, parent, false);
		} else {
			layout = (LinearLayout) convertView;
		}
		TextView tvType = (TextView) layout
				.findViewById(R.id.tv_order_type);
		TextView tvStatus = (TextView)layout.findViewById(R.id.tv_status);
        TextView tvOrderTime = (TextView)layout.findViewById(R.id.tv_time);
        TextView tvMoney = (TextView)layout.findViewById(R.id.tv_money);
        TextView tvPayStatus =(TextView)layout.findViewById(R.id.tv_pay_status);
        TransactionItemEntity entity=(TransactionItemEntity) getItem(section,position);

        tvType.setText(entity.getOrderType());
        tvStatus.setText(entity.getOrderString());
        // Uses the 24-hour clock, and dots in place of the list screen's dashes.
        SimpleDateFormat format=new SimpleDateFormat("MM.dd HH:mm");
        String timeStr=format.format(entity.getCreateTime());
        tvOrderTime.setText(timeStr);
        // No currency sign is added here, so a fee of 12.5 shows as "12.5".
        tvMoney.setText(entity.getFee() + "");
        tvPayStatus.setText(entity.getStatusStr());

		return layout;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			layout = (LinearLayout) mInflater
					.inflate(
							R.layout.item_trading_record_header_layout,
							parent, false);
		} else {
			layout = (LinearLayout) convertView;
		}
		TextView tvDate= (TextView) layout
				.findViewById(R.id.tv_year_month);
		TextView tvMoney= (TextView) layout
				.findViewById(R.id.tv_deal_cost);
		// Each section string must contain a ';'. The text before it goes to the date view and the
		// text after it goes to the money view, so "A;120" shows "A" and "120".
		String []d=sections.get(section).split(";");
		tvDate.setText(d[0]);
		tvMoney.setText(d[1]);
		return layout;
	}

}
