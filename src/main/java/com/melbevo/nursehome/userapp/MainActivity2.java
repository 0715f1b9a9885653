/*
 * Shows a nurse list fragment filtered by city, hospital, gender or service level, with the
 * filters picked in two drop-down popups anchored under the header. The picks live in the
 * selected* fields, and every change goes through updateFragment, which swaps in a new
 * MainFragment2 built from those fields. The area popup is built on its first tap. It then loads
 * the opened cities from an AVCloud function and, once a city is chosen, that city's hospitals
 * from a second function, saving the chosen city to shared preferences. The category popup uses
 * lists prepared in initView. The activity also holds a download-progress dialog fed by a
 * broadcast receiver field, and installs the downloaded APK.
 */
package com.melbevo.nursehome.userapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.base.BaseCommonAdapter;
import com.melbevo.nursehome.userapp.base.BaseFragmentActivity;
import com.melbevo.nursehome.userapp.base.BaseViewHolder;
import com.melbevo.nursehome.userapp.entity.ServiceLevelEntity;
import com.melbevo.nursehome.userapp.login.LoginActivity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.ActionBarView;
import com.melbevo.nursehome.userapp.yuyue.YuYueHospitalNurseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ContentView(R.layout.activity_main)
public class MainActivity2 extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * -1 means no gender filter. The detail list keys "-1", "1" and "2" are parsed into this
     * field.
     */
    private int selectedGender = -1;
    /**
     * -1 means no service-level filter. A level key is parsed into it, and a key that fails to
     * parse falls back to -1.
     */
    private int selectedLevel = -1;

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity2.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化actionbar
        initActionBar();
        // 初始化Pop数据
        initView();
        // Must run after initView, because initView loads selectedOpenedCity from preferences.
        // selectedHospital is still null at this point.
        initFragment(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private FragmentManager fm;

    /**
     * Also stores fm, which updateFragment relies on. After a recreation the FragmentManager
     * restores the earlier fragment, so a new one is built only on first creation.
     */
    private void initFragment(Bundle savedInstanceState) {
        fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(
                            R.id.nurse_list_contain,
                            MainFragment2.createFragment(selectedOpenedCity, "", selectedHospital, selectedGender, HomePageActivity.NURSE_TYPE_PEIHU,
                                    selectedLevel), "MainFragment2").commitAllowingStateLoss();
        }
    }

    /**
     * Rebuilds the list from the current filter fields and replaces the fragment under the same
     * tag. commitAllowingStateLoss keeps this from throwing when it runs after the state has been
     * saved, for example from onActivityResult or a cloud callback.
     */
    private void updateFragment() {
        fm.beginTransaction()
                .replace(
                        R.id.nurse_list_contain,
                        MainFragment2.createFragment(selectedOpenedCity, "", selectedHospital, selectedGender, HomePageActivity.NURSE_TYPE_PEIHU,
                                selectedLevel), "MainFragment2").commitAllowingStateLoss();
    }

    /**
     * Every list row is a single-entry map. The key is the id or filter value and the value is the
     * label shown. Adapters display the value, and the click handlers read the key.
     */
    private void initView() {
        // Starts from the last city saved by the city click handler, or "" when none is saved.
        selectedOpenedCity = Tools.getSP(getApplicationContext()).getString("currentCityId", "");
        openedCityDatas = new ArrayList<Map<String, String>>();
        hospitalDatas = new ArrayList<Map<String, String>>();
        generalDatas = new ArrayList<Map<String, String>>();
        Map<String, String> buxianItem = new HashMap<String, String>();
        buxianItem.put("buxian", "不限");
        Map<String, String> genderItem = new HashMap<String, String>();
        genderItem.put("gender", "性别");
        Map<String, String> serviceLevelItem = new HashMap<String, String>();
        serviceLevelItem.put("serviceLevel", "服务等级");
        // The general column gets two rows. Their keys "buxian" and "gender" are what the
        // general-list click handler matches on.
        generalDatas.add(buxianItem);
        generalDatas.add(genderItem);
        // Starts empty. The detail column shows this list until a general row is picked, and again
        // after the catch-all row is picked.
        detailDatas = new ArrayList<Map<String, String>>();
        detailDatasGender = new ArrayList<Map<String, String>>();
        // The keys are the gender codes handed to the fragment. The first row's "-1" equals the
        // no-filter default of selectedGender.
        Map<String, String> anyGenderItem = new HashMap<String, String>();
        anyGenderItem.put("-1", "不限");
        Map<String, String> maleItem = new HashMap<String, String>();
        maleItem.put("1", "男");
        Map<String, String> femaleItem = new HashMap<String, String>();
        femaleItem.put("2", "女");
        detailDatasGender.add(anyGenderItem);
        detailDatasGender.add(maleItem);
        detailDatasGender.add(femaleItem);
        // May return null, which the check below handles by keeping only the catch-all row.
        List<ServiceLevelEntity> serviceLevelEntitys = Tools.getServiceLevel(this);
        detailDatasServiceLevel = new ArrayList<Map<String, String>>();
        Map<String, String> anyLevelItem = new HashMap<String, String>();
        // An empty key makes Integer.valueOf throw when this row is clicked, and that handler
        // turns the failure into selectedLevel -1.
        anyLevelItem.put("", "不限");
        detailDatasServiceLevel.add(anyLevelItem);
        if (serviceLevelEntitys != null) {
            for (ServiceLevelEntity serviceLevelEntity : serviceLevelEntitys) {
                StringBuffer sb = new StringBuffer();
                // Levels with no label text are left out of the list.
                if (!Tools.isStringNull(serviceLevelEntity.getLevelStr())) {
                    // Builds the label from the level text plus its day and night unit fees.
                    sb.append(serviceLevelEntity.getLevelStr() + "(日班" + serviceLevelEntity.getDayUnitFee() + "元  夜班"
                            + serviceLevelEntity.getNightUnitFee() + "元)");
                    Map<String, String> levelItem = new HashMap<String, String>();
                    // The key is the numeric level as text. For example, level 3 gives key "3",
                    // which the detail click parses back to selectedLevel 3.
                    levelItem.put("" + serviceLevelEntity.getLevelInt(), sb.toString());
                    detailDatasServiceLevel.add(levelItem);
                }
            }
        }
    }

    /**
     * Opens the guide only while the first-open flag is set, then clears the flag so later calls
     * do nothing.
     */
    private void initShowWelcomeActivity() {
        if (Tools.isFirstOpenApp(this)) {
            startActivity(new Intent(this, GuideActivity.class));
        }
        Tools.setIsFisrtOpenApp(this, false);
    }

    @ViewInject(R.id.actionBarLeft)
    private ImageButton actionBarLeft;

    @ViewInject(R.id.actionBarTitle)
    private TextView actionBarTitle;

    @ViewInject(R.id.actionBarRight)
    private ImageButton actionBarRight;
    // 自定义actionbar
    @ViewInject(R.id.actionbar)
    ActionBarView actionbarView;

    /**
     * Sets the title, a login icon on the right and a back icon on the left. The clicks are
     * handled in onClick under left_layout and right_layout.
     */
    private void initActionBar() {
        String title = "床边陪护";
        actionbarView.setCenterView(title, null);
        actionbarView.setRightView("", getResources().getDrawable(R.drawable.icon_login_img));
        actionbarView.setLeftView("", getResources().getDrawable(R.drawable.back_click_selector));

    }

    /**
     * Binds each listed view id to onClick. An id missing from this list never reaches the switch.
     */
    @OnClick({ R.id.left_layout, R.id.right_layout, R.id.ll_location_noline, R.id.ll_category_noline,
            R.id.ll_yuyue_nurse })
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                this.finish();
                break;
            case R.id.right_layout:// 登录
                startActivity(LoginActivity.createIntent(this));
                break;
            case R.id.ll_location_noline:
                // Only the area popup shows the gray cover. Its dismiss listener hides the cover
                // again.
                vGrayCover.setVisibility(View.VISIBLE);
                // The popup is built once and then reused. Later taps re-show it with its lists
                // and highlights unchanged, without fetching cities again.
                if (areaPop != null) {
                    areaPop.showAsDropDown(ll_layout, 20, 20);
                    switchTitle(R.id.ll_location_noline);
                } else {
                    // The first tap builds the popup, shows it, marks the tab and starts the city
                    // download.
                    initAreaPopupWindow(R.id.ll_location_noline);
                }
                break;
            case R.id.ll_category_noline:
                // Same lazy pattern as the area popup, but without the gray cover.
                if (categoryPop != null) {
                    categoryPop.showAsDropDown(ll_layout, 20, 20);
                    switchTitle(R.id.ll_category_noline);
                } else {
                    initCategoryPopupWindow(R.id.ll_category_noline);
                }
                break;
            case R.id.ll_yuyue_nurse:
                toYuYueNurse();
                break;
        }
    }

    /**
     * Marks exactly one of the two header tabs as open: its underline is shown with an up arrow,
     * and the other tab is reset.
     */
    private void switchTitle(int id) {
        switch (id) {
            case R.id.ll_location_noline:
                mainLine2.setVisibility(View.GONE);
                arrow_pic2.setImageResource(R.drawable.icon_arrow_down);
                mainLine1.setVisibility(View.VISIBLE);
                arrow_pic1.setImageResource(R.drawable.icon_arrow_up);
                break;
            case R.id.ll_category_noline:
                mainLine1.setVisibility(View.GONE);
                arrow_pic1.setImageResource(R.drawable.icon_arrow_down);
                mainLine2.setVisibility(View.VISIBLE);
                arrow_pic2.setImageResource(R.drawable.icon_arrow_up);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes the list on any RESULT_OK, whatever the requestCode. A canceled result changes
        // nothing.
        switch (resultCode) {
            case RESULT_OK:
                updateFragment();
                break;
            case RESULT_CANCELED:
                break;
        }
    }

    @ViewInject(R.id.nurse_list_contain)
    private RelativeLayout nurse_list_contain;

    @ViewInject(R.id.main_line2)
    private View mainLine2;
    @ViewInject(R.id.main_line1)
    private View mainLine1;
    /**
     * Key of the last general row picked ("gender", "serviceLevel") or null after the catch-all
     * row. The detail click handler uses it to decide which filter the clicked key sets.
     */
    private String selectedGeneralType;
    @ViewInject(R.id.arrow_pic1)
    private ImageView arrow_pic1;
    @ViewInject(R.id.arrow_pic2)
    private ImageView arrow_pic2;
    @ViewInject(R.id.ll_head_layout)
    private View ll_layout;
    /**
     * Id of the city whose hospitals are listed. It is passed to the fragment even when empty.
     */
    private String selectedOpenedCity;
    /**
     * Null until a hospital row is clicked. The catch-all hospital row sets it to "".
     */
    private String selectedHospital;
    private String selectedDistrict;

    /**
     * Null until the first area tap, then kept for reuse.
     */
    private PopupWindow areaPop;

    BaseCommonAdapter<Map<String, String>> openedCityAdapter;
    ListView lvProvince, lvCity, lvDistrict;
    /**
     * Filled by getOpenedCity, which appends rows and then notifies openedCityAdapter.
     */
    List<Map<String, String>> openedCityDatas;
    BaseCommonAdapter<Map<String, String>> hospitalAdapter;
    List<Map<String, String>> hospitalDatas;

    @ViewInject(R.id.ll_yuyue_nurse)
    private View ll_yuyue_nurse;
    @ViewInject(R.id.v_gray_cover)
    private View vGrayCover;

    /**
     * Builds the two-column city/hospital popup, wires its clicks, shows it and starts the city
     * download. The id is the tab to mark as open.
     */
    private void initAreaPopupWindow(int id) {

        // 加载popup的布局
        View contentView = LayoutInflater.from(this).inflate(R.layout.windows_popupwindow_area, null);

        lvProvince = (ListView) contentView.findViewById(R.id.lv_province);
        lvCity = (ListView) contentView.findViewById(R.id.lv_city);
        lvDistrict = (ListView) contentView.findViewById(R.id.lv_district);
        // Hides the district column, so only the city and hospital lists appear.
        contentView.findViewById(R.id.ll_district).setVisibility(View.GONE);
        openedCityAdapter = new BaseCommonAdapter<Map<String, String>>(this, openedCityDatas,
                R.layout.item_popupwindow_general_text_list_layout) {
            @Override
            public void convert(BaseViewHolder holder, Map<String, String> item) {
                int position = holder.getPosition();
                // Each row map holds one entry, so this sets the label once.
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    holder.setText(R.id.tv_value, entry.getValue());
                }
                // The size check leaves every row unhighlighted while the selection map is still
                // empty.
                if (openedCityAdapter.getIsSelected().size() > 0 && openedCityAdapter.getIsSelected().get(position)) {// 已被选中
                    int colorid = getResources().getColor(R.color.general_listitem_bg);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(
                            R.color.actionbar_color));
                    ((ImageView) holder.getView(R.id.iv_indicator)).setVisibility(View.VISIBLE);
                } else {// 未被选中
                    int colorid = getResources().getColor(R.color.transparent);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(
                            R.color.gray_color_2));
                    ((ImageView) holder.getView(R.id.iv_indicator)).setVisibility(View.INVISIBLE);
                }
            }
        };
        lvProvince.setAdapter(openedCityAdapter);
        lvProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Single selection: all marks are reset, then only the clicked row is marked.
                openedCityAdapter.initSelectData();
                openedCityAdapter.getIsSelected().put(arg2, true);
                openedCityAdapter.notifyDataSetChanged();
                Map<String, String> m = openedCityAdapter.getItem(arg2);
                // The map has one key, the city id, so the loop body runs once per click.
                for (String mm : m.keySet()) {
                    selectedOpenedCity = mm;
                    // Only a non-empty id is saved. The name and id are written in two separate
                    // commits, and initView reads the id back on the next start.
                    if (!TextUtils.isEmpty(selectedOpenedCity)) {
                        SharedPreferences sp = Tools.getSP(getApplicationContext());
                        sp.edit().putString("currentCityName", m.get(selectedOpenedCity)).commit();
                        sp.edit().putString("currentCityId", selectedOpenedCity).commit();
                    }
                    // Reloads the hospital column for the new city. Hospitals are requested even
                    // for an empty id.
                    getHospitalListByCity(selectedOpenedCity);
                }
            }

        });
        hospitalAdapter = new BaseCommonAdapter<Map<String, String>>(this, hospitalDatas,
                R.layout.item_popupwindow_detail_text_list_layout) {
            @Override
            public void convert(BaseViewHolder holder, Map<String, String> item) {
                int position = holder.getPosition();
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    holder.setText(R.id.tv_value, entry.getValue());
                }
                if (hospitalAdapter.getIsSelected().size() > 0 && hospitalAdapter.getIsSelected().get(position)) {
                    int colorid = getResources().getColor(R.color.detail_listitem_bg);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(
                            R.color.actionbar_color));
                } else {
                    int colorid = getResources().getColor(R.color.transparent);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(
                            R.color.gray_color_2));
                }
            }
        };
        lvCity.setAdapter(hospitalAdapter);
        lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Picking a hospital marks the row, stores its key, closes the popup and refreshes
                // the list in one step.
                hospitalAdapter.initSelectData();
                hospitalAdapter.getIsSelected().put(arg2, true);
                hospitalAdapter.notifyDataSetChanged();
                Map<String, String> m = hospitalAdapter.getItem(arg2);
                for (String mm : m.keySet()) {
                    selectedHospital = mm;
                    // The popup exists whenever this list is visible. Closing it also fires the
                    // dismiss listener, which resets the tab.
                    if (areaPop != null) {
                        areaPop.dismiss();
                        arrow_pic1.setImageResource(R.drawable.icon_arrow_down);
                        updateFragment();
                    }
                }
            }

        });
        // Width is the first value from Tools.getDisplay minus 40, matching the 20-pixel x offset
        // used when showing. Height is the list container's current height minus 150, so a
        // 1000-pixel container gives an 850-pixel popup. The final true makes the popup focusable.
        areaPop = new PopupWindow(contentView, Tools.getDisplay(getApplicationContext())[0] - 40, nurse_list_contain
                .getHeight() - 150, true);
        areaPop.setOutsideTouchable(true);
        // A non-null background lets outside touches and the back key dismiss the popup on older
        // platform versions.
        areaPop.setBackgroundDrawable(new PaintDrawable());
        areaPop.showAsDropDown(ll_layout, 20, 20);
        areaPop.update();
        // Runs however the popup closes (hospital pick, outside touch or back key) and undoes the
        // gray cover and the tab marking.
        areaPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Tools.myLog("...areaPop=" + areaPop.isShowing());
                vGrayCover.setVisibility(View.GONE);
                mainLine1.setVisibility(View.GONE);
                arrow_pic1.setImageResource(R.drawable.icon_arrow_down);
            }
        });
        switchTitle(id);
        // Cities are requested only here, so only the first showing of the area popup loads them.
        getOpenedCity();
    }

    /**
     * Booking needs a logged-in AVUser. Without one, the login screen opens instead.
     */
    private void toYuYueNurse() {
        if (AVUser.getCurrentUser() == null) {
            startActivity(new Intent(getApplicationContext(), LoginLevel2Activity.class));
        } else {
            startActivity(YuYueHospitalNurseActivity.createIntent(this));
        }
    }

    BaseCommonAdapter<Map<String, String>> generalCategoryAdapter;
    BaseCommonAdapter<Map<String, String>> detailCategoryAdapter;
    private PopupWindow categoryPop;
    ListView lvGeneral, lvDetail;
    List<Map<String, String>> generalDatas;
    List<Map<String, String>> detailDatas;
    List<Map<String, String>> detailDatasGender;
    List<Map<String, String>> detailDatasServiceLevel;

    /**
     * Builds the two-column category popup. The general column picks the filter kind and the
     * detail column picks its value. resid is the tab to mark as open.
     */
    private void initCategoryPopupWindow(int resid) {
        // 加载popup的布局
        View contentView = LayoutInflater.from(this).inflate(R.layout.windows_popupwindow_category, null);
        lvGeneral = (ListView) contentView.findViewById(R.id.lv_category_general);
        lvDetail = (ListView) contentView.findViewById(R.id.lv_category_detail);
        generalCategoryAdapter = new BaseCommonAdapter<Map<String, String>>(this, generalDatas,
                R.layout.item_popupwindow_general_text_list_layout) {
            @Override
            public void convert(BaseViewHolder holder, Map<String, String> item) {
                int position = holder.getPosition();
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    holder.setText(R.id.tv_value, entry.getValue());
                }
                if (generalCategoryAdapter.getIsSelected().size() > 0 && generalCategoryAdapter.getIsSelected().get(position)) {// 已被选中
                    int colorid = getResources().getColor(R.color.general_listitem_bg);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(
                            R.color.actionbar_color));
                    ((ImageView) holder.getView(R.id.iv_indicator)).setVisibility(View.VISIBLE);
                } else {// 未被选中
                    int colorid = getResources().getColor(R.color.transparent);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(
                            R.color.gray_color_2));
                    ((TextView) holder.getView(R.id.tv_value)).setCompoundDrawables(null, null, null, null);
                    ((ImageView) holder.getView(R.id.iv_indicator)).setVisibility(View.INVISIBLE);
                }
            }
        };
        // The catch-all row starts highlighted before the list is attached.
        generalCategoryAdapter.getIsSelected().put(0, true);
        generalCategoryAdapter.notifyDataSetChanged();
        lvGeneral.setAdapter(generalCategoryAdapter);
        lvGeneral.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The listener uses detailCategoryAdapter, which is assigned further down this
                // method. That is fine because no click can arrive before the method returns.
                generalCategoryAdapter.initSelectData();
                generalCategoryAdapter.getIsSelected().put(arg2, true);
                generalCategoryAdapter.notifyDataSetChanged();
                Map<String, String> m = generalCategoryAdapter.getItem(arg2);
                for (String mm : m.keySet()) {
                    selectedGeneralType = mm;
                    // The catch-all row resets both filters, restores the empty detail list,
                    // closes the popup and refreshes at once. Nulling selectedGeneralType
                    // afterwards means no later detail click is read under the catch-all kind.
                    if (mm.equals("buxian")) {
                        detailCategoryAdapter.updateAdapter(detailDatas);
                        categoryPop.dismiss();
                        arrow_pic2.setImageResource(R.drawable.icon_arrow_down);
                        selectedGender = -1;
                        selectedGeneralType = null;
                        selectedLevel = -1;
                        updateFragment();
                    }
                    // Gender and service level only swap the detail column's rows. Nothing is
                    // filtered until a detail row is clicked.
                    if (mm.equals("gender")) {
                        detailCategoryAdapter.updateAdapter(detailDatasGender);
                    }
                    if (mm.equals("serviceLevel")) {
                        detailCategoryAdapter.updateAdapter(detailDatasServiceLevel);
                    }
                }
            }

        });
        detailCategoryAdapter = new BaseCommonAdapter<Map<String, String>>(this, detailDatas,
                R.layout.item_popupwindow_detail_text_list_layout) {
            @Override
            public void convert(BaseViewHolder holder, Map<String, String> item) {
                int position = holder.getPosition();
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    holder.setText(R.id.tv_value, entry.getValue());
                }
                if (detailCategoryAdapter.getIsSelected().size() > 0 && detailCategoryAdapter.getIsSelected().get(position)) {// 已被选中
                    int colorid = getResources().getColor(R.color.detail_listitem_bg);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(
                            R.color.actionbar_color));
                } else {// 未被选中
                    int colorid = getResources().getColor(R.color.transparent);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(
                            R.color.gray_color_2));
                }
            }
        };
        lvDetail.setAdapter(detailCategoryAdapter);
        lvDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                detailCategoryAdapter.initSelectData();
                detailCategoryAdapter.getIsSelected().put(arg2, true);
                detailCategoryAdapter.notifyDataSetChanged();
                Map<String, String> m = detailCategoryAdapter.getItem(arg2);
                // Each detail row holds one entry, so this runs once. Its key is read according to
                // the general kind chosen earlier.
                for (Map.Entry<String, String> mm : m.entrySet()) {
                    if (categoryPop != null) {
                        if (("buxian").equals(selectedGeneralType)) {
                            selectedGender = -1;
                            selectedLevel = -1;
                        } else if (("gender").equals(selectedGeneralType)) {
                            // Only one filter is active at a time: choosing a gender clears the
                            // level. For example, row "2" gives selectedGender 2 and selectedLevel
                            // -1.
                            selectedGender = Integer.valueOf(mm.getKey());
                            selectedLevel = -1;
                        } else if (("serviceLevel").equals(selectedGeneralType)) {
                            try {
                                // The catch-all level row has key "", so valueOf throws and the
                                // level falls back to -1. Choosing a level clears the gender.
                                selectedLevel = Integer.valueOf(mm.getKey());
                            } catch (Exception e) {
                                selectedLevel = -1;
                            }
                            selectedGender = -1;
                        }
                        // Refreshes and closes even when selectedGeneralType matched no branch, in
                        // which case the filters stay as they were.
                        updateFragment();
                        categoryPop.dismiss();
                    }
                }

            }

        });
        // Same size and position as the area popup.
        categoryPop = new PopupWindow(contentView, Tools.getDisplay(getApplicationContext())[0] - 40,
                nurse_list_contain.getHeight() - 150, true);
        categoryPop.setOutsideTouchable(true);
        categoryPop.setBackgroundDrawable(new PaintDrawable());
        categoryPop.showAsDropDown(ll_layout, 20, 20);
        categoryPop.update();
        // This popup never shows the gray cover, so only the second tab's underline and arrow are
        // reset.
        categoryPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Tools.myLog("...categoryPop=" + categoryPop.isShowing());
                mainLine2.setVisibility(View.GONE);
                arrow_pic2.setImageResource(R.drawable.icon_arrow_down);

            }
        });
        switchTitle(resid);
    }

    /**
     * When true, both loaders fill sample rows locally and return without calling the cloud.
     */
    boolean isDebug = false;

    /**
     * Description:访问云端获取开通城市数据<br>
     */
    private void getOpenedCity() {
        if (isDebug) {
            // 装饰城市数据的集合
            if (openedCityDatas == null)
                openedCityDatas = new ArrayList<Map<String, String>>();
            // Adds five sample cities, marks the first one and loads its hospitals.
            for (int i = 0; i < 5; i++) {
                String provinceName = "武汉市" + i;
                String provinceId = "42100" + i;
                Map<String, String> mymap = new HashMap<String, String>();
                mymap.put(provinceId, provinceName);
                openedCityDatas.add(mymap);
            }
            if (openedCityDatas != null && openedCityDatas.size() > 0) {
                openedCityAdapter.notifyDataSetChanged();
                openedCityAdapter.initSelectData();
                openedCityAdapter.getIsSelected().put(0, true);// 默认选中
                openedCityAdapter.notifyDataSetChanged();
                for (String mm : openedCityDatas.get(0).keySet()) {
                    selectedOpenedCity = mm;
                    // 取得该城市的医院列表
                    getHospitalListByCity(selectedOpenedCity);

                }
            }
            return;
        }
        // The cloud function takes no parameters.
        Map<String, Object> params = new HashMap<String, Object>();
        Tools.myLog("getOpenedCity req params:" + params.toString());
        // The callback must run before the city column has rows. A failure only shows an error
        // dialog and leaves the list as it was.
        AVCloud.callFunctionInBackground("getOpenedCity", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                if (e != null) {// 异常
                    Tools.myLog("getOpenedCity  resp error:" + e.getMessage());
                    Tools.showErrorDialog(MainActivity2.this, "提示", e.getMessage());
                } else {
                    Tools.myLog("getOpenedCity resp normal:" + obj.toString());
                    // The result is read as a list of maps that carry cityName and cityId. Each
                    // one becomes a single-entry row keyed by the id.
                    List<Map<String, String>> list = (List<Map<String, String>>) obj;
                    // 装饰城市数据的集合
                    if (openedCityDatas == null)
                        openedCityDatas = new ArrayList<Map<String, String>>();
                    // Rows are appended to whatever openedCityDatas already holds.
                    for (Map<String, String> map : list) {
                        String cityName = map.get("cityName");
                        String cityId = map.get("cityId");
                        Map<String, String> mymap = new HashMap<String, String>();
                        mymap.put(cityId, cityName);
                        openedCityDatas.add(mymap);
                    }
                    // The first row is marked first, then replaced by the saved city if it appears
                    // in the list.
                    if (openedCityDatas != null && openedCityDatas.size() > 0) {
                        openedCityAdapter.notifyDataSetChanged();
                        openedCityAdapter.initSelectData();
                        openedCityAdapter.getIsSelected().put(0, true);// 默认选中
                        openedCityAdapter.notifyDataSetChanged();
                        boolean isCityFound = false;
                        for (int i = 0; i < openedCityDatas.size(); i++) {
                            Map<String, String> city = openedCityDatas.get(i);
                            for (String cityId : city.keySet()) {
                                String cityName = city.get(cityId);
                                // When the city saved in preferences is found, its row is
                                // highlighted and its hospitals are loaded.
                                if (cityId.equals(selectedOpenedCity)) {
                                    isCityFound = true;
                                    openedCityAdapter.initSelectData();
                                    openedCityAdapter.getIsSelected().put(i, true);// 默认选中
                                    selectedOpenedCity = cityId;
                                    // 取得该城市的医院列表
                                    getHospitalListByCity(selectedOpenedCity);
                                    // This break leaves only the inner loop over the row's single
                                    // key. The outer loop keeps scanning the remaining cities.
                                    break;
                                }
                            }
                        }
                        // 没有已存城市或不在开通城市中时, 取默认选中的第一个城市的医院列表
                        if (!isCityFound) {
                            for (String cityId : openedCityDatas.get(0).keySet()) {
                                selectedOpenedCity = cityId;
                                getHospitalListByCity(selectedOpenedCity);
                            }
                        }

                    }

                }
            }
        });
    }

    /**
     * Description:根据城市id访问云端获取该城市的医院数据<br>
     * 
     * @param cityId
     */
    private void getHospitalListByCity(String cityId) {
        // The debug branch loads six sample hospitals and clears the highlight. It adds no
        // catch-all row.
        if (isDebug) {
            // 装饰医院数据的集合
            if (hospitalDatas == null)
                hospitalDatas = new ArrayList<Map<String, String>>();
            hospitalDatas.clear();
            for (int i = 0; i < 6; i++) {
                String mCityName = "武汉医院" + i;
                String mCityId = "医院id" + i;
                Map<String, String> mymap = new HashMap<String, String>();
                mymap.put(mCityId, mCityName);
                hospitalDatas.add(mymap);
            }

            if (hospitalDatas != null && hospitalDatas.size() > 0) {
                hospitalAdapter.notifyDataSetChanged();
                hospitalAdapter.initSelectData();
                hospitalAdapter.notifyDataSetChanged();

            }
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // The only parameter sent is the city id.
        params.put("cityId", cityId);
        Tools.myLog("getHospitalListByCity req params:" + params.toString());
        AVCloud.callFunctionInBackground("getHospitalListByCity", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                if (e != null) {// 异常
                    Tools.myLog("getHospitalListByCity  resp error:" + e.getMessage());
                    Tools.showErrorDialog(MainActivity2.this, "提示", e.getMessage());
                } else {
                    Tools.myLog("getHospitalListByCity resp normal:" + obj.toString());
                    // 装饰医院数据的集合
                    if (hospitalDatas == null)
                        hospitalDatas = new ArrayList<Map<String, String>>();
                    // Cleared on every success, so switching cities replaces the hospital rows
                    // instead of appending to them.
                    hospitalDatas.clear();
                    // The catch-all row comes first with key "". Picking it sets selectedHospital
                    // to "".
                    Map<String, String> mm = new HashMap<String, String>();
                    mm.put("", "不限");
                    hospitalDatas.add(mm);

                    List<Map<String, String>> list = (List<Map<String, String>>) obj;
                    for (Map<String, String> map : list) {
                        // Each result map gives the id and the alias, and the alias is shown as
                        // the label.
                        String hospId = map.get("id");
                        String hospName = map.get("alias");
                        Map<String, String> mymap = new HashMap<String, String>();
                        mymap.put(hospId, hospName);
                        hospitalDatas.add(mymap);
                    }

                    hospitalAdapter.notifyDataSetChanged();
                    // Clears any highlight left from the previous city's list.
                    hospitalAdapter.initSelectData();
                    if (hospitalDatas != null && hospitalDatas.size() > 0) {
                        hospitalAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }

    /**
     * Reads the progress percentage and the APK path from each broadcast. It touches the dialog
     * views only after createDownloadProgressDialog has created them, since they are assigned
     * together with the dialog.
     */
    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 得到此次下载的进度
            int progress = intent.getIntExtra("currentProgress", 0);
            // 得到apk文件的保存路径
            apkFilePath = intent.getStringExtra("apkFilePath");
            Tools.myLog(">>>>>>>>>>>>main下载进度：" + progress);
            if (downloadProgressDialog != null) {
                // 更新ui操作
                tvTitle.setText("当前进度：" + progress + "%");
                pbProgress.setProgress(progress);
                // The install button appears once progress reaches 100.
                if (progress >= 100) {
                    tvinstall.setVisibility(View.VISIBLE);
                }
            }

        }

    };

    AlertDialog downloadProgressDialog;
    TextView tvTitle;
    ProgressBar pbProgress;
    TextView tvcancel;
    TextView tvinstall;
    String apkFilePath;

    /**
     * 
     * 创建一个自定义的下载进度对话框
     */
    public void createDownloadProgressDialog() {
        // Not cancelable, so only the cancel and install buttons act on it.
        downloadProgressDialog = new AlertDialog.Builder(this).create();
        downloadProgressDialog.setCancelable(false);
        // show() comes before setContentView because AlertDialog sets up its own content when
        // first shown. Setting the layout afterwards replaces that content.
        downloadProgressDialog.show();
        downloadProgressDialog.getWindow().setContentView(R.layout.activity_download_progress_layout);
        tvTitle = (TextView) downloadProgressDialog.getWindow().findViewById(R.id.tv_download_current_progress);
        pbProgress = (ProgressBar) downloadProgressDialog.getWindow().findViewById(R.id.pb_progress);
        tvcancel = (TextView) downloadProgressDialog.getWindow().findViewById(R.id.tv_download_cancel);
        tvinstall = (TextView) downloadProgressDialog.getWindow().findViewById(R.id.tv_download_install);
        tvcancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling the download closes the dialog and exits the whole application
                // through UserAppApplication.exit.
                if (downloadProgressDialog != null) {
                    downloadProgressDialog.dismiss();
                    UserAppApplication.exit();
                }
            }
        });
        tvinstall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the path from the most recent progress broadcast.
                installApk(apkFilePath);
            }
        });
    }

    boolean isFirstClick = true;

    /**
     * @Description:安装apk <br>
     * @param apkFilePath
     *            要安装的apk文件的路径
     */
    private void installApk(String apkFilePath) {

        Intent installAPKIntent = new Intent(Intent.ACTION_VIEW);

        // Prepare command
        String[] command = { "chmod", "644", apkFilePath };
        // The chmod process is started but not waited for. An IOException is only printed, and the
        // install intent is sent either way.
        ProcessBuilder builder = new ProcessBuilder(command);
        try {
            // Start the process
            builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File file = new File(apkFilePath);
        // The APK MIME type makes ACTION_VIEW resolve to the package installer.
        installAPKIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(installAPKIntent);

    }
}
