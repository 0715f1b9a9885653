/*
 * Shows a paged, pull-to-refresh list of nurse profiles fetched from AVCloud cloud functions, and
 * lets a signed-in user favourite or unfavourite a nurse from each row. createFragment stores the
 * filters as arguments. onViewCreated reads them back, wires the XListView callbacks, starts the
 * first request and installs the adapter. Each reply is parsed field by field into
 * NurseProfileEntity objects. These either replace the shown rows or are appended to mDatas. The
 * fields pageIndex, pageCount and isRefresh are shared between the onRefresh/onLoadMore handlers
 * and the reply callbacks, and decide which page is asked for and how its rows are applied.
 */
package com.melbevo.nursehome.userapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.melbevo.nursehome.userapp.nurse.NursePeihuPersonalInfoActivity;
import com.melbevo.nursehome.userapp.tools.AsynImageLoader;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.XListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainFragment2 extends Fragment implements XListView.IXListViewListener {

	/**
	 * Argument keys written by createFragment and read back by getExtra; both sides must use the
	 * same constant.
	 */
	public static final String EXTRA_CITY_ID = "cityId";
	public static final String EXTRA_DISTRICT_ID = "districtId";
	public static final String EXTRA_HOSPITAL_ID = "hospitalId";
	public static final String EXTRA_GENDER = "gender";
	public static final String EXTRA_SERVICE_LEVEL = "serviceLevel";
	public static final String EXTRA_NURSE_TYPE = "nurseType";
	@ViewInject(R.id.main_fragment_list)
	private XListView listView;
	/**
	 * Created on first use inside the adapter's convert, the first time a row has an avatar, then
	 * reused for all later rows.
	 */
	AsynImageLoader asynImageLoader;
	private BaseCommonAdapter<NurseProfileEntity> mAdapter;
	private List<NurseProfileEntity> mDatas = new ArrayList<NurseProfileEntity>();
	// ListView刷新加载的标志
	private boolean isRefresh = false;
	/**
	 * pageIndex is the 1-based page last requested; pageCount is the page total from the latest
	 * reply's pagecount entry, and onLoadMore compares the two.
	 */
	private int pageIndex = 1;
	private int pageCount = 0;
	private int pageSize = 10;
	private String cityId;
	private String districtId;
	private int gender;
	/**
	 * -1 means no level filter, since the request builders only send serviceLevel when it is 0 or
	 * more; getExtra overwrites it whenever arguments exist.
	 */
	private int serviceLevel = -1;
	private String hospitalId;
	private int nurseType;
	private ProgressDialog progressDialog;

	
	/**
	 * The ints are boxed to Integer by putSerializable, and getExtra reads them back with getInt.
	 */
	public static MainFragment2 createFragment(String cityId, String districtId, String hospitalId, int gender, int nurseType, int serviceLevel) {
		MainFragment2 f = new MainFragment2();
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_CITY_ID, cityId);
		bundle.putSerializable(EXTRA_DISTRICT_ID, districtId);
		bundle.putSerializable(EXTRA_NURSE_TYPE, nurseType);
		bundle.putSerializable(EXTRA_HOSPITAL_ID, hospitalId);
		bundle.putSerializable(EXTRA_GENDER, gender);
		bundle.putSerializable(EXTRA_SERVICE_LEVEL, serviceLevel);
		f.setArguments(bundle);
		return f;
	}
	
	/**
	 * Without arguments the fields keep their defaults, including serviceLevel -1; with arguments,
	 * a missing int key reads as 0 and a missing string as null.
	 */
	private void getExtra() {
		Bundle args = getArguments();
		if(args != null) {
			cityId = args.getString(EXTRA_CITY_ID);
			districtId = args.getString(EXTRA_DISTRICT_ID);
			hospitalId = args.getString(EXTRA_HOSPITAL_ID);
			gender = args.getInt(EXTRA_GENDER);
			serviceLevel = args.getInt(EXTRA_SERVICE_LEVEL);
			nurseType = args.getInt(EXTRA_NURSE_TYPE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main_fragment, container, false);
		ViewUtils.inject(this, view);
		return view;
	}
	
	/**
	 * Shows the progress dialog and requests page pageIndex with the current filters; the reply
	 * callback dismisses it. isRefresh must be set first, because it decides whether this page
	 * replaces or extends the list.
	 */
	public void getNurseList() {
		showPorgressDialog(getActivity());
		getNurseListByLocation(cityId, districtId, gender, nurseType, hospitalId,
				serviceLevel, pageIndex, pageSize);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Arguments must be read before the first request, which sends the filter fields.
		getExtra();
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		// The request starts before mAdapter is assigned on the next line, and its callback uses
		// mAdapter, so this order relies on the reply arriving after onViewCreated returns. The
		// first load runs with isRefresh false, so page 1 is appended to the empty mDatas.
		getNurseList();
		listView.setAdapter(mAdapter = new BaseCommonAdapter<NurseProfileEntity>(getActivity(),
				mDatas, R.layout.item_subscribe_nurse_list_layout) {

			@Override
			public void convert(BaseViewHolder holder,
					final NurseProfileEntity item) {
				holder.setText(R.id.nurse_name, item.getTrueName());
				ImageView imageView = (ImageView) holder.getView(R.id.nurse_photo);
				// Rows without an avatar skip the loader and leave the ImageView as it is.
				if (item.getAvatar() != null) {
					if (asynImageLoader == null) {
						asynImageLoader = new AsynImageLoader();
					}
					asynImageLoader.showImageAsyn(imageView, item.getAvatar(),
							R.drawable.user_photo_nologin_pic);
				}
				String leverl = item.getServiceLevelStr();
				String workYear = item.getWorkYear() + "";
				// For example age 35, level text L and work year 8 give "35岁 L 8年经验".
				String nurse_data = item.getAge() + "岁 " + leverl + " "
						+ workYear + "年经验";
				holder.setText(R.id.tv_base_info, nurse_data);

				String hospNames = item.getHospitalName();
				if (!TextUtils.isEmpty(hospNames)) {
					// A value such as "A,B" is shown as "A/B"; a null or empty value goes to
					// setText unchanged.
					hospNames = hospNames.replace(",", "/");
				}
				holder.setText(R.id.tv_address, hospNames);
				
				final CheckBox checkBox = (CheckBox) holder.getView(R.id.checkBox1);
				int fav = item.getFav();
				// Any fav value other than 0 counts as favourited.
				if (fav == 0) {
				    checkBox.setChecked(false);
				} else {
				    checkBox.setChecked(true);
				}
				
				checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A CheckBox toggles itself before onClick runs, so isChecked is the state
                        // the user asked for, and the next line restores the old state until the
                        // server confirms. An unchecked box that is tapped gives isChecked true
                        // and stays unchecked; faveNurse checks it only on success.
                        boolean isChecked = checkBox.isChecked();
                        checkBox.setChecked(!isChecked);
                        // A signed-out user is sent to the login screen, and the box keeps its old
                        // state.
                        if (AVUser.getCurrentUser() == null) {
                            Intent intent = new Intent(getActivity(), LoginLevel2Activity.class);
                            startActivityForResult(intent, REQ_LOGIN);
                        } else {
                            faveNurse(item, HomePageActivity.NURSE_TYPE_PEIHU, isChecked, checkBox);
                        }
                        
                    }
				    
				});
			
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
			    if (AVUser.getCurrentUser() == null) {
					Intent intent = new Intent(getActivity(), LoginLevel2Activity.class);
					startActivityForResult(intent, REQ_LOGIN);
				} else {
					startActivity(NursePeihuPersonalInfoActivity.createIntent(getActivity(), 
							mAdapter.getItem(position - 1)));
				}
			}
		});
		
		
	}

	/**
	 * Keeps one dialog per fragment, built with the first context passed in; the custom layout is
	 * applied after each show().
	 */
	private void showPorgressDialog(Context context) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.show();
		progressDialog.setContentView(R.layout.progress_layout);
	}
	
	private void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
    }
	
	/**
	 * Request code for the login screen, which is started from both the checkbox and the row
	 * click.
	 */
	public static final int REQ_LOGIN = 1;
	
	/**
	 * Calls the faveNurse cloud function when isChecked is true and unfaveNurse otherwise. The
	 * caller passes NURSE_TYPE_PEIHU here, not the fragment's nurseType field. Only a non-null
	 * success reply updates the entity and the box. An error shows a dialog and leaves the box at
	 * its pre-click state.
	 */
	private void faveNurse(final NurseProfileEntity nurse, int nurseType, final boolean isChecked, final CheckBox checkBox) {
		
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("nurseId", nurse.getId());
		params.put("nurseType", nurseType);
		Tools.myLog("req param:" + params.toString());
		String methodName = "unfaveNurse";
		if(isChecked) {
		    methodName = "faveNurse";
		}
		AVCloud.callFunctionInBackground(methodName, params, new FunctionCallback<Object>() {
			
			@Override
			public void done(Object object, AVException e) {
				if (e == null) {
					if (object != null) {
						Tools.myLog("resp common:" + object);
						// The server's reply object is shown as-is in the toast.
						Tools.showToastWithShotTime(getActivity(), "" + object);
						// The row is rebuilt from the entity, so it keeps the new state too.
						nurse.setFav(isChecked ? 1 : 0);
						checkBox.setChecked(isChecked);
					}
				} else {
					Tools.myLog("resp error:" + e.getMessage());
					Tools.showErrorDialog(getActivity(), "提示", e.getMessage());
				}
				
			}
		});
	}
	
	/**
	 * Builds the same kind of paged request as getNurseListByLocation but calls
	 * getOneNurseListByLocation, keyed only by hospitalId. gender is sent only when above 0, and
	 * serviceLevel only when 0 or more. Each parsed entity is tagged NURSE_TYPE_PEIHU.
	 */
	public void getNurseListByHospital(String hospitalId, int gender, int serviceLevel, int toPageNumber, int pagesize) {

		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("hospitalId", hospitalId);
		if (gender > 0) {
			params.put("gender", gender);
		}
		
        if (serviceLevel >= 0) {
            params.put("serviceLevel", serviceLevel);
        }
		params.put("toPageNumber", toPageNumber);
		params.put("pagesize", pagesize);
		
		Tools.myLog("getOneNurseListByLocation  req:" + params.toString()); 
		AVCloud.callFunctionInBackground("getOneNurseListByLocation", params,
				new FunctionCallback<Object>() {

					@Override
					public void done(Object object, AVException e) {
						// Dismissed before any parsing, so the dialog closes on success and on
						// error alike.
						dismissProgressDialog();
					    if (e == null) {
							if (object != null) {
								Tools.myLog(object.getClass().toString());
								Tools.myLog("getOneNurseListByLocation  resp:" + object.toString()); 
								// The reply must be a map holding an Integer under pagecount and a
								// list of maps under result; any other shape fails the casts here.
								final Map<String, Object> map = (Map<String, Object>) object;
								pageCount = (Integer)map.get("pagecount");
								Object objResult = map.get("result");
								final ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) objResult;
								final List<NurseProfileEntity> mList = new ArrayList<NurseProfileEntity>();
								for (Map<String, Object> nurseProfile : list) {
									NurseProfileEntity entity = new NurseProfileEntity();
									entity.setNurseType(HomePageActivity.NURSE_TYPE_PEIHU);
									Object objId = nurseProfile.get("id");
									if (objId != null) {
										entity.setId(objId.toString());
									}
									
									Object objBirthday = nurseProfile.get("birthday");
									if (objBirthday != null) {
										entity.setBirthday(objBirthday.toString());
									}
									
									Object objAge = nurseProfile.get("age");
									if (objAge != null) {
										// Going through a string accepts any value whose text is
										// an integer, such as 42 or "42".
										entity.setAge(Integer.valueOf((objAge + "")));
									}
									
									Object objIdCard = nurseProfile.get("idCard");
									if (objIdCard != null) {
										entity.setIdCard(objIdCard.toString());
									}
									
									Object objTrueName = nurseProfile.get("trueName");
									if (objTrueName != null) {
										entity.setTrueName(objTrueName.toString());
									}
									
									Object objStreet = nurseProfile.get("street");
									if (objStreet != null) {
										entity.setStreet(objStreet.toString());
									}
									
									Object objLocationName = nurseProfile.get("locationName");
									if (objLocationName != null) {
										entity.setLocationStr(objLocationName.toString());
									}
									
									if (nurseProfile.get("evaluateScore") != null) {
										String evaluateScore = nurseProfile.get("evaluateScore").toString();
										Tools.myLog(evaluateScore);
										// The score is truncated, not rounded: "4.7" becomes 4.
										entity.setEvaluateScore(Float.valueOf(evaluateScore).intValue());
									}
									
									Object objServiceLevel = nurseProfile.get("serviceLevel");
									if (objServiceLevel != null) {
										// serviceLevel, workYear and fav are cast straight to
										// Integer, so the server must send them as integers.
										entity.setServiceLevel((Integer)objServiceLevel);
									}
									
									Object objAvatar = nurseProfile.get("avatar");
									if (objAvatar != null) {
										entity.setAvatar(objAvatar.toString());
									}
									
									Object objWorkYear = nurseProfile.get("workYear");
									if (objWorkYear != null) {
										entity.setWorkYear((Integer)objWorkYear);
									}
									
									Object objGenderName = nurseProfile.get("gender");
									if(objGenderName != null) {
									    // The gender value is kept only as text.
									    entity.setGenderName(objGenderName.toString());
									}
									
									Object objFav = nurseProfile.get("fav");
									if(objFav != null) {
									    entity.setFav((Integer)objFav);
									}
									
									Object objHospNames = nurseProfile.get("hospitalNames");
									if(objHospNames != null) {
									    entity.setHospitalNames(objHospNames.toString());
									}
									mList.add(entity);
								}

								// A refresh hands the page to updateAdapter. Otherwise the page is
								// appended to mDatas, the list the adapter was built on, and the
								// adapter is told to redraw.
								if (isRefresh) {
									mAdapter.updateAdapter(mList);
								} else {
									mDatas.addAll(mList);
									mAdapter.notifyDataSetChanged();
								}
								onLoad();
							}
						} else {
						    Tools.myLog("getOneNurseListByLocation..e.getMessage()=" + e.getMessage()); 
						    // Errors are only logged; the indicators are stopped and the list
						    // keeps its current rows.
						    onLoad();
						}
					}
				});
	
	}
	
	/**
	 * Main query used by getNurseList. cityId, districtId and hospitalId are always sent, even
	 * when null; gender is sent only above 0 and serviceLevel only at 0 or more. Unlike the
	 * hospital variant, entities built here get no nurseType.
	 */
	public void getNurseListByLocation(String cityId, String districtId, int gender, int nurseType,
	        String hospitalId, int serviceLevel, int toPageNumber, int pagesize) {

		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("cityId", cityId);
		params.put("districtId", districtId);
		if (gender > 0) {
			params.put("gender", gender);
		}
		
        // A negative nurseType falls back to NURSE_TYPE_YANGLAO; values of 0 and up are sent as
        // given.
        if (nurseType < 0) {
            params.put("nurseType", HomePageActivity.NURSE_TYPE_YANGLAO); 
        } else {
            params.put("nurseType", nurseType); 
        }
        params.put("hospitalId", hospitalId);
        if (serviceLevel >= 0) {
            params.put("serviceLevel", serviceLevel);
        }
		params.put("toPageNumber", toPageNumber);
		params.put("pagesize", pagesize);
		
		Tools.myLog("getNurseListByLocation  req:" + params.toString()); 
		AVCloud.callFunctionInBackground("getNurseListByLocation", params,
				new FunctionCallback<Object>() {

					@Override
					public void done(Object object, AVException e) {
						dismissProgressDialog();
					    if (e == null) {
							if (object != null) {
								Tools.myLog(object.getClass().toString());
								Tools.myLog("getNurseListByLocation  resp:" + object.toString()); 
								final Map<String, Object> map = (Map<String, Object>) object;
								pageCount = (Integer)map.get("pagecount");
								Object objResult = map.get("result");
								final ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) objResult;
								final List<NurseProfileEntity> mList = new ArrayList<NurseProfileEntity>();
								// Each profile map is copied key by key; a key that is absent or
								// null leaves that entity field at its default.
								for (Map<String, Object> nurseProfile : list) {
									NurseProfileEntity entity = new NurseProfileEntity();
									
									Object objId = nurseProfile.get("id");
									if (objId != null) {
										entity.setId(objId.toString());
									}
									
									Object objBirthday = nurseProfile.get("birthday");
									if (objBirthday != null) {
										entity.setBirthday(objBirthday.toString());
									}
									
									Object objAge = nurseProfile.get("age");
									if (objAge != null) {
										entity.setAge(Integer.valueOf((objAge + "")));
									}
									
									Object objIdCard = nurseProfile.get("idCard");
									if (objIdCard != null) {
										entity.setIdCard(objIdCard.toString());
									}
									
									Object objTrueName = nurseProfile.get("trueName");
									if (objTrueName != null) {
										entity.setTrueName(objTrueName.toString());
									}
									
									Object objStreet = nurseProfile.get("street");
									if (objStreet != null) {
										entity.setStreet(objStreet.toString());
									}
									
									Object objLocationName = nurseProfile.get("locationName");
									if (objLocationName != null) {
										entity.setLocationStr(objLocationName.toString());
									}
									
									if (nurseProfile.get("evaluateScore") != null) {
										String evaluateScore = nurseProfile.get("evaluateScore").toString();
										Tools.myLog(evaluateScore);
										entity.setEvaluateScore(Float.valueOf(evaluateScore).intValue());
									}
									
									Object objServiceLevel = nurseProfile.get("serviceLevel");
									if (objServiceLevel != null) {
										entity.setServiceLevel((Integer)objServiceLevel);
									}
									
									Object objAvatar = nurseProfile.get("avatar");
									if (objAvatar != null) {
										entity.setAvatar(objAvatar.toString());
									}
									
									Object objWorkYear = nurseProfile.get("workYear");
									if (objWorkYear != null) {
										entity.setWorkYear((Integer)objWorkYear);
									}
									
									Object objGenderName = nurseProfile.get("gender");
									if(objGenderName != null) {
									    entity.setGenderName(objGenderName.toString());
									}
									
									Object objFav = nurseProfile.get("fav");
									if(objFav != null) {
									    entity.setFav((Integer)objFav);
									}
									
									Object objHospNames = nurseProfile.get("hospitalNames");
									if(objHospNames != null) {
									    entity.setHospitalNames(objHospNames.toString());
									}
									mList.add(entity);
								}

								if (isRefresh) {
									mAdapter.updateAdapter(mList);
								} else {
									mDatas.addAll(mList);
									mAdapter.notifyDataSetChanged();
								}
								onLoad();
							}
						} else {
						    Tools.myLog("获取护工列表..e.getMessage()=" + e.getMessage()); 
						    onLoad();
						}
					}
				});
	
	}
	
	@Override
	public void onRefresh() {
		// The next reply replaces the rows instead of extending them, and later load-more steps
		// count again from page 1.
		isRefresh = true;
		pageIndex = 1;
		getNurseList();
		
	}

	@Override
	public void onLoadMore() {
		// Cleared so that any later reply is appended.
		isRefresh = false;
		// pageCount comes from the last response, so before the first reply, or on the last page
		// (for example 3 of 3), nothing is requested and the load-more footer is only stopped.
		if (pageIndex < pageCount) {
			pageIndex++;
			getNurseList();
		} else {
			listView.stopLoadMore();
		}
		
	}
	
	/**
	 * Called after every handled reply, success or error: stops both list indicators and sets the
	 * header's last-refresh label to a fixed text.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("刚刚");
	}

}
