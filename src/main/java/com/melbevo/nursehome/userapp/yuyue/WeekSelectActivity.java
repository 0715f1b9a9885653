/*
 * Lets the user pick a start shift and an end shift from the list passed in by createIntent, then
 * returns them to the caller in the extra "NurseScheduleShiftList". The field mark drives
 * onItemClick as a two-step state. The first tap records the start row, flips its selected flag
 * and switches the bar to end-week mode. The second tap either rejects an end that finishes before
 * the start begins and resets to step one, or appends the end and finishes with RESULT_OK. The
 * adapter's per-position selected flags decide how convert colours each row, so every change is
 * followed by notifyDataSetChanged.
 */
package com.melbevo.nursehome.userapp.yuyue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.base.BaseCommonAdapter;
import com.melbevo.nursehome.userapp.base.BaseViewHolder;
import com.melbevo.nursehome.userapp.entity.NurseScheduleShift;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 选择起始周与结束周
 */
@ContentView(R.layout.activity_week_select)
@SuppressLint("SimpleDateFormat")
public class WeekSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Packs the shifts as a Serializable extra under "mShiftList", the key getExtra reads back, so
	 * each NurseScheduleShift must be serializable for the intent to be delivered.
	 */
	public static Intent createIntent(Context context, ArrayList<NurseScheduleShift> mShiftList){
		Intent i = new Intent(context, WeekSelectActivity.class);
		i.putExtra("mShiftList", mShiftList);
		return i;
	}
	@ViewInject(R.id.actionBarTitle)
	private TextView actionBarTitle;
	@ViewInject(R.id.actionBarRight)
	private ImageButton actionBarRight;
	@ViewInject(R.id.week_select_calendar_btn)
	private Button week_select_calendar_btn;
	
	@ViewInject(R.id.week_select_listview) 
	private ListView listView;
	
	@ViewInject(R.id.actionBarRight_txt)
	private TextView actionBarRightTxt;
	
	/**
	 * Built in initListView over mShiftList; onItemClick reads rows and toggles their selection
	 * flags through it.
	 */
	private BaseCommonAdapter<NurseScheduleShift> mAdapter;
	private ArrayList<NurseScheduleShift> mShiftList;
	private NurseScheduleShift startShift;
	private NurseScheduleShift endShift;
	/**
	 * Selection step: 1 while waiting for the start row, 2 while waiting for the end row; a
	 * rejected end puts it back to 1.
	 */
	private int mark = 1;
	/**
	 * Row of the chosen start, kept so a rejected end can clear that row's selected flag.
	 */
	private int startPosition;
	/**
	 * Result handed back to the caller: cleared and given the start on the first tap, then given
	 * the end on an accepted second tap, so a finished pick holds two entries in start, end order.
	 */
	private ArrayList<NurseScheduleShift> shiftList = new ArrayList<NurseScheduleShift>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initListView, because the adapter is built over the list read here.
		getExtra();
		initActionBar();
		initListView();
	}

	private void getExtra() {
		mShiftList = (ArrayList<NurseScheduleShift>) getIntent().getSerializableExtra("mShiftList");
	}

	private void initActionBar() {
		actionBarRight.setVisibility(View.GONE);
		actionBarTitle.setText("起始周");
		actionBarRightTxt.setText("跳过");
		// Start-mode look, shown as "起始周" (start week), with the start icon and light grey year
		// text; a first tap swaps to the end icon and darker grey, and a rejected end restores
		// these same values.
		Drawable leftIcon = getResources().getDrawable(R.drawable.calendar_pic_start);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
		// minimum size first or the icon would not show.
		leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(), leftIcon.getMinimumHeight());  
		week_select_calendar_btn.setCompoundDrawables(leftIcon, null, null, null);
		week_select_calendar_btn.setTextColor(Color.rgb(205, 205, 205));
		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.setTime(new Date());
   	    int yearNum = nowCalendar.get(Calendar.YEAR);
		week_select_calendar_btn.setText(yearNum+"年");
	}

	private void initListView() {
		listView.setDividerHeight(0);
		listView.setAdapter(mAdapter = new  BaseCommonAdapter<NurseScheduleShift>(this, mShiftList, R.layout.nurse_shift_item){

			@Override
			public void convert(BaseViewHolder helper, NurseScheduleShift item) {
				helper.setText(R.id.week_num_txt, item.getName());
				TextView date_to_date_txt = helper.getView(R.id.date_to_date_txt);
				// Fills R.string.date_to_date with month and day of the shift's start and end,
				// e.g. a start of March 5 and an end of March 11 give 3月5日 and 3月11日.
				helper.setText(R.id.date_to_date_txt, getString(R.string.date_to_date, item.getMonth(item.getStart())+"月"+item.getDayOfMonth(item.getStart())+"日",
						item.getMonth(item.getEnd())+"月"+item.getDayOfMonth(item.getEnd())+"日"));
				helper.setText(R.id.day_num_txt, getString(R.string.day_num,item.getDays()));
				int position = helper.getPosition();
				// Rows are recycled, so both branches set the text colour and the background:
				// selected rows get grey text, the others green.
				if(getIsSelected().get(position)){
					date_to_date_txt.setTextColor(Color.rgb(192, 192, 192));
					helper.getView(R.id.ll_week_select_container).setBackgroundResource(R.drawable.icon_week_selected);
				}else{
					date_to_date_txt.setTextColor(Color.rgb(0, 156, 131));
					helper.getView(R.id.ll_week_select_container).setBackgroundResource(R.drawable.icon_week_unselect);
				}
			}
			
		});
		listView.setOnItemClickListener(this);
	}

	@OnClick({R.id.actionBarLeft, R.id.actionBarRight_txt})
	public void onClick(View v){
		switch (v.getId()) {
			case R.id.actionBarLeft:
				finish();
				break;
			// Skip ("跳过"): returns shiftList as it stands, which is just the start shift after a
			// first tap, or empty before any tap or after a rejected end.
			case R.id.actionBarRight_txt:
				// This activity class is never started; setResult only hands the extra back to
				// whichever activity launched this one.
				Intent i = new Intent(getApplicationContext(),YuYueNurseActivity.class);
				i.putExtra("NurseScheduleShiftList", shiftList);
				setResult(RESULT_OK, i);
				finish();
				break;
	
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mark == 1){
			mark++;
			startPosition = position;
			startShift = mAdapter.getItem(position);
			actionBarTitle.setText("结束周");
			actionBarRightTxt.setVisibility(View.VISIBLE);
			Drawable leftIcon = getResources().getDrawable(R.drawable.calendar_pic_end);
			leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(), leftIcon.getMinimumHeight());
			week_select_calendar_btn.setCompoundDrawables(leftIcon, null, null, null);
			week_select_calendar_btn.setTextColor(Color.rgb(129, 129, 129));
			// Clearing first keeps the list at exactly one entry, the new start, whatever it held
			// before.
			shiftList.clear();
			shiftList.add(startShift);
			boolean isSelectd = mAdapter.getIsSelected().get(position);
			mAdapter.getIsSelected().put(position, !isSelectd);
		}else if(mark == 2){
			endShift = mAdapter.getItem(position);
			// The end is rejected only when the end shift finishes before the start shift begins;
			// tapping the start row again passes, flips that row's flag back off and returns the
			// same shift twice.
			if(endShift.getEnd().getTime() < startShift.getStart().getTime()){
				Toast.makeText(getApplicationContext(), "结束周不能小于起始周，请重新选择！", Toast.LENGTH_LONG).show();
				// Undoes the start row's selection, so the list shows no choice before the user
				// starts over.
				boolean isSelectd = mAdapter.getIsSelected().get(startPosition);
				mAdapter.getIsSelected().put(startPosition, !isSelectd);
				Drawable leftIcon = getResources().getDrawable(R.drawable.calendar_pic_start);
				leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(), leftIcon.getMinimumHeight());
				week_select_calendar_btn.setCompoundDrawables(leftIcon, null, null, null);
				week_select_calendar_btn.setTextColor(Color.rgb(205, 205, 205));
				shiftList.clear();
				mark = 1;
				actionBarRightTxt.setVisibility(View.GONE);
				actionBarTitle.setText("起始周");
			}else{
				boolean isSelectd = mAdapter.getIsSelected().get(position);
				mAdapter.getIsSelected().put(position, !isSelectd);
				mAdapter.notifyDataSetChanged();	
				shiftList.add(endShift);
				Intent i = new Intent(getApplicationContext(),YuYueNurseActivity.class);
				i.putExtra("NurseScheduleShiftList", shiftList);
				setResult(RESULT_OK, i);
				finish();
			}
		}
		Tools.myLog("onclick item position---->"+position);
		// Redraws the rows so convert picks up whichever flags changed above.
		mAdapter.notifyDataSetChanged();
	}

}
