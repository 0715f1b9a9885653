/*
 * Builds one or more hospital-escort bookings on a single screen and puts them in the shopping
 * cart. Each booking is an inflated shift view with start-date, end-date and start-hour spinners
 * and a three-level radio group. Its data sits in orderDetailMap, map and mapButton under the same
 * running index that is stored as the view's tag. onStart reads the current city from
 * SharedPreferences and calls the getFeeUnitByCity cloud function. The first good reply builds a
 * 60-day date list and the first shift view, and later replies only refresh prices. The cart
 * button runs a chain of checks: date order, then completeness (incomplete orders can be dropped),
 * then duplicate removal, and finally each order is saved with its end date moved one day later.
 */
package com.melbevo.nursehome.userapp.yuyue;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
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
import com.melbevo.nursehome.userapp.SelectedCityActivity;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.entity.HospitalNurseEntity;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.entity.ShoppingEntity;
import com.melbevo.nursehome.userapp.inter.Constants;
import com.melbevo.nursehome.userapp.me.WebViewActivity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**************************************************
 *类描述：直接预约住院陪护界面
 **************************************************/
@ContentView(R.layout.activity_yuyue_hospital_nurse)
public class YuYueHospitalNurseActivity extends BaseActivity {

	@ViewInject(R.id.actionBarTitle)
	private TextView actionBarTitle;

	@ViewInject(R.id.actionBarRight)
	private ImageButton actionBarRight;
	
	/**
	 * Container that receives every shift view from addShiftView; showDeleteDialog removes a view
	 * from it by reference.
	 */
	@ViewInject(R.id.ll_add_hospital_nurse_shift_time)
	private LinearLayout shiftsView;
	
	/**
	 * 城市选择列表
	 */
	 public static ArrayList<String> cityNameList= new ArrayList<String>();;
	 /**
	  * Keyed by city id with the city name as value, which is why getCityIdByCityName scans values
	  * and returns the key; being static, it is shared by every instance of this activity.
	  */
	 public static HashMap<String, String> cityMap = new HashMap<String, String> ();

	@ViewInject(R.id.yuyue_hospital_nurse_city_spinner)
	private Button yuyue_city_spinner;
	
	@ViewInject(R.id.add_hospital_nurse_order_view)
	private LinearLayout addHospitalNurseOrderView;
	
	@ViewInject(R.id.look_service_text)
	private TextView look_service_text;
	
	
	private SharedPreferences sp ;
	private String cityName;
	/**
	 * Read from the "currentCityId" preference. It is sent with the fee request and stamped on
	 * every order as its location, and toShoppingCart refuses to save while it is empty.
	 */
	private String cityId;
	/**
	 * Created once on first show and then reused, so the repeated show calls in onCreate and
	 * onStart act on the same dialog.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * 存储订单信息
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, OrderDetailEntity> orderDetailMap = new HashMap<Integer, OrderDetailEntity>();
	
	/**
	 * 用来标记日期View加到Layout中的位置
	 */
	private int index = 0;
	
	/**
	 * 标记日期列表是否已初始化, flag==2时只更新价格
	 */
	private int flag = 1;
	
	/**
	 * 可选的日期及其显示文本
	 */
	private ArrayList<Date> dateList = new ArrayList<Date>();
	/**
	 * Kept parallel to dateList: a position chosen in either date spinner indexes both lists, so
	 * the label at position i describes the Date at position i.
	 */
	private ArrayList<String> dateStr = new ArrayList<String>();
	
	/**
	 * 选择的服务等级和对应的价格
	 */
	 private HashMap<Integer, String> priceMap = new HashMap<Integer, String>();
	 /**
	  * Level code 11, 12 or 13 picked most recently in any order's radio group; it is shared by
	  * all shift views, and setData copies it into whichever order is being edited.
	  */
	 private int currentLevel = 11;
	 /**
	  * Display name paired with currentLevel; the two are always changed together in the radio
	  * listener and saved together in onSaveInstanceState.
	  */
	 private String currentLevelStr ="一级陪护";
	 
	 /**
	  * 每个订单选中的开始和结束日期位置
	  */
	 private HashMap<Integer, HashMap<String, Integer>> map = new HashMap<Integer, HashMap<String,Integer>>();
	 
	 /**
	  * 存储每个orderDetail对应的按钮, 用来更新服务等级的价格
	  */
	 private HashMap<Integer, ArrayList<RadioButton>> mapButton = new HashMap<Integer, ArrayList<RadioButton>>();
	 
