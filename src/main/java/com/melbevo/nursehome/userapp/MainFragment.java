/*
 * Shows a paged list of nurse profiles fetched from the "getNurseListByLocation" cloud function,
 * filtered by the region, gender and service level passed in through createFragment. onViewCreated
 * reads those arguments with getExtra, derives city and district codes, starts the first request
 * and attaches an adapter over mDatas. Each response is mapped into NurseProfileEntity objects and
 * either replaces or extends the list, depending on the isRefresh and pageIndex values that
 * onRefresh and onLoadMore set before calling getNurseList. Favouriting a nurse and opening a
 * profile both need a logged-in user; otherwise the login screen is started for result.
 */
package com.melbevo.nursehome.userapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.melbevo.nursehome.userapp.base.BaseCommonAdapter;
import com.melbevo.nursehome.userapp.base.BaseViewHolder;
import com.melbevo.nursehome.userapp.entity.NurseProfileEntity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.nurse.NursePersonalInfoActivity;
import com.melbevo.nursehome.userapp.tools.AsynImageLoader;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.XListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainFragment extends Fragment implements XListView.IXListViewListener {
	/**
	 * Created lazily in convert the first time a row has an avatar, then shared by all rows.
	 */
	AsynImageLoader asynImageLoader;
	@ViewInject(R.id.main_fragment_list)
	private XListView listView;
	/**
	 * The same list instance is handed to the adapter, so appending here and calling
	 * notifyDataSetChanged is how load-more pages appear.
	 */
	private List<NurseProfileEntity> mDatas=new ArrayList<NurseProfileEntity>();
	private BaseCommonAdapter<NurseProfileEntity> mAdapter;
	/**
	 * True after a pull-to-refresh, so the next response replaces the rows; false after load-more,
	 * so it appends them.
	 */
	private boolean isRefresh=false;
	
	private int pageIndex=1;	    
	/**
	 * Taken from the "pagecount" field of the last successful response.
	 */
	private int pageCount=0;
	private int pageSize=10;
	/**
	 * A negative value means no filter, because the request omits serviceLevel when it is below
	 * zero.
	 */
	private int serviceLevel=-1;
	/** 地区Id 邮编*/
	private String selectedRegionId;
	private String provinceId;
	private String cityId;
	private String districtId;
	private String selectedRegionName;
	/** 性别 1-男，2-女, 0-不限 */
	private int gender;
	/**
	 * 护工类型标志，收藏时作为nurseType上传
	 */
	private int nurseTypeMark;

	private ProgressDialog progressDialog;
	/**
	 * 创建护工列表Fragment
	 * @param gender 性别 1-男， 2-女
	 * @param serviceLevel 服务等级 -1-不限 
	 * @return
	 */
	public static MainFragment createFragment(String regionId, String regionName,int gender ,int serviceLevel ,int nurseTypeMark) {
		// Ints are boxed when stored with putSerializable, and getExtra reads them back with
		// getInt; the "nurseTypeMark" key is a literal that must match the one in getExtra.
		MainFragment mainFragment = new MainFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_REGION_ID, regionId);
		bundle.putSerializable(EXTRA_REGION_NAME, regionName);
		bundle.putSerializable(EXTRA_GENDER, gender);
		bundle.putSerializable(EXTRA_SERVICE_LEVEL, serviceLevel);
		bundle.putSerializable("nurseTypeMark", nurseTypeMark);
		mainFragment.setArguments(bundle);
		return mainFragment;
	}
	public static final String EXTRA_REGION_ID = "regionId";
	public static final String EXTRA_REGION_NAME = "regionName";
	public static final String EXTRA_GENDER = "gender";
	public static final String EXTRA_SERVICE_LEVEL = "serviceLevel";
	/** 登录请求码 */
	public static final int REQ_LOGIN = 1;
	
	/**
	 * The region id needs at least six characters. Example: "330106" gives provinceId "330000",
	 * cityId "330100" and districtId "330106", while "330100" gives a districtId equal to cityId,
	 * so districtId becomes "".
	 */
	private void getExtra() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			selectedRegionId = bundle.getString(EXTRA_REGION_ID);
			selectedRegionName = bundle.getString(EXTRA_REGION_NAME);
			// getInt returns 0 for a missing key, so an absent gender means no filter, but an
			// absent service level becomes 0 rather than -1.
			gender = bundle.getInt(EXTRA_GENDER);
			serviceLevel  = bundle.getInt(EXTRA_SERVICE_LEVEL);
			nurseTypeMark = bundle.getInt("nurseTypeMark");
			
			if(!Tools.isStringNull(selectedRegionId)){
				provinceId = selectedRegionId.substring(0, 2)+"0000";
				cityId = selectedRegionId.substring(0, 4)+"00";
				districtId = selectedRegionId.substring(0, 6);
				if(cityId.equals(districtId)){
					districtId="";
				}
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main_fragment, container, false);
		// Fills the @ViewInject fields such as listView, which onViewCreated uses straight away.
		ViewUtils.inject(this, view);
		return view;
	}

	/**
	 * Shared by the first load, refresh and load-more. It requests the current pageIndex with the
	 * filters stored by getExtra.
	 */
	public void getNurseList(){
		showPorgressDialog(getActivity());
		getNurseListByLocation(cityId, districtId, gender, serviceLevel, pageIndex, pageSize);

	}
	@Override
	  public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    // Must come before getNurseList, which reads cityId, districtId, gender and serviceLevel.
	    getExtra();
	    listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        getNurseList();
        listView.setAdapter(mAdapter= new  BaseCommonAdapter<NurseProfileEntity>(getActivity(),mDatas, R.layout.item_subscribe_nurse_list_layout){

			@Override
			public void convert(BaseViewHolder holder, final NurseProfileEntity item) {
				holder.setText(R.id.nurse_name, item.getTrueName());
				ImageView imageView=(ImageView) holder.getView(R.id.nurse_photo);
				if (item.getAvatar()!= null) {
					if (asynImageLoader == null) {
						asynImageLoader = new AsynImageLoader();
					}
						asynImageLoader.showImageAsyn(imageView, item.getAvatar(),R.drawable.user_photo_nologin_pic);
				}
				String leverl=item.getServiceLevelStr();
				String workYear=String.valueOf(item.getWorkYear());
				// Example: age 30, level "高级" and workYear 5 give "30岁 高级 5年经验".
				String Info=String.valueOf(item.getAge())+"岁"+" "+leverl+" "+workYear+"年经验";
				holder.setText(R.id.tv_base_info,Info);
				holder.setText(R.id.tv_address, item.getLocationStr());
				final CheckBox checkBox=(CheckBox) holder.getView(R.id.checkBox1);
				// Any non-zero fav value shows the row as favourited.
				int fav=item.getFav();
				if(fav==0){
					checkBox.setChecked(false);
				}else{
					checkBox.setChecked(true);
				}
				checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The click has already toggled the box, so this reads the requested state
						// and puts the box back. It only changes after the server confirms.
						// Example: clicking an unchecked box gives isChecked true, the box returns
						// to unchecked, and "faveNurse" is called.
						boolean isChecked =checkBox.isChecked();
						checkBox.setChecked(!isChecked);
						
						if(AVUser.getCurrentUser() == null){
							startActivityForResult(new Intent(getActivity(), LoginLevel2Activity.class), REQ_LOGIN);
						}else{
							faveNurse(item,isChecked,checkBox,nurseTypeMark);
						}
					}
				});
			}
       	
		  });
        //列表条目点击
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position is shifted down by one before indexing the adapter, so list
				// position 1 opens the first entity.
				if(AVUser.getCurrentUser() == null){
					startActivityForResult(new Intent(getActivity(), LoginLevel2Activity.class), REQ_LOGIN);
				}else{
					Tools.myLog("MainFragment...mAdapter.getItem(position)="+mAdapter.getItem(position - 1));
					startActivity(NursePersonalInfoActivity.createIntent(getActivity(),mAdapter.getItem(position - 1)));
				}
			}
		});
  }
	/**
	 * The dialog is created once with the first context and reused. setContentView follows show
	 * because ProgressDialog builds its own layout when first shown, which would replace a layout
	 * set earlier.
	 */
	private void showPorgressDialog(Context context) {
		if(progressDialog == null){
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.show();
		progressDialog.setContentView(R.layout.progress_layout);
	}

	/**
	 * Does nothing if no dialog was ever created.
	 */
	private void dismissProgressDialog() {
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}
	  
   /**
    * 收藏或取消收藏护工
    * 
    * @param nurse
    * @param isChecked
    * @param checkBox
    * @param nurseTypeMark 
    */
	private void faveNurse(final NurseProfileEntity nurse, final boolean isChecked,
			final CheckBox checkBox, int nurseTypeMark) {
		// 参数一：云函数名。参数二：所需的参数。参数三：调用结束之后的回调
		String fun = isChecked ? "faveNurse" : "unfaveNurse";
		// nurseType is sent only when favouriting; unfavouriting sends just the nurse id.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("nurseId", nurse.getId());
		if (isChecked) {
			params.put("nurseType", nurseTypeMark);
		}
		AVCloud.callFunctionInBackground(fun, params, new FunctionCallback<Object>() {
			public void done(Object obj, AVException e) {
				// Only a successful call with a non-null result updates the entity and the box. On
				// an error the box keeps its state from before the click, and an error dialog
				// appears.
				if (e == null) {
					if (obj != null) {
						Tools.myLog("收藏护工...obj=" + obj);
						Tools.showToastWithShotTime(getActivity(), obj+"");
						// The row is rebuilt from the entity, so it keeps the new state too.
						nurse.setFav(isChecked ? 1 : 0);
						checkBox.setChecked(isChecked);
					}
				} else {
					Tools.myLog("收藏护工...e.getMessage()=" + e.getMessage());
					Tools.showErrorDialog(getActivity(), "提示", e.getMessage());
				}
			}
		});
	}
	/**
	 * 根据地域、性别和服务等级分页获取护工列表
	 * @param cityId
	 * @param districtId 
	 * @param gender 
	 * @param serviceLevel 
	 * @param toPageNumber 
	 * @param pagesize 
	 */
	public void getNurseListByLocation(String cityId,String districtId,int gender,int serviceLevel,int toPageNumber,int pagesize){
			// cityId and districtId are always sent, even if null or empty. Example: gender 0 and
			// serviceLevel -1 leave only cityId, districtId, toPageNumber and pagesize.
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			params.put("cityId", cityId);
			params.put("districtId", districtId);
			if(gender > 0){
			params.put("gender", gender);
			}
			if(serviceLevel >= 0){
			params.put("serviceLevel", serviceLevel);
			}
			params.put("toPageNumber", toPageNumber);
			params.put("pagesize", pagesize);
			Tools.myLog("getNurseListByLocation  req:"+params.toString());
			AVCloud.callFunctionInBackground("getNurseListByLocation", params, new FunctionCallback<Object>() {
				public void done(Object obj, AVException e) {
					// Runs first, so the dialog closes whether the call succeeds or fails.
					dismissProgressDialog();
					if (e == null) {
						if (obj != null) {
							Tools.myLog(obj.getClass().toString());
							Tools.myLog("getNurseListByLocation  resp:"+obj.toString());
							Map<String, Object> respMap=(Map<String, Object>) obj;
							// The response must be a map with an Integer "pagecount" and a
							// "result" list of maps; another shape makes these casts throw inside
							// the callback.
							pageCount=(Integer) respMap.get("pagecount");
							Object objResult=respMap.get("result");
							 ArrayList<Map<String, Object>> list=(ArrayList<Map<String, Object>>) objResult;
							List<NurseProfileEntity> mList = new ArrayList<NurseProfileEntity>();
							
							for (Map<String, Object> map : list) {					    
								NurseProfileEntity entity = new NurseProfileEntity();
								Object  objId=  map.get("id");
								if(objId !=null){
									entity.setId(objId.toString());
								}
								Object  objBirthday=  map.get("birthday");
								if(objBirthday !=null){
									entity.setBirthday(objBirthday.toString());
								}
								Object  objAge=  map.get("age");
								if(objAge !=null){
									
									// Going through a string accepts both numeric and textual
									// ages, for example "30" becomes 30; non-integer text throws
									// NumberFormatException.
									entity.setAge(Integer.valueOf((objAge+"")));
								}
								
								Object  objIdCard=  map.get("idCard");
								if(objIdCard !=null){
									entity.setIdCard(objIdCard.toString());
								}
								Object objTrueName= map.get("trueName");
								if(objTrueName != null){
									entity.setTrueName(objTrueName.toString());
								}
								Object objStreet=map.get("street");
								if(objStreet !=null){
									entity.setStreet(objStreet.toString());
								}
								Object objLocationName=map.get("locationName");
								if(objLocationName !=null){
									entity.setLocationStr(objLocationName.toString());
								}
								if(map.get("evaluateScore") !=null){
									String str=map.get("evaluateScore").toString();
									Tools.myLog(str);
									// The score is parsed as a float and truncated, so "4.7" is
									// stored as 4.
									entity.setEvaluateScore(Float.valueOf(str).intValue());
								}
								Object objServiceLevel=map.get("serviceLevel");
								if(objServiceLevel != null){ 
									// serviceLevel, workYear and fav are cast directly, so the
									// server must send them as integers.
									entity.setServiceLevel((Integer)objServiceLevel);
								}
									
								Object objAvatar=map.get("avatar");
								if(objAvatar != null){
									entity.setAvatar(objAvatar.toString());
								}
								Object objWorkYear=map.get("workYear");
								if(objWorkYear != null){
									entity.setWorkYear((Integer)objWorkYear);
								}
								Object objGenderName=map.get("gender");
								if(objGenderName != null){
									// The raw gender value is kept as its text form.
									entity.setGenderName(objGenderName.toString());
								}
								
								Object objFav=map.get("fav");
								if(objFav != null){
									entity.setFav((Integer)objFav);
								}
								mList.add(entity);
							}
							// A refresh passes the new page to the adapter's updateAdapter;
							// load-more appends to the shared mDatas list.
							if (isRefresh) {
								mAdapter.updateAdapter(mList);
							} else {
								mDatas.addAll(mList);
								mAdapter.notifyDataSetChanged();
							}

							// Clears both the pull header and the load-more footer once the page
							// is shown.
							onLoad();
						}
					} else {
						Tools.myLog("获取护工列表...e.getMessage()="+ e.getMessage());
						onLoad();
					}
				}
			});
	}
	@Override
	public void onRefresh() {
		// Restarts from the first page; the response then replaces the current rows.
		isRefresh=true;
		pageIndex=1;
		getNurseList();
	}

	@Override
	public void onLoadMore() {
		isRefresh=false;
		// Paging is one-based and stops at pageCount. Before the first response pageCount is 0, so
		// load-more only stops the footer until a page has arrived.
		if(pageIndex < pageCount){
			// Example: with pageCount 3, pages 2 and 3 are fetched, and at pageIndex 3 only the
			// footer is stopped.
			pageIndex++;
			getNurseList();
		}else{
			listView.stopLoadMore();
		}
	}
	/**
	 * Called after every finished request so neither loading indicator is left spinning; the
	 * refresh label is set to "刚刚".
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("刚刚");
	}
}
