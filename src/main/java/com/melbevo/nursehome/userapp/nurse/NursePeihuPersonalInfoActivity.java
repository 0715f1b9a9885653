/*
 * Screen opened with a serialized carer profile in its Intent. onCreate shows what that profile
 * already holds, builds the date and hour spinners, and asks the cloud function getNurseById for
 * the full profile. That callback replaces nurseProfileEntity, refreshes the title and hospitals,
 * and puts the base-info fragment in place. It then chains into getFeeUnitByCity, which sets
 * cityId, feeUnit and serviceLevelName. The spinner listeners keep startPosition, endPosition and
 * startTime. addToShoppingCart reads all of this state and refuses to save until a positive fee
 * and a city are known.
 */
package com.melbevo.nursehome.userapp.nurse;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.HomePageActivity;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseFragmentActivity;
import com.melbevo.nursehome.userapp.entity.NurseProfileEntity;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.me.WebViewActivity;
import com.melbevo.nursehome.userapp.tools.AsynImageLoader;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.ActionBarView;
import com.melbevo.nursehome.userapp.yuyue.ShoppingCartActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 陪护个人信息详情页: a bedside carer's header, base info and hospitals, the day fee of the
 * carer's level in the carer's city, and a named booking ("点名预约") of dates and a start hour
 * that goes to the cart. Start it through
 * {@link NursePeihuPersonalInfoActivity#createIntent(Context, NurseProfileEntity)}.
 */
@ContentView(R.layout.activity_nurse_peihu_personal_info)
public class NursePeihuPersonalInfoActivity extends BaseFragmentActivity implements AsynImageLoader.ImageCallback {

	/**
	 * Key shared by createIntent and onCreate; both must use it for the profile to arrive.
	 */
	private final static String EXTRA_NURSE_Profile = "nurseProfile";

	@ViewInject(R.id.actionbar)
	ActionBarView actionbarView;

	@ViewInject(R.id.ll_main)
	private View llMain;

	@ViewInject(R.id.iv_avatar)
	private ImageView ivAvatar;

	@ViewInject(R.id.tv_nurse_name)
	private TextView tvNurseName;

	@ViewInject(R.id.nurse_personinfo_ratingBar)
	private RatingBar ratingBar;

	@ViewInject(R.id.tv_nurse_hospitals)
	private TextView tvNurseHospitals;

	@ViewInject(R.id.tv_peihu_univalence)
	private TextView tvUnitFee;

	@ViewInject(R.id.yuyue_date_spinner1)
	private Spinner dateSpinner1;

	@ViewInject(R.id.yuyue_date_spinner2)
	private Spinner dateSpinner2;

	@ViewInject(R.id.service_day_num_text)
	private TextView dayNum;

	@ViewInject(R.id.sp_start_time)
	private Spinner startSpinner;

	private ProgressDialog progressDialog;

	/**
	 * Starts as the profile from the Intent. It is replaced by the server's version once
	 * getNurseById answers.
	 */
	private NurseProfileEntity nurseProfileEntity;
	/**
	 * Set by getFeeUnitByCity and null until then, so addToShoppingCart refuses to save before
	 * that call has run.
	 */
	private String cityId;

	/** Day fee and name of the carer's level; 0 until getFeeUnitByCity has answered. */
	private float feeUnit = 0;
	private String serviceLevelName;

	/** The 60 days that can be booked, from today, and their texts. */
	private ArrayList<Date> dateList = new ArrayList<Date>();
	private ArrayList<String> dateStr = new ArrayList<String>();
	/**
	 * Indices into dateList chosen by the two date spinners. Their listeners keep startPosition no
	 * greater than endPosition.
	 */
	private int startPosition = 0;
	private int endPosition = 0;
	/**
	 * Hour 0–23 from startSpinner. The cart line uses it as both its start and its end hour.
	 */
	private int startTime = 0;

	private void showProgressDialog(Context context) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// Called after show: the dialog sets up its own content on first show, which would
		// otherwise replace this layout.
		progressDialog.setContentView(R.layout.progress_layout);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 创建启动陪护信息页面的Intent
	 */
	public static Intent createIntent(Context context, NurseProfileEntity nurseProfileEnity) {
		Intent intent = new Intent(context, NursePeihuPersonalInfoActivity.class);
		intent.putExtra(EXTRA_NURSE_Profile, nurseProfileEnity);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nurseProfileEntity = (NurseProfileEntity) getIntent().getSerializableExtra(EXTRA_NURSE_Profile);
		initActionBar();
		// Without an id nothing is loaded and the views stay empty. initActionBar ran first, so
		// with a null profile the title falls back to 陪护详情.
		if (nurseProfileEntity == null || nurseProfileEntity.getId() == null) {
			Tools.showToastWithShotTime(this, "参数传递有误，无法继续进行");
			return;
		}
		initView();
		initDateSpinner();
		getNurseInfoById(nurseProfileEntity.getId());
	}

	private void initActionBar() {
		actionbarView.setLeftView("", getResources().getDrawable(R.drawable.back_click_selector));
		// Runs again after the server answers, so the title moves to the fetched name.
		actionbarView.setCenterView(nurseProfileEntity == null ? "陪护详情" : nurseProfileEntity.getTrueName(), null);
		actionbarView.getLayoutRight().setVisibility(View.INVISIBLE);
	}

	private void initView() {
		new AsynImageLoader().loadImageAsyn(nurseProfileEntity.getAvatar(), this);
		tvNurseName.setText(nurseProfileEntity.getTrueName());
		// 0–100 scaled to 0–5 stars, as on the home-care page.
		ratingBar.setRating((int) ((nurseProfileEntity.getEvaluateScore() / 100.0f) * 5));
	}

	/**
	 * 通过护工ID获取护工详细信息, then the fees of the carer's city.
	 */
	private void getNurseInfoById(String nurseId) {
		showProgressDialog(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("nurseId", nurseId);
		Tools.myLog("...getNurseById req:" + params.toString());
		AVCloud.callFunctionInBackground("getNurseById", params, new FunctionCallback<Object>() {
			@SuppressWarnings("unchecked")
			public void done(Object info, AVException cloudException) {
				// Dismissed first, so the dialog closes on error as well.
				dismissProgressDialog();
				if (cloudException == null) {
					Tools.myLog("获取陪护详情结果：" + info);
					// The reply is cast to a map. From here on, location, service level and
					// hospitals come from the server's profile, not the Intent's.
					nurseProfileEntity = NurseProfileEntity.getNurseInfoEntityFromMap((HashMap<String, Object>) info);
					initActionBar();
					tvNurseHospitals.setText(nurseProfileEntity.getHospitalName());
					// commitAllowingStateLoss lets the swap go through even if the answer arrives
					// after the activity state was saved, where commit would throw.
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.nurse_personinfo_contain, NurseBaseInfoFragment.createFragment(nurseProfileEntity))
							.commitAllowingStateLoss();
					// Chained here because the fee lookup needs the fetched profile's location and
					// service level.
					getFeeUnitByCity();
				} else {
					Tools.myLog("获取陪护详情结果：" + cloudException.getMessage());
					Tools.showErrorDialog(NursePeihuPersonalInfoActivity.this, "提示", cloudException.getMessage());
				}
			}
		});
	}

	/**
	 * The carer's city is the opened city of the carer's location (a city or district id), else
	 * the current city; its bedside fees ("sv") give the day fee of the carer's level.
	 */
	private void getFeeUnitByCity() {
		String location = nurseProfileEntity.getLocation();
		// location counts as a city id when it is a key of Tools.cityMapSta. Otherwise it is
		// treated as a district id and mapped to its city.
		cityId = Tools.cityMapSta.containsKey(location) ? location : Tools.getCityIdByDistrictId(location);
		if (TextUtils.isEmpty(cityId)) {
			// Falls back to the city stored under currentCityId. An empty id is still sent, and
			// addToShoppingCart later refuses it.
			cityId = Tools.getSP(this).getString("currentCityId", "");
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cityId", cityId);
		AVCloud.callFunctionInBackground("getFeeUnitByCity", params, new FunctionCallback<Object>() {
			@SuppressWarnings("unchecked")
			@Override
			public void done(Object obj, AVException e) {
				if (e == null) {
					Tools.myLog("getFeeUnitByCity...obj=" + obj);
					ArrayList<HashMap<String, Object>> listSv = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) obj)
							.get("sv");
					if (listSv != null) {
						for (HashMap<String, Object> mapSv : listSv) {
							// Compares the level through its text form, so an Integer 2 and a
							// String "2" both match service level 2. If several entries share the
							// level, the last one wins.
							if (Integer.valueOf(mapSv.get("level") + "") == nurseProfileEntity.getServiceLevel()) {
								feeUnit = Float.parseFloat(mapSv.get("fee") + "");
								serviceLevelName = String.valueOf(mapSv.get("des"));
							}
						}
					}
					// A level missing from the list leaves feeUnit at 0, so an error is shown
					// instead of a price.
					if (feeUnit > 0) {
						// The display cuts the fee to whole yuan, while feeUnit keeps the fraction
						// for the cart: 180.5 shows as 180元 /天.
						tvUnitFee.setText(serviceLevelName + "  " + (int) feeUnit + "元 /天");
					} else {
						Tools.showErrorDialog(NursePeihuPersonalInfoActivity.this, "提示", "该城市费用信息异常, 请稍后再试");
					}
				} else {
					Tools.myLog("...getFeeUnitByCity:e.getMessage()=" + e.getMessage());
					Tools.showErrorDialog(NursePeihuPersonalInfoActivity.this, "提示", e.getMessage());
				}
			}
		});
	}

	/**
	 * Start and end date of the next 60 days (an end before the start moves to the start) and the
	 * start hour, by default the next full hour; the service runs whole days from that hour.
	 */
	private void initDateSpinner() {
		Date d = new Date();
		// A long, so i * dayTime uses long arithmetic. Day 59 is 5,097,600,000 ms, which is beyond
		// the int range.
		long dayTime = 24 * 60 * 60 * 1000;
		SimpleDateFormat s = new SimpleDateFormat("MM月dd日");
		for (int i = 0; i < 60; i++) {
			// Each entry keeps the current time of day. Index 0 is now, and index 59 is the same
			// clock time 59 days on.
			Date date = new Date(d.getTime() + i * dayTime);
			dateList.add(date);
			dateStr.add(s.format(date));
		}

		ArrayAdapter<String> startDateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_transparent, dateStr);
		startDateAdapter.setDropDownViewResource(R.layout.spinner_item_white);
		dateSpinner1.setAdapter(startDateAdapter);
		dateSpinner1.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				startPosition = position;
				// Moving the start past the end drags the end along. With end 3 and a new start 5,
				// end becomes 5 and the count is 5 - 5 + 1 = 1.
				if (position > endPosition) {
					endPosition = position;
					// This fires dateSpinner2's listener, which sees a position no smaller than
					// startPosition and only sets endPosition.
					dateSpinner2.setSelection(position);
				}
				// Inclusive count: start 2 and end 4 give 3 days.
				dayNum.setText(getString(R.string.day_num, endPosition - startPosition + 1));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		ArrayAdapter<String> endDateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_transparent, dateStr);
		endDateAdapter.setDropDownViewResource(R.layout.spinner_item_white);
		dateSpinner2.setAdapter(endDateAdapter);
		dateSpinner2.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// An end before the start is refused and the spinner is reset to the start. That
				// fires this listener again, now with an allowed position.
				if (position < startPosition) {
					Tools.showToastWithLongTime(getApplicationContext(), "结束日期不能小于开始日期");
					dateSpinner2.setSelection(startPosition);
					return;
				}
				endPosition = position;
				dayNum.setText(getString(R.string.day_num, endPosition - startPosition + 1));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		ArrayList<String> startServiceTimeList = new ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			// Zero-padded labels from 00:00 to 23:00, so each list index equals its hour.
			startServiceTimeList.add((i <= 9 ? "0" + i : "" + i) + ":00");
		}
		// Next full hour, with 23 wrapping to 0: at 14:20 the default is 15, and at 23:10 it is 0.
		startTime = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24;
		ArrayAdapter<String> startTimeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_transparent,
				startServiceTimeList);
		startTimeAdapter.setDropDownViewResource(R.layout.spinner_item_white);
		startSpinner.setAdapter(startTimeAdapter);
		startSpinner.setSelection(startTime);
		startSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				startTime = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	@OnClick({ R.id.left_layout, R.id.tv_service_standard, R.id.btn_add_shopping_cart })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_layout:
			finish();
			break;
		case R.id.tv_service_standard:
			startActivity(WebViewActivity.createIntent(this, "陪护服务标准"));
			break;
		case R.id.btn_add_shopping_cart:
			addToShoppingCart();
			break;
		default:
			break;
		}
	}

	/**
	 * Saves the booking as one cart line for this carer and opens the bedside cart. As for a
	 * direct bedside booking, the saved end date is the day after the last day booked.
	 */
	private void addToShoppingCart() {
		// Refuses to save before getFeeUnitByCity has produced a positive fee.
		if (feeUnit <= 0) {
			Tools.showErrorDialog(this, "提示", "该城市费用信息异常, 请稍后再试");
			return;
		}
		if (TextUtils.isEmpty(cityId)) {
			Tools.showErrorDialog(this, "提示", "没有选择护工对应的城市");
			return;
		}
		OrderDetailEntity entity = new OrderDetailEntity();
		entity.setNurseId(nurseProfileEntity.getId());
		entity.setNurseName(nurseProfileEntity.getTrueName());
		entity.setServiceLevel(nurseProfileEntity.getServiceLevel());
		entity.setServiceLevelName(serviceLevelName);
		entity.setFeeUnit(feeUnit);
		entity.setOrderType("点名预约");
		entity.setNurseType(HomePageActivity.NURSE_TYPE_PEIHU);
		entity.setHospitals(nurseProfileEntity.getHospitals());
		entity.setNurseLocation(cityId);
		entity.setStartDate(dateList.get(startPosition));
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateList.get(endPosition));
		// Example: a booking through 12月05日 with startTime 8 is saved as ending on 12月06日 at
		// 08:00. Each booked day therefore runs a full 24 hours from the start hour.
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		entity.setEndDate(calendar.getTime());
		entity.setStartTime(startTime);
		entity.setEndTime(startTime);
		// The line is saved before the cart screen starts.
		DBUtils.saveObj(getApplicationContext(), entity);
		startActivity(ShoppingCartActivity.createIntent(this, HomePageActivity.NURSE_TYPE_PEIHU));
	}

	@Override
	public void loadImage(String path, Bitmap bitmap) {
		if (bitmap == null) {// 没有头像图片: the header keeps its own background
			ivAvatar.setImageResource(R.drawable.user_photo_nologin_pic);
		} else {
			ivAvatar.setImageBitmap(Tools.toRoundBitmap(bitmap));
			// The same bitmap is rounded for the avatar and blurred for the header background.
			llMain.setBackgroundDrawable(Tools.BoxBlurFilter(bitmap));
		}
	}
}
