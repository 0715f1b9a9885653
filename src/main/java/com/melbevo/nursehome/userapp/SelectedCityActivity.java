/*
 * Lets the user pick a city from a grid of names, remembering the chosen city and a personal order
 * of names in SharedPreferences. onCreate shows a progress dialog and merges the saved order with
 * Tools.cityListSta. It then sets up the bar and the grid and dismisses the dialog. Picking a city
 * stores its name and the id found by reverse lookup in cityMap, moves it to the front, saves the
 * order as one comma-joined string and finishes with RESULT_OK. cityMap and cityNameList are
 * public static fields, replaced on each onCreate.
 */
package com.melbevo.nursehome.userapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.base.BaseCommonAdapter;
import com.melbevo.nursehome.userapp.base.BaseViewHolder;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@ContentView(R.layout.activity_selected_city)
public class SelectedCityActivity extends BaseActivity {

	@ViewInject(R.id.current_city_btn)
	private Button current_city_btn;
	@ViewInject(R.id.gridview)
	private GridView gridview;
	private BaseCommonAdapter<String> adapter;
	private SharedPreferences sp;
	private ProgressDialog progressDialog;
	public static HashMap<String, String> cityMap;
	public static ArrayList<String> cityNameList;
	@ViewInject(R.id.ll_actionbar_top)
	private LinearLayout ll_actionbar_top;
	@ViewInject(R.id.actionBarLeft)
	private ImageButton actionBarLeft;
	@ViewInject(R.id.actionBarRight)
	private ImageButton actionBarRight;
	@ViewInject(R.id.actionBarTitle)
	private TextView actionBarTitle;
	
	static {
	    // These start empty; initCityData replaces both on every onCreate.
	    cityNameList = new ArrayList<String>();
	    cityMap = new HashMap<String, String>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = Tools.getSP(getApplicationContext());
		showProgressDialog(this);
		initCityData();
		initActionBar();
		initView();
	}
	
	/**
	 * Syncs the saved order with Tools.cityListSta: names no longer in the current list are
	 * dropped, and new names are added at the end. Tools.cityListSta itself is left as it is.
	 */
	private void initCityData() {
		cityMap = Tools.cityMapSta;
		ArrayList<String> cityNameListSta = new ArrayList<String>(Tools.cityListSta);
		String list2SP = sp.getString("list2SP", "");
		if (TextUtils.isEmpty(list2SP)) {
			// Here cityNameList is Tools.cityListSta itself, not a copy, so reordering in sort()
			// changes that shared list too. Saving the order at once means the next start takes
			// the else branch, unless the list is empty.
			cityNameList = Tools.cityListSta;
			list2SP(cityNameList);
		} else {
			// Example: saved "B,A,X" with current [A,B,C] gives dropped [X], then [B,A], then the
			// new name C appended, so [B,A,C]. The comma format cannot hold a name that itself
			// contains a comma.
			String[] list2Arr = list2SP.split(",");
			cityNameList = arr2List(list2Arr);
			ArrayList<String> droppedCityNames = arr2List(list2Arr);
			droppedCityNames.removeAll(cityNameListSta);
			cityNameList.removeAll(droppedCityNames);
			// cityNameListSta is a copy, so this leaves the shared Tools.cityListSta whole.
			cityNameListSta.removeAll(cityNameList);
			cityNameList.addAll(cityNameListSta);
		}
	}

	private void initActionBar() {
		ll_actionbar_top.setBackgroundColor(Color.WHITE); 
		actionBarTitle.setText("选择城市"); 
		actionBarTitle.setTextColor(Color.rgb(0, 156, 131)); 
		actionBarLeft.setImageResource(R.drawable.select_city_cancel); 
		actionBarRight.setVisibility(View.INVISIBLE); 
		
	}

	private void initView() {
		// The default is read only from a non-empty city list, so a stored name shows without one.
		String currentCityName = sp.getString("currentCityName",
				cityNameList.isEmpty() ? "" : cityNameList.get(0));// currentCityName默认为列表中的第一个城市
		current_city_btn.setText(currentCityName);
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridview.setAdapter(adapter = new BaseCommonAdapter<String>(this,cityNameList,R.layout.gridview_item) {

			@Override
			public void convert(BaseViewHolder holder, String cityname) {
				holder.setText(R.id.favourited_city_btn, cityname);
			}
		});
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The dialog shown here is dismissed inside jump, just before finishing.
				showProgressDialog(SelectedCityActivity.this);
				String name = cityNameList.get(position);
				String cidyId = getCityIdByCityName(name);
				jump(name, cidyId);
			}

		});
		dismissProgressDialog();
	}

	@OnClick({R.id.actionBarLeft,R.id.current_city_btn})
	public void onClick(View v) {
		// Both the cancel icon and the current-city button close without setResult, so the caller
		// gets the default RESULT_CANCELED.
		switch (v.getId()) {
		case R.id.actionBarLeft:
		case R.id.current_city_btn:
			finish();
			break;
		}
	}

	/**
	 * Persists currentCityName and currentCityId, moves the city to the front, saves that order
	 * and returns RESULT_OK; the id is "" when cityMap has no entry for the name.
	 */
	private void jump(String name, String cidyId) {
		current_city_btn.setText(name);
		sp.edit().putString("currentCityName", name).commit();
		sp.edit().putString("currentCityId", cidyId).commit();
		sort(name);
		adapter.notifyDataSetChanged();
		dismissProgressDialog();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Reverse lookup over cityMap, which maps ids to names. It returns the first key, in HashMap
	 * iteration order, whose value equals cityName, or "" if there is none.
	 */
	private String getCityIdByCityName(String cityName) {
		String str = "";
		Iterator<Map.Entry<String, String>> entryset = cityMap.entrySet()
				.iterator();
		while (entryset.hasNext()) {
			Map.Entry<String, String> entry = entryset.next();
			if (entry.getValue().equals(cityName)) {
				str = entry.getKey();
				break;
			}
		}
		return str;
	}

	// 使选择的那个城市名称显示在第一位
	private void sort(String str) {
		for (int i = 0; i < cityNameList.size(); i++) {
			if (!TextUtils.isEmpty(str) && str.equals(cityNameList.get(i))) {
				cityNameList.remove(i);
			}
		}
		// An empty name removes nothing but is still inserted at index 0, and the new order is
		// saved at once.
		cityNameList.add(0, str);
		list2SP(cityNameList);
	}

	// 将集合保存到SP中
	private void list2SP(ArrayList<String> list) {
		// Joins without a trailing comma: [A,B,C] becomes "A,B,C". An empty list saves "", which
		// initCityData treats as nothing saved.
		String str = "";
		for (int i = 0; i < list.size(); i++) {
			if (i == list.size() - 1) {
				str += list.get(i);
			} else {
				str += list.get(i) + ",";
			}
		}
		sp.edit().putString("list2SP", str).commit();
	}

	// 将字符数组转化为集合
	private ArrayList<String> arr2List(String[] str) {
		ArrayList<String> cityList = new ArrayList<String>();
		for (int i = 0; i < str.length; i++) {
			cityList.add(str[i]);
		}
		return cityList;
	}

	private void showProgressDialog(Context context) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		// Outside touches cannot close the dialog; the custom layout is set after show().
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		progressDialog.setContentView(R.layout.progress_layout);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	
}
