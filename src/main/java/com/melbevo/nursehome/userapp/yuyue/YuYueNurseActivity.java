/*
 * Lets the user build nurse booking rows and put them into the shopping cart. On start it reads
 * the saved city and fetches that city's per-level day and night fees through the AVCloud function
 * getFeeUnitByCity. The first successful load also fetches an eight-week calendar through
 * getCalendar, and its reply adds the first row. Each row is an inflated shift_item view whose
 * integer tag is the key for its OrderDetailEntity in orderDetailMap and for its price button in
 * mapButton; listeners inside the row write into that entity. Submitting runs a start-before-end
 * hour check, then a completeness check that can drop rows, then duplicate removal, and finally
 * saves each remaining entity through DBUtils and opens the cart.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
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
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.SelectedCityActivity;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.entity.NurseScheduleShift;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.entity.ServiceLevelEntity;
import com.melbevo.nursehome.userapp.entity.ShoppingEntity;
import com.melbevo.nursehome.userapp.inter.Constants;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.PopWindowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 预约护士
 */
@ContentView(R.layout.activity_yuyue_nurse)
public class YuYueNurseActivity extends BaseActivity {

    @ViewInject(R.id.actionBarTitle)
    private TextView actionBarTitle;

    @ViewInject(R.id.actionBarRight)
    private ImageButton actionBarRight;

    /**
     * The add-row control. The fee callback enables it only when the city returned levels and
     * disables it otherwise, so no row can be added without prices.
     */
    @ViewInject(R.id.add_order_view)
    private LinearLayout addOrderView;

    @ViewInject(R.id.add_shopping_cart_btn)
    private Button addShoppingCartBtn;

    // 打包订单集合
    private ArrayList<NurseScheduleShift> mShiftList;

    // 包含有View(自增) OrderDetailEntity
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, OrderDetailEntity> orderDetailMap = new HashMap<Integer, OrderDetailEntity>();
    /**
     * Holds the current city name and id, read in initCityData and onActivityResult, and receives
     * the joined city list from list2SP.
     */
    private SharedPreferences sp;

    @ViewInject(R.id.yuyue_city_spinner)
    private Button yuyue_city_spinner;

    /**
     * Static, so every instance of this activity shares it; within this class only sort and
     * list2SP use it.
     */
    public static ArrayList<String> cityNameList = new ArrayList<String>(); // 所有城市名称集合
    /**
     * Keyed by city id with the city name as value, because getCityIdByCityName returns the key
     * whose value matches a name.
     */
    public static HashMap<String, String> cityMap = new HashMap<String, String>();// 所有城市集合

    private String cityName;
    private String cityId;
    /**
     * Last shift type chosen in any row. Each row's radio listener overwrites it and then copies
     * it into its own entity.
     */
    private String shiftType = "白班";

    @ViewInject(R.id.ll_add_shift_time_price)
    private LinearLayout shiftsView;
    /**
     * Next row key. addShiftView passes the current value to initSpinner and then increments it,
     * so keys run 0, 1, 2 and the key of a deleted row is never used again.
     */
    private int index = 0;

    /**
     * Fee levels from the last fetch. Each callback starts a new list here, then filters and sorts
     * it before getPriceList reads it.
     */
    private List<ServiceLevelEntity> entitys;
    /**
     * Maps a level number to its day fee as text, built by float concatenation, so a fee of 150 is
     * stored as "150.0". nightPriceMap below holds the night fees the same way.
     */
    private Map<Integer, String> dayPriceMap = new HashMap<Integer, String>();
    private Map<Integer, String> nightPriceMap = new HashMap<Integer, String>();

    /**
     * Night-shift hour bounds from the stored system parameters; together with dayMax and dayMin
     * they fix the hour choices.
     */
    private int nightmax, nightMin;

    private ArrayList<String> dayTimeList = new ArrayList<String>();
    private ArrayList<String> nightTimeList = new ArrayList<String>();

    /**
     * A single dialog that showProgressDialog creates on its first call and reuses after that.
     */
    private ProgressDialog progressDialog;
    /**
     * The level last chosen; a new row starts with it. changePriceText prices each row by the
     * row's own level.
     */
    private int currentLevel = 1;
    /**
     * Name that setData stores with currentLevel into each row; only the level chooser changes it.
     */
    private String currentLevelStr = "一级护工";
    /**
     * Chooser labels, one for each entry of serviceLevelList and in the same order, so a list
     * position means the same level in both lists.
     */
    private List<String> serviceLevelStr;
    /**
     * 1 until the first successful fee load. getPriceList then sets it to 2 and fetches the
     * calendar; every later load only refreshes row prices, so each activity instance fetches the
     * calendar and adds its first row once.
     */
    private int flag = 1;
    private List<ServiceLevelEntity> serviceLevelList;
    /**
     * Maps a row key to that row's price button. addShiftView fills it before initSpinner runs,
     * and deleting a row leaves the entry in place.
     */
    private HashMap<Integer, Button> mapButton = new HashMap<Integer, Button>();
    /**
     * Keys of incomplete rows, refilled by checkedOrderIsInputFull and read when the user chooses
     * to drop them.
     */
    private ArrayList<Integer> notFullOrderList = new ArrayList<Integer>();
    /**
     * Inclusive day-shift hour bounds from the system parameters.
     */
    private int dayMax, dayMin;