	/**
	 * 服务等级
	 */
	private List<HospitalNurseEntity> entitys;
	 
	 /**
	  * 用来记录填写不完整数据的order
	  */
	 private ArrayList<Integer> notFullOrderList = new ArrayList<Integer>();
	 
	/**
	 * Plain explicit intent with no extras; callers start the screen with it.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, YuYueHospitalNurseActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp= Tools.getSP(getApplicationContext());
		// The dialog stays up until the fee reply arrives or the first shift view is added,
		// whichever dismisses it first.
		showProgressDialog(YuYueHospitalNurseActivity.this);
		initActionBar();
		// The restored order map holds entities that no longer have matching shift views;
		// getDateList drops them before it builds the first one. priceMap is replaced anyway on the
		// next successful fee load.
		if(savedInstanceState != null ){//恢复之前保存的状态
			// Only the level and the two maps are saved; index, flag and the views are rebuilt
			// from scratch on recreation.
			currentLevel = savedInstanceState.getInt("currentLevel");
			currentLevelStr = savedInstanceState.getString("currentLevelStr");
			orderDetailMap = (HashMap<Integer, OrderDetailEntity>) savedInstanceState.getSerializable("orderDetailMap");
			priceMap=(HashMap<Integer, String>) savedInstanceState.getSerializable("priceMap");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the screen (for example back from city selection), so fees are
		// reloaded each time for whatever city the preferences now hold.
		showProgressDialog(YuYueHospitalNurseActivity.this);
		initCityData();
	}
	
	private void initActionBar() {
		actionBarTitle.setText(getString(R.string.yuyue_nurse));
		actionBarRight.setVisibility(View.INVISIBLE);
		actionBarRight.setImageResource(R.drawable.icon_shopping_cart);
	}
	
	
	/**
	 * @Description: 初始化城市列表数据
	 * @Param  
	 * @return void
	 */
	private void initCityData() {

		// Both keys default to an empty string when no city was ever stored; the fee request is
		// then sent with an empty id.
		cityName=sp.getString("currentCityName", "");
		cityId = sp.getString("currentCityId", "");
		yuyue_city_spinner.setText(cityName);
		// Prices and the first shift view appear only after this asynchronous call returns.
		getServiceLevelByCityId(cityId);
	}
	
