/*
 * Android screen for adding or editing a contact address: a fixed province, a city and district
 * picked from spinners, a detailed address, and a contact name and phone. createIntent passes an
 * address entity, and null means adding. onCreate borrows the static city and district tables from
 * Tools and fills the city spinner. When editing, it selects the saved city, whose listener
 * rebuilds the district spinner and selects the saved district. The listeners keep the chosen
 * names and ids in fields, and the next button validates them and calls a cloud function,
 * addUserAddress or updateUserAddress, which closes the screen on success.
 */
package com.melbevo.nursehome.userapp.yuyue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.entity.UserAddressEntity;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 联系地址页面。
 */
@ContentView(R.layout.activity_contact_information)
public class ContactInformationActivity extends BaseActivity {
	@ViewInject(R.id.actionBarRight)
	private ImageButton actionBarRight;
	@ViewInject(R.id.actionBarTitle)
	private TextView actionBarTitle;

	@ViewInject(R.id.oldman_detailed_address_edit)
	private EditText oldmanAddressEdit;
	@ViewInject(R.id.contact_info_phone_edit)
	private EditText contactPhoneEdit;
	@ViewInject(R.id.contact_info_name_edit)
	private EditText contactNameEdit;

	@ViewInject(R.id.province_spinner)
	private Spinner provinceSpi;
	@ViewInject(R.id.city_spinner)
	private Spinner citySpi;
	@ViewInject(R.id.district_spinner)
	private Spinner districtSpi;

	/**
	 * Extra key written by createIntent and read back by getExtraData; the value must be a
	 * Serializable UserAddressEntity.
	 */
	public static final String EXTRA_USERADDRESS = "userAddress";
	private UserAddressEntity userAddressEntity;

	private String provinceName = "湖北省";
	private String provinceId = "420000";
	private String cityName, contactName;
	private String districtName,contactPhone;
	private String cityId,oldmanDetailedAddressStr;
	private String districtId;

	/**
	 * cityMap maps city id to city name, and cityList holds city names in spinner order;
	 * initCityData replaces both with references to the shared Tools tables.
	 */
	private ArrayList<String> cityList = new ArrayList<String>();
	private HashMap<String, String> cityMap = new HashMap<String, String>();

	private ArrayList<String> districtList = new ArrayList<String>();
	private HashMap<String, String> districtMap = new HashMap<String, String>();
	/**
	 * Per city id, a map from district id to district name; cityId2AllDistrictName holds the same
	 * names as an ordered list that backs the district spinner.
	 */
	private HashMap<String, HashMap<String,String>> cityId2AllDistrict = new HashMap<String, HashMap<String,String>>();
	public static HashMap<String,ArrayList<String>> cityId2AllDistrictName = new HashMap<String,ArrayList<String>>();
	/**
	 * objectId of the edited address, sent as addressId so updateUserAddress knows which record to
	 * change.
	 */
	private String addressId;

	/**
	 * Pass null to open the screen in add mode; initActionBar and checkedAddressInput branch on
	 * it.
	 */
	public static Intent createIntent(Activity activity,
			UserAddressEntity userAddressEntity) {
		Intent intent = new Intent(activity, ContactInformationActivity.class);
		intent.putExtra(EXTRA_USERADDRESS, userAddressEntity);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared city and district tables must be loaded before initSpi builds its adapters,
		// and the adapters must be set before initData selects the saved city.
		initCityData();
		getExtraData();
		initSpi();
		initData();
		initActionBar();
	}

	private void getExtraData() {
		userAddressEntity = (UserAddressEntity) getIntent()
				.getSerializableExtra(EXTRA_USERADDRESS);
	}

	/**
	 * Edit mode only: fills the text fields and selects the city whose name matches the saved
	 * cityId. If that id is not in cityMap, no spinner row matches and nothing is selected.
	 */
	private void initData() {
		if (userAddressEntity != null) {
			contactPhoneEdit.setText(userAddressEntity.getContactPhone());
			contactNameEdit.setText(userAddressEntity.getContactName());
			addressId = userAddressEntity.getObjectId();
			String districtId = userAddressEntity.getDistrict();
			String cityId = userAddressEntity.getCityId();
			for(int i=0;i<cityList.size();i++){
				if(cityList.get(i).equals(cityMap.get(cityId))){
					citySpi.setSelection(i, true);
				}
			}
			// This needs the table to contain the saved cityId. The saved street is city, district
			// and detail joined; only the detail goes back into its field. The district is selected
			// in initDistrictSpi, once the city's districts are in the spinner.
			String districtName = cityId2AllDistrict.get(cityId).get(districtId);
			// The saved street is city + district + detail. For example, city "A", district "B"
			// and street "AB12" put "12" in the field. A street without that prefix is shown
			// whole.
			String street = userAddressEntity.getStreet();
			String prefix = cityMap.get(cityId) + districtName;
			oldmanAddressEdit.setText(street != null && street.startsWith(prefix) ? street.substring(prefix.length()) : street);
		}
	}

	private void initActionBar() {
		actionBarRight.setVisibility(View.INVISIBLE);
		if (userAddressEntity == null) {
			actionBarTitle.setText(getString(R.string.add_contact_information));
		} else {
			actionBarTitle.setText(getString(R.string.edit_contact_information));
		}

	}

	/**
	 * Assigns references, so the lists and maps are the shared Tools objects. This must run before
	 * initSpi, because the city adapter wraps whichever cityList it sees.
	 */
	private void initCityData() {
		cityMap = Tools.cityMapSta;
		cityList = Tools.cityListSta;

		cityId2AllDistrict = Tools.cityId2AllDistrictSta;
		cityId2AllDistrictName = Tools.cityId2AllDistrictNameSta;
	}

