/*
 * Lets a user book a nurse by picking one or more available weeks and a day or night hour window,
 * then saves one order-detail record per chosen week to the local database and either opens the
 * shopping cart or flies a ball to the cart icon. onCreate reads the nurse profile from the
 * arguments, and onViewCreated builds the spinners and week list before calling the
 * getNurseScheduleList cloud function. Its callback parses the reply into a NurseSchedule, and
 * updateData fills the hour spinners and the week list from it. The checkbox listener switches
 * between day and night mode by swapping spinner adapters and clickability, while the spinner
 * listeners push start and end apart. goToShoppingCart reads the adapter's selection map together
 * with the selected hours.
 */
package com.melbevo.nursehome.userapp.nurse;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseCommonAdapter;
import com.melbevo.nursehome.userapp.base.BaseViewHolder;
import com.melbevo.nursehome.userapp.entity.NurseProfileEntity;
import com.melbevo.nursehome.userapp.entity.NurseSchedule;
import com.melbevo.nursehome.userapp.entity.NurseScheduleShift;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.entity.ShoppingEntity;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.yuyue.ShoppingCartActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NurseScheduleFragment extends Fragment implements View.OnClickListener {
	/**
	 * Argument key under which createFragment stores the nurse profile and onCreate reads it back.
	 */
	public static final String EXTRA_NURSE_INFO_ENTITY = "nurseInfoEntity";
	@ViewInject(R.id.sv_content)
	private ScrollView svContent;
	@ViewInject(R.id.cb_day)
	private CheckBox cbDayShift;
	@ViewInject(R.id.cb_night)
	private CheckBox cbNightShift;
	@ViewInject(R.id.sp_day_start)
	private Spinner spDayStart;
	/**
	 * These four item lists are shared by the first adapters and by every replacement adapter
	 * built in cbChangedListenr, so a rebuilt spinner keeps the hours that updateData loaded.
	 */
	private ArrayList<String> spDayStartItems;
	private ArrayAdapter<String> spDayStartAdapter;

	@ViewInject(R.id.sp_night_start)
	private Spinner spNightStart;
	private ArrayList<String> spNightStartItems;
	private ArrayAdapter<String> spNightStartAdapter;

	@ViewInject(R.id.sp_day_end)
	private Spinner spDayEnd;
	private ArrayList<String> spDayEndItems;
	private ArrayAdapter<String> spDayEndAdapter;

	@ViewInject(R.id.sp_night_end)
	private Spinner spNightEnd;
	private ArrayList<String> spNightEndItems;
	private ArrayAdapter<String> spNightEndAdapter;

	@ViewInject(R.id.lv_weeks)
	private ListView lvWeeks;
	private ArrayList<NurseScheduleShift> lvWeeksAItems;
	private BaseCommonAdapter<NurseScheduleShift> lvWeeksAdapter;

	/**
	 * Assigned only in the cloud callback, after the schedule reply has been parsed.
	 */
	private NurseSchedule nurseSchedule;
	private SimpleDateFormat dateFormat;

	private ProgressDialog progressDialog;

	private NurseProfileEntity nurseInfoEntity;

	private String nurseId;
	private View fragmentContentView;

	@ViewInject(R.id.btn_add_shopping_cart)
	private Button btnAddShoopingCart;

	@ViewInject(R.id.btn_account)
	private Button btnAccount;

	// 1 = 白班, 2 = 晚班
	private int selectedDayOrNightShift = -1;
	/**
	 * Hour numbers parsed from spinner text such as "8:00"; they stay -1 until that spinner
	 * reports a selection, and goToShoppingCart compares them.
	 */
	private int selectedDayStartTime = -1;
	private int selectedDayEndTime = -1;
	private int selectedNightStartTime = -1;
	private int selectedNightEndTime = -1;
	/**
	 * Indexes of the checked week rows, rebuilt from the adapter's selection map on every cart
	 * action and cleared in onResume.
	 */
	private List<Integer> selectedPosition = new ArrayList<Integer>();

	/**
	 * One dialog is reused across calls; the custom layout is set after show() so the dialog's own
	 * content, built on first show, does not replace it.
	 */
	private void showProgressDialog(Context activity) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
		}

		progressDialog.show();
		progressDialog.setContentView(R.layout.progress_layout);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Precondition: the fragment must come from createFragment, otherwise getArguments() returns
	 * null and the profile lookup throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		nurseInfoEntity = (NurseProfileEntity) b
				.getSerializable(EXTRA_NURSE_INFO_ENTITY);
	}

	/**
	 * 创建护士排版表fragment
	 */
	public static NurseScheduleFragment createFragment(
			NurseProfileEntity nurseInfoEntity) {
		NurseScheduleFragment nurseScheduleFragment = new NurseScheduleFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_NURSE_INFO_ENTITY, nurseInfoEntity);
		nurseScheduleFragment.setArguments(bundle);
		return nurseScheduleFragment;
	}

	/**
	 * Runs again when the user returns, for example from the cart, so the week selection is reset
	 * and the list is redrawn, re-measured and scrolled to the top.
	 */
	@Override
	public void onResume() {
		super.onResume();

		selectedPosition.clear();
		lvWeeksAdapter.initSelectData();

		lvWeeksAdapter.notifyDataSetChanged();

		updateList(lvWeeks, svContent);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is not attached here because the fragment manager attaches the returned view;
		// ViewUtils.inject then fills the @ViewInject fields and binds the @OnClick handler.
		fragmentContentView = inflater.inflate(
				R.layout.fragment_nurse_service_layout, container, false);
		ViewUtils.inject(this, fragmentContentView);
		return fragmentContentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initView must come first because the cloud callback started by initController writes
		// into the spinners and list adapter it creates.
		initView(fragmentContentView);
		initController();
	}

	private void initView(View view) {

		nurseId = nurseInfoEntity.getId();

		// Day mode is the default, which matches day spinners being clickable and using the
		// selected layout below.
		selectedDayOrNightShift = 1;

		// Formats week dates for the row text, for example "03月05日".
		dateFormat = new SimpleDateFormat("MM月dd日");

		spDayStartItems = new ArrayList<String>();
		spNightStartItems = new ArrayList<String>();

		spDayEndItems = new ArrayList<String>();
		spNightEndItems = new ArrayList<String>();
		lvWeeksAItems = new ArrayList<NurseScheduleShift>();

		// Day spinners get the selected-style item layout and night spinners the plain one;
		// cbChangedListenr swaps these when the mode changes.
		spDayStartAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.item_spinner_text_selected_list_layout,
				spDayStartItems);
		spNightStartAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.item_spinner_text_list_layout, spNightStartItems);

		spDayEndAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.item_spinner_text_selected_list_layout, spDayEndItems);
		spNightEndAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.item_spinner_text_list_layout, spNightEndItems);

		spDayStart.setAdapter(spDayStartAdapter);
		spDayEnd.setAdapter(spDayEndAdapter);

		spNightStart.setAdapter(spNightStartAdapter);
		spNightEnd.setAdapter(spNightEndAdapter);

		spDayStart.setClickable(true);
		spDayEnd.setClickable(true);
		spNightStart.setClickable(false);
		spNightEnd.setClickable(false);

		cbDayShift.setOnCheckedChangeListener(cbChangedListenr);
		cbNightShift.setOnCheckedChangeListener(cbChangedListenr);

		// One listener factory serves all four spinners; it branches on the spinner's id.
		setSpinnerAdapterClick(spDayStart);
		setSpinnerAdapterClick(spDayEnd);

		setSpinnerAdapterClick(spNightStart);
		setSpinnerAdapterClick(spNightEnd);

		// The adapter is assigned inline so the item-click listener and later calls can reach its
		// selection map.
		lvWeeks.setAdapter(lvWeeksAdapter = new BaseCommonAdapter<NurseScheduleShift>(
				getActivity(), lvWeeksAItems,
				R.layout.item_nurse_service_schdule_layout) {

			@Override
			public void convert(BaseViewHolder holder, NurseScheduleShift item) {

				holder.setText(R.id.tv_week, item.getName());
				holder.setText(R.id.tv_total_days, "共" + item.getDays() + "天");
				String strStartDay = dateFormat.format(item.getStart());
				String strEndDay = dateFormat.format(item.getEnd());

				String date = strStartDay + "-" + strEndDay;
				holder.setText(R.id.tv_date, date);

				// The row position is the key into the adapter's selection map, so that map needs
				// an entry for every position or the unboxing in the check below fails.
				final int position = holder.getPosition();
				Tools.myLog("item position-->" + position);

				// Weeks the server marks unavailable are disabled and their dates grayed so they
				// cannot be picked.
				if (!item.isAvailable()) {
					holder.getConvertView().setClickable(false);
					holder.getConvertView().setEnabled(false);

					TextView tvDate = holder.getView(R.id.tv_date);
					tvDate.setTextColor(getResources()
							.getColor(R.color.gray_color_1));
				}

				// The row background shows whether the week is currently selected in the map.
				if (getIsSelected().get(position)) {
					holder.getView(R.id.ll_week_container)
							.setBackgroundDrawable(
									getActivity()
											.getApplicationContext()
											.getResources()
											.getDrawable(
													R.drawable.icon_week_selected));
				} else {
					holder.getView(R.id.ll_week_container)
							.setBackgroundDrawable(
									getActivity()
											.getApplicationContext()
											.getResources()
											.getDrawable(
													R.drawable.icon_week_unselect));
				}

			}
		});

		// The list is resized to fit its rows and the scroll view reset to the top, because the
		// list sits inside a ScrollView.
		updateList(lvWeeks, svContent);

		lvWeeks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Only available weeks toggle; a click flips the map entry for that row and
				// redraws so the background changes.
				if (lvWeeksAdapter.getItem(position).isAvailable()) {
					Tools.myLog("onclick item position---->" + position);
					boolean isSelected = lvWeeksAdapter.getIsSelected()
							.get(position);

					lvWeeksAdapter.getIsSelected().put(position, !isSelected);

					lvWeeksAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * The scroll is posted so it runs after the layout pass that follows the height change.
	 */
	private void updateList(final ListView lv, final ScrollView sv) {

		Tools.setListViewHeightBasedOnChildren(lv);

		sv.post(new Runnable() {

			@Override
			public void run() {
				sv.scrollTo(0, 0);

			}
		});
	}

	private void initController() {

		getNurseScheduleList(nurseId);
	}

	/**
	 * Each item is an hour string such as "14:00", and split(":")[0] gives 14.
	 */
	private void setSpinnerAdapterClick(final Spinner sp) {

		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int time;

				switch (sp.getId()) {
				case R.id.sp_day_start:

					time = Integer.valueOf(spDayStartAdapter
							.getItem(position).split(":")[0]);
					selectedDayStartTime = time;

					// Start and end spinners hold the same hours, so when start is not before end,
					// end moves one row past start. Example with hours 8..18: picking start 18 at
					// the last index sets end to that same index, the window stays 18 to 18, and
					// goToShoppingCart rejects it.
					if (selectedDayStartTime >= selectedDayEndTime) {

						if (position >= (spDayStartAdapter.getCount() - 1)) {
							spDayEnd.setSelection(position);
						} else {
							spDayEnd.setSelection(position + 1);
						}
					}

					break;

				case R.id.sp_day_end:
					time = Integer.valueOf(spDayEndAdapter
							.getItem(position).split(":")[0]);

					selectedDayEndTime = time;

					// This is the same rule from the end side: start moves one row before end, or
					// to row 0 if end is already at row 0.
					if (selectedDayStartTime >= selectedDayEndTime) {
						if (position <= 0) {
							spDayStart.setSelection(position);
						} else {
							spDayStart.setSelection(position - 1);
						}
					}
					break;

				// Night spinners use the same start-before-end rule as the day spinners.
				case R.id.sp_night_start:
					time = Integer.valueOf(spNightStartAdapter
							.getItem(position).split(":")[0]);

					selectedNightStartTime = time;

					if (selectedNightStartTime >= selectedNightEndTime) {

						if (position >= (spNightStartAdapter.getCount() - 1)) {
							spNightEnd.setSelection(position);
						} else {
							spNightEnd.setSelection(position + 1);
						}
					}
					break;

				case R.id.sp_night_end:
					time = Integer.valueOf(spNightEndAdapter
							.getItem(position).split(":")[0]);

					selectedNightEndTime = time;

					if (selectedNightStartTime >= selectedNightEndTime) {
						if (position <= 0) {
							spNightStart.setSelection(position);
						} else {
							spNightStart.setSelection(position - 1);
						}
					}

					break;

				default:
					break;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Keeps one of the two shift checkboxes checked and applies that mode to the four spinners.
	 */
	CompoundButton.OnCheckedChangeListener cbChangedListenr = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The first switch works out the new mode from the box that changed; unchecking one
			// box selects the other mode.
			switch (buttonView.getId()) {
			case R.id.cb_day:

				if (isChecked) {
					selectedDayOrNightShift = 1;
				} else {
					selectedDayOrNightShift = 2;
				}
				break;
			case R.id.cb_night:

				if (isChecked) {
					selectedDayOrNightShift = 2;
				} else {
					selectedDayOrNightShift = 1;
				}
				break;

			default:
				break;
			}

			// The setChecked calls below can re-enter this listener, but they lead to the same
			// mode, and CompoundButton only notifies on a real state change, so the nesting stops
			// after one level.
			switch (selectedDayOrNightShift) {
			case 1:
				cbDayShift.setChecked(true);
				cbNightShift.setChecked(false);

				spDayStart.setClickable(true);
				spDayStart.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.icon_spinner_selected_bg));
				// New adapters are built so the item layout matches the active mode; setting an
				// adapter resets the spinner to its first row, which fires onItemSelected and
				// refreshes the stored hours.
				spDayStartAdapter = new ArrayAdapter<String>(getActivity(),
						R.layout.item_spinner_text_selected_list_layout,
						spDayStartItems);
				spDayStart.setAdapter(spDayStartAdapter);

				spDayEnd.setClickable(true);
				spDayEnd.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.icon_spinner_selected_bg));
				spDayEndAdapter = new ArrayAdapter<String>(getActivity(),
						R.layout.item_spinner_text_selected_list_layout,
						spDayEndItems);
				spDayEnd.setAdapter(spDayEndAdapter);

				// End moves to the second hour so the default window is one hour long, for example
				// 8:00 to 9:00.
				if (spDayEndAdapter.getCount() > 0) {
					spDayEnd.setSelection(1);
				}

				spNightStart.setClickable(false);
				spNightStart.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.icon_spinner_common_bg));
				spNightStartAdapter = new ArrayAdapter<String>(getActivity(),
						R.layout.item_spinner_text_list_layout,
						spNightStartItems);
				spNightStart.setAdapter(spNightStartAdapter);

				spNightEnd.setClickable(false);
				spNightEnd.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.icon_spinner_common_bg));
				spNightEndAdapter = new ArrayAdapter<String>(getActivity(),
						R.layout.item_spinner_text_list_layout,
						spNightEndItems);
				spNightEnd.setAdapter(spNightEndAdapter);
				break;
			case 2:
				cbDayShift.setChecked(false);
				cbNightShift.setChecked(true);

				spDayStart.setClickable(false);
				spDayStart.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.icon_spinner_common_bg));
				spDayStartAdapter = new ArrayAdapter<String>(getActivity(),
						R.layout.item_spinner_text_list_layout,
						spDayStartItems);
				spDayStart.setAdapter(spDayStartAdapter);

				spDayEnd.setClickable(false);
				spDayEnd.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.icon_spinner_common_bg));
				spDayEndAdapter = new ArrayAdapter<String>(getActivity(),
						R.layout.item_spinner_text_list_layout, spDayEndItems);
				spDayEnd.setAdapter(spDayEndAdapter);

				spNightStart.setClickable(true);
				spNightStart.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.icon_spinner_selected_bg));
				spNightStartAdapter = new ArrayAdapter<String>(getActivity(),
						R.layout.item_spinner_text_selected_list_layout,
						spNightStartItems);
				spNightStart.setAdapter(spNightStartAdapter);

				spNightEnd.setClickable(true);
				spNightEnd.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.icon_spinner_selected_bg));
				spNightEndAdapter = new ArrayAdapter<String>(getActivity(),
						R.layout.item_spinner_text_selected_list_layout,
						spNightEndItems);
				spNightEnd.setAdapter(spNightEndAdapter);

				// Night mode gets the same one-hour default window, from its first row to its
				// second.
				if (spNightEndAdapter.getCount() > 0) {
					spNightEnd.setSelection(1);
				}
				break;

			default:

				break;
			}

		}
	};

	// 工作开始时间和结束时间
	int dayStart = 0;
	int dayEnd = 0;
	int nightStart = 0;
	int nightEnd = 0;

	private int buyNum = 0;

	/**
	 * 根据NurseSchedule返回更新spinner和排班选择列表显示数据
	 * 
	 * @param entity
	 */
	private void updateData(NurseSchedule entity) {

		dayStart = entity.getDaymin();
		dayEnd = entity.getDaymax();
		nightStart = entity.getNightmin();
		nightEnd = entity.getNightmax();

		for (int i = dayStart; i <= dayEnd; i++) {
			spDayStartItems.add(i + ":00");
			spDayEndItems.add(i + ":00");
		}

		spDayEndAdapter.notifyDataSetChanged();
		spDayStartAdapter.notifyDataSetChanged();

		// Start is placed on the first hour and end on the second, which gives a valid window
		// whenever at least two hours exist.
		if (spDayStartItems.size() > 0) {
			spDayStart.setSelection(0);
		}

		if (spDayEndItems.size() > 1) {
			spDayEnd.setSelection(1);
		}

		// Night rows are built the same way from nightmin and nightmax.
		for (int i = nightStart; i <= nightEnd; i++) {
			spNightStartItems.add(i + ":00");
			spNightEndItems.add(i + ":00");
		}

		spNightStartAdapter.notifyDataSetChanged();
		spNightEndAdapter.notifyDataSetChanged();

		if (spNightStartItems.size() > 0) {
			spNightStart.setSelection(0);
		}

		if (spNightEndItems.size() > 1) {
			spNightEnd.setSelection(1);
		}

		// The list receives the parsed weeks; updateList is called afterwards by the caller so the
		// resized list fits them.
		lvWeeksAdapter.updateAdapter(entity.getShifts());
	}

	/**
	 * Bound through ViewUtils.inject. Checkout passes null to open the cart, and add-to-cart
	 * passes the button so the animation starts from it.
	 */
	@OnClick({ R.id.btn_account, R.id.btn_add_shopping_cart })
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_account:

			goToShoppingCart(null);
			break;
		case R.id.btn_add_shopping_cart:

			goToShoppingCart(v);
			break;

		default:
			break;
		}
	}

	/**
	 * Saves one cart line per chosen week. From 结算 (addButton null) the cart opens; from 加入购物车
	 * the page stays and a ball flies from that button to the cart icon.
	 */
	private void goToShoppingCart(View addButton) {

		// The selected week indexes are collected from the adapter's map, which holds one flag per
		// row.
		Map<Integer, Boolean> map = lvWeeksAdapter.getIsSelected();

		selectedPosition.clear();
		for (int key : map.keySet()) {
			boolean b = map.get(key);

			if (b) {
				selectedPosition.add(key);
			}
		}
		// The window of the active mode must have start strictly before end. Two -1 values, left
		// when a spinner never reported a selection, fail this check.
		if (selectedDayOrNightShift == 1) {
			if (!(selectedDayStartTime < selectedDayEndTime)) {
				Tools.showErrorDialog(getActivity(), "提示", "选择服务时间段有误");
				return;
			}
		} else if (selectedDayOrNightShift == 2) {
			if (!(selectedNightStartTime < selectedNightEndTime)) {
				Tools.showErrorDialog(getActivity(), "提示", "选择服务时间段有误");
				return;
			}
		}

		ShoppingEntity shopEntity = new ShoppingEntity();

		List<OrderDetailEntity> orderDetails = new ArrayList<OrderDetailEntity>();

		// One OrderDetailEntity is built per selected week, combining that week's dates, the
		// chosen hours and the nurse profile.
		if (selectedPosition.size() > 0) {
			for (int i : selectedPosition) {
				OrderDetailEntity entity = new OrderDetailEntity();

				if (selectedDayOrNightShift == 1) {
					entity.setStartTime(selectedDayStartTime);
					entity.setEndTime(selectedDayEndTime);
				} else if (selectedDayOrNightShift == 2) {
					entity.setStartTime(selectedNightStartTime);
					entity.setEndTime(selectedNightEndTime);
				}

				entity.setStartDate(lvWeeksAdapter.getItem(i).getStart());
				entity.setEndDate(lvWeeksAdapter.getItem(i).getEnd());
				entity.setNurseId(nurseInfoEntity.getId());
				entity.setNurseName(nurseInfoEntity.getTrueName());
				entity.setServiceLevelName(nurseInfoEntity.getServiceLevelName());
				entity.setServiceLevel(nurseInfoEntity.getServiceLevel());
				entity.setOrderType("点名预约");
				entity.setNurseLocation(nurseInfoEntity.getLocation());

				if (selectedDayOrNightShift == 1) {
					entity.setWorkType("白班");

					// The unit fee is looked up by service level and the "day" or "night" key,
					// then parsed to Float.
					entity.setFeeUnit(Float.valueOf(Tools.getServiceUnitFeeByType(getActivity(),
							nurseInfoEntity.getServiceLevel() + "", "day")));
				} else if (selectedDayOrNightShift == 2) {
					entity.setWorkType("晚班");

					entity.setFeeUnit(Float.valueOf(Tools.getServiceUnitFeeByType(getActivity(),
							nurseInfoEntity.getServiceLevel() + "", "night")));

				}

				//根据护理员的评级显示对应的评级名称
				entity.setServiceLevelName(Tools.getServiceLevelNameByType(getActivity(), nurseInfoEntity.getServiceLevel() +""));
				//设置护士类别Id
				entity.setNurseType(nurseInfoEntity.getNurseType());
				
				// Each record is saved to the local database as it is built; a DbException is only
				// printed, and the record is still added to orderDetails.
				DbUtils db=DbUtils.create(getActivity());
				try {
					db.save(entity);
				} catch (DbException e) {
					e.printStackTrace();
				}

				orderDetails.add(entity);
			}

			shopEntity.setOrderDetails(orderDetails);

			StringBuffer sb=new StringBuffer();

            for(OrderDetailEntity entity:orderDetails){
                sb.append(entity.getStartTime()+"  "+entity.getEndTime()+"/");
            }

			// With a null button the cart activity opens for this nurse type; otherwise the page
			// stays and the ball starts at the button's window position.
			if (addButton == null) {
				startActivity(ShoppingCartActivity
						.createIntent(getActivity(),nurseInfoEntity.getNurseType()));
			} else {
				int[] startLocation = new int[2];
				addButton.getLocationInWindow(startLocation);
				buyImg = new ImageView(getActivity());
				buyImg.setImageResource(R.drawable.shape_add_shoppingcart_animate_bg);
				setAnim(buyImg, startLocation);
			}

		} else {
			Tools.showErrorDialog(getActivity(), "提示", "未选择服务周");
			
		}

	}

		

	/**
	 * Adds a full-screen transparent layer to the window's decor view so the ball can move above
	 * all other content; each call adds a new layer.
	 */
	private ViewGroup createAnimLayout() {
		ViewGroup rootView = (ViewGroup) getActivity().getWindow()
				.getDecorView();
		LinearLayout animLayout = new LinearLayout(getActivity()
				.getApplicationContext());

		LinearLayout.LayoutParams lp;
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	/**
	 * Window coordinates become left and top margins so the ball is drawn where the button sits.
	 */
	private View addViewToAnimLayout(final ViewGroup vg, final View view,
			int[] location) {

		int x = location[0];
		int y = location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);

		return view;
	}

	private ViewGroup anim_mask_layout;// 动画层
	private ImageView buyImg;// 球

	/**
	 * Precondition: the host activity must be NursePersonalInfoActivity, since the cart icon used
	 * as the target comes from its action bar.
	 */
	private void setAnim(final View v, int[] start_location) {

		anim_mask_layout = null;
		anim_mask_layout = createAnimLayout();
		anim_mask_layout.addView(v);// 把动画小球添加到动画层

		final View view = addViewToAnimLayout(anim_mask_layout, v,
				start_location);

		int[] end_location = new int[2];// 存储动画结束位置的x，y坐标

		((NursePersonalInfoActivity)getActivity()).getActionbarView()
				.getRightTv().getLocationInWindow(end_location);

		// 计算位移
		int endX = 0 - start_location[0] + end_location[0];// 动画位移的x坐标
		// Offsets are measured from the start point. Example: start (100, 1500) and end (900, 60)
		// give endX 800 and endY -1440.
		int endY = end_location[1] - start_location[1];// 动画位移的y坐标
		// X moves linearly while Y accelerates, so together they trace a curved path.
		TranslateAnimation translateAnimationX = new TranslateAnimation(0,
				endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0,
				0, endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		// AnimationSet(false) lets each child keep its own interpolator; the 800 ms duration
		// applies to both.
		AnimationSet set = new AnimationSet(false);

		set.setFillAfter(false);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		set.setDuration(800);// 动画的执行时间
		view.startAnimation(set);
		// 动画监听事件
		set.setAnimationListener(new Animation.AnimationListener() {
			// 动画的开始
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}

			// 动画的结束
			@Override
			public void onAnimationEnd(Animation animation) {
				// The ball is hidden when it reaches the cart.
				v.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

	}

	/**
	 * Calls the getNurseScheduleList cloud function with the nurse id; its callback is the only
	 * place the schedule is loaded.
	 */
	private void getNurseScheduleList(String nurseId) {

		showProgressDialog(getActivity());

		Map<String, Object> params = new HashMap();
		params.put("nurseId", nurseId);

		AVCloud.callFunctionInBackground("getNurseScheduleList", params,
				new FunctionCallback() {

					@Override
					public void done(Object obj, AVException e) {
						// The dialog is dismissed first, whatever the result.
						dismissProgressDialog();
						if (e == null) {

							// The reply map is copied into an AVObject so its typed getters can be
							// used. The four hour bounds are parsed through toString, so numeric
							// or string values both work.
							AVObject scheduleObj = new AVObject();

							AVUtils.copyPropertiesFromMapToAVObject(
									(HashMap) obj, scheduleObj);

							nurseSchedule = new NurseSchedule();
							nurseSchedule.setDaymax(Integer
									.parseInt(scheduleObj.get("daymax")
											.toString()));
							nurseSchedule.setDaymin(Integer
									.parseInt(scheduleObj.get("daymin")
											.toString()));
							nurseSchedule.setNightmax(Integer
									.parseInt(scheduleObj.get("nightmax")
											.toString()));
							nurseSchedule.setNightmin(Integer
									.parseInt(scheduleObj.get("nightmin")
											.toString()));

							ArrayList<Object> shiftList = (ArrayList<Object>) scheduleObj
									.get("shifts");

							ArrayList<NurseScheduleShift> shiftArr = new ArrayList<NurseScheduleShift>();
							NurseScheduleShift nurseScheduleShift = null;
							// Each entry of "shifts" is expected to be a map and is converted into
							// a NurseScheduleShift.
							for (Object object : shiftList) {

								nurseScheduleShift = new NurseScheduleShift();
								AVObject shiftObj = new AVObject();

								AVUtils.copyPropertiesFromMapToAVObject(
										(HashMap) object, shiftObj);

								nurseScheduleShift.setAvailable(shiftObj
										.getBoolean("isAvailable"));
								nurseScheduleShift.setDays(shiftObj
										.getInt("days"));
								nurseScheduleShift.setName(shiftObj
										.getString("name"));
								nurseScheduleShift.setWeek(shiftObj
										.getInt("week"));

								// Dates arrive as "yyyy-MM-dd" and are passed through the
								// "yyyy/MM/dd" format before being stored. On a ParseException,
								// the shift is still added with only the dates set before the
								// failure.
								try {
									SimpleDateFormat dashFormat = new SimpleDateFormat(
											"yyyy-MM-dd");
									SimpleDateFormat slashFormat = new SimpleDateFormat(
											"yyyy/MM/dd");

									Date parsedEnd = dashFormat.parse(shiftObj
											.getString("end"));
									String endStr = slashFormat.format(parsedEnd);
									Date dateEnd = slashFormat.parse(endStr);

									nurseScheduleShift.setEnd(dateEnd);

									Date parsedStart = dashFormat.parse(shiftObj
											.getString("start"));

									String startStr = slashFormat
											.format(parsedStart);
									Date dateStart = slashFormat.parse(startStr);

									nurseScheduleShift.setStart(dateStart);
								} catch (ParseException e1) {
				
									e1.printStackTrace();
								}

								shiftArr.add(nurseScheduleShift);
							}

							nurseSchedule.setShifts(shiftArr);

							// The parsed schedule fills the spinners and week list, and the list
							// is then re-measured for its new rows.
							updateData(nurseSchedule);
							updateList(lvWeeks, svContent);

							Tools.myLog("可约排班表解析后...nurseSchedule.toString()="
									+ nurseSchedule.toString());
						} else {
							Tools.myLog("可约排班表...e.getMessage()="
									+ e.getMessage());
							// On a call error, the exception message is logged and shown in a
							// dialog.
							Tools.showErrorDialog(getActivity(), "提示",
									e.getMessage());
						}
					}
				});
	}

}