	/**
	 * 根据城市id异步请求服务等级数据
	 * @param cityId
	 */
	private void getServiceLevelByCityId(String cityId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cityId", cityId);
		AVCloud.callFunctionInBackground("getFeeUnitByCity", params,new FunctionCallback<Object>() {
					@Override
					public void done(Object obj, AVException e) {
						// The dialog is dismissed on both success and failure; on failure only
						// entitys is replaced, so priceMap and the existing views keep their old
						// values.
						dismissProgressDialog();
						entitys = new ArrayList<HospitalNurseEntity>();
						if (e == null) {
							Tools.myLog("getFeeUnitByCity...obj="+ obj);
							// The reply must be a map whose "sv" entry is a list of maps carrying
							// "fee", "des" and "level"; a different shape throws a
							// ClassCastException here.
							ArrayList<HashMap<String, Object>> listLv=(ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>)obj).get("sv");
							if(listLv != null && listLv.size() > 0){
								addHospitalNurseOrderView.setClickable(true);
								// A fresh map is built on each success, so levels missing from the
								// new reply disappear; if a level appears twice, the later fee
								// wins.
								priceMap=new HashMap<Integer, String>();
								for (int i = 0; i < listLv.size(); i++) {
									HospitalNurseEntity entity = new HospitalNurseEntity();
									HashMap<String, Object> mapSv=(HashMap<String, Object>) listLv.get(i);
									// Each value is turned into a string and parsed as an Integer,
									// so a fee sent as 200.5 throws NumberFormatException and
									// stops the loop.
									entity.setPrice(Integer.valueOf((mapSv.get("fee")+"")));
									entity.setLevelName(String.valueOf(mapSv.get("des")));
									entity.setLevel(Integer.valueOf((mapSv.get("level")+"")));
									entitys.add(entity);
									// Example: an item {level: 11, fee: 200} stores key 11 with
									// value "200", which later shows as "200元 /天" on the first
									// radio button.
									priceMap.put((Integer.valueOf((mapSv.get("level")+""))), Integer.valueOf((mapSv.get("fee")+""))+"");
								}
								//去除重复数据
								entitys=removeRepeatElement(entitys);
								//升序排序
								Collections.sort(entitys);
								//日期列表只初始化1次, 之后只更新价格
								if(flag==1){
									flag=2;
									getDateList(60);
								}else{
									changeRadioButtonText();
								}
							}else{
								// Empty or missing "sv": prices are cleared and adding orders is
								// blocked. changeRadioButtonText then shows "0元 /天" on every view
								// and sets each listed order's fee to 0, which makes the
								// completeness check flag them.
								Tools.showErrorDialog(YuYueHospitalNurseActivity.this, "提示", "该城市费用信息异常, 请稍后再试");
								if (priceMap != null) {
									priceMap.clear();
								}
								if (entitys != null) {
									entitys.clear();
								}
								// onClick also checks priceMap, so the add button stays blocked
								// even if this click flag is bypassed.
								addHospitalNurseOrderView.setClickable(false);
								changeRadioButtonText();
							}
						} else {
							Tools.myLog("...getServiceLevelByCityId:e.getMessage()="+ e.getMessage());
						}
					}
				});
	}
	

	/**
	 * 获得从今天起num天的日期列表
	 */
	private void getDateList(int num) {
		// Dates are generated from the current moment, so each entry keeps today's time of day;
		// with num = 60 the positions 0..59 cover today and the next 59 days.
		Date d=new Date();
		// 86,400,000 ms; dayTime is a long, so i*dayTime is computed in long arithmetic and i up
		// to 59 cannot overflow.
		long dayTime=24*60*60*1000;
		// The pattern gives labels like "03月07日" and has no year, so entries that cross a year end
		// are told apart only by their position.
		SimpleDateFormat s=new SimpleDateFormat("MM月dd日");
		dateList=new ArrayList<Date>();
		dateStr=new ArrayList<String>();
		dateList.add(d);
		dateStr.add(s.format(d));
		for (int i = 1; i < num; i++) {//遍历num天
			Date date=new Date(d.getTime()+i*dayTime);
			dateList.add(date);
			dateStr.add(s.format(date));
		}
		
		//获取完日期数据后, 添加订单视图
		// Orders restored after a recreation have no shift views to show or delete them, so they
		// are dropped before the first view is built.
		orderDetailMap.clear();
		// This is the only place the first view is built; later views come from the add-order
		// click.
		addShiftView();
		
	}
	
	/**
	 * The tag, the mapButton entry and the initSpinner call all use the same index value, and
	 * index++ inside the initSpinner call makes the next view use the next key.
	 */
	private void addShiftView() {
		final View view =View.inflate(getApplicationContext(), R.layout.hospital_nurse_shift_item, null);
		// The integer tag is how showDeleteDialog finds the matching entry in orderDetailMap.
		view.setTag(index);
		final Spinner dateSpinner1 =(Spinner) view.findViewById(R.id.yuyue_date_spinner1);
		final Spinner dateSpinner2 =(Spinner) view.findViewById(R.id.yuyue_date_spinner2);
		final Spinner startSpinner =(Spinner) view.findViewById(R.id.yuyue_starttime_spinner);
		RadioButton hospital_nurse_level_1 = (RadioButton) view.findViewById(R.id.hospital_nurse_level_1);
		RadioButton hospital_nurse_level_2 = (RadioButton) view.findViewById(R.id.hospital_nurse_level_2);
		RadioButton hospital_nurse_level_3 = (RadioButton) view.findViewById(R.id.hospital_nurse_level_3);
		
		ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
		radioButtonList.add(hospital_nurse_level_1);
		radioButtonList.add(hospital_nurse_level_2);
		radioButtonList.add(hospital_nurse_level_3);
		// Registered before initSpinner so that changeRadioButtonText can label this view's
		// buttons when it runs below.
		mapButton.put(index, radioButtonList);
		
		final TextView dayNum = (TextView) view.findViewById(R.id.service_day_num_text);
		final RadioGroup group = (RadioGroup) view.findViewById(R.id.hospital_nurse_radio_group);
		initSpinner(dateSpinner1, dateSpinner2, startSpinner, group, index++, dayNum);
		// Relabels every registered view, not just the new one, and refreshes each listed order's
		// fee from its own level.
		changeRadioButtonText();
		// Closes the loading dialog opened in onCreate or onStart once the first view is ready.
		dismissProgressDialog();
		//view加载完成
		shiftsView.addView(view);
		
		// Child long-click handlers return false so the event is not marked handled; each one
		// opens the same delete prompt for the whole shift view.
		dateSpinner1.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				showDeleteDialog(view);
				return false;
			}
		});
		dateSpinner2.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				showDeleteDialog(view);
				return false;
			}
		});
		startSpinner.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				showDeleteDialog(view);
				return false;
			}
		});
		group.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				showDeleteDialog(view);
				return false;
			}
		});
		// The shift view's own handler returns true, which consumes long clicks on the view's
		// empty area.
		view.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showDeleteDialog(view);
				return true;
			}
		});
	}

	/**
	 * 更改显示的服务等级和对应价格
	 */
	private void changeRadioButtonText() {
		// Walks every key in mapButton and writes level prices onto its three buttons; the three
		// buttons are fixed to levels 11, 12 and 13 in that order.
		Iterator<Entry<Integer, ArrayList<RadioButton>>> iterator = mapButton.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Integer, ArrayList<RadioButton>> next = iterator.next();
			Integer key = next.getKey();
			ArrayList<RadioButton> arrayList = next.getValue();
			String price1="0";
			String price2="0";
			String price3="0";
			String orderPrice="0";
			// Prices stay "0" until priceMap holds data. A level missing from the map yields null,
			// and then Float.parseFloat(orderPrice) throws.
			if(arrayList!=null&&priceMap!=null&&priceMap.size()>0){
				price1 =priceMap.get(11);
				price2 =priceMap.get(12);
				price3 =priceMap.get(13);
			}
			// Orders already removed from orderDetailMap return null here, so only their labels
			// are updated.
			if(orderDetailMap!=null&&orderDetailMap.size()>0){
				//已删除的订单不再更新
				OrderDetailEntity orderDetailEntity = orderDetailMap.get(key);
				if(orderDetailEntity != null){
					// Each order keeps the fee of the level picked in its own radio group.
					if(priceMap!=null&&priceMap.size()>0){
						orderPrice =priceMap.get(orderDetailEntity.getServiceLevel());
					}
					orderDetailEntity.setFeeUnit(Float.parseFloat(orderPrice));
				}
			}
			// If priceMap is non-empty but lacks one of the three levels, that label reads "null元
			// /天".
			arrayList.get(0).setText(price1+"元 /天");
			arrayList.get(1).setText(price2+"元 /天");
			arrayList.get(2).setText(price3+"元 /天");
		}
		
	}

	/**
	 * Removes only the view and its orderDetailMap entry, so a deleted order is left out of every
	 * later check and the cart; its entries in map and mapButton stay.
	 */
	public void showDeleteDialog(final View v){
	    AlertDialog.Builder builder = new AlertDialog.Builder(YuYueHospitalNurseActivity.this);
	    builder.setMessage("是否确定删除订单");
	    builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// The tag was set from index in addShiftView, so this is the same key the order
	        	// was stored under.
	        	int position=(Integer) v.getTag();
	            shiftsView.removeView(v);
	            orderDetailMap.remove(position);
	        }
	    });
	    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    builder.create().show();
	}
	
	
	/**
	 * @Description: 初始化日期Spinner
	 * @param dateSpinner1
	 * @param dateSpinner2
	 * @param startSpinner
	 * @param levelGroup
	 * @param requestCode
	 * @param dayNum 
	 * @return void
	 */
	private void initSpinner(Spinner dateSpinner1, final Spinner dateSpinner2,
			Spinner startSpinner, RadioGroup levelGroup, final int requestCode, final TextView dayNum) {
		
		final OrderDetailEntity orderDetailEntity = new OrderDetailEntity();
		orderDetailMap.put(requestCode, orderDetailEntity);
		
		//放置每个订单的开始日期和结束日期
		HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
		// Both positions start at 0, matching the spinners' default selection of the first date.
		hashMap.put("startPosition", 0);
		hashMap.put("endPosition", 0);
		map.put(requestCode, hashMap);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item_transparent, dateStr);
		adapter.setDropDownViewResource(R.layout.spinner_item_white);
		// Both date spinners show the same labels from dateStr, so their positions line up with
		// dateList.
		dateSpinner1.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		dateSpinner1.setOnItemSelectedListener( new OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
								// Example: end at 3 and start moved to 5 pulls the end up to 5 and
								// shows "共1天"; start 2 with end 6 shows 6 - 2 + 1 = 5 days.
								Integer endPosition = map.get(requestCode).get("endPosition");
								HashMap<String, Integer> positions = map.get(requestCode);
								if(position>endPosition){
									// Moving the end spinner here also triggers its own listener,
									// which stores the matching end date on the order.
									dateSpinner2.setSelection(position);
									positions.put("endPosition", position);
									dayNum.setText("共1天");
								}else{
									dayNum.setText(getString(R.string.day_num, endPosition-position+1));
								}
								positions.put("startPosition", position);
								map.put(requestCode, positions);
								
								//放置开始日期
								orderDetailEntity.setStartDate(dateList.get(position));
								orderDetailMap.put(requestCode, orderDetailEntity);
								
							}
							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
								
							}
				});

		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,R.layout.spinner_item_transparent, dateStr);
		adapter2.setDropDownViewResource(R.layout.spinner_item_white);
		dateSpinner2.setAdapter(adapter2);
		adapter2.notifyDataSetChanged();
		dateSpinner2.setOnItemSelectedListener( new OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
								// Example: start at 4 and end picked at 1 shows a toast, snaps the
								// end spinner back to 4 and counts one day; end 7 counts 7 - 4 + 1
								// = 4 days.
								Integer startPosition = map.get(requestCode).get("startPosition");
								HashMap<String, Integer> positions = map.get(requestCode);
								if(position<startPosition){
									Tools.showToastWithLongTime( getApplicationContext(), "结束日期不能小于开始日期");
									dateSpinner2.setSelection(startPosition);
									positions.put("endPosition", startPosition);
									dayNum.setText("共1天");
								}else{
									positions.put("endPosition", position);
									dayNum.setText(getString(R.string.day_num, position-startPosition+1));
								}
								map.put(requestCode, positions);
								
								//放置结束日期
								orderDetailEntity.setEndDate(dateList.get(position));
								orderDetailMap.put(requestCode, orderDetailEntity);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
								
							}
				});
		
		//放入开始服务时间24小时
		ArrayList<String> startServiceTimeList = new ArrayList<String>();
		// Builds "00:00".."23:00", so a list position equals the hour of day.
		for (int i = 0; i < 24; i++) {
			String string ;
			if(i>=0&&i<=9){
				string = "0"+i+":00";
			}else{
				string=i+":00";
			}
			startServiceTimeList.add(string);
		}
		Date date=new Date();
		// Preselects the next full local hour; 14:35 selects 15:00, and a time in the 23rd hour
		// gives 24, which wraps to 0 (00:00).
		int startTime =date.getHours()+1;
		if(startTime>=24){
			startTime=0;
		}
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,R.layout.spinner_item_transparent, startServiceTimeList);
		adapter3.setDropDownViewResource(R.layout.spinner_item_white);
		startSpinner.setAdapter(adapter3);
		startSpinner.setSelection(startTime);
		adapter3.notifyDataSetChanged();
		startSpinner.setOnItemSelectedListener( new OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
						
								// A shift ends at the same hour it starts; the date span alone
								// sets its length.
								orderDetailEntity.setStartTime(position);
								orderDetailEntity.setEndTime(position);//设置结束时间与开始时间相同
								orderDetailMap.put(requestCode, orderDetailEntity);
								
							}
							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
								
							}
				});

		//给orderitem设置对应的服务等级价格和服务等级名称
		setData(orderDetailMap.get(requestCode), priceMap, requestCode);
		
		//为单选按钮设置监听
		levelGroup.setOnCheckedChangeListener( new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,int checkedId) {
						// Each case sets the shared level code and name and highlights the checked
						// button in white while the other two get the green text color.
						switch (checkedId) {
						case R.id.hospital_nurse_level_1:
							currentLevel=11;
							currentLevelStr="一级陪护";
							((RadioButton)group.findViewById(R.id.hospital_nurse_level_1)).setTextColor(Color.WHITE);
							((RadioButton)group.findViewById(R.id.hospital_nurse_level_2)).setTextColor(Color.rgb(0, 156, 131));
							((RadioButton)group.findViewById(R.id.hospital_nurse_level_3)).setTextColor(Color.rgb(0, 156, 131));
							break;
						case R.id.hospital_nurse_level_2:
							currentLevel=12;
							currentLevelStr="二级陪护";
							((RadioButton)group.findViewById(R.id.hospital_nurse_level_2)).setTextColor(Color.WHITE);
							((RadioButton)group.findViewById(R.id.hospital_nurse_level_1)).setTextColor(Color.rgb(0, 156, 131));
							((RadioButton)group.findViewById(R.id.hospital_nurse_level_3)).setTextColor(Color.rgb(0, 156, 131));
							break;
						case R.id.hospital_nurse_level_3:
							currentLevel=13;
							currentLevelStr="三级陪护";
							((RadioButton)group.findViewById(R.id.hospital_nurse_level_3)).setTextColor(Color.WHITE);
							((RadioButton)group.findViewById(R.id.hospital_nurse_level_2)).setTextColor(Color.rgb(0, 156, 131));
							((RadioButton)group.findViewById(R.id.hospital_nurse_level_1)).setTextColor(Color.rgb(0, 156, 131));
							break;
						default:
							break;
						}
						// Runs even when no case matches, so the order is still rewritten with the
						// current level.
						setData(orderDetailMap.get(requestCode), priceMap, requestCode);
					}
				});
		// Checking level 1 here fires the listener right away. That sets currentLevel back to 11
		// for the newly added order and fills in its fee.
		levelGroup.check(R.id.hospital_nurse_level_1);
		
	}

	
	/**
	 * 根据服务等级 设置对应的订单orderitem的 服务等级相关数据
	 * @param orderDetailEntity
	 * @param priceMap
	 * @param requestCode
	 */
	private void setData(OrderDetailEntity orderDetailEntity,Map<Integer, String> priceMap,int requestCode) {
		 if(priceMap!=null&&priceMap.size()>0){
			 Iterator<Entry<Integer, String>> iterator = priceMap.entrySet().iterator();
			 while(iterator.hasNext()){
				 Entry<Integer, String> next = iterator.next();
				 Integer key = next.getKey();
				 // key is an Integer and currentLevel an int, so the key is unboxed and compared
				 // by value.
				 if(key == currentLevel){
					 orderDetailEntity.setFeeUnit(Float.parseFloat(next.getValue()));
				 }
			 }
		 }
		orderDetailEntity.setServiceLevel(currentLevel);
		orderDetailEntity.setServiceLevelName(currentLevelStr);
		// The map already holds this same object under requestCode, so this put replaces it with
		// itself.
		orderDetailMap.put(requestCode, orderDetailEntity);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("currentLevel", currentLevel);
		outState.putString("currentLevelStr", currentLevelStr);
		// Storing the map as Serializable requires every OrderDetailEntity in it to be
		// serializable.
		outState.putSerializable("orderDetailMap", orderDetailMap);
		outState.putSerializable("priceMap", priceMap);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the label and fields are refreshed here; the fee reload comes from onStart, which
		// reads the same preferences when the screen returns.
		if(data != null && requestCode == Constants.YUYUEHOSPITALREQUESTCODE){
			cityName=sp.getString("currentCityName", "");
			cityId = sp.getString("currentCityId", "");
			yuyue_city_spinner.setText(cityName);
		}
	}

	@OnClick({ R.id.yuyue_hospital_nurse_city_spinner, R.id.actionBarLeft,
			R.id.add_hospital_nurse_order_view, R.id.actionBarRight,
			R.id.add_hospital_nurse_shopping_cart_btn,R.id.look_service_text})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionBarLeft: 
			finish();
			break;
		case R.id.actionBarRight: 
			Intent i=ShoppingCartActivity.createIntent(getApplicationContext(), 0);
			startActivity(i);
			break;
		case R.id.yuyue_hospital_nurse_city_spinner: 
			startActivityForResult(new Intent(getApplicationContext(),SelectedCityActivity.class),Constants.YUYUEHOSPITALREQUESTCODE);
			break;
		case R.id.look_service_text: 
			startActivity(WebViewActivity.createIntent(YuYueHospitalNurseActivity.this, "陪护服务标准"));
			break;
		case R.id.add_hospital_nurse_order_view:
			// Adding a shift view needs loaded prices, since it labels buttons and sets fees from
			// priceMap.
			if(priceMap != null && priceMap.size()>0){
				addShiftView();
			}else{
				Tools.showErrorDialog(YuYueHospitalNurseActivity.this, "提示", "该城市费用信息异常, 请稍后再试");
			}
			break;
		case R.id.add_hospital_nurse_shopping_cart_btn:
			// Starts the chain: date order, completeness, duplicates, then saving to the cart.
			checkedOrderIsInputRight();
			break;
		default:
			break;
		}
	}
	
	
	
	/**
	 * @Description: 提交数据之前, 对输入的数据进行合法性检查
	 * @param  
	 * @return void
	 */
	private void checkedOrderIsInputRight() {
		int errorCount = 0;
		Iterator<Entry<Integer, OrderDetailEntity>> iterator = orderDetailMap.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<Integer, OrderDetailEntity> next = iterator.next();
			OrderDetailEntity value = next.getValue();
			if(value.getEndDate().getTime() < value.getStartDate().getTime()){
				errorCount++;
			}
		}
		if(errorCount != 0){
			Tools.showErrorDialog(YuYueHospitalNurseActivity.this, "提示", "您有"+errorCount+"单的日期填写错误，请修改！");
		}else{
			checkedOrderIsInputFull();
		}
	}

	
	/**
	 * @Description: 数据提交之前, 判断订单数据的完整性
	 * @return void
	 */
	private void checkedOrderIsInputFull() {
		int notFullCount=0;
		notFullOrderList.clear();
		Iterator<Entry<Integer, OrderDetailEntity>> iterator = orderDetailMap.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<Integer, OrderDetailEntity> next = iterator.next();
			OrderDetailEntity orderDetailEntity = next.getValue();
			if(orderDetailEntity.getEndDate() == null || orderDetailEntity.getFeeUnit() == 0f || orderDetailEntity.getStartDate() == null){
				notFullCount++;
				notFullOrderList.add(next.getKey());
			}
		}
		if(notFullCount != 0){
			showSelectDialog(notFullCount);
		}else{
			checkedOrderIsRepeat();
		}
		
	}
	
	
	/**
	 * 展示选择对话框
	 */
	private void showSelectDialog(final int notFullOrderCount){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("您有"+notFullOrderCount+"个订单填写不完整");
	    builder.setPositiveButton("剔除不完整单", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	
	        	// notFullOrderList is rebuilt on each completeness check, so it holds only the
	        	// keys found in that run.
	        	for (int i = 0; i < notFullOrderList.size(); i++) {
	        		Integer index = notFullOrderList.get(i);
	        		orderDetailMap.remove(index);
				}
	        	checkedOrderIsRepeat();
	        }
	    });
	    builder.setNegativeButton("继续填写", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    builder.create().show();
	}
	
	
	/**
	 * Copies the orders into a list in the map's iteration order and removes each later order
	 * whose start and end milliseconds and level all match an earlier one; orderDetailMap itself
	 * is left unchanged.
	 */
	private void checkedOrderIsRepeat() {

		ArrayList<OrderDetailEntity> list = new ArrayList<OrderDetailEntity>();
		Set<Entry<Integer,OrderDetailEntity>> entrySet = orderDetailMap.entrySet();
		Iterator<Entry<Integer, OrderDetailEntity>> iterator = entrySet.iterator();
		while(iterator.hasNext()){
			Entry<Integer, OrderDetailEntity> entry = iterator.next();
			OrderDetailEntity orderDetailEntity = entry.getValue();
			list.add(orderDetailEntity);
		}

		for(int i=0 ; i< list.size()-1; i++) {  
	        for(int j = i+1 ; j <list.size(); j++) { 
	        	OrderDetailEntity orderDetailEntity1 = list.get(i);
	        	OrderDetailEntity orderDetailEntity2 = list.get(j);
	        	Date startDate1 = orderDetailEntity1.getStartDate();
	        	Date startDate2 = orderDetailEntity2.getStartDate();
	        	Date endDate1 = orderDetailEntity1.getEndDate();
	        	Date endDate2 = orderDetailEntity2.getEndDate();
	            if(startDate1.getTime() == startDate2.getTime() && endDate1.getTime() == endDate2.getTime() && orderDetailEntity1.getServiceLevel()==orderDetailEntity2.getServiceLevel()){
	            		// j-- keeps the loop from skipping the element that slides into slot j;
	            		// with orders A, B, A' where A' matches A, the list becomes A, B.
	            		list.remove(j);
	            		j--;
	            }  
	        }  
	    }
		
		toShoppingCart(list);
	}

	
	
	/**
	 * 把订单保存到购物车, 保存时结束日期加1天, 保存后恢复原结束日期
	 * @param list	初步订单数据列表
	 */
	private void toShoppingCart(ArrayList<OrderDetailEntity> list) {
		
		if(!TextUtils.isEmpty(cityId)){
			ShoppingEntity shoppingEntity = new ShoppingEntity();
			shoppingEntity.setOrderDetails(list);
			shoppingEntity.setOrderType("直接预约");
			for (OrderDetailEntity orderDetailEntity : list) {
				orderDetailEntity.setOrderType("直接预约");
				orderDetailEntity.setNurseType(HomePageActivity.NURSE_TYPE_PEIHU);
				orderDetailEntity.setNurseLocation(cityId);
				//结束日期加1天后保存
				Calendar calendar = Calendar.getInstance();
				Date endDate = orderDetailEntity.getEndDate();
				Date pickedEndDate = orderDetailEntity.getEndDate();
				if(endDate != null){
					calendar.setTime(endDate);
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
				endDate = calendar.getTime();
				orderDetailEntity.setEndDate(endDate);
				DBUtils.saveObj(getApplicationContext(), orderDetailEntity);
				orderDetailEntity.setEndDate(pickedEndDate);
			}
			// Opens the cart only after every order in the list has been saved.
			Intent i=ShoppingCartActivity.createIntent(getApplicationContext(), 1);
			startActivity(i);
		}else{
			Tools.showErrorDialog(YuYueHospitalNurseActivity.this, "提示", "没有选择护工对应的城市");
		}
	}

	/**
	 * @Description: 显示加载框
	 * @param context
	 * @return void
	 */
	private void showProgressDialog(Context context) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		progressDialog.setContentView(R.layout.progress_layout);
	}

	/**
	 * @Description: 加载完成
	 * @return void
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	
	/**
	 * @Description: 把选中的城市移到列表首位并保存
	 * @param cityName 
	 * @return void
	 */
	private void sort(String cityName) {
		for (int i = 0; i < cityNameList.size(); i++) {
			if(!TextUtils.isEmpty(cityName)){
				if(cityName.equals(cityNameList.get(i))){
					cityNameList.remove(i);
				}
			}
		}
		cityNameList.add(0,cityName);
		list2SP(cityNameList);
	}
	
	/**
	 * @Description: 根据城市名字找对应的id
	 * @param cityName
	 * @return
	 * @return String
	 */
	private String getCityIdByCityName(String cityName){
		String currentCityId="";
		Iterator<Entry<String, String>> iterator = cityMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> next = iterator.next();
			if(cityName.equals(next.getValue())){
				currentCityId = next.getKey();
			}
		}
		return currentCityId;
	}
	
	/**
	 * list数据源装进SP
	 */
	private void list2SP(ArrayList<String> cityNameList) {
		String s="";
		for (int i = 0; i < cityNameList.size(); i++) {
			if(i == cityNameList.size()-1){
				s+=cityNameList.get(i);
			}else{
				s+=(cityNameList.get(i)+",");
			}
		}
		sp.edit().putString("list2SP", s).commit();
	}
	
	/**
	 * 字符串数组转成List列表
	 * @param split
	 * @return
	 */
	private ArrayList<String> arr2List(String[] split){
		ArrayList<String> cityNameList = new ArrayList<String>();
		for (int i = 0; i < split.length; i++) {
			cityNameList.add(split[i]);
		}
		return cityNameList;
	}
	
	
	/**
	 * 去除服务等级列表中重复数据
	 * @param entitys
	 * @return
	 */
	protected List<HospitalNurseEntity> removeRepeatElement(List<HospitalNurseEntity> entitys) {
		List<HospitalNurseEntity> entityList = entitys;
		// This removes from the list it was given, because entityList and entitys are the same
		// object. After a removal, j is decremented so the next element is not skipped.
		for(int i=0 ; i< entityList.size()-1; i++) {  
	        for(int j = i+1 ; j <entityList.size(); j++) { 
	        	HospitalNurseEntity entity1 = entitys.get(i);
	        	HospitalNurseEntity entity2 = entitys.get(j);
	        	boolean equals = isEquals(entity1, entity2);
	            if(equals){
	            	entityList.remove(j);
	            	j--;
	            }  
	        }  
	    }
		return entityList;
	}

	/**
	 * Two entries match when both price and level are equal under ==; the level name is not
	 * compared.
	 */
	private boolean isEquals(HospitalNurseEntity entity1,HospitalNurseEntity entity2) {
		return entity1.getPrice()==entity2.getPrice()&&entity1.getLevel()==entity2.getLevel();
	}

}
