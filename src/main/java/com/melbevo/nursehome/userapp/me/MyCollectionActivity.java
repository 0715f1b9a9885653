/*
 * Lists the nurses the user has saved, split into two tabs by the mode held in nurseTypeMark (0
 * home care, 1 hospital escort). Each tab switch repaints the tab headers with initView and asks
 * the cloud function getFavedNurses for that mode. The reply maps are turned into
 * NurseProfileEntity objects, which replace mList and are pushed into the adapter. Unticking a
 * row's checkbox removes it from mList at once and calls the unfave cloud function, so the list
 * shrinks without a reload. show and hide switch between the list, the empty text and the loading
 * view, and a row tap opens the detail screen that matches the current tab.
 */
package com.melbevo.nursehome.userapp.me;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.base.BaseCommonAdapter;
import com.melbevo.nursehome.userapp.base.BaseViewHolder;
import com.melbevo.nursehome.userapp.entity.NurseProfileEntity;
import com.melbevo.nursehome.userapp.login.LoginActivity;
import com.melbevo.nursehome.userapp.nurse.NursePeihuPersonalInfoActivity;
import com.melbevo.nursehome.userapp.nurse.NursePersonalInfoActivity;
import com.melbevo.nursehome.userapp.tools.AsynImageLoader;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The layout comes from the ContentView annotation and each ViewInject field is looked up by its
 * id in that layout; onCreate uses these fields straight after super.onCreate, so they must be
 * filled by then.
 */
