/*
 * Drives the order confirmation screen for a ShoppingEntity passed in the intent: it lists the
 * entity's order details, shows the address and totals, checks an optional promo code, and submits
 * the order. getExtra must run before initView, because the list adapter and the totals read
 * shoppingEntity and orderDetailEntities. The same shoppingEntity object collects the chosen
 * address, the discounted fee, the remarks and the code before newOrder serialises it into the
 * "newOrder" cloud call. On success the submitted details are deleted locally and the home page
 * and payment screens are opened.
 */
package com.melbevo.nursehome.userapp.yuyue;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.HomePageActivity;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.base.BaseCommonAdapter;
import com.melbevo.nursehome.userapp.base.BaseViewHolder;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.entity.ShoppingEntity;
import com.melbevo.nursehome.userapp.entity.UserAddressEntity;
import com.melbevo.nursehome.userapp.me.UserAddressListActivity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.ActionBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_order_confirm_layout)
public class OrderConfirmActivity extends BaseActivity {

    /**
     * Passed to startActivityForResult in gotoSelectAddress and matched in onActivityResult, so
     * the address result is told apart from other results.
     */
    private static final int REQ_CODE_SERVER_ADDRESS = 11;

    @ViewInject(R.id.actionbar)
    ActionBarView actionbarView;

    @ViewInject(R.id.lv_shopping_confirm)
    private ListView lvShoppingConfirm;

    /*
    选择服务地点
     */
    @ViewInject(R.id.tv_server_address)
    private TextView tvServiceAddress;

    /*
    优惠劵
     */
    @ViewInject(R.id.cb_use_ticket)
    CheckBox cbUseTicket;
    /**
     * Holds the code entry and verify button; it is visible only while cbUseTicket is checked.
     */
    @ViewInject(R.id.ll_procode)
    private View llProcode;
    /*
     优惠码
     */
    @ViewInject(R.id.et_ticket)
    EditText etTicket;
    @ViewInject(R.id.btn_veriry_ticket)
    private Button btnVerifyProcode;

    @ViewInject(R.id.sv_content)
    private ScrollView svContent;

    @ViewInject(R.id.tv_all_total_money)
    private TextView tvAllTotalMoney;
    @ViewInject(R.id.tv_real_pay)
    private TextView tvRealPay;
    @ViewInject(R.id.et_remarks)
    private EditText etRemarks;
    /*
    服务地址
     */
    @ViewInject(R.id.tv_address)
    TextView tvAddress;

    private BaseCommonAdapter<OrderDetailEntity> mAdapter;
    /**
     * Same list that shoppingEntity.getOrderDetails() returns, cast in getExtra; the adapter and
     * the address click both iterate it.
     */
    private ArrayList<OrderDetailEntity> orderDetailEntities;
    private UserAddressEntity userAddressEntity;
    private ProgressDialog progressDialog;
    /**
     * Code last sent for checking; doSubmit blanks it unless the box is checked and the last check
     * succeeded.
     */
    String procode;
    /**
     * Discount in yuan from the server; it stays 0 until a check succeeds and returns to 0 when
     * the box is unchecked.
     */
    int procodeFee;
    String remarks;
    /**
     * Both filled from the newOrder response and handed to selectPayWay.
     */
    private String orderNo;
    private String orderFee;
    private static final String EXTRA_SHOPPING_ENTITY = "shoppingEntity";
    public static final String EXTRA_USER_ADDRESS_ENTITY = "userAddressEntity";

    private ShoppingEntity shoppingEntity;

    /**
     * One dialog is created lazily and reused. setContentView is called after show so
     * progress_layout replaces the dialog's default content.
     */
    private void showProgressDialog(Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_layout);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The receiving side reads this extra back in getExtra, so callers should build the intent
     * here rather than by hand.
     */
    public static Intent createIntent(Context context, ShoppingEntity shoppingEntity) {
        Intent intent = new Intent(context, OrderConfirmActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_SHOPPING_ENTITY, shoppingEntity);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: initActionBar and initView depend on fields it sets.
        getExtra();
        initActionBar(); /*初始化ActionBar*/
        initView();
    }

    private void getExtra() {
        // Assumes the intent carries the entity; without it, the next line throws a
        // NullPointerException. The cast requires getOrderDetails to return an ArrayList.
        shoppingEntity = (ShoppingEntity) getIntent().getSerializableExtra(EXTRA_SHOPPING_ENTITY);
        orderDetailEntities = (ArrayList<OrderDetailEntity>) shoppingEntity.getOrderDetails();
    }