    /**
     * Prepares everything that does not depend on the city; the fee fetch starts in onStart, which
     * runs next.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = Tools.getSP(getApplicationContext());
        showProgressDialog(this);
        initActionBar();
        // The hour lists must exist before the first row is built, and that happens only after two
        // network replies.
        initTimeData();

    }

    /**
     * Runs each time the activity returns to the foreground, including after the week or city
     * picker closes, so the fees are fetched again every time; once flag is 2 that only reprices
     * the rows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        showProgressDialog(this);
        initCityData();
    }

    /**
     * Builds hour labels from inclusive bounds. For example, dayMin 8 and dayMax 20 give 13
     * entries, "8:00" through "20:00"; setSpinner later parses the number before the colon back
     * out. The four keys are cast to Integer from the stored parameter map.
     */
    private void initTimeData() {
        Map<String, Object> readSysParam = Tools.readSysParam(
                getApplicationContext(), Tools.preferenceName, Tools.keySystemParam);
        dayMax = (Integer) readSysParam.get("daymax");
        dayMin = (Integer) readSysParam.get("daymin");
        nightmax = (Integer) readSysParam.get("nightmax");
        nightMin = (Integer) readSysParam.get("nightmin");

        dayTimeList = new ArrayList<String>();
        for (int i = dayMin; i <= dayMax; i++) {
            dayTimeList.add(i + ":00");
        }

        nightTimeList = new ArrayList<String>();
        for (int i = nightMin; i <= nightmax; i++) {
            nightTimeList.add(i + ":00");
        }
    }

    /**
     * Reads the city saved in preferences, shows its name and starts the fee request for its id.
     */
    private void initCityData() {
        cityName = sp.getString("currentCityName", "");
        cityId = sp.getString("currentCityId", "");
        yuyue_city_spinner.setText(cityName);
        getServiceLevelByCityId(cityId);
    }