@ContentView(value = R.layout.activity_my_collection)
public class MyCollectionActivity<T> extends BaseActivity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	@ViewInject(R.id.actionBarLeft)
	private ImageButton actionBarLeft;

	@ViewInject(R.id.actionBarRight)
	private ImageButton actionBarRight;

	@ViewInject(R.id.actionBarTitle)
	private TextView actionBarTitle;

	@ViewInject(R.id.home_nurse_text)
	private TextView home_nurse_text;

	@ViewInject(R.id.home_nurse_line)
	private View home_nurse_line;

	@ViewInject(R.id.hospital_nurse_text)
	private TextView hospital_nurse_text;

	@ViewInject(R.id.hospital_nurse_line)
	private View hospital_nurse_line;

	@ViewInject(R.id.my_collection_paged_loading)
	private LinearLayout my_collection_paged_loading;

	@ViewInject(R.id.my_collection_empty)
	private TextView empty;

	/**
	 * Created on the first row that has an avatar and then shared by all later rows.
	 */
	AsynImageLoader asynImageLoader;

	/**
	 * Loaded in initActionBar; when a reply for the current tab arrives, getFavedNursesList clears
	 * any animation on the right action-bar button.
	 */
	Animation hyperspaceJumpAnimation;
	// 0 上门护理，1 院内陪护（默认为上门护理）
	private int nurseTypeMark = 0;

	@ViewInject(R.id.my_collection_listview)
	private XListView listView;

	@ViewInject(R.id.ll_home_nurse)
	private LinearLayout ll_home_nurse;

	@ViewInject(R.id.ll_hospital_nurse)
	private LinearLayout ll_hospital_nurse;

	private BaseCommonAdapter<NurseProfileEntity> mAdapter;

	/**
	 * Replaced by a new list on each successful load and handed to the adapter through
	 * updateAdapter; row removals act on whichever list the field holds at that moment.
	 */
	private List<NurseProfileEntity> mList = new ArrayList<NurseProfileEntity>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tab 0 is painted first to match the default value of nurseTypeMark.
		initView(0);
		initActionBar();
		initListView();
	}
	
	/**
	 * Paints the chosen tab's text and underline green (0, 156, 131) and greys the other tab,
	 * hiding its underline; a value other than 0 or 1 changes nothing.
	 */
	private void initView(int nurseTypeMark) {
		if (nurseTypeMark == 0) {
			home_nurse_text.setTextColor(Color.rgb(0, 156, 131));
			home_nurse_line.setBackgroundColor(Color.rgb(0, 156, 131));
			home_nurse_line.setVisibility(View.VISIBLE);
			hospital_nurse_text.setTextColor(Color.GRAY);
			hospital_nurse_line.setVisibility(View.INVISIBLE);
		} else if (nurseTypeMark == 1) {
			hospital_nurse_text.setTextColor(Color.rgb(0, 156, 131));
			hospital_nurse_line.setBackgroundColor(Color.rgb(0, 156, 131));
			hospital_nurse_line.setVisibility(View.VISIBLE);
			home_nurse_text.setTextColor(Color.GRAY);
			home_nurse_line.setVisibility(View.INVISIBLE);
		}
	}

	private void initActionBar() {
		actionBarTitle.setText("我的收藏");
		actionBarRight.setImageResource(R.drawable.icon_login_img);
		hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this,
				R.anim.refresh_anim);
	}
	
	private void initListView() {
		// Both pull gestures are turned off here; the listener is still set so that onRefresh can
		// reload the current tab.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		// The request runs in the background, and its callback writes into mAdapter, which is
		// assigned on the next line.
		getFavedNursesList(nurseTypeMark);
		listView.setAdapter(mAdapter = new BaseCommonAdapter<NurseProfileEntity>(
				this, mList, R.layout.item_subscribe_nurse_list_layout) {

			@Override
			public void convert(final BaseViewHolder holder, final NurseProfileEntity item) {
				// Binds one saved nurse to a row: name, the avatar if there is one, a line of age,
				// level and years of work, and an address chosen by the current tab.
				holder.setText(R.id.nurse_name, item.getTrueName());
				
				ImageView imageView = (ImageView) holder.getView(R.id.nurse_photo);
				if(item.getAvatar() != null) {
					if(asynImageLoader==null) {
						asynImageLoader = new AsynImageLoader();
					}
					asynImageLoader.showImageAsyn(imageView, item.getAvatar(), R.drawable.user_photo_nologin_pic);
				}
				
				int age = Tools.getAgeFromBirth(item.getBirthdayDate());
				String leverl = item.getServiceLevelStr();
				String workYear = "" + item.getWorkYear();
				// For example, age 35, level text L and workYear 8 give "35岁    L   8年经验".
				String base_info = age + "岁    " + leverl + "   " + workYear + "年经验";
				holder.setText(R.id.tv_base_info, base_info);
				
				String street = "";
				// Uses the tab active at bind time: 0 shows the street, 1 the hospital name, and
				// any other value leaves the address empty.
				switch (nurseTypeMark) {
				case 0:
					street = item.getStreet();
					break;

				case 1:
					street = item.getHospitalName();
					break;

				default:
					break;
				}
				
				holder.setText(R.id.tv_address, street);
				
				final CheckBox checkBox = (CheckBox) holder
						.getView(R.id.checkBox1);
				// Every shown row is a saved nurse, so the box starts ticked on each bind,
				// including when a recycled view is reused.
				checkBox.setChecked(true);
				checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Unticking drops the row at the holder's position from the live list and
						// updates the empty/list views before the server call, so the row
						// disappears whatever the call returns.
						if (!checkBox.isChecked()) {
							MyCollectionActivity.this.mList.remove(holder.getPosition());
							Tools.myLog("红星...mList.size()=" + MyCollectionActivity.this.mList.size());
							isShowList(MyCollectionActivity.this.mList);
							mAdapter.updateAdapter(MyCollectionActivity.this.mList);
						}
						// An unticked box sends unfaveNurse; a ticked box sends faveNurse with the
						// current tab.
						faveNurse(item.getId(), checkBox.isChecked());
					}
				});
			}

		});
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * A null or empty list shows the empty text, otherwise the list is shown; the loading view is
	 * hidden in both cases.
	 */
	private void isShowList(List<NurseProfileEntity> list) {
		if (list == null || list.size() == 0) {
			show(empty).hide(listView).hide(my_collection_paged_loading);
		} else {
			show(listView).hide(empty).hide(my_collection_paged_loading);
		}
	}
	
	// 收藏或取消护工
	private void faveNurse(String nurseId, boolean isChecked) {
		// The call starts as unfaveNurse carrying only nurseId; a ticked box switches it to
		// faveNurse and adds nurseType from the current tab. Whatever the function returns is
		// shown as a short toast, and errors are only logged.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		String funName = "unfaveNurse";
		params.put("nurseId", nurseId);
		if (isChecked) {
			funName = "faveNurse";
			params.put("nurseType", this.nurseTypeMark);
		}

		AVCloud.callFunctionInBackground(funName, params, new FunctionCallback<Object>() {

			@Override
			public void done(Object obj, AVException e) {
				if (e == null) {
					if (obj != null) {
						Tools.myLog("收藏或取消护工...obj=" + obj);
						Tools.showToastWithShotTime(getApplicationContext(), obj + "");
					}
				} else {
					Tools.myLog("收藏或取消护工...e.getMessage()=" + e.getMessage());
				}

			}
		});
	}
	
	// 获取用户收藏的对应的聘请类型的护工列表
	public void getFavedNursesList(int nurseTypeMark) {
		// Only the loading view is shown until the reply; a reply with no error and a null result
		// leaves the views this way.
		show(my_collection_paged_loading).hide(listView).hide(empty);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("nurseType", nurseTypeMark);
		AVCloud.callFunctionInBackground("getFavedNurses", params,
				new FunctionCallback<Object>() {

					@SuppressWarnings("unchecked")
					@Override
					public void done(Object respRight, AVException e) {
						// An answer for the other tab, which came after a switch, is left out.
						if (nurseTypeMark != MyCollectionActivity.this.nurseTypeMark) {
							return;
						}
						actionBarRight.clearAnimation();
						if(e == null){
							if(respRight != null){
								Tools.myLog("getFavedNurses resp right:" + respRight.toString());
								// The reply is read as a list of maps, one per nurse, and each map
								// is converted into a fresh list, so rows from the previous tab
								// are dropped.
								ArrayList<Map<String, Object>> nurseList = (ArrayList<Map<String, Object>>)respRight;
									mList = new ArrayList<NurseProfileEntity>();									
							        for (Map<String, Object> map : nurseList) {
							        	NurseProfileEntity nurseInfoEntity =  getNurseInfoEntityFromMap(map);
										mList.add(nurseInfoEntity);
							         
							        }
									isShowList(mList);
									mAdapter.updateAdapter(mList);
									onLoad();
							}
						} else {
							Tools.myLog("getFavedNurses resp error:" + e.getMessage());
							Tools.showToastWithShotTime(getApplicationContext(), e.getMessage());
							// On error the empty text is shown, just as for a tab with no saved
							// nurses.
							isShowList(null);
							onLoad();
						}	
						
					}
				});
	}
	
	/**
	 * Ends any pull-refresh or load-more animation on the list and sets its refresh-time label.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("刚刚");
	}
	
	@OnClick(value = { R.id.actionBarLeft, R.id.actionBarRight, R.id.ll_home_nurse, R.id.ll_hospital_nurse })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionBarLeft:
			finish();
			break;

		case R.id.actionBarRight:
			// Opens the login screen and closes this one.
			startActivity(LoginActivity.createIntent(this.getApplicationContext()));
			finish();
			break;

		case R.id.ll_home_nurse:
			// A tap on the tab that is already active does nothing, so no repeat request is sent.
			if (nurseTypeMark != 0) {
				nurseTypeMark = 0;
				initView(nurseTypeMark);
				getFavedNursesList(nurseTypeMark);
			}
			break;

		case R.id.ll_hospital_nurse:
			if (nurseTypeMark != 1) {
				nurseTypeMark = 1;
				initView(nurseTypeMark);
				getFavedNursesList(nurseTypeMark);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Returns the activity so calls chain, as in show(a).hide(b); hide uses GONE, so hidden views
	 * take no space.
	 */
	private MyCollectionActivity<T> show(View v) {
		v.setVisibility(View.VISIBLE);
		return this;
	}

	private MyCollectionActivity<T> hide(View v) {
		v.setVisibility(View.GONE);
		return this;
	}

	@Override
	public void onRefresh() {
		// Reloads whichever tab is active.
		getFavedNursesList(nurseTypeMark);
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// XListView的头部也当成了ListView的第0项
		if(nurseTypeMark == 0) {
			// The current tab picks the detail screen: 0 opens one profile screen, and any other
			// value opens the escort profile screen.
			startActivity(NursePersonalInfoActivity.createIntent(getApplicationContext(), mAdapter.getItem(position - 1)));
		} else {
			startActivity(NursePeihuPersonalInfoActivity.createIntent(getApplicationContext(), mAdapter.getItem(position - 1)));
		}
	}
	
	/**
	 * Copies the known keys of one reply map into a new NurseProfileEntity, and a missing key
	 * leaves that field unset. Most counts are copied only when the value is an Integer, so a
	 * value sent as another number type is skipped.
	 */
	public NurseProfileEntity getNurseInfoEntityFromMap(Map<String, Object> map) {
		NurseProfileEntity nurseInfoEntity = new NurseProfileEntity();
		
        Object objBirthday = map.get("birthday");
    	if(objBirthday!=null){
			Date date;
			// The ISO time text becomes a Date. It is stored as is and also formatted as
			// yyyy.MM.dd, so 7 March 1980 gives "1980.03.07".
			date = Tools.paseISOTimeStrToDate(objBirthday.toString());
			nurseInfoEntity.setBirthdayDate(date);
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
			String bir = dateFormat.format(date);
			nurseInfoEntity.setBirthday(bir);
		}
		
		Object objId = map.get("nurseId");
		if(objId!=null){
			nurseInfoEntity.setId(objId.toString());
		}		
		
		Object objTrueName = map.get("name");
		if(objTrueName!=null){
			nurseInfoEntity.setTrueName(objTrueName.toString());
		}
		
		Object objserviceLevel = map.get("serviceLevel");
		if(objserviceLevel!=null&&objserviceLevel instanceof Integer){
			nurseInfoEntity.setServiceLevel((Integer) objserviceLevel);
		}
		
		Object objserviceLevelName = map.get("levelName");
		if(objserviceLevelName!=null){
			nurseInfoEntity.setServiceLevelName(objserviceLevelName.toString());
		}
		
		
		Object objstreet = map.get("street");
		if(objstreet!=null){
			nurseInfoEntity.setStreet(objstreet.toString());
		}
		
		Object objAge = map.get("age");
		if(objAge!=null&&objAge instanceof Integer){
			nurseInfoEntity.setAge((Integer) objAge);
		}
		
		Object objlocation = map.get("locationName");
		if(objlocation!=null){
			nurseInfoEntity.setLocation(objlocation.toString());
		}
		
		
		Object objworkYear = map.get("workYear");
		if(objworkYear!=null){
			// Parses the text form, so 8 and "8" both give 8, while text that is not a whole
			// number throws NumberFormatException; a missing value becomes 0, so the row's years
			// text still shows a number.
			nurseInfoEntity.setWorkYear(Integer.parseInt(objworkYear+""));
		} else {
			nurseInfoEntity.setWorkYear(0);
		}
		
		Object objEvaluateScore = map.get("evaluateScore");
		if(objEvaluateScore!=null&&objEvaluateScore instanceof Integer){
			nurseInfoEntity.setEvaluateScore((Integer) objEvaluateScore);
		}
		
		Object objavatar = map.get("avatar");
		if(objavatar!=null){
			nurseInfoEntity.setAvatar(objavatar.toString());
		}
		
		Object objcertResult = map.get("certResult");
		if(objcertResult!=null&&objcertResult instanceof Integer){
			nurseInfoEntity.setCertResult((Integer) objcertResult);
		}
		
		Object objHospitalNames = map.get("hospitalNames");
		if(objHospitalNames!=null){
			nurseInfoEntity.setHospitalNames(objHospitalNames+"");
		}
		
		Object objIdCard = map.get("idCard");
		if(objIdCard!=null){
			nurseInfoEntity.setIdCard(objIdCard.toString());
		}
		
		Object objlocationString = map.get("locationString");
		if(objlocationString!=null){
			nurseInfoEntity.setLocationStr(objlocationString.toString());
		}
		
		Object objbiyeScore = map.get("biyeScore");
		if(objbiyeScore!=null){
			// Cast without a type check, so a value that is not an Integer throws
			// ClassCastException.
			nurseInfoEntity.setBiyeScore((Integer)objbiyeScore);
		}
		
		Object objgender = map.get("gender");
		if(objgender!=null){
			nurseInfoEntity.setGenderName(objgender.toString());
		}
		
		Object objbirthPlace = map.get("birthPlace");
		if(objbirthPlace!=null){
			nurseInfoEntity.setBirthPlace(objbirthPlace.toString());
		}
		
		Object objnation = map.get("nation");
		if(objnation!=null){
			nurseInfoEntity.setNation(objnation.toString());
		}
		
		Object objskills = map.get("skills");
		if(objskills!=null){
			nurseInfoEntity.setSkills(objskills.toString());
		}
		
		Object objintroduce = map.get("introduce");
		if(objintroduce!=null){
			nurseInfoEntity.setIntroduce(objintroduce.toString());
		}
		
		Object objbankName = map.get("bankName");
		if(objbankName!=null){
			nurseInfoEntity.setBankName(objbankName.toString());
		}
		
		Object objXueli = map.get("xueli");
		if(objXueli!=null&&objXueli instanceof Integer){
			nurseInfoEntity.setXueLi((Integer)objXueli);
		}
		
		Object objbankNo = map.get("bankNo");
		if(objbankNo!=null){
			nurseInfoEntity.setBankNo(objbankNo.toString());
		}
		
		Object objevaluateScore = map.get("evaluateScore");
		if(objevaluateScore!=null&&objevaluateScore instanceof Integer){
			nurseInfoEntity.setEvaluateScore((Integer)objevaluateScore);
		}
		
		Object objAuthenticateList = map.get("AuthenticateList");
		if(objAuthenticateList!=null){
			nurseInfoEntity.setAuthenticates(objAuthenticateList.toString());
		}
		return nurseInfoEntity;
	}
	     

}