	/**
	 * The province spinner only ever holds one entry. The city listener turns the chosen name back
	 * into an id by scanning cityMap.
	 */
	private void initSpi() {
		ArrayList<String> provinceList = new ArrayList<String>();
		provinceList.add("湖北省");
		ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item_transparent, provinceList);

		provinceAdapter.setDropDownViewResource(R.layout.spinner_item_white);
		provinceSpi.setAdapter(provinceAdapter);


		final ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner_item_transparent, cityList);
		cityAdapter.setDropDownViewResource(R.layout.spinner_item_white);
		citySpi.setAdapter(cityAdapter);


		citySpi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				cityName = cityAdapter.getItem(position);

				// Linear reverse lookup. Empty names are skipped, and if two ids share a name the
				// last one iterated wins. If nothing matches, cityId keeps its previous value.
				Iterator iter = cityMap.entrySet().iterator();
				while (iter.hasNext()) {
					HashMap.Entry entry = (HashMap.Entry) iter.next();
					String value = (String) entry.getValue();
					if(!TextUtils.isEmpty(value)){
						if (value.equals(cityName)) {
							cityId = (String) entry.getKey();
						}
					}
				}

				// Each city selection rebuilds the district spinner, so districtName and
				// districtId follow the new city once a district is selected.
				initDistrictSpi(cityId);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	}

	/**
	 * Replaces the district adapter with the city's name list and points districtMap at its
	 * id-to-name map. The parameter cityId hides the field of the same name.
	 */
	protected void initDistrictSpi(String cityId) {
		districtList = cityId2AllDistrictName.get(cityId);
		districtMap = cityId2AllDistrict.get(cityId);

		final ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner_item_transparent, districtList);
		districtAdapter.setDropDownViewResource(R.layout.spinner_item_white);

		districtSpi.setAdapter(districtAdapter);

		districtSpi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				districtName = districtAdapter.getItem(position);
				// Same reverse lookup as for cities, from district name to id, with the same
				// last-match and empty-name behaviour.
				Iterator iter = districtMap.entrySet().iterator();
				while (iter.hasNext()) {
					HashMap.Entry entry = (HashMap.Entry) iter.next();
					String value = (String) entry.getValue();
					if(!TextUtils.isEmpty(value)){
						if (value.equals(districtName)) {
							districtId = (String) entry.getKey();
						}
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		// Editing: the saved district is selected once its city's districts are in the spinner
		// and the listener that records it is set.
		if (userAddressEntity != null && cityId.equals(userAddressEntity.getCityId())) {
			String districtName = districtMap.get(userAddressEntity.getDistrict());
			for(int i=0;i<districtList.size();i++){
				if(districtList.get(i).equals(districtName)){
					districtSpi.setSelection(i,true);
				}
			}
		}

	}

	/**
	 * xUtils binds this to both buttons: the back button closes the screen and the next button
	 * submits.
	 */
	@OnClick({ R.id.actionBarLeft, R.id.contact_info_next_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionBarLeft:
			finish();
			break;
		case R.id.contact_info_next_btn:
			checkedAddressInput();
			break;
		default:
			break;
		}

	}

	/**
	 * Trims the three text fields, then requires all five of city, district, detail, phone and
	 * name to be non-empty. The ids themselves are not checked.
	 */
	private void checkedAddressInput() {
		// 获取输入框中输入的内容
		oldmanDetailedAddressStr = oldmanAddressEdit.getText().toString()
				.trim();
		contactPhone = contactPhoneEdit.getText().toString().trim();
		contactName = contactNameEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(cityName)
				&& !TextUtils.isEmpty(districtName)
				&& !TextUtils.isEmpty(oldmanDetailedAddressStr)
				&& !TextUtils.isEmpty(contactPhone)
				&& !TextUtils.isEmpty(contactName)) {

			if (userAddressEntity == null) {

				// 使用一个Map传入自定义函数的参数
				Map<String, Object> params = new HashMap<String, Object>();
				// The server receives the district id, while street carries the names joined with
				// the detail; initData strips that same prefix when editing.
				params.put("district", districtId);
				params.put("street", cityName + districtName
						+ oldmanDetailedAddressStr);
				params.put("contactName", contactName);
				params.put("contactPhone", contactPhone);
				// emergePhone is always sent as an empty string, since this screen has no field
				// for it.
				params.put("emergePhone", "");
				// 调用addUserAddress这个自定义函数，成功后关闭页面，失败时输出错误信息
				AVCloud.callFunctionInBackground("addUserAddress", params,
						new FunctionCallback<Object>() {
							@Override
							public void done(Object result, AVException e) {
								if (e == null) {
									// Only success closes the screen. A failure is just logged, so
									// the user stays on the form with no message.
									finish();
								} else {
									Tools.myLog("...e.getMessage()="
											+ e.getMessage());
								}
							}
						});

			} else {

				// 使用一个Map传入自定义函数的参数
				Map<String, Object> params = new HashMap<String, Object>();
				// Same parameters as the add call, plus the id of the record being updated.
				params.put("addressId", addressId);
				params.put("district", districtId);
				params.put("street", cityName + districtName
						+ oldmanDetailedAddressStr);
				params.put("contactName", contactName);
				params.put("contactPhone", contactPhone);
				params.put("emergePhone", "");
				AVCloud.callFunctionInBackground("updateUserAddress", params,
						new FunctionCallback<Object>() {
							@Override
							public void done(Object result, AVException e) {
								if (e == null) {
									finish();
								} else {
									Tools.myLog("...e.getMessage()="
											+ e.getMessage());
								}
							}
						});

			}

		} else {
			// Shown when any of the five required values is empty; nothing is sent.
			Toast.makeText(getApplicationContext(), "地址填写不完整", Toast.LENGTH_SHORT)
					.show();
		}

	}
}
