/*
 * Home-care main screen that shows a nurse list fragment under two drop-down filters: a location
 * filter and a category filter for gender or service level. The chosen filters live in fields, and
 * every change calls updateFragment, which swaps in a new MainFragment built from those fields.
 * updateFragment also runs in onStart and after an OK activity result. Each popup is built on the
 * first tap of its tab and reused after that. The location popup loads opened cities from a cloud
 * function, then the districts of the chosen city. The tapped city is saved to shared preferences,
 * and getExtra reads it back as the starting region the next time the screen is created.
 */
package com.melbevo.nursehome.userapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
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
import com.melbevo.nursehome.userapp.yuyue.YuYueNurseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 居家介护主页面
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Anchor view for both popups; each one drops down from it with a 20 px offset on both axes.
     */
    @ViewInject(R.id.ll_head_layout)
    private View ll_layout;
    @ViewInject(R.id.ll_yuyue_nurse)
    private View ll_yuyue_nurse;
    @ViewInject(R.id.actionbar)
    ActionBarView actionbarView;
    /**
     * Arrow of the location tab: up while its popup is open, down otherwise; the category tab uses
     * arrow_pic2 the same way.
     */
    @ViewInject(R.id.arrow_pic1)
    private ImageView arrow_pic1;
    @ViewInject(R.id.arrow_pic2)
    private ImageView arrow_pic2;
    /**
     * Underline of the location tab, visible only while its popup is open; mainLine2 does the same
     * for the category tab.
     */
    @ViewInject(R.id.main_line1)
    private View mainLine1;
    @ViewInject(R.id.main_line2)
    private View mainLine2;
    /**
     * Holds MainFragment; its height minus 150 also sets the height of each popup, read once when
     * that popup is first built.
     */
    @ViewInject(R.id.nurse_list_contain)
    private RelativeLayout nurse_list_contain;

    /**
     * Dimming layer shown on a location tab tap and hidden again by the area popup's dismiss
     * listener; the category popup never changes it.
     */
    @ViewInject(R.id.v_gray_cover)
    private View vGrayCover;

    /**
     * Read from the intent extra in getExtra (0 when absent) and passed unchanged to every
     * MainFragment that is built.
     */
    private int nurseTypeMark;

    /**
     * With no extra set, getExtra falls back to a nurseTypeMark of 0.
     */
    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        return i;
    }

    /**
     * The extra key must match the one getExtra reads, or the mark silently becomes 0.
     */
    public static Intent createIntent(Context context, int nurseTypeMark) {
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("nurseTypeMark", nurseTypeMark);
        return i;
    }


    /**
     * Order matters: sp must be set before getExtra reads the saved city, initView fills the
     * filter lists that the popups later bind to, and initFragment assigns fm, which
     * updateFragment in onStart needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = Tools.getSP(getApplicationContext());
        getExtra();
        initActionBar();
        initView();
        initFragment(savedInstanceState);
    }

    /**
     * If a city was saved by an earlier city tap, its id replaces the default region; an empty or
     * missing value keeps the default in selectedRegionId.
     */
    private void getExtra() {
        final Intent intent = getIntent();
        nurseTypeMark = intent.getIntExtra("nurseTypeMark", 0);
        cityId = sp.getString("currentCityId", "");
        if (!TextUtils.isEmpty(cityId)) {
            selectedRegionId = cityId;
        }
    }

    /**
     * Rebuilds the list each time the screen becomes visible, so returning from login or booking
     * shows fresh results with the current filters. On a fresh start this runs right after
     * initFragment, so the fragment added there is replaced by one with the same arguments.
     */
    @Override
    protected void onStart() {
        super.onStart();
        updateFragment();
    }

    /**
     * Assigned in initFragment and used by every later updateFragment call.
     */
    private FragmentManager fm;

    /**
     * Adds the first fragment only on a fresh start; after recreation the manager restores the
     * fragment tagged "MainFragment" by itself. commitAllowingStateLoss lets the transaction run
     * even after the state has been saved.
     */
    private void initFragment(Bundle savedInstanceState) {
        fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(
                            R.id.nurse_list_contain,
                            MainFragment.createFragment(selectedRegionId,
                                    selectedRegionName, selectedGender,
                                    selectedLevel, nurseTypeMark),
                            "MainFragment").commitAllowingStateLoss();
        }
    }

    /**
     * Always replaces the fragment and never reuses it, so the new fragment gets the current
     * region, name, gender, level and mark. It keeps the same tag as initFragment, so only one
     * "MainFragment" is in the container at a time.
     */
    private void updateFragment() {
        fm.beginTransaction()
                .replace(
                        R.id.nurse_list_contain,
                        MainFragment.createFragment(selectedRegionId,
                                selectedRegionName, selectedGender,
                                selectedLevel, nurseTypeMark),
                        "MainFragment").commitAllowingStateLoss();
    }

    /**
     * Builds only the in-memory data for the popups; no views are touched here. Every row is a map
     * with one entry: the key is the id or code that click handlers read, and the value is the
     * label shown.
     */
    private void initView() {

        // 声明并初始化弹出框数据源
        provinceDatas = new ArrayList<Map<String, String>>();

        // Filled with {cityId: cityName} rows by getOpenedCity once the area popup is first built.
        cityDatas = new ArrayList<Map<String, String>>();
        districtDatas = new ArrayList<Map<String, String>>();

        // Left column of the category popup. The keys "buxian", "gender" and "serviceLevel" are
        // the exact strings the left and right click handlers compare against.
        generalDatas = new ArrayList<Map<String, String>>();
        Map<String, String> buxianItem = new HashMap<String, String>();
        buxianItem.put("buxian", "不限");
        Map<String, String> genderItem = new HashMap<String, String>();
        genderItem.put("gender", "性别");
        Map<String, String> serviceLevelItem = new HashMap<String, String>();
        serviceLevelItem.put("serviceLevel", "服务等级");
        generalDatas.add(buxianItem);
        generalDatas.add(genderItem);
        generalDatas.add(serviceLevelItem);

        // Stays empty; the right column shows it until a category is picked, and again after "不限"
        // is picked.
        detailDatas = new ArrayList<Map<String, String>>();
        detailDatasGender = new ArrayList<Map<String, String>>();
        Map<String, String> anyGenderItem = new HashMap<String, String>();
        // Gender keys are parsed with Integer.valueOf in the detail click handler, so they must
        // stay numeric: "-1" means no filter, "1" and "2" are stored as selectedGender.
        anyGenderItem.put("-1", "不限");
        Map<String, String> maleItem = new HashMap<String, String>();
        maleItem.put("1", "男");
        Map<String, String> femaleItem = new HashMap<String, String>();
        femaleItem.put("2", "女");
        detailDatasGender.add(anyGenderItem);
        detailDatasGender.add(maleItem);
        detailDatasGender.add(femaleItem);

        List<ServiceLevelEntity> serviceLevelEntitys = Tools.getServiceLevel(MainActivity.this);
        detailDatasServiceLevel = new ArrayList<Map<String, String>>();
        Map<String, String> anyLevelItem = new HashMap<String, String>();
        // The empty key makes Integer.valueOf throw in the detail click handler, and the catch
        // there turns it into a level of -1, meaning no level filter.
        anyLevelItem.put("", "不限");
        detailDatasServiceLevel.add(anyLevelItem);
        // With no service levels available, the list holds only the "不限" row.
        if (serviceLevelEntitys != null) {
            for (ServiceLevelEntity entity : serviceLevelEntitys) {
                StringBuffer sb = new StringBuffer();
                // Entries with no level text are skipped. Otherwise, levelStr "A" with day fee 100
                // and night fee 120 gives the label "A(日班100元  夜班120元)", keyed by the level number
                // as a string, e.g. "3".
                if (!Tools.isStringNull(entity.getLevelStr())) {
                    sb.append(entity.getLevelStr() + "(日班" + entity.getDayUnitFee() + "元  夜班" + entity.getNightUnitFee() + "元)");
                    Map<String, String> levelItem = new HashMap<String, String>();
                    levelItem.put(entity.getLevelInt() + "", sb.toString());
                    detailDatasServiceLevel.add(levelItem);
                }
            }
        }
    }

    /**
     * Each adapter is created in its popup builder and stays null until that popup is first
     * opened. Its getIsSelected map, keyed by row position, drives the highlight in convert.
     */
    BaseCommonAdapter<Map<String, String>> provinceAdapter;
    BaseCommonAdapter<Map<String, String>> cityAdapter;
    BaseCommonAdapter<Map<String, String>> districtAdapter;
    BaseCommonAdapter<Map<String, String>> generalCategoryAdapter;
    BaseCommonAdapter<Map<String, String>> detailCategoryAdapter;
    List<Map<String, String>> provinceDatas;
    List<Map<String, String>> cityDatas;
    List<Map<String, String>> districtDatas;
    List<Map<String, String>> generalDatas;
    List<Map<String, String>> detailDatas;
    List<Map<String, String>> detailDatasGender;
    List<Map<String, String>> detailDatasServiceLevel;

    /**
     * Key of the last left-column row tapped in the category popup; it is set back to null when
     * "buxian" is picked.
     */
    private String selectedGeneralType;

    private String selectedProvince;
    /**
     * Set by a city tap or to the first loaded city; it only drives the district request, and the
     * region filter changes only when a district is tapped.
     */
    private String selectedCity;
    private String selectedDistrict;
    /**
     * Region used until a district is picked in the area popup: the saved city, else this default.
     */
    private String selectedRegionId = "420100";
    private String selectedRegionName;

    /**
     * -1 means no filter for gender or level. The detail handler keeps the two exclusive: choosing
     * one resets the other to -1.
     */
    private int selectedGender = -1;
    private int selectedLevel = -1;

    /**
     * Sets the centre title and the right and left icons; the clicks on right_layout and
     * left_layout are handled in onClick.
     */
    private void initActionBar() {
        final String title = getString(R.string.app_name);
        String center = "居家养老";
        actionbarView.setCenterView(center, null);
        actionbarView.setRightView("",
                getResources().getDrawable(R.drawable.icon_login_img));
        actionbarView.setLeftView("",
                getResources().getDrawable(R.drawable.back_click_selector));
    }

    @Override
    @OnClick(value = {R.id.left_layout, R.id.right_layout,
            R.id.ll_location_noline, R.id.ll_category_noline,
            R.id.ll_yuyue_nurse})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                startActivity(LoginActivity.createIntent(MainActivity.this));
                break;
            case R.id.ll_location_noline:
                // The cover is shown before either branch runs, so it also covers the screen while
                // the popup is first being built.
                vGrayCover.setVisibility(View.VISIBLE);
                if (areaPop != null) {
                    areaPop.showAsDropDown(ll_layout, 20, 20);
                    switchTitle(R.id.ll_location_noline);
                } else {
                    initAreaPopupWindow(R.id.ll_location_noline);
                }
                break;
            // Unlike the location tab, this tab leaves the gray cover hidden.
            case R.id.ll_category_noline:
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
            default:
                break;
        }
    }

    /**
     * Marks one tab as open, with its underline visible and its arrow up, and closes the other
     * one. Any other id leaves both tabs as they are.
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
            default:
                break;
        }
    }

    /**
     * The request code is ignored; any child that returns RESULT_OK triggers a rebuild with the
     * current filters.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                updateFragment();
                break;
            default:
                break;
        }
    }

    /**
     * Null until the first location tap, then kept and reused, so the lists and selections inside
     * it persist between openings.
     */
    private PopupWindow areaPop;
    ListView lvProvince;
    ListView lvCity;
    ListView lvDistrict;

    /**
     * Starts the opened-city request first; its callback fills the city list and marks row 0 after
     * the popup is built and shown, so the city column starts empty. The province column is hidden
     * and provinceDatas is never filled, so only the city and district columns are used.
     */
    private void initAreaPopupWindow(int resId) {
        getOpenedCity();
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.windows_popupwindow_area, null);
        lvProvince = (ListView) contentView.findViewById(R.id.lv_province);

        lvCity = (ListView) contentView.findViewById(R.id.lv_city);
        lvDistrict = (ListView) contentView.findViewById(R.id.lv_district);

        // 去掉省一级
        View parent_province = contentView.findViewById(R.id.ll_province);
        parent_province.setVisibility(View.GONE);


        lvProvince.setAdapter(provinceAdapter = new BaseCommonAdapter<Map<String, String>>(this, provinceDatas,
                R.layout.item_popupwindow_general_text_list_layout) {
            @Override
            public void convert(BaseViewHolder holder, Map<String, String> item) {
                // The loop copies the label of the row's single entry. The size check treats an
                // empty selection map as meaning nothing is selected, so no row is highlighted.
                int position = holder.getPosition();
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    holder.setText(R.id.tv_value, entry.getValue());
                }
                if (provinceAdapter.getIsSelected().size() > 0 && provinceAdapter.getIsSelected().get(position)) {
                    int colorid = getResources().getColor(R.color.general_listitem_bg);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(R.color.actionbar_color));
                    ((ImageView) holder.getView(R.id.iv_indicator)).setVisibility(View.VISIBLE);
                } else {
                    int colorid = getResources().getColor(R.color.transparent);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(R.color.gray_color_2));
                    ((ImageView) holder.getView(R.id.iv_indicator)).setVisibility(View.INVISIBLE);
                }
            }
        });

        lvProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Marks only the tapped row in the selection map and redraws; the province id is
                // stored but no filter uses it.
                provinceAdapter.initSelectData();
                provinceAdapter.getIsSelected().put(arg2, true);
                provinceAdapter.notifyDataSetChanged();
                Map<String, String> m = provinceAdapter.getItem(arg2);
                for (String key : m.keySet()) {
                    selectedProvince = key;
                }
            }
        });

        lvCity.setAdapter(cityAdapter = new BaseCommonAdapter<Map<String, String>>(this, cityDatas,
                R.layout.item_popupwindow_general_text_list_layout) {
            @Override
            public void convert(BaseViewHolder holder, Map<String, String> item) {

                int position = holder.getPosition();
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    holder.setText(R.id.tv_value, entry.getValue());
                }
                if (cityAdapter.getIsSelected().size() > 0 && cityAdapter.getIsSelected().get(position)) {
                    int colorid = getResources().getColor(R.color.detail_listitem_bg);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(R.color.actionbar_color));
                    ((ImageView) holder.getView(R.id.iv_indicator)).setVisibility(View.VISIBLE);
                } else {
                    int colorid = getResources().getColor(R.color.transparent);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(R.color.gray_color_2));
                    ((ImageView) holder.getView(R.id.iv_indicator)).setVisibility(View.INVISIBLE);
                }
            }
        });

        lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Tapping a city highlights it, loads its districts and saves both its name and id
                // to preferences. Because its key is the city id, m.get(selectedCity) returns the
                // city name.
                cityAdapter.initSelectData();
                cityAdapter.getIsSelected().put(arg2, true);
                cityAdapter.notifyDataSetChanged();
                Map<String, String> m = cityAdapter.getItem(arg2);
                for (String key : m.keySet()) {
                    selectedCity = key;
                    getDistrictByCity(key);
                    if (!TextUtils.isEmpty(selectedCity)) {
                        SharedPreferences sp = Tools.getSP(MainActivity.this.getApplicationContext());
                        // Two separate edits, each committed at once; getExtra reads
                        // "currentCityId" back when the screen is next created.
                        sp.edit().putString("currentCityName", m.get(selectedCity)).commit();
                        sp.edit().putString("currentCityId", selectedCity).commit();
                    }
                }
            }

        });

        // Same highlighting as the city column, except that district rows have no indicator icon.
        lvDistrict.setAdapter(districtAdapter = new BaseCommonAdapter<Map<String, String>>(this, districtDatas,
                R.layout.item_popupwindow_detail_text_list_layout) {
            @Override
            public void convert(BaseViewHolder holder, Map<String, String> item) {
                int position = holder.getPosition();
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    holder.setText(R.id.tv_value, entry.getValue());
                }
                if (districtAdapter.getIsSelected().size() > 0
                        && districtAdapter.getIsSelected().get(position)) {
                    int colorid = getResources().getColor(
                            R.color.detail_listitem_bg);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value))
                            .setTextColor(getResources().getColor(
                                    R.color.actionbar_color));
                } else {
                    int colorid = getResources().getColor(R.color.transparent);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value))
                            .setTextColor(getResources().getColor(
                                    R.color.gray_color_2));
                }
            }
        });
        lvDistrict.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // Picking a row closes the popup, which fires the dismiss listener, sets the
                // region to the row's key and rebuilds the list. Row 0 ("全市") is keyed by the city
                // id, so choosing it filters by the whole city.
                districtAdapter.initSelectData();
                districtAdapter.getIsSelected().put(arg2, true);
                districtAdapter.notifyDataSetChanged();
                Map<String, String> m = districtAdapter.getItem(arg2);

                for (Map.Entry<String, String> entry : m.entrySet()) {
                    if (areaPop != null) {
                        areaPop.dismiss();
                        arrow_pic1
                                .setImageResource(R.drawable.icon_arrow_down);
                        selectedRegionId = entry.getKey();
                        updateFragment();
                    }
                }
            }
        });
        // Width is the screen width minus 40, which with the 20 px x-offset leaves 20 px on each
        // side. The third argument makes the popup focusable.
        areaPop = new PopupWindow(contentView, Tools.getDisplay(getApplicationContext())[0] - 40,
                nurse_list_contain.getHeight() - 150, true);
        areaPop.setOutsideTouchable(true);
        // PopupWindow needs a background drawable so that outside touches can dismiss it; an empty
        // PaintDrawable serves for that.
        final Drawable d = new PaintDrawable();
        areaPop.setBackgroundDrawable(d);
        // Shown right away on creation; later taps re-show it from onClick instead of building it
        // again.
        areaPop.showAsDropDown(ll_layout, 20, 20);
        areaPop.update();
        // Any dismissal, by touch outside or by a district pick, resets the location tab
        // indicators and hides the gray cover again.
        areaPop.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                Tools.myLog("...areaPop.isShowing()=" + areaPop.isShowing());
                vGrayCover.setVisibility(View.GONE);
                mainLine1.setVisibility(View.GONE);
                arrow_pic1
                        .setImageResource(R.drawable.icon_arrow_down);
            }
        });
        // Called after showing so that the location tab reads as open.
        switchTitle(resId);
    }

    /**
     * Without a logged-in AVUser the tap opens the login screen, otherwise the booking screen.
     * Neither opens for a result, so any refresh on return comes from onStart.
     */
    private void toYuYueNurse() {
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser == null) {
            startActivity(new Intent(getApplicationContext(), LoginLevel2Activity.class));
        } else {
            startActivity(new Intent(getApplicationContext(), YuYueNurseActivity.class));
        }
    }

    /**
     * Builds the category popup: the left column picks a category and the right column lists its
     * values. The right column starts with the empty detailDatas.
     */
    private void initCategoryPopupWindow(int resId) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.windows_popupwindow_category, null);
        lvGeneral = (ListView) contentView.findViewById(R.id.lv_category_general);
        lvDetail = (ListView) contentView.findViewById(R.id.lv_category_detail);
        lvGeneral.setAdapter(generalCategoryAdapter = new BaseCommonAdapter<Map<String, String>>(this, generalDatas,
                R.layout.item_popupwindow_general_text_list_layout) {
            @Override
            public void convert(BaseViewHolder holder, Map<String, String> item) {
                int position = holder.getPosition();
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    holder.setText(R.id.tv_value, entry.getValue());
                }
                if (generalCategoryAdapter.getIsSelected().size() > 0 && generalCategoryAdapter.getIsSelected().get(position)) {
                    int colorid = getResources().getColor(R.color.general_listitem_bg);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(R.color.actionbar_color));

                    ((ImageView) holder.getView(R.id.iv_indicator)).setVisibility(View.VISIBLE);
                } else {
                    int colorid = getResources().getColor(R.color.transparent);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(R.color.gray_color_2));
                    ((TextView) holder.getView(R.id.tv_value)).setCompoundDrawables(null, null, null, null);
                    ((ImageView) holder.getView(R.id.iv_indicator)).setVisibility(View.INVISIBLE);
                }
            }
        });
        // Pre-selects row 0 ("不限") once, at creation; afterwards the selection persists because
        // the popup is reused.
        generalCategoryAdapter.getIsSelected().put(0, true);
        generalCategoryAdapter.notifyDataSetChanged();

        lvGeneral.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // detailCategoryAdapter is assigned further down in this method, but before any
                // row can be tapped. "buxian" applies at once, clearing both filters, closing the
                // popup and rebuilding the list. The other two keys only swap the data shown in
                // the right column.
                generalCategoryAdapter.initSelectData();
                generalCategoryAdapter.getIsSelected().put(arg2, true);
                generalCategoryAdapter.notifyDataSetChanged();
                Map<String, String> m = generalCategoryAdapter.getItem(arg2);
                for (String key : m.keySet()) {
                    selectedGeneralType = key;

                    // 不限
                    if (key.equals("buxian")) {
                        detailCategoryAdapter.updateAdapter(detailDatas);
                        categoryPop.dismiss();
                        arrow_pic2.setImageResource(R.drawable.icon_arrow_down);
                        selectedGender = -1;
                        // Cleared so that no category stays active after a full reset.
                        selectedGeneralType = null;
                        selectedLevel = -1;
                        updateFragment();
                    }

                    // 性别
                    if (key.equals("gender")) {
                        detailCategoryAdapter.updateAdapter(detailDatasGender);
                    }
                    // 服务等级
                    if (key.equals("serviceLevel")) {
                        detailCategoryAdapter.updateAdapter(detailDatasServiceLevel);
                    }
                }
            }
        });

        lvDetail.setAdapter(detailCategoryAdapter = new BaseCommonAdapter<Map<String, String>>(this, detailDatas,
                R.layout.item_popupwindow_detail_text_list_layout) {
            @Override
            public void convert(BaseViewHolder holder, Map<String, String> item) {
                int position = holder.getPosition();
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    holder.setText(R.id.tv_value, entry.getValue());
                }
                if (detailCategoryAdapter.getIsSelected().size() > 0 &&
                        detailCategoryAdapter.getIsSelected().get(position)) {
                    int colorid = getResources().getColor(R.color.detail_listitem_bg);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(R.color.actionbar_color));
                } else {
                    int colorid = getResources().getColor(R.color.transparent);
                    holder.getView(R.id.tv_value).setBackgroundColor(colorid);
                    ((TextView) holder.getView(R.id.tv_value)).setTextColor(getResources().getColor(R.color.gray_color_2));
                }
            }
        });
        lvDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // Tapping a value converts its key for the active category and rebuilds the list,
                // then closes the popup. For example, picking "女" gives selectedGender 2 and
                // selectedLevel -1, while picking the service-level "不限" row parses "" and falls
                // into the catch, giving -1.
                detailCategoryAdapter.initSelectData();
                detailCategoryAdapter.getIsSelected().put(arg2, true);
                detailCategoryAdapter.notifyDataSetChanged();
                Map<String, String> m = detailCategoryAdapter.getItem(arg2);

                for (Map.Entry<String, String> entry : m.entrySet()) {
                    if (categoryPop != null) {
                        if ("buxian".equals(selectedGeneralType)) {
                            selectedGender = -1;
                            selectedLevel = -1;
                        } else if ("gender".equals(selectedGeneralType)) {
                            selectedGender = Integer.valueOf(entry.getKey());
                            selectedLevel = -1;
                        } else if ("serviceLevel".equals(selectedGeneralType)) {
                            try {
                                // Non-numeric keys, including the empty one on the "不限" row, end
                                // up as -1.
                                selectedLevel = Integer.valueOf(entry.getKey());
                            } catch (Exception e) {
                                selectedLevel = -1;
                            }
                            selectedGender = -1;
                        }
                        // The list is rebuilt before the dismiss; the dismiss listener then resets
                        // the tab's underline and arrow.
                        updateFragment();
                        categoryPop.dismiss();
                    }
                }
            }
        });

        // Sized and positioned the same way as the area popup.
        categoryPop = new PopupWindow(contentView, Tools.getDisplay(getApplicationContext())[0] - 40,
                nurse_list_contain.getHeight() - 150, true);
        categoryPop.setOutsideTouchable(true);
        final Drawable d = new PaintDrawable();
        categoryPop.setBackgroundDrawable(d);
        categoryPop.showAsDropDown(ll_layout, 20, 20);
        categoryPop.update();
        categoryPop.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                Tools.myLog("...categoryPop=" + categoryPop.isShowing());
                mainLine2.setVisibility(View.GONE);
                arrow_pic2
                        .setImageResource(R.drawable.icon_arrow_down);
            }
        });
        switchTitle(resId);
    }

    private PopupWindow categoryPop;
    ListView lvGeneral;
    ListView lvDetail;
    AlertDialog downloadProgressDialog;
    ProgressBar pbProgress;
    TextView tvTitle;
    TextView tvinstall;
    TextView tvcancel;
    String apkFilePath;


    /**
     * True until the first successful district response, which also marks row 0 ("全市"); later
     * responses leave no district highlighted.
     */
    boolean isFirstClick = true;
    /**
     * Saved city id read in getExtra; an empty value leaves the default region in place.
     */
    private String cityId;
    /**
     * Assigned in onCreate before getExtra, which depends on it.
     */
    private SharedPreferences sp;

    /**
     * Runs the "getOpenedCity" cloud function in the background with no parameters. On success
     * each {cityName, cityId} record becomes a {cityId: cityName} row. If any rows come back, row
     * 0 is marked and its districts are loaded; unlike a tap, this does not save the city to
     * preferences. On failure the error message is shown in a dialog.
     */
    private void getOpenedCity() {
        Map<String, Object> params = new HashMap<String, Object>();

        Tools.myLog("getOpenedCity req params:" + params.toString());
        AVCloud.callFunctionInBackground("getOpenedCity", params,
                new FunctionCallback<Object>() {
                    @Override
                    public void done(Object obj, AVException e) {
                        if (e == null) {
                            Tools.myLog("getOpenedCity resp normal:" + obj.toString());
                            List<Map<String, String>> list = (List<Map<String, String>>) obj;
                            if (cityDatas == null) {
                                cityDatas = new ArrayList<Map<String, String>>();
                            }
                            // Cleared before refilling, so the rows always match the latest
                            // response.
                            cityDatas.clear();
                            for (Map<String, String> map : list) {
                                String cityName = map.get("cityName");
                                String cityId = map.get("cityId");

                                Map<String, String> mymap = new HashMap<String, String>();
                                mymap.put(cityId, cityName);
                                cityDatas.add(mymap);
                            }
                            // 初始化默认第一个被选中
                            if (cityDatas.size() > 0) {
                                // The adapter is notified of the new rows, then notified again
                                // after row 0 is marked as selected.
                                cityAdapter.notifyDataSetChanged();
                                cityAdapter.initSelectData();
                                cityAdapter.getIsSelected().put(0, true);
                                cityAdapter.notifyDataSetChanged();
                                for (String key : cityDatas.get(0).keySet()) {
                                    selectedCity = key;
                                    getDistrictByCity(key);

                                }
                            }

                        } else {
                            Tools.myLog("getOpenedCity  resp error:" + e.getMessage());
                            Tools.showErrorDialog(MainActivity.this, "提示", e.getMessage());
                        }
                    }
                });
    }

    /**
     * Runs the "getDistrictByCity" cloud function for one city. A "全市" row keyed by the city id
     * always comes first, followed by one {districtId: districtName} row per district. For
     * example, a city with 3 districts gives 4 rows. The whole list replaces the district column's
     * data through updateAdapter.
     */
    private void getDistrictByCity(final String cityId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cityId", cityId);
        Tools.myLog("getDistrictByCity req params" + params.toString());
        AVCloud.callFunctionInBackground("getDistrictByCity", params,
                new FunctionCallback<Object>() {
                    @Override
                    public void done(Object obj, AVException e) {
                        if (e == null) {
                            Tools.myLog("getDistrictByCity  resp normal:" + obj.toString());
                            List<Map<String, String>> list = (List<Map<String, String>>) obj;
                            if (districtDatas == null) {
                                districtDatas = new ArrayList<Map<String, String>>();
                            }
                            List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
                            Map<String, String> mm = new HashMap<String, String>();
                            mm.put(cityId, "全市");
                            mList.add(mm);
                            for (Map<String, String> map : list) {
                                String districtName = map.get("districtName");
                                String districtId = map.get("districtId");
                                Map<String, String> mymap = new HashMap<String, String>();
                                mymap.put(districtId, districtName);
                                mList.add(mymap);
                            }
                            districtAdapter.updateAdapter(mList);

                            if (isFirstClick) {
                                // Flipped on the first success whatever the count, so the
                                // auto-highlight happens at most once.
                                isFirstClick = !isFirstClick;
                                if (districtAdapter.getCount() > 0) {
                                    districtAdapter.getIsSelected().put(0, true);
                                    districtAdapter.notifyDataSetChanged();
                                }
                            }


                        } else {
                            // On failure the district column keeps its previous rows, and the
                            // error message is shown in a dialog.
                            Tools.myLog("getDistrictByCity  resp error:" + e.getMessage());
                            Tools.showErrorDialog(MainActivity.this, "提示", e.getMessage());

                        }
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        sp = Tools.getSP(getApplicationContext());
    }
}