    /**
     * Set true only by a successful getProcodeFee response, and false again by a failed check or
     * by unchecking the box.
     */
    boolean isProcodeCanUse = false;

    private void initActionBar() {
        actionbarView.setLeftView("", getResources().getDrawable(R.drawable.back_click_selector));
        actionbarView.setCenterView("确认订单", null);
        Drawable shoppingCart = getResources().getDrawable(R.drawable.icon_shopping_cart);
        actionbarView.setRightView("", shoppingCart);
    }

    private void initView() {
        // The listener below fires only on changes, so the row's initial visibility is set here
        // from the current check state.
        if (cbUseTicket.isChecked()) {
            llProcode.setVisibility(View.VISIBLE);
        } else {
            llProcode.setVisibility(View.GONE);
        }
        cbUseTicket.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    llProcode.setVisibility(View.VISIBLE);
                } else {
                    llProcode.setVisibility(View.GONE);
                    // Unchecking drops the code and discount entirely, and the payable amount
                    // shown goes back to the original fee.
                    etTicket.setText("");
                    procode = null;
                    procodeFee = 0;
                    isProcodeCanUse = false;
                    tvRealPay.setText(shoppingEntity.getFeeOrigin() + "");
                }
            }
        });
        // Each row's layout depends on its nurseType: 0 shows the hourly rows 3 and 4, while 1
        // shows the bedside rows 6 and 7. Any other type sets only the date text.
        lvShoppingConfirm.setAdapter(mAdapter =
                new BaseCommonAdapter<OrderDetailEntity>(this, orderDetailEntities, R.layout.item_order_confirm_layout) {
                    @Override
                    public void convert(BaseViewHolder holder, OrderDetailEntity item) {
                        String dateStr = getDisplayDateStr(item.getNurseType(), item.getStartDate(), item.getEndDate());
                        holder.setText(R.id.tv_date, dateStr);
                        String subscribeStr;
                        String nurseLevelStr;
                        switch (item.getNurseType()) {
                            case 0:
                                holder.getView(R.id.tableRow3).setVisibility(View.VISIBLE);
                                holder.getView(R.id.tableRow4).setVisibility(View.VISIBLE);
                                holder.getView(R.id.tableRow6).setVisibility(View.GONE);
                                holder.getView(R.id.tableRow7).setVisibility(View.GONE);
                                /*预约类型*/
                                if (item.getNurseId() != null) {
                                    subscribeStr = "点名预约";
                                    nurseLevelStr = item.getServiceLevelName() + "(" + item.getNurseName() + ")";
                                } else {
                                    subscribeStr = "直接预约";
                                    nurseLevelStr = item.getServiceLevelName() + "(等待分派)";
                                }
                                holder.setText(R.id.tv_subscribe_type, subscribeStr);
                                holder.setText(R.id.tv_time, item.getStartTimeStr() + "-" + item.getEndTimeStr());
                                holder.setText(R.id.tv_nurse_level, nurseLevelStr);
                                // Hourly care shows the work type and rate per hour, and it fills
                                // tv_total_days with both weeks and days.
                                holder.setText(R.id.tv_day_and_fee, item.getWorkType() + " " + item.getFeeUnit() + "元/时");
                                holder.setText(R.id.tv_total_days, item.getTotalWeeks() + "周 共" + item.getTotalDays() + "天");
                                holder.setText(R.id.tv_total_times, item.getTotalTimes() + "小时/天");
                                holder.setText(R.id.tv_total_money, item.getToatlMoney() + "");
                                break;
                            case 1:
                                holder.getView(R.id.tableRow3).setVisibility(View.GONE);
                                holder.getView(R.id.tableRow4).setVisibility(View.GONE);
                                holder.getView(R.id.tableRow6).setVisibility(View.VISIBLE);
                                holder.getView(R.id.tableRow7).setVisibility(View.VISIBLE);
                                /*预约类型*/
                                if (item.getNurseId() != null) {
                                    subscribeStr = "点名预约";
                                    nurseLevelStr = "床边陪护(" + item.getNurseName() + ")";
                                } else {
                                    subscribeStr = "直接预约";
                                    nurseLevelStr = "床边陪护(等待分派)";
                                }
                                holder.setText(R.id.tv_subscribe_type, subscribeStr);
                                holder.setText(R.id.tv_peihu_nurse_name, nurseLevelStr);
                                // Bedside care shows days only, with a per-day rate and a start
                                // date joined directly to the start time.
                                holder.setText(R.id.tv_total_days, item.getTotalDays() + "天");
                                holder.setText(R.id.tv_peihu_univalence, item.getFeeUnit() + "元/天");
                                holder.setText(R.id.tv_peihu_start_time, "开始服务时间：" + item.getStartDateStr() + item.getStartTimeStr());
                                holder.setText(R.id.tv_total_money, item.getToatlMoney() + "");
                                break;
                        }
                    }
                }
        );

        Tools.setListViewHeightBasedOnChildren(lvShoppingConfirm);

        // Posting delays the scroll until after the pending layout pass, so the screen opens at
        // the top even after the list's height changes.
        svContent.post(new Runnable() {
            public void run() {
                svContent.scrollTo(0, 0);
            }
        });

        // The address picked before this screen (user address or hospital and bed) is shown.
        if (shoppingEntity.getUserAddress() != null) {
            userAddressEntity = shoppingEntity.getUserAddress();
            tvServiceAddress.setText(userAddressEntity.getStreet());
        }

        tvAllTotalMoney.setText(shoppingEntity.getFeeOrigin() + "");
        // procodeFee is still 0 at this point, so the payable amount starts equal to the original
        // fee.
        tvRealPay.setText((shoppingEntity.getFeeOrigin() - procodeFee) + "");
    }

    /**
     * 获得显示给用户的预约日期
     */
    private String getDisplayDateStr(int nurseType, Date startDate, Date endDate) {
        // A month and day render as, e.g., "3月5日". The formatter is built on each call and used
        // only locally.
        SimpleDateFormat sdf = new SimpleDateFormat("M月d日");
        String displayDate = "";
        Calendar endCalendar = Calendar.getInstance();
        // Days between the two dates' midnights; a negative value leaves the date text empty.
        int subtract = Tools.getDaysBetween(startDate, endDate);
        switch (nurseType) {
            // For hourly care both dates are inclusive. With a difference of 0 it shows one date;
            // with 2 days it shows "3月5日 至 3月7日".
            case 0:
                if (subtract >= 0) {// 结束日期至少比开始日期>=0
                    if (subtract == 0) {
                        displayDate = sdf.format(startDate);
                    } else {
                        displayDate = sdf.format(startDate) + " 至 " + sdf.format(endDate);
                    }
                }
                break;
            // For bedside care the shown range ends one day before endDate. Start 3/5 with end 3/8
            // (difference 3) shows "3月5日 至 3月7日"; a difference of 1 shows only the start date; and
            // 0 shows nothing.
            case 1:

                if (subtract > 0) {// 结束日期至少比开始日期>0
                    if (subtract == 1) {//陪护天数=1
                        displayDate = sdf.format(startDate);
                    } else {
                        endCalendar.setTime(endDate);
                        endCalendar.add(Calendar.DAY_OF_YEAR, -1);
                        Date displayEndDate = endCalendar.getTime();
                        displayDate = sdf.format(startDate) + " 至 " + sdf.format(displayEndDate);
                    }
                }
                break;
        }
        return displayDate;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the address list is read, and then the intent is expected to carry
        // the address extra.
        if (requestCode == REQ_CODE_SERVER_ADDRESS && resultCode == RESULT_OK) {
            userAddressEntity = (UserAddressEntity) data.getSerializableExtra(EXTRA_USER_ADDRESS_ENTITY);
            tvServiceAddress.setText(userAddressEntity.getStreet());
            // Storing the address on the entity is what lets doSubmit accept the order and
            // newOrder fill the address fields.
            shoppingEntity.setUserAddress(userAddressEntity);
        }
    }


    /**
     * These view ids route to one handler. The left and right ids come from the action bar layout.
     */
    @OnClick({R.id.left_layout, R.id.tv_back_to_shopping_cart, R.id.btn_submit_order, R.id.tv_server_address, R.id.btn_veriry_ticket, R.id.right_layout})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:/*返回购物车*/
                // Reopens the cart for this order's nurse type, and then closes this screen so
                // back does not return to it.
                startActivity(ShoppingCartActivity.createIntent(this, shoppingEntity.getNurseType()));
                finish();
                break;
            case R.id.btn_veriry_ticket:
                veriryProcode();
                break;
            case R.id.tv_server_address:
                /*选择服务地址*/
                ArrayList<String> nurseLocationIds = new ArrayList<String>();
                for (OrderDetailEntity orderDetailEntity : orderDetailEntities) {
                    nurseLocationIds.add(orderDetailEntity.getNurseLocation());
                }
                // Home care only: a bedside order's address is the hospital and bed given before.
                if (shoppingEntity.getNurseType() == HomePageActivity.NURSE_TYPE_YANGLAO) {
                    gotoSelectAddress();
                }
                break;
            case R.id.tv_back_to_shopping_cart:
                finish();
                break;
            case R.id.btn_submit_order:
                doSubmit();
                /*提交订单*/
                break;
        }
    }

    private void veriryProcode() {
        // The trimmed text is stored in procode at once, before the server answers.
        procode = etTicket.getText().toString().trim();
        // The fee is sent to the server as an int, along with the code.
        int orderFee = (int) shoppingEntity.getFeeOrigin();
        if (Tools.isStringNull(procode)) {
            Tools.showToastWithShotTime(this, "请输入优惠码");
        } else {
            getProcodeFee(procode, orderFee);
        }
    }

    private void getProcodeFee(String procode, int orderFee) {
        showProgressDialog(this);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("procode", procode);
        parameters.put("orderFee", orderFee);
        Tools.myLog("getProcodeFee req:" + parameters.toString());
        // The progress dialog is dismissed first in both branches. On success the response is cast
        // to Integer, so any other type would throw here.
        AVCloud.callFunctionInBackground("getProcodeFee", parameters, new FunctionCallback<Object>() {

            @Override
            public void done(Object object, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    Tools.myLog("getProcodeFee resp:" + object.toString());
                    // isProcodeCanUse is reset by a failed check and by unchecking the box, which
                    // also clears procode and procodeFee.
                    procodeFee = (Integer) object;
                    updateProcodeView(procodeFee);
                    isProcodeCanUse = true;
                } else {
                    Tools.myLog("getProcodeFee resp error:" + e.getMessage());
                    // Passing -1 changes no views, because updateProcodeView acts only on positive
                    // values; the label and payable amount from any earlier success stay shown.
                    updateProcodeView(-1);
                    isProcodeCanUse = false;
                    Tools.showErrorDialog(OrderConfirmActivity.this, "提示", e.getMessage());
                }

            }
        });
    }

    /**
     * A positive discount updates the label, the payable text and the entity fee together. With an
     * original fee of 300 and a discount of 50, both show 250. A zero discount changes nothing
     * even though the check succeeded.
     */
    private void updateProcodeView(int procodeFee) {
        if (procodeFee > 0) {
            cbUseTicket.setText("使用护工之家优惠券(抵用" + procodeFee + "元)");
            tvRealPay.setText((shoppingEntity.getFeeOrigin() - procodeFee) + "");
            shoppingEntity.setFee(shoppingEntity.getFeeOrigin() - procodeFee);
        }
    }

    private String getRemarks() {
        // Text that is empty after trimming, or that Tools.isStringNull rejects, becomes "", so
        // the request never carries null remarks.
        String remarks = etRemarks.getText().toString().trim();
        if (Tools.isStringNull(remarks)) {
            remarks = "";
        }
        return remarks;
    }

    /**
     * 提交订单
     */
    private void doSubmit() {
        remarks = getRemarks();
        // The code that passed the last check is sent, not text edited after it.
        if (!cbUseTicket.isChecked() || !isProcodeCanUse) {
            procode = "";
        }

        // newOrder reads the remarks and code back from the entity rather than from these fields.
        shoppingEntity.setRemarks(remarks);
        shoppingEntity.setProCode(procode);

        // Hourly orders get an address from the picker; bedside orders get one from the entity as
        // passed in. Either way, submission stops here until one is set.
        if (shoppingEntity.getUserAddress() == null) {
            Tools.showErrorDialog(OrderConfirmActivity.this, "提示", "请选择服务地址");
        } else {
            newOrder(shoppingEntity);
        }
    }

    /**
     * 打开地址列表选择服务地址
     */
    private void gotoSelectAddress() {
        // Logs the current and original fee before the address list opens; the entity itself goes
        // to the list via the intent.
        Tools.myLog(shoppingEntity.getFee() + "/"
                + shoppingEntity.getFeeOrigin());
        // The caller's simple class name is passed along with the entity; the picked address comes
        // back through onActivityResult.
        startActivityForResult(UserAddressListActivity.createIntent(this, OrderConfirmActivity.class.getSimpleName(), shoppingEntity),
                REQ_CODE_SERVER_ADDRESS);
    }


    /**
     * 创建多份订单
     */
    private void newOrder(ShoppingEntity shoppingEntity) {
        showProgressDialog(this);
        // Each order detail becomes one JSON object, with dates as "yyyy/MM/dd". arr.put is the
        // last step in the try block, so a JSONException leaves that detail out of the request and
        // does not add a partial one.
        JSONArray arr = new JSONArray();
        JSONObject detailJson;
        for (OrderDetailEntity orderDetailEntity : shoppingEntity.getOrderDetails()) {
            detailJson = new JSONObject();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

            String startDate;
            String endDate;
            try {
                startDate = dateFormat.format(orderDetailEntity.getStartDate());
                endDate = dateFormat.format(orderDetailEntity.getEndDate());
                detailJson.put("startDate", startDate);
                detailJson.put("endDate", endDate);
                detailJson.put("startTime", orderDetailEntity.getStartTime());
                detailJson.put("endTime", orderDetailEntity.getEndTime());
                detailJson.put("nurseId", orderDetailEntity.getNurseId());
                detailJson.put("nurseDistrictId", orderDetailEntity.getNurseLocation());
                detailJson.put("nurseHospitalsId", orderDetailEntity.getHospitals());
                detailJson.put("serviceLevel", orderDetailEntity.getServiceLevel());
                detailJson.put("fee", orderDetailEntity.getFeeUnit());
                arr.put(detailJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("remarks", shoppingEntity.getRemarks());
        params.put("proCode", shoppingEntity.getProCode());
        // districtId comes from the address district for type 0 and from the hospital id for type
        // 1; other types send no districtId.
        switch (shoppingEntity.getNurseType()) {
            case 0:
                /*地址类型*/
                params.put("districtId", shoppingEntity.getUserAddress().getDistrict());
                break;
            case 1:
                params.put("districtId", shoppingEntity.getUserAddress().getHospitalId());
                break;
        }

        // doSubmit has already checked that getUserAddress is non-null, so these calls rely on
        // that check.
        params.put("addrPeople", shoppingEntity.getUserAddress().getContactName());
        params.put("addrStreet", shoppingEntity.getUserAddress().getStreet());
        params.put("addrPhone", shoppingEntity.getUserAddress().getContactPhone());
        params.put("addrEmergePhone", shoppingEntity.getUserAddress().getEmergePhone());

        params.put("orderType", shoppingEntity.getNurseType());
        params.put("detail", arr);
        Tools.myLog("newOrder...params.toString()=" + params.toString());
        AVCloud.callFunctionInBackground("newOrder", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object obj, AVException e) {

                dismissProgressDialog();
                if (e == null) {
                    Tools.myLog("e==null,下单结果：" + obj.toString());
                    // This reads the activity field, which is the same object doSubmit passed in.
                    // The local copy of each submitted detail is deleted only after the server
                    // accepts the order.
                    for (OrderDetailEntity orderDetailEntity : OrderConfirmActivity.this.shoppingEntity.getOrderDetails()) {
                        DBUtils.deleteObj(OrderConfirmActivity.this, orderDetailEntity);
                    }

                    // The response is expected to be a map with "orderId" and "fee". The fee is
                    // turned into a string by concatenation, so a missing fee becomes "null".
                    Map<String, Object> results = (Map<String, Object>) obj;

                    orderNo = (String) results.get("orderId");
                    orderFee = results.get("fee") + "";
                    selectPayWay(orderNo, orderFee);
                } else {
                    Tools.myLog("e!=null,下单结果：" + e.getMessage());
                    Tools.showErrorDialog(OrderConfirmActivity.this, "提示", e.getMessage());
                }
            }
        });
    }

    private void selectPayWay(String orderNo, String orderFee) {
        // 先打开首页，再打开支付方式选择页
        Intent intent = HomePageActivity.createIntent(this);
        startActivity(intent);
        // Starting this after the home page puts the payment screen on top, so leaving it shows
        // the home page. This activity is not finished here.
        startActivity(SelectPayWayActivity.createIntent(this, "护工之家预约服务",
                orderNo, orderFee, Tools.get15MinuteLaterTime(new Date())));
    }

}