    /**
     * Requests the fee table for cityId. The callback always dismisses the progress dialog and
     * starts a new empty entitys. A non-empty "lv" list becomes one ServiceLevelEntity per item,
     * and getPriceList receives the filtered, sorted list. An empty or absent list shows a
     * warning, disables adding rows and clears the price data, and changePriceText then sets every
     * row's fee to 0. On an AVException the callback only logs, so the old price maps stay in
     * place.
     */
    private void getServiceLevelByCityId(final String cityId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cityId", cityId);
        Tools.myLog("...request ---> getFeeUnitByCity : params = "
                + params.toString());
        AVCloud.callFunctionInBackground(
                "getFeeUnitByCity",
                params,
                new FunctionCallback<Object>() {
                    @Override
                    public void done(Object obj, AVException e) {
                        dismissProgressDialog();
                        entitys = new ArrayList<ServiceLevelEntity>();
                        if (e == null) {
                            Tools.myLog("...response---> getFeeUnitByCity : result = "
                                    + obj);
                            // The result is read as a map whose "lv" entry is a list of maps with
                            // the keys level, des, feeDay and feeNight.
                            ArrayList<HashMap<String, Object>> listLv = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) obj)
                                    .get("lv");

                            if (listLv != null && listLv.size() > 0) {
                                // Enables adding rows again after an earlier city with no fee data
                                // had disabled it.
                                addOrderView.setClickable(true);
                                for (int i = 0; i < listLv.size(); i++) {
                                    ServiceLevelEntity entity = new ServiceLevelEntity();
                                    HashMap<String, Object> mapLv = listLv.get(i);
                                    entity.setLevelInt(Integer.valueOf("" + mapLv.get("level")));
                                    entity.setLevelStr(String.valueOf(mapLv.get("des")));
                                    entity.setDayUnitFee(Float.valueOf(mapLv.get("feeDay").toString()));
                                    entity.setNightUnitFee(Float.valueOf(mapLv.get("feeNight").toString()));
                                    entitys.add(entity);
                                }
                                // Duplicates must be removed before sorting.
                                // chooseNurseServiceLevel reads the level at the chosen position,
                                // so the chooser lists the levels in this sorted order.
                                entitys = removeRepeatElement(entitys);
                                // Sorts by ServiceLevelEntity's natural ordering.
                                Collections.sort(entitys);
                                getPriceList();
                            } else {
                                Tools.showErrorDialog(YuYueNurseActivity.this, "提示", "该城市费用信息异常, 请稍后再试");
                                addOrderView.setClickable(false);
                                if (entitys != null)
                                    entitys.clear();
                                if (serviceLevelStr != null)
                                    serviceLevelStr.clear();
                                if (serviceLevelList != null)
                                    serviceLevelList.clear();
                                if (nightPriceMap != null)
                                    nightPriceMap.clear();
                                if (dayPriceMap != null)
                                    dayPriceMap.clear();
                                // With the maps empty, this clears every row's price text and sets
                                // its fee to 0.
                                changePriceText();
                            }
                        } else {
                            Tools.myLog("...getServiceLevelByCityId:e.getMessage()="
                                    + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Turns entitys into the two price maps and the parallel lists serviceLevelStr and
     * serviceLevelList. Entries with an empty description are skipped in all four, so the two
     * lists stay aligned. A level with day fee 150, night fee 200 and description "一级护工" yields
     * the label "一级护工 (日班150.0元    夜班200.0元)". New maps replace the old ones, so a level missing
     * from this fetch has no price afterward and its rows get fee 0.
     */
    @SuppressLint("UseSparseArrays")
    private void getPriceList() {
    	
    	serviceLevelList = new ArrayList<ServiceLevelEntity>();
    	
        dayPriceMap = new HashMap<Integer, String>();
        nightPriceMap = new HashMap<Integer, String>();
        serviceLevelStr = new ArrayList<String>();

        for (ServiceLevelEntity entity : entitys) {
            if (!TextUtils.isEmpty(entity.getLevelStr())) {
                dayPriceMap.put(entity.getLevelInt(), entity.getDayUnitFee()
                        + "");
                nightPriceMap.put(entity.getLevelInt(),
                        entity.getNightUnitFee() + "");

                String str = entity.getLevelStr() + " (日班"
                        + entity.getDayUnitFee() + "元    夜班"
                        + entity.getNightUnitFee() + "元)";

                serviceLevelStr.add(str);
                serviceLevelList.add(entity);
            }
        }

        // On the first load it fetches eight weeks of calendar, and that callback adds the first
        // row. Later loads reprice the existing rows from the new maps.
        if (flag == 1) {
            flag = 2;
            getCalendar(8);
        } else {
            changePriceText();
        }
    }

    /**
     * Hides the cart button in the action bar; the button still carries the cart icon.
     */
    private void initActionBar() {
        actionBarTitle.setText(getString(R.string.yuyue_nurse));
        actionBarRight.setVisibility(View.INVISIBLE);
        actionBarRight.setImageResource(R.drawable.icon_shopping_cart);
    }

    /**
     * 点击+,增加日班和夜班数据
     */
    private void addShiftView() {
        // Builds one row. The same index value serves as the view tag, the mapButton key, the
        // orderDetailMap key and the request code sent to the week picker, and that is how
        // onActivityResult, changePriceText and the delete dialog find the row again.
        // changePriceText runs before initSpinner creates this row's entity, so here it refreshes
        // only earlier rows.
        View view = View.inflate(getApplicationContext(), R.layout.shift_item,
                null);
        view.setTag(index);

        Button weekSpinner1 = (Button) view.findViewById(R.id.yuyue_week_btn1);
        Button weekSpinner2 = (Button) view.findViewById(R.id.yuyue_week_btn2);

        Spinner hourSpinner1 = (Spinner) view
                .findViewById(R.id.yuyue_hour_spinner1);
        Spinner hourSpinner2 = (Spinner) view
                .findViewById(R.id.yuyue_hour_spinner2);
        Button priceSpinner = (Button) view
                .findViewById(R.id.yuyue_price_spinner1);
        RadioGroup group2 = (RadioGroup) view.findViewById(R.id.radio_group2);
        mapButton.put(index, priceSpinner);

        changePriceText();

        initSpinner(weekSpinner1, weekSpinner2, hourSpinner1, hourSpinner2,
                priceSpinner, group2, index++);

        // Closes the progress dialog; for the first row this ends the wait that began in onCreate.
        dismissProgressDialog();

        // The view is added only after initSpinner has run, so during initSpinner the row is not
        // yet one of shiftsView's children and changePriceText cannot reach it.
        shiftsView.addView(view);
        // 注册长按删除事件
        weekSpinner1.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDialog(view);
                return false;
            }
        });
        // Each child gets the same delete prompt as the row, because the children receive the long
        // press themselves. These listeners return false and leave the press unconsumed; only the
        // row's own listener returns true.
        weekSpinner2.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDialog(view);
                return false;
            }
        });
        hourSpinner1.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDialog(view);
                return false;
            }
        });
        hourSpinner2.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDialog(view);
                return false;
            }
        });
        priceSpinner.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDialog(view);
                return false;
            }
        });
        group2.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDialog(view);
                return false;
            }
        });
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDialog(view);
                return true;
            }
        });
    }

    /**
     * 删除订单
     * 
     * @param v
     */
    public void showDeleteDialog(final View v) {
        // Asks before removing a row. On confirm the view leaves shiftsView and its entity leaves
        // orderDetailMap, so submission and repricing skip the row. Its button stays in mapButton,
        // but changePriceText reaches only keys still present in orderDetailMap.
        AlertDialog.Builder builder = new AlertDialog.Builder(YuYueNurseActivity.this);
        builder.setMessage("是否确定删除订单");
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tag is the row key set in addShiftView.
                int position = (Integer) v.getTag();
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
     * Connects one row to a new OrderDetailEntity stored under index. The week button opens
     * WeekSelectActivity with index as its request code. Both hour spinners start with the day
     * hours, and setData applies currentLevel with its day fee. At the end the day button is
     * checked; when that changes the selection, the radio listener sets the work type and the
     * price text.
     */
    private void initSpinner(Button weekSpinner1, Button weekSpinner2,
            Spinner hourSpinner1, Spinner hourSpinner2, Button priceSpinner,
            RadioGroup group2, int index) {
        final int requestCode = index; // 区分每个subview

        // 本条目的信息对象
        final OrderDetailEntity orderDetailEntity = new OrderDetailEntity();
        // The entity goes into the map at once, so every listener below and setData work on the
        // object stored under this key.
        orderDetailMap.put(requestCode, orderDetailEntity);

        // 设置时间
        if (mShiftList != null && mShiftList.size() != 0) {
            // A new row starts on the first calendar week. Its label joins the start and end month
            // and day through the date_to_date string and adds that week's day count.
            NurseScheduleShift mNurseScheduleShift = mShiftList.get(0);
            String startDate = mNurseScheduleShift
                    .getMonth(mNurseScheduleShift.getStart())
                    + "月"
                    + mNurseScheduleShift.getDayOfMonth(mNurseScheduleShift
                            .getStart()) + "日";
            String endDate = mNurseScheduleShift.getMonth(mNurseScheduleShift
                    .getEnd())
                    + "月"
                    + mNurseScheduleShift.getDayOfMonth(mNurseScheduleShift
                            .getEnd()) + "日";
            String dataText = getString(R.string.date_to_date, startDate,
                    endDate)
                    + "(本周" + mNurseScheduleShift.getDays() + "天)";
            weekSpinner1.setText(dataText);
            weekSpinner2.setText(dataText);
            orderDetailEntity.setStartDate(mNurseScheduleShift.getStart());
            orderDetailEntity.setEndDate(mNurseScheduleShift.getEnd());
            orderDetailMap.put(requestCode, orderDetailEntity);
        }

        weekSpinner1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(
                        WeekSelectActivity.createIntent(
                                getApplicationContext(), mShiftList),
                        requestCode);
            }
        });

        // The start spinner stays at position 0 and the end spinner moves to position 1, so a new
        // day row ends one hour after it starts, for example 8 to 9 with dayMin 8.
        setSpinner(hourSpinner1, dayTimeList, orderDetailEntity, requestCode,
                0);
        setSpinner(hourSpinner2, dayTimeList, orderDetailEntity, requestCode,
                1);

        // The level chooser receives the serviceLevelStr that is current when the button is
        // clicked and the entity then stored under this key.
        priceSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseNurseServiceLevel(priceSpinner, serviceLevelStr,
                        orderDetailMap.get(requestCode), requestCode);
            }
        });

        // 设置护士等级和费用
        setData(orderDetailMap.get(requestCode), dayPriceMap, requestCode);

        // Switching the shift type gives both hour spinners that type's hour list, which puts
        // their selections back at the first and second entry, and shows the price of the row's
        // own level from the matching map. The entity then takes the new work type, and
        // changePriceText recomputes the fees, so feeUnit follows the shift type.
        group2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.day_work_btn:
                    shiftType = "白班";
                    ((RadioButton) group2.findViewById(R.id.day_work_btn))
                            .setTextColor(Color.WHITE);
                    ((RadioButton) group2.findViewById(R.id.night_work_btn))
                            .setTextColor(Color.rgb(0, 156, 131));

                    setSpinner(hourSpinner1, dayTimeList, orderDetailEntity,
                            requestCode, 0);
                    setSpinner(hourSpinner2, dayTimeList, orderDetailEntity,
                            requestCode, 1);

                    // dayPriceMap > key 是等级; the row keeps its own level
                    priceSpinner
                            .setText(dayPriceMap.get(orderDetailEntity.getServiceLevel()));

                    break;
                case R.id.night_work_btn:
                    shiftType = "晚班";
                    ((RadioButton) group2.findViewById(R.id.night_work_btn))
                            .setTextColor(Color.WHITE);
                    ((RadioButton) group2.findViewById(R.id.day_work_btn))
                            .setTextColor(Color.rgb(0, 156, 131));

                    setSpinner(hourSpinner1, nightTimeList, orderDetailEntity,
                            requestCode, 0);
                    setSpinner(hourSpinner2, nightTimeList, orderDetailEntity,
                            requestCode, 1);

                    // The night branch mirrors the day branch with nightTimeList and
                    // nightPriceMap.
                    priceSpinner
                            .setText(nightPriceMap.get(orderDetailEntity.getServiceLevel()));
                    break;
                default:
                    break;
                }
                // shiftType was set just above in the matching case; for any other id it keeps the
                // last value chosen in any row.
                orderDetailEntity.setWorkType(shiftType);
                orderDetailMap.put(requestCode, orderDetailEntity);
                // 设置费用: the row's own level at the new shift's price
                changePriceText();
            }
        });
        // 默认选中日班
        group2.check(R.id.day_work_btn);
    }

    /**
     * Applies currentLevel and currentLevelStr to the entity and sets feeUnit to the map's entry
     * for that level when one exists; with an empty map or no entry the fee keeps its old value.
     * The Integer key is unboxed for the comparison with the int level, so values are compared.
     * initSpinner passes the day map, and chooseNurseServiceLevel passes the map for the row's
     * work type.
     */
    private void setData(OrderDetailEntity orderDetailEntity,
            Map<Integer, String> dayPriceMap, int requestCode) {
        if (dayPriceMap != null && dayPriceMap.size() > 0) {
            Iterator<Entry<Integer, String>> iterator = dayPriceMap.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Entry<Integer, String> next = iterator.next();
                Integer key = next.getKey();
                if (key == currentLevel) {
                    orderDetailEntity.setFeeUnit(Float.parseFloat(next
                            .getValue()));
                }
            }
        }
        orderDetailEntity.setServiceLevel(currentLevel);
        orderDetailEntity.setServiceLevelName(currentLevelStr);
        orderDetailMap.put(requestCode, orderDetailEntity);
    }

    /**
     * Gives the spinner a fresh adapter over list and a listener that writes the selected item
     * into the entity: mark 0 sets the start hour, mark 1 the end hour, and mark 2 the fee, level
     * and level name. For hours the text before the colon is parsed, so "14:00" becomes 14. For
     * mark 2 the list must run parallel to serviceLevelList, because the level comes from
     * serviceLevelList at the same position.
     */
    private void setSpinner(Spinner spinner, final List<String> list,
            final OrderDetailEntity orderDetailEntity, final int requestCode,
            final int mark) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item_transparent, list);
        adapter.setDropDownViewResource(R.layout.spinner_item_white);
        spinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The end spinner starts one entry after the start spinner, so the default hours pass the
        // end-after-start check.
        if (mark == 1) {
            spinner.setSelection(1);
        }
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                if (mark == 0) { // 开始时刻
                    String startTimeStr = adapter.getItem(position).substring(0,
                            adapter.getItem(position).indexOf(":"));
                    orderDetailEntity.setStartTime(Integer
                            .parseInt(startTimeStr));
                } else if (mark == 1) { // 结束时刻
                    String endTimeStr = adapter.getItem(position).substring(0,
                            adapter.getItem(position).indexOf(":"));
                    orderDetailEntity.setEndTime(Integer.parseInt(endTimeStr));
                } else if (mark == 2) { // 护士等级、费用
                    String priceStr = adapter.getItem(position);
                    orderDetailEntity.setFeeUnit(Float.parseFloat(priceStr));

                    orderDetailEntity.setServiceLevel(serviceLevelList
                            .get(position).getLevelInt());
                    orderDetailEntity.setServiceLevelName(serviceLevelList
                            .get(position).getLevelStr());
                }
                orderDetailMap.put(requestCode, orderDetailEntity);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Handles results from both pickers. A null Intent, as when a picker closes without a result,
     * changes nothing, and resultCode is not checked. For a row, one returned shift fills both
     * week buttons with the same text and supplies both dates. Two shifts split the range: the
     * first gives the first button and the start date, the second gives the second button and the
     * end date, and its label shows its name instead of a day count. A list of any other size
     * leaves the row unchanged.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null)
            return;
        // YUYUENURSEREQUESTCODE is the city picker. Every other request code is a row key set in initSpinner.
        if (requestCode == Constants.YUYUENURSEREQUESTCODE) {
            // Reads the saved city again instead of the returned Intent, then fetches fees again;
            // rows keep their levels, and getPriceList reprices them from the new maps.
            cityName = sp.getString("currentCityName", "");
            cityId = sp.getString("currentCityId", "");
            yuyue_city_spinner.setText(cityName);
            getServiceLevelByCityId(cityId);
        } else {
            ArrayList<NurseScheduleShift> mList = (ArrayList<NurseScheduleShift>) data
                    .getSerializableExtra("NurseScheduleShiftList");

            // 获取选择的开始和结束日期
            View v = null;
            // Scans the visible rows for the one whose tag equals requestCode. If that row was
            // deleted in the meantime, nothing matches and the result is dropped.
            for (int i = 0; i < shiftsView.getChildCount(); i++) {
                v = shiftsView.getChildAt(i);
                int tag = (Integer) v.getTag();
                if (tag == requestCode) {
                    OrderDetailEntity orderDetailEntity = orderDetailMap
                            .get(requestCode);
                    View childAt = shiftsView.getChildAt(i);
                    Button weekSpinner1 = (Button) childAt
                            .findViewById(R.id.yuyue_week_btn1);
                    Button weekSpinner2 = (Button) childAt
                            .findViewById(R.id.yuyue_week_btn2);
                    if (mList.size() == 1) {
                        NurseScheduleShift mNurseScheduleShift = mList.get(0);
                        String startDate = mNurseScheduleShift
                                .getMonth(mNurseScheduleShift.getStart())
                                + "月"
                                + mNurseScheduleShift
                                        .getDayOfMonth(mNurseScheduleShift
                                                .getStart()) + "日";
                        String endDate = mNurseScheduleShift
                                .getMonth(mNurseScheduleShift.getEnd())
                                + "月"
                                + mNurseScheduleShift
                                        .getDayOfMonth(mNurseScheduleShift
                                                .getEnd()) + "日";
                        String dataText = getString(R.string.date_to_date,
                                startDate, endDate)
                                + "(本周"
                                + mNurseScheduleShift.getDays() + "天)";
                        weekSpinner1.setText(dataText);
                        weekSpinner2.setText(dataText);
                        orderDetailEntity.setStartDate(mNurseScheduleShift
                                .getStart());
                        orderDetailEntity.setEndDate(mNurseScheduleShift
                                .getEnd());
                    } else if (mList.size() == 2) {
                        NurseScheduleShift mNurseScheduleShift1 = mList.get(0);
                        NurseScheduleShift mNurseScheduleShift2 = mList.get(1);
                        String startDate = mNurseScheduleShift1
                                .getMonth(mNurseScheduleShift1.getStart())
                                + "月"
                                + mNurseScheduleShift1
                                        .getDayOfMonth(mNurseScheduleShift1
                                                .getStart()) + "日";

                        String endDate = mNurseScheduleShift1
                                .getMonth(mNurseScheduleShift1.getEnd())
                                + "月"
                                + mNurseScheduleShift1
                                        .getDayOfMonth(mNurseScheduleShift1
                                                .getEnd()) + "日";

                        String dataText1 = getString(R.string.date_to_date,
                                startDate, endDate)
                                + "(本周"
                                + mNurseScheduleShift1.getDays() + "天)";

                        weekSpinner1.setText(dataText1);

                        orderDetailEntity.setStartDate(mNurseScheduleShift1
                                .getStart());

                        startDate = mNurseScheduleShift2
                                .getMonth(mNurseScheduleShift2.getStart())
                                + "月"
                                + mNurseScheduleShift2
                                        .getDayOfMonth(mNurseScheduleShift2
                                                .getStart()) + "日";
                        endDate = mNurseScheduleShift2
                                .getMonth(mNurseScheduleShift2.getEnd())
                                + "月"
                                + mNurseScheduleShift2
                                        .getDayOfMonth(mNurseScheduleShift2
                                                .getEnd()) + "日";
                        String dataText2 = getString(R.string.date_to_date,
                                startDate, endDate)
                                + "("
                                + mNurseScheduleShift2.getName() + ")";

                        weekSpinner2.setText(dataText2);

                        orderDetailEntity.setEndDate(mNurseScheduleShift2
                                .getEnd());
                    }
                    orderDetailMap.put(requestCode, orderDetailEntity);
                }
            }
        }
    }

    @OnClick({ R.id.actionBarLeft, R.id.actionBarRight,
            R.id.yuyue_city_spinner, R.id.add_order_view,
            R.id.add_shopping_cart_btn })
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.actionBarLeft:
            finish();
            break;
        case R.id.actionBarRight:
            // Opens the cart with 0 as its argument; a successful submit makes the same call.
            Intent i = ShoppingCartActivity.createIntent(
                    getApplicationContext(), 0);
            startActivity(i);
            break;
        case R.id.yuyue_city_spinner:
            // Opens the city picker with the request code that onActivityResult treats as a city
            // change.
            startActivityForResult(new Intent(getApplicationContext(),
                    SelectedCityActivity.class), Constants.YUYUENURSEREQUESTCODE);
            break;
        case R.id.add_order_view: // 点击订单+
            addShiftView();
            break;
        case R.id.add_shopping_cart_btn: // 点击提交订单
            // Submitting starts the check chain: hour order, then completeness, then duplicates,
            // then saving.
            checkedOrderIsInputRight();
            break;
        default:
            break;
        }
    }

    // 校验订单是否填写的正确，开始时刻必须早于结束时刻
    private void checkedOrderIsInputRight() {
        // Counts rows whose end hour is not after the start hour; an equal pair such as 9 to 9
        // counts too. Any count stops submission with a message giving the number; otherwise the
        // completeness check follows. An empty map passes every check and ends in opening the
        // cart.
        int mark = 0;
        for (Entry<Integer, OrderDetailEntity> entry : orderDetailMap
                .entrySet()) {
            OrderDetailEntity order = entry.getValue();
            int endTime = order.getEndTime();
            int startTime = order.getStartTime();
            if (endTime <= startTime) {
                mark++;
            }
        }
        if (mark != 0) {
            Tools.showErrorDialog(this, "提示", "您有" + mark + "单的时间点填写错误，请修改！");
        } else {
            checkedOrderIsInputFull();
        }
    }

    // 校验订单是否填写完整并提示
    private void checkedOrderIsInputFull() {
        // A row counts as incomplete when its end hour is 0, its fee is 0, a date is missing, or
        // its work type is neither day nor night. The start hour is not checked, so 0 is accepted
        // as a start. A fee of 0 comes from changePriceText finding no price for the row's level,
        // for example after a city whose fee list came back empty. The keys are collected afresh
        // on each run for showSelectDialog.
        int mark = 0;
        notFullOrderList.clear();
        for (Entry<Integer, OrderDetailEntity> entry : orderDetailMap
                .entrySet()) {
            OrderDetailEntity order = entry.getValue();
            if (order.getEndTime() == 0 || order.getFeeUnit() == 0
                    || order.getStartDate() == null || order.getEndDate() == null || (!"白班".equals(order.getWorkType())
                    && !"晚班".equals(order.getWorkType()))) {
                mark++;
                notFullOrderList.add(entry.getKey());
            }
        }
        if (mark != 0) {
            // 不完整订单提示、用户选择
            showSelectDialog(mark);
        } else {
            // 校验订单是否有重复填写的
            checkedOrderIsRepeat();
        }
    }

    // 不完整订单提示、用户选择
    private void showSelectDialog(int mark) {
        // Offers to drop the incomplete rows and go on, or to return and keep editing. Dropping
        // removes only the map entries listed in notFullOrderList; the row views stay on screen
        // but are no longer submitted or repriced.
        AlertDialog.Builder builder = new AlertDialog.Builder(YuYueNurseActivity.this);
        builder.setMessage("您有" + mark + "个订单填写不完整");
        builder.setPositiveButton("剔除不完整单", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < notFullOrderList.size(); i++) {
                    // index is boxed to an Integer, so remove deletes by key from the map.
                    int index = notFullOrderList.get(i);
                    orderDetailMap.remove(index);
                }
                // 校验订单是否有重复填写的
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

    // 校验订单是否有重复填写的，保留不重复
    private void checkedOrderIsRepeat() {
        // Copies the entities out of orderDetailMap in the map's iteration order and removes later
        // duplicates. Two rows are duplicates when their start date strings, end date strings,
        // start hours and end hours all match; work type and level are not compared. For rows A, B
        // and C where B and C repeat A's dates and hours, the pass at i = 0 removes B and then C,
        // leaving A. The map itself is not changed.
        ArrayList<OrderDetailEntity> orderDetaile = new ArrayList<OrderDetailEntity>();
        Set<Entry<Integer, OrderDetailEntity>> entrySet = orderDetailMap
                .entrySet();
        Iterator<Entry<Integer, OrderDetailEntity>> iterator = entrySet
                .iterator();
        while (iterator.hasNext()) {
            Entry<Integer, OrderDetailEntity> entry = iterator.next();
            orderDetaile.add(entry.getValue());
        }

        // After a removal at j, stepping j back makes the element that moved into position j the
        // next one compared.
        for (int i = 0; i < orderDetaile.size() - 1; i++) {
            for (int j = i + 1; j < orderDetaile.size(); j++) {
                OrderDetailEntity orderDetailEntity1 = orderDetaile.get(i);
                OrderDetailEntity orderDetailEntity2 = orderDetaile.get(j);
                String startDate1 = orderDetailEntity1.getStartDateStr();
                String startDate2 = orderDetailEntity2.getStartDateStr();
                if (startDate1.equals(startDate2)) {
                    startDate1 = orderDetailEntity1.getEndDateStr();
                    startDate2 = orderDetailEntity2.getEndDateStr();
                    if (startDate1.equals(startDate2)) {
                        if (orderDetailEntity1.getStartTime() == orderDetailEntity2
                                .getStartTime()
                                && orderDetailEntity1.getEndTime() == orderDetailEntity2
                                        .getEndTime()) {
                            orderDetaile.remove(j);
                            j--;
                        }
                    }
                }
            }
        }
        // 保存订单并进入购物车
        toShoppingCart(orderDetaile);
    }

    // 保存订单并进入购物车
    private void toShoppingCart(ArrayList<OrderDetailEntity> orderDetailEntity) {

        // Each remaining entity gets the direct-booking order type and the current cityId as its
        // location, and is then saved through DBUtils one at a time. With an empty list nothing is
        // saved, but the cart still opens. orderDetailMap and the rows stay as they are after
        // submitting.
        ShoppingEntity shoppingEntity = new ShoppingEntity();
        shoppingEntity.setOrderDetails(orderDetailEntity);
        shoppingEntity.setOrderType("直接预约");

        for (OrderDetailEntity orderDetail : orderDetailEntity) {
            orderDetail.setOrderType("直接预约");
            orderDetail.setNurseLocation(cityId);
            DBUtils.saveObj(getApplicationContext(), orderDetail);
        }

        Intent i = ShoppingCartActivity.createIntent(getApplicationContext(),
                0);
        startActivity(i);

    }

    /**
     * 获取排班日历
     * 
     * @param weeks
     */
    private void getCalendar(int weeks) {

        // Asks getCalendar for the given number of weeks, sent as weekCount; getPriceList is its
        // only caller and passes 8. The response map is copied into an AVObject, and its
        // "calendar" list into mShiftList, one NurseScheduleShift per entry with start, end, days,
        // name and week. A start or end that fails to parse is logged and left unset, but the
        // shift is still added. A successful reply adds the first row; on an error only a log line
        // is written and no row appears.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("weekCount", weeks);

        AVCloud.callFunctionInBackground("getCalendar", params,
                new FunctionCallback<Object>() {
                    @Override
                    public void done(Object obj, AVException e) {
                        if (e == null) {
                            if (obj != null) {
                                Tools.myLog("getCalendar...obj=" + obj);
                                AVObject avobj = new AVObject();
                                AVUtils.copyPropertiesFromMapToAVObject(
                                        (HashMap<String, Object>) obj, avobj);
                                mShiftList = new ArrayList<NurseScheduleShift>();
                                ArrayList<Object> list = (ArrayList<Object>) avobj
                                        .get("calendar");
                                for (Object shiftData : list) {
                                    NurseScheduleShift mNurseScheduleShift = new NurseScheduleShift();
                                    AVObject shiftObj = new AVObject();
                                    AVUtils.copyPropertiesFromMapToAVObject(
                                            (HashMap<String, Object>) shiftData,
                                            shiftObj);
                                    try {
                                        mNurseScheduleShift
                                                .setStart(Tools
                                                        .paseISOTimeStrToDate(shiftObj
                                                                .getString("start")));
                                        mNurseScheduleShift
                                                .setEnd(Tools
                                                        .paseISOTimeStrToDate(shiftObj
                                                                .getString("end")));
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    mNurseScheduleShift.setDays(shiftObj
                                            .getInt("days"));
                                    mNurseScheduleShift.setName(shiftObj
                                            .getString("name"));
                                    mNurseScheduleShift.setWeek(shiftObj
                                            .getInt("week"));
                                    mShiftList.add(mNurseScheduleShift);
                                }
                                addShiftView();
                            }
                        } else {
                            Tools.myLog("getCalendar...e.getMessage()="
                                    + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Shows the level labels in a popup. A pick sets the shared currentLevel and currentLevelStr,
     * which later new rows start from. setData then applies them to this row with the price map
     * for the row's work type, and the row's button shows that map's price. The popup closes after
     * each pick.
     */
    private void chooseNurseServiceLevel(Button priceSpinner, List<String> items, final OrderDetailEntity orderDetailEntity, final int requestCode) {
        final PopWindowDialog pwd = new PopWindowDialog(this,new ItemChooseAdapter(YuYueNurseActivity.this,items));
        pwd.getListView().setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // The chooser lists serviceLevelList in order, so the position gives the level,
                // also where dropped levels leave a gap in the numbers.
                currentLevel = serviceLevelList.get(position).getLevelInt();
                // Names exist only for levels 1 to 5. A later level keeps the previous name while
                // currentLevel still advances.
                switch (currentLevel - 1) {
                case 0:
                    currentLevelStr = "一级护工";
                    break;
                case 1:
                    currentLevelStr = "二级护工";
                    break;
                case 2:
                    currentLevelStr = "三级护工";
                    break;
                case 3:
                    currentLevelStr = "四级护工";
                    break;
                case 4:
                    currentLevelStr = "五级护工";
                    break;
                default:
                    break;
                }
                String price = "";
                // The work type of the row being edited decides the map.
                if ("白班".equals(orderDetailEntity.getWorkType())) {
                    price = dayPriceMap.get(currentLevel);
                    setData(orderDetailEntity, dayPriceMap, requestCode);
                } else {
                    price = nightPriceMap.get(currentLevel);
                    setData(orderDetailEntity, nightPriceMap, requestCode);
                }
                priceSpinner.setText(price);
                pwd.disMiss();
            }}
        );
    }

   

    /**
     * Plain list adapter for the level popup. It inflates a new listview_item_1 view for each
     * label on every call and uses the position as the item id.
     */
    private class ItemChooseAdapter extends BaseAdapter {
        private Context context;
        private List<String> items;

        public ItemChooseAdapter(Context context, List<String> items) {
            this.items = items;
            this.context = context;
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = View.inflate(getApplicationContext(),R.layout.listview_item_1, null);
            TextView tv = (TextView) v.findViewById(R.id.tv1);
            tv.setText(items.get(position));
            return v;
        }

    }

    /**
     * Rewrites every row's price text and fee from the row's own level and work type. Rows whose
     * work type is not day use the night prices.
     */
    private void changePriceText() {
        // For each row in orderDetailMap, finds its view among shiftsView's children by tag, sets
        // the price text on the row's button from mapButton, and stores the parsed price as
        // feeUnit. A missing price, from an empty map or a level with no entry, leaves the button
        // empty and sets feeUnit to 0, which the completeness check then reports. Map rows whose
        // view is not added yet are skipped. Example: a day row at level 2 with day fee "180.0"
        // gets the text "180.0" and feeUnit 180.
        Iterator<Entry<Integer, OrderDetailEntity>> iterator = orderDetailMap
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, OrderDetailEntity> entry = iterator.next();
            int index = entry.getKey();
            OrderDetailEntity detailEntity = entry.getValue();

            for (int i = 0; i < shiftsView.getChildCount(); i++) {
                View childAt = shiftsView.getChildAt(i);
                int tag = (Integer) childAt.getTag();

                if (tag == index) {

                    String workType = detailEntity.getWorkType();
                    String price = "";
                    if ("白班".equals(workType)) {
                        if (dayPriceMap != null && dayPriceMap.size() > 0) {
                            price = dayPriceMap.get(detailEntity.getServiceLevel());
                        }
                    } else {
                        if (nightPriceMap != null && nightPriceMap.size() > 0) {
                            price = nightPriceMap.get(detailEntity.getServiceLevel());
                        }
                    }
                    mapButton.get(index).setText(price);
                    if (TextUtils.isEmpty(price)) {
                        detailEntity.setFeeUnit(0f);
                    } else {
                        detailEntity.setFeeUnit(Float.parseFloat(price));
                    }
                }
            }
        }
        Tools.myLog(orderDetailMap.toString());
    }

    /**
     * Reuses one ProgressDialog and sets progress_layout as its content after showing it. onCreate
     * and onStart both call this, so on launch the same dialog is shown twice and a single dismiss
     * closes it.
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
     * Called from the fee callback and from addShiftView; if the dialog was never created, nothing
     * happens.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Moves cityName to the front of cityNameList: matching entries are removed, the name is
     * inserted at index 0 even when empty, and the list is saved through list2SP.
     */
    @SuppressWarnings("unused")
    private void sort(String cityName) {
        for (int i = 0; i < cityNameList.size(); i++) {
            if (!TextUtils.isEmpty(cityName)) {
                if (cityName.equals(cityNameList.get(i))) {
                    cityNameList.remove(i);
                }
            }
        }
        cityNameList.add(0, cityName);
        list2SP(cityNameList);
    }

    /**
     * Returns the id whose name equals cityName, the last match in iteration order when there are
     * several, or an empty string when there is none.
     */
    @SuppressWarnings("unused")
    private String getCityIdByCityName(String cityName) {
        String currentCityId = "";
        Iterator<Entry<String, String>> iterator = cityMap.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Entry<String, String> next = iterator.next();
            if (cityName.equals(next.getValue())) {
                currentCityId = next.getKey();
            }
        }
        return currentCityId;
    }

    /**
     * Joins the names with commas and no trailing comma, so ["A", "B"] becomes "A,B" and an empty
     * list becomes an empty string, then stores the result under list2SP with a synchronous
     * commit.
     */
    @SuppressWarnings("unused")
    private void list2SP(ArrayList<String> cityNameList) {
        String str = "";
        for (int i = 0; i < cityNameList.size(); i++) {
            if (i == cityNameList.size() - 1) {
                str += cityNameList.get(i);
            } else {
                str += cityNameList.get(i) + ",";
            }
        }
        sp.edit().putString("list2SP", str).commit();
    }

    /**
     * Copies the array elements into a new list in the same order.
     */
    @SuppressWarnings("unused")
    private ArrayList<String> arr2List(String[] split) {
        ArrayList<String> cityNameList = new ArrayList<String>();
        for (int i = 0; i < split.length; i++) {
            cityNameList.add(split[i]);
        }
        return cityNameList;
    }

    /**
     * Two levels count as equal when both their day and night fees match exactly; level number and
     * name are ignored.
     */
    private boolean isEquals(ServiceLevelEntity entity1,
            ServiceLevelEntity entity2) {
        return entity1.getDayUnitFee() == entity2.getDayUnitFee()
                && entity1.getNightUnitFee() == entity2.getNightUnitFee();
    }

    /**
     * Filters the given list in place and returns the same list object. First it removes every
     * entry with level 0. Then, for each entry, it removes every later entry with the same day and
     * night fees, so the first of a group of equal-fee levels stays. Example: levels 1 (100/150),
     * 2 (100/150) and 3 (120/180) leave 1 and 3, which is why chooser positions and level numbers
     * can differ.
     */
    protected List<ServiceLevelEntity> removeRepeatElement(
            List<ServiceLevelEntity> entitys) {
        List<ServiceLevelEntity> entitysTemp = entitys;

        for (int i = 0; i < entitysTemp.size(); i++) {
            int levelInt = entitysTemp.get(i).getLevelInt();
            if (levelInt == 0) {
                // After a removal, stepping i back makes the entry that moved into this position
                // the next one checked.
                entitysTemp.remove(i);
                i--;
            }
        }

        for (int i = 0; i < entitysTemp.size() - 1; i++) {
            for (int j = i + 1; j < entitysTemp.size(); j++) {
                ServiceLevelEntity serviceLevelEntity1 = entitys.get(i);
                ServiceLevelEntity serviceLevelEntity2 = entitys.get(j);
                boolean isEquals = isEquals(serviceLevelEntity1,
                        serviceLevelEntity2);
                if (isEquals) {
                    entitysTemp.remove(j);
                    j--;
                }
            }
        }
        return entitysTemp;
    }
}
