/*
 * Shows one service order fetched by id from an AVCloud cloud function and lets the user pay,
 * cancel the whole order, cancel single detail rows or open an evaluation. onResume calls
 * getDatas. Its callback parses the response map into the shared ordersEntity, refills mDatas for
 * the list adapter, then runs updateView, which sets the header, the fee line, the status icon and
 * the right action-bar label from orderStatus. Row binding and the click handlers read state that
 * updateView leaves in fields (orderStatus, isOrderAviable, cancelOrderCondition), so rows and
 * buttons follow the most recent load. Every cloud call shows a shared progress dialog, and a
 * successful cancel reloads the order through getDatas.
 */
package com.melbevo.nursehome.userapp.yuyue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.melbevo.nursehome.userapp.entity.OrdersEntity;
import com.melbevo.nursehome.userapp.entity.UserAddressEntity;
import com.melbevo.nursehome.userapp.me.WebViewActivity;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.ActionBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ContentView(R.layout.activity_order_detail_layout)
public class OrderDetailActivity extends BaseActivity implements OnClickListener {
    /**
     * Key under which createIntent stores the order number and getExtra reads it back; both sides
     * must use this same key.
     */
    private static final String EXTRA_ORDERNO = "orderNo";
    @ViewInject(R.id.actionbar)
    ActionBarView actionbarView;

    @ViewInject(R.id.lv_order_detail)
    ListView orderDetailListView;
    @ViewInject(R.id.sv_content)
    ScrollView svContent;
    @ViewInject(R.id.tv_order_id)
    TextView tvOrderId;
    @ViewInject(R.id.tv_real_pay_money)
    TextView tvRealPayMoney;
    @ViewInject(R.id.tv_service_address)
    TextView tvServiceAddress;
    @ViewInject(R.id.tv_contact_phone)
    TextView tvContactPhone;
    @ViewInject(R.id.tv_contact_name)
    TextView tvContactName;
    @ViewInject(R.id.tv_order_create_time)
    TextView tvOrderCreateTime;
    @ViewInject(R.id.iv_order_status)
    ImageView ivOrderStatus;
    @ViewInject(R.id.tv_order_status)
    TextView tvOrderStatus;
    @ViewInject(R.id.ll_order_status)
    LinearLayout llOrderStatus;
    @ViewInject(R.id.ll_pay_or_cancel)
    LinearLayout llPayOrCancel;

    @ViewInject(R.id.tv_total_days)
    TextView tv_total_days;
    @ViewInject(R.id.tv_duty_type)
    TextView tv_duty_type;
    @ViewInject(R.id.tv_total_money)
    TextView tv_total_money;

    @ViewInject(R.id.tv_date)
    TextView tv_date;
    @ViewInject(R.id.tv_time)
    TextView tv_time;
    @ViewInject(R.id.tv_total_times)
    TextView tv_total_times;
    @ViewInject(R.id.tv_nurse_level)
    TextView tv_nurse_level;
    @ViewInject(R.id.tv_order_type)
    TextView tv_order_type;

    @ViewInject(R.id.ll_undistribute_tip)
    LinearLayout llUndistributeTip;

    @ViewInject(R.id.tv_undistribute_tip)
    TextView tvUndistributeTip;

    @ViewInject(R.id.tv_go_to_pay)
    TextView tvGoToPay;
    @ViewInject(R.id.tv_cancel_order)
    TextView tvCancelOrder;

    /**
     * Created on first use and reused by every request, so this activity holds at most one
     * progress dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * 订单号
     */
    private String orderNo;
    /**
     * Bound to mDatas; the callbacks change that list in place and then notify this adapter.
     */
    private BaseCommonAdapter<OrderDetailEntity> mAdapter;
    /**
     * 去付款
     */
    private final String GO_TO_PAY = "去付款";
    /**
     * 去评价
     */
    private final String GO_TO_ECACULATE = "评价订单";
    /**
     * 取消订单
     */
    private final String GO_TO_CANCL_ORDER = "取消全部";

    /**
     * 无操作
     */
    private final String GO_TO_NOTHING = "";
    /**
     * Shared with mAdapter, which keeps this exact list object, so reloads clear and refill it
     * instead of assigning a new list.
     */
    private List<OrderDetailEntity> mDatas = new ArrayList<OrderDetailEntity>();
    /**
     * Order-level status from the last load; the initial -1 matches no case in the row binding, so
     * no per-row cancel button shows before data arrives.
     */
    private int orderStatus = -1;
    /**
     * Null until the first successful getDatas; parseMapToOrdersEntity then fills this same object
     * on each reload.
     */
    private OrdersEntity ordersEntity;
    private String orderStatusStr;

    /**
     * Becomes true when a row is bound whose nurse text carries the unassigned placeholder; only
     * the row binding code writes it.
     */
    private boolean isHasUnDistributeOrder = false;
    /**
     * After updateView this is true for states 1, 3, 4 and 10 and false for every other state,
     * because updateView resets it before its switch.
     */
    private boolean isOrderAviable = false;
    /**
     * Chooses which dialog cancelOrderWithDialog shows: 0 is a plain confirmation, 1 a penalty
     * warning and 2 a contact-support notice.
     */
    private int cancelOrderCondition = 0;
    /**
     * Holds the dialog most recently shown by either cancel method; the dialog button listeners
     * dismiss it through this field.
     */
    AlertDialog cancelOrderDialog;


    /**
     * Builds the launch intent; the order number given here becomes the orderId that getDatas
     * sends.
     */
    public static Intent createIntent(Activity activity, String orderNo) {
        // 页面入口
        Intent intent = new Intent(activity, OrderDetailActivity.class);
        intent.putExtra(EXTRA_ORDERNO, orderNo);
        return intent;
    }

    private void getExtra() {
        // Read with getSerializableExtra and cast back, which works because putExtra stored a
        // String and String is Serializable; a missing extra leaves orderNo null.
        orderNo = (String) getIntent().getSerializableExtra(EXTRA_ORDERNO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initActionBar only sets labels on the injected action bar, so it can run before the
        // extra is read.
        initActionBar();
        getExtra();
        // Binding runs only for items in mDatas, and mDatas is filled in the getDatas callback
        // after ordersEntity has been assigned, so the ordersEntity dereference below does not
        // meet null during binding.
        orderDetailListView.setAdapter(mAdapter = new BaseCommonAdapter<OrderDetailEntity>(this, mDatas, R.layout.item_order_detail_list_layout) {
            @Override
            public void convert(BaseViewHolder holder,
                                final OrderDetailEntity item) {

                holder.setText(R.id.tv_order_type, item.getOrderType());
                holder.setText(R.id.tv_date, getDisplayDateStr(item.getNurseType(), item.getStartDate(), item.getEndDate()));
                // The layout branch tests the parent order's type, the same test
                // parseMapToOrdersEntity uses to give each row its nurseType, so all rows of one
                // order take the same branch.
                if (ordersEntity.getOrderType().contains("陪护")) {
                    String orderType = item.getOrderType();
                    // Rows are recycled, so each branch sets the visibility of all four table rows
                    // rather than only the ones it needs.
                    holder.getView(R.id.tableRow3).setVisibility(View.GONE);
                    holder.getView(R.id.tableRow4).setVisibility(View.GONE);
                    holder.getView(R.id.tableRow6).setVisibility(View.VISIBLE);
                    holder.getView(R.id.tableRow7).setVisibility(View.VISIBLE);

                    String nurseLevel = null;
                    // Within a companion order, a detail whose own type contains the named-nurse
                    // marker shows that nurse's name; any other detail shows the waiting
                    // placeholder.
                    if (!TextUtils.isEmpty(orderType) && orderType.contains("点名")) {
                        nurseLevel = "床边陪护(" + item.getNurseName() + ")";

                    } else {
                        nurseLevel = "床边陪护(等待分派)";
                    }
                    holder.setText(R.id.tv_peihu_nurse_name, nurseLevel);
                    holder.setText(R.id.tv_total_days, item.getTotalDays() + "天");
                    holder.setText(R.id.tv_peihu_univalence, item.getFeeUnit() + "元/天");
                    holder.setText(R.id.tv_peihu_start_time, "开始服务时间：" + item.getStartDateStr() + item.getStartTimeStr());
                    holder.setText(R.id.tv_total_money, item.getToatlMoney() + "");
                } else {
                    holder.getView(R.id.tableRow3).setVisibility(View.VISIBLE);
                    holder.getView(R.id.tableRow4).setVisibility(View.VISIBLE);
                    holder.getView(R.id.tableRow6).setVisibility(View.GONE);
                    holder.getView(R.id.tableRow7).setVisibility(View.GONE);

                    // Example: totalWeeks 2 and totalDays 14 give "2周共14天".
                    holder.setText(R.id.tv_total_days, item.getTotalWeeks() + "周共" + item.getTotalDays() + "天");
                    holder.setText(R.id.tv_time, item.getStartTimeStr() + "至" + item.getEndTimeStr());
                    holder.setText(R.id.tv_total_times, item.getTotalTimes() + "小时/天");
                    String levelStr = "";
                    String serviceLevelName = item.getServiceLevelName();
                    String nurseName = item.getNurseName();
                    // Built from up to two parts: a level name with an empty nurse name gives the
                    // level name followed by the bracketed unassigned placeholder; both empty
                    // gives only the bracketed placeholder.
                    if (!Tools.isStringNull(serviceLevelName)) {
                        levelStr += serviceLevelName;
                    }
                    if (!Tools.isStringNull(nurseName)) {
                        levelStr += ("(" + nurseName + ")");
                    } else {
                        levelStr += ("(未分配到护工)");
                    }
                    holder.setText(R.id.tv_nurse_level, levelStr);

                    // The substring test matches the unassigned placeholder appended above, which
                    // turns the text red and records that the order has a row without a nurse.
                    if (levelStr.contains("分配")) {
                        ((TextView) holder.getView(R.id.tv_nurse_level)).setTextColor(getResources().getColor(R.color.red));
                        isHasUnDistributeOrder = true;
                        // The tip shows only if the order is also in an active state.
                        // isOrderAviable is set in updateView, which runs after
                        // notifyDataSetChanged. updateView therefore calls this again to cover
                        // rows that were bound earlier.
                        updateUnDistributeView(isHasUnDistributeOrder && isOrderAviable);
                    }
                    holder.setText(R.id.tv_duty_type, item.getWorkType() + " " + item.getFeeUnit() + "元/时");
                    holder.setText(R.id.tv_total_money, item.getToatlMoney() + "");
                }

                //判断是否显示取消按钮
                TextView tvCancel = (TextView) holder.getView(R.id.tv_cancel);
                // A new listener is set on every bind so a recycled row cancels the item it
                // currently shows; the row button passes a null cancelDate.
                tvCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //真的要取消吗？
                        cancelOrderDetailWithDialog(item, null);
                    }
                });

                // The per-row cancel button shows only for order states 3, 4 and 10, and only for
                // detail rows whose status is 0. It reads the orderStatus set by the most recent
                // updateView.
                switch (orderStatus) {
                    case 3:
                    case 4:
                    case 10:
                        if (item.getStatus() == 0) {
                            tvCancel.setVisibility(View.VISIBLE);
                        } else {
                            tvCancel.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        tvCancel.setVisibility(View.GONE);
                        break;
                }
            }
        });
        updateList(orderDetailListView, svContent);
    }

    /**
     * 获取日期list str
     *
     * @return
     */
    private String getDisplayDateStr(
            int nurseType, Date startDate, Date endDate) {
        // Formats the date range shown for a row; only nurseType 0 and 1 produce text, and any
        // other value returns an empty string. The format uses the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("M月d日");
        String result = "";
        Calendar calendar = Calendar.getInstance();

        // Days between the two dates' midnights; a negative value leaves result empty.
        int totalDayInt = Tools.getDaysBetween(startDate, endDate);
        switch (nurseType) {
            case 0:
                //普通护理
                if (totalDayInt >= 0) {
                    // Normal care: start 5 March and end 5 March give 0 days and a single date;
                    // end 7 March gives 2 days and the text "3月5日 至 3月7日".
                    if (totalDayInt == 0) {
                        result = format.format(startDate);
                    } else {
                        result = format.format(startDate) + " 至 " + format.format(endDate);
                    }
                }
                break;
            case 1:
                //陪护(住宿)
                if (totalDayInt > 0) {
                    if (totalDayInt == 1) {
                        result = format.format(startDate);
                    } else {
                        //查看多日的，住宿类型，开始时间和结束时间要提前一天才是真实的服务日期
                        calendar.setTime(endDate);
                        calendar.add(Calendar.DAY_OF_YEAR, -1);
                        Date d = calendar.getTime();
                        result = format.format(startDate) + " 至 " + format.format(d);
                    }
                }
                break;
            default:
                break;
        }

        return result;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, which covers both the first display after onCreate and the
        // return from the pay, evaluate or web screens.
        getDatas(orderNo);
    }

    private void initActionBar() {
        // Only the left and centre views are set here; the right label comes later from updateView
        // according to the order state.
        actionbarView.setLeftView("", getResources().getDrawable(R.drawable.back_click_selector));
        actionbarView.setCenterView("订单详情", null);
    }

    private void showProgressDialog(Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        // The layout is set after show() because ProgressDialog installs its own content when
        // first shown, which would replace a layout set earlier. setCancelable(false) keeps the
        // dialog up until a callback dismisses it.
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_layout);
    }

    private void dismissProgressDialog() {
        // The null check lets a callback call this even if no dialog was ever created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void updateList(ListView lv, final ScrollView sv) {
        // Called after each data change because the list sits inside svContent. The scroll to the
        // top is posted so that it runs after the current message, once the new height has been
        // applied.
        Tools.setListViewHeightBasedOnChildren(lv);
        sv.post(new Runnable() {
            @Override
            public void run() {
                sv.scrollTo(0, 0);
            }
        });
    }

    private void getDatas(String orderId) {
        showProgressDialog(OrderDetailActivity.this);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("orderId", orderId);
        Tools.myLog("getOrderById req:" + parameters.toString());
        // Sends the id under the key orderId to the getOrderById cloud function. The callback
        // updates views directly, so it relies on done() being delivered on the main thread.
        AVCloud.callFunctionInBackground("getOrderById", parameters,
                new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, AVException e) {
                        // Dismissed before either branch, so a failed request does not leave the
                        // non-cancelable dialog on screen.
                        dismissProgressDialog();
                        if (e == null) {
                            Tools.myLog("getOrderById resp(normal):" + object.toString());
                            @SuppressWarnings("unchecked")
                            Map<String, Object> obj = (Map<String, Object>) object;
                            // Order matters: the entity is filled first, then the list is refilled
                            // and notified, then updateView sets orderStatus and isOrderAviable,
                            // and last the list is resized for the new rows.
                            ordersEntity = parseMapToOrdersEntity(obj);
                            mDatas.clear();
                            mDatas.addAll(ordersEntity.getOrderDetails());
                            mAdapter.notifyDataSetChanged();
                            updateView(ordersEntity);
                            updateList(orderDetailListView, svContent);
                        } else {
                            Tools.myLog("getOrderById resp(error):" + e.getMessage());
                            // On failure the data already on screen stays in place and the server
                            // message is shown in a dialog.
                            Tools.showErrorDialog(OrderDetailActivity.this, "提示", e.getMessage());
                        }
                    }
                });
    }

    /**
     * 取消一条订单详情
     *
     * @param orderDetailId
     * @param cancelDate
     */
    private void cancelOrderDetail(String orderDetailId, Date cancelDate) {
        showProgressDialog(OrderDetailActivity.this);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("orderDetailId", orderDetailId);
        // cancelDate may be null; the only caller in this class, the per-row button, passes null.
        parameters.put("cancelDate", cancelDate);
        Tools.myLog("cancelOrderDetail req:" + parameters.toString());
        AVCloud.callFunctionInBackground("cancelOrderDetail", parameters,
                new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, AVException e) {
                        dismissProgressDialog();
                        if (e == null) {
                            Tools.myLog("cancelOrderDetail resp(normal):" + object.toString());
                            // A successful cancel reloads the whole order, so row statuses and
                            // buttons are rebuilt from the server response.
                            getDatas(orderNo);
                        } else {
                            Tools.myLog("cancelOrderDetail resp(error):" + e.getMessage());
                            Tools.showErrorDialog(OrderDetailActivity.this, "提示", e.getMessage());
                        }
                    }
                });
    }


    /**
     * 取消一条订单详情(dialog)
     *
     * @param orderDetailEntity
     * @param cancelDate
     */
    private void cancelOrderDetailWithDialog(final OrderDetailEntity orderDetailEntity, final Date cancelDate) {
        // A detail's start instant is startDate plus startTime hours. Example: start 5 March 00:00
        // with startTime 8 means 08:00 on 5 March. At 10:00 on 3 March (46 h ahead) cancelState is
        // 0; at 10:00 on 4 March (22 h ahead) it is 1; at 09:00 on 5 March, with the end still
        // ahead, it is 2.
        int cancelState = 0;
        if (isNowLessThanStartTime(orderDetailEntity) && !isNowToStartTimeLessThanOneDay(orderDetailEntity)) {
            //开始服务时间大于现在时 && 开始服务时间距离现在超过一天，显示不提示，可以取消
            cancelState = 0;
        } else if (isNowLessThanStartTime(orderDetailEntity) && isNowToStartTimeLessThanOneDay(orderDetailEntity)) {
            //&& 开始服务时间距离现在小于一天，显示违约的提示，可以取消
            cancelState = 1;
        } else if (isNowLessThanEndTime(orderDetailEntity) && !isNowLessThanStartTime(orderDetailEntity)) {
            //结束服务时间大于现在时,不允许取消，提示联系客服
            cancelState = 2;
        }

        //友好提示内容
        String friendyContent = "真的要取消吗？";
        //友好提示格式化改变后的内容
        SpannableString spStringFriendlyContent = new SpannableString(friendyContent);


        //提前提示小时数
        int aheadHour = Tools.getChargeHours(OrderDetailActivity.this);
        // A negative configured hour count falls back to 24. This number changes only the wording;
        // the choice between states 0 and 1 above always uses a fixed 24-hour window.
        if (aheadHour < 0) {
            aheadHour = 24;
        }
        //违约金提示（百分比）
        String percent = Tools.getLiquidatedDamagesPercent(OrderDetailActivity.this);
        String content = "用户您好，您的预约时间距此刻不足" + aheadHour + "小时，由于我们已为您预约了护工，所以您此时取消订单可能需要承担" + percent + "的违约费。详情查看《护工之家用户守则》，仍然取消吗？";
        //文字中要改变文字颜色的起始位置
        int start = content.indexOf("《");
        //文字中要改变文字颜色的终止位置
        int end = content.indexOf("》");

        SpannableString spChargeContent = new SpannableString(content);
        spChargeContent.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.actionbar_color));    //设置文本颜色
                // 去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View arg0) {
                startActivity(WebViewActivity.createIntent(OrderDetailActivity.this, "用户协议"));
            }

        }, start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        //客服电话
        final String assistPhone = Tools.getAssistTel(OrderDetailActivity.this);
        String workerContent = "该订单已经开始提供服务, 如果需要修改订单, 请拨打客服电话" + assistPhone;
        //文字中要改变文字颜色的起始位置
        int istart = workerContent.indexOf("话");
        //文字中要改变文字颜色的终止位置
        int iend = workerContent.length();

        SpannableString spWorkerContent = new SpannableString(workerContent);
        spWorkerContent.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.actionbar_color));    //设置文本颜色
                // 去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View arg0) {
                callUp(assistPhone);
            }
        }, istart + 1, iend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Only one of the three texts built above is used. Each confirm listener dismisses through
        // cancelOrderDialog, which has already been assigned by the time the button can be
        // pressed.
        switch (cancelState) {
            case 0:
                //显示可以取消的提示dialog
                cancelOrderDialog = Tools.showCancelOrderDialog(OrderDetailActivity.this, "提示", spStringFriendlyContent, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //取消订单详情
                        cancelOrderDetail(orderDetailEntity.getObjectId(), cancelDate);
                        cancelOrderDialog.dismiss();
                    }
                });
                break;
            case 1:
                //显示可以取消的提示违约金dialog
                cancelOrderDialog = Tools.showCancelOrderDialog(OrderDetailActivity.this, "提示", spChargeContent, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //取消订单详情
                        cancelOrderDetail(orderDetailEntity.getObjectId(), cancelDate);
                        cancelOrderDialog.dismiss();
                    }
                });
                break;

            case 2:
                //显示提示联系客服的提示dialog
                cancelOrderDialog = Tools.showCustomAlertDialog(OrderDetailActivity.this, "提示", spWorkerContent, "不了", null, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //隐藏dialog
                        cancelOrderDialog.dismiss();
                    }
                }, null);
                break;
        }
    }

    private void updateView(OrdersEntity ordersEntity) {
        // Runs after every load and reuses the same views, so the defaults set before the switch
        // clear whatever an earlier load showed.
        orderStatus = ordersEntity.getOrderStatus();
        tvOrderId.setText(ordersEntity.getObjectId());

        UserAddressEntity address = ordersEntity.getUserAddress();

        // Amounts are truncated to int for display; for example, a fee of 99.9 shows as 99.
        int feeOrigin = (int) ordersEntity.getFeeOrigin();
        int feeDiscount = (int) ordersEntity.getDiscount();
        int fee = (int) ordersEntity.getFee();

        if (feeDiscount > 0) {
            // Example: origin 300, discount 50 and fee 250 give "合计：(300-50) ￥250", and the red
            // span covers "-50", located by indexOf in the built string.
            String allStr = "合计：(" + feeOrigin + "-" + feeDiscount + ") ￥" + fee;
            String redStr = "-" + feeDiscount;
            int start = allStr.indexOf(redStr);
            int end = start + redStr.length();
            SpannableString ss = new SpannableString(allStr);
            ss.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvRealPayMoney.setText(ss);
        } else {
            tvRealPayMoney.setText("合计：￥" + fee);
        }

        // address is not null here because parseMapToOrdersEntity always attaches a new
        // UserAddressEntity, but its fields may still be null.
        tvServiceAddress.setText(address.getStreet());
        tvContactPhone.setText(address.getContactPhone());
        tvContactName.setText(address.getContactName());
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 E HH：mm");
        String orderCreateTime = format.format(ordersEntity.getCreateTime());
        tvOrderCreateTime.setText(orderCreateTime);
        // Both this image and the status text set next are replaced after the switch by
        // drawOrderStatus and orderStatusStr.
        ivOrderStatus.setImageResource(R.drawable.icon_order_detail_servicing);

        tvOrderStatus.setText(String.valueOf(ordersEntity.getStatusStr()));

        int orderState = ordersEntity.getStatus();
        // Local variable that shadows the field of the same name; only this local is written here.
        String orderStatusStr = ordersEntity.getOrderStatusStr();
        String actionBarRightStr = "";
        int drawOrderStatus = R.drawable.icon_order_detail_bingo;

        // Defaults for any state the switch leaves alone: status row shown, pay/cancel bar hidden,
        // unassigned tip hidden and isOrderAviable false.
        llOrderStatus.setVisibility(View.VISIBLE);
        llPayOrCancel.setVisibility(View.GONE);
        tvGoToPay.setVisibility(View.VISIBLE);
        tvCancelOrder.setVisibility(View.VISIBLE);
        llUndistributeTip.setVisibility(View.GONE);
        isOrderAviable = false;

        switch (orderStatus) {
            case 1:
                //待付款
                actionBarRightStr = GO_TO_CANCL_ORDER;
                llOrderStatus.setVisibility(View.GONE);
                llPayOrCancel.setVisibility(View.VISIBLE);
                tvGoToPay.setVisibility(View.VISIBLE);
                tvCancelOrder.setVisibility(View.GONE);
                isOrderAviable = true;

                // Pay window example: an order created at 10:00 and viewed at 10:16 has 960,000 ms
                // elapsed, which exceeds 900,000 ms, so the layout returns to the status row with
                // the close icon. The right label and isOrderAviable keep the values set above.
                long nowTime = (new Date()).getTime();
                long payTime = ordersEntity.getCreateTime().getTime();
                long targetTime = nowTime - payTime;
                //超过指定分钟后禁止支付--》15分钟
                if (targetTime > 1000 * 60 * 15) {
                    llOrderStatus.setVisibility(View.VISIBLE);
                    llPayOrCancel.setVisibility(View.GONE);
                    tvGoToPay.setVisibility(View.VISIBLE);
                    tvCancelOrder.setVisibility(View.VISIBLE);
                    llUndistributeTip.setVisibility(View.GONE);
                    drawOrderStatus = R.drawable.icon_order_detail_close;
                }

                break;
            case 2:
                // States 2, 6 and 7 show the close icon and set no right action label.
                drawOrderStatus = R.drawable.icon_order_detail_close;
                break;
            case 6:
                drawOrderStatus = R.drawable.icon_order_detail_close;
                break;
            case 7:
                drawOrderStatus = R.drawable.icon_order_detail_close;
                break;
            case 3:
            case 4:
            case 10: {
                //已付款
                //已分配派单
                //已分配护工
                isOrderAviable = true;
                actionBarRightStr = GO_TO_CANCL_ORDER;
                llOrderStatus.setVisibility(View.VISIBLE);
                llPayOrCancel.setVisibility(View.GONE);
                tvGoToPay.setVisibility(View.GONE);
                tvCancelOrder.setVisibility(View.GONE);
                drawOrderStatus = R.drawable.icon_order_detail_servicing;

                // State 3 maps to the plain confirmation, 10 to the penalty warning and 4 to the
                // contact-support notice; states outside 3, 4 and 10 leave cancelOrderCondition as
                // it was.
                if (3 == orderStatus) {
                    cancelOrderCondition = 0;
                } else if (4 == orderStatus) {
                    cancelOrderCondition = 2;
                } else if (10 == orderStatus) {
                    cancelOrderCondition = 1;
                }
            }
            break;
            case 5:
            case 8:
            case 9:
                actionBarRightStr = GO_TO_ECACULATE;
                // In these states the icon depends on the status field, not orderStatus: only
                // status 1 gets icon_order_detail_bingo.
                if (orderState == 1) {
                    drawOrderStatus = R.drawable.icon_order_detail_bingo;
                } else {
                    drawOrderStatus = R.drawable.icon_order_detail_close;
                }
                break;

            default:
                break;
        }
        tvOrderStatus.setText(orderStatusStr);
        ivOrderStatus.setImageResource(drawOrderStatus);
        actionbarView.setRightView(actionBarRightStr, null);

        // updateUnDistributeView only ever shows the tip; hiding it relies on the reset before the
        // switch.
        updateUnDistributeView(isHasUnDistributeOrder && isOrderAviable);

    }

    /**
     * 未分配提示
     */

    private void updateUnDistributeView(boolean isShow) {
        // Passing false does nothing, so callers depend on updateView having hidden the tip first.
        if (isShow) {
            llUndistributeTip.setVisibility(View.VISIBLE);

            //客服电话
            final String assistPhone = Tools.getAssistTel(OrderDetailActivity.this);
            String wokerContent = "经过系统的筛选,您有部分订单未能匹配到合适的护工,请联系客服进行人工调单或取消订单以退款";
            //文字中要改变文字颜色的起始位置
            int istart = wokerContent.indexOf("联系客服") - 1;
            //文字中要改变文字颜色的终止位置
            int iend = istart + 5;

            SpannableString spWorkerContent = new SpannableString(wokerContent);
            spWorkerContent.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.actionbar_color));    //设置文本颜色
                    // 去掉下划线
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View arg0) {
                    callUp(assistPhone);
                }
            }, istart + 1, iend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            llUndistributeTip.setVisibility(View.VISIBLE);
            tvUndistributeTip.setText(spWorkerContent);
            // LinkMovementMethod is what makes a ClickableSpan respond to taps in a TextView; the
            // transparent highlight hides the press background.
            tvUndistributeTip.setHighlightColor(Color.TRANSPARENT);
            tvUndistributeTip.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * 解析Map为OrdersEntity
     *
     * @param map
     * @return
     */
    private OrdersEntity parseMapToOrdersEntity(Map<String, Object> map) {
        // 解析map
        if (ordersEntity == null) {
            // An existing ordersEntity is reused, so a reload overwrites it field by field; a
            // value not set below, such as fee when the response omits it, keeps its previous
            // value.
            ordersEntity = new OrdersEntity();
        }
// 服务单ID
        ordersEntity.setObjectId((String) map.get("id"));
// 订单类别
        ordersEntity.setOrderType((String) map.get("orderType"));
// 服务单状态
        ordersEntity.setStatus((Integer) map.get("status"));
// 订单状态
        ordersEntity.setOrderStatus((Integer) map.get("orderStatus"));
// 订单状态的文字描述
        ordersEntity.setOrderStatusStr((String) map.get("orderString"));
// 优惠金额
        ordersEntity.setDiscount((Integer) map.get("discount"));
// 总金额
        Object objFee = map.get("fee");
        if (objFee != null) {
            // The fee is parsed from its text, so any numeric type with integral text is accepted:
            // Integer 250 becomes "250", then 250L, then 250.0f. Text with a decimal point makes
            // Long.valueOf throw.
            long longfee = Long.valueOf(objFee.toString());
            ordersEntity.setFee((float) longfee);
        }
        // 优惠前金额
        ordersEntity.setFeeOrigin((Integer) map.get("feeOrigin"));

        // 订单创建时间
        ordersEntity.setCreateTime(Tools
                .paseISOTimeStrToDate((String) map.get("createdAt")));
        UserAddressEntity userAddress = new UserAddressEntity();
        // 联系人姓名
        userAddress.setContactName((String) map.get("contactName"));
        userAddress.setStreet((String) map.get("street"));
        userAddress.setContactPhone((String) map.get("contactPhone"));
        List<OrderDetailEntity> detailEntitys = new ArrayList<OrderDetailEntity>();
        List<Map<String, Object>> list = (List<Map<String, Object>>) map
                .get("details");
        // The response must contain a details list, which is cast unchecked and iterated directly.
        // Every row gets the same nurseType, derived from the parent order's type.
        for (Map<String, Object> detailMap : list) {
            OrderDetailEntity entity = new OrderDetailEntity();

            if (ordersEntity.getOrderType() != null && ordersEntity.getOrderType().contains("陪护")) {
                entity.setNurseType(HomePageActivity.NURSE_TYPE_PEIHU);
            } else {
                entity.setNurseType(HomePageActivity.NURSE_TYPE_YANGLAO);
            }

            // id,serviceLevel,levelName,trueName,startDate,endDate,startTime,
            // endTime,feeUnit,status
            entity.setObjectId((String) detailMap.get("id"));
            entity.setWorkType((String) detailMap.get("workType"));
            entity.setOrderType((String) detailMap.get("orderType"));
            // These Integer casts expect Integer values in the map; startTime and endTime are hour
            // counts that the timing checks convert to milliseconds.
            entity.setStartTime((Integer) detailMap.get("startTime"));
            entity.setEndTime((Integer) detailMap.get("endTime"));
            entity.setStartDate(Tools.paseISOTimeStrToDate((String) detailMap
                    .get("startDate")));
            entity.setEndDate(Tools.paseISOTimeStrToDate((String) detailMap
                    .get("endDate")));
            entity.setServiceLevel((Integer) detailMap.get("serviceLevel"));
            entity.setServiceLevelName((String) detailMap.get("levelName"));
            entity.setNurseName((String) detailMap.get("trueName"));
            entity.setFeeUnit((Integer) detailMap.get("feeUnit"));
            entity.setStatus((Integer) detailMap.get("status"));

            detailEntitys.add(entity);
        }
        ordersEntity.setUserAddress(userAddress);
        ordersEntity.setOrderDetails(detailEntitys);

        return ordersEntity;

    }

    @OnClick({R.id.left_layout, R.id.right_layout, R.id.tv_go_to_pay, R.id.tv_cancel_order})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The xUtils @OnClick annotation binds these ids to this method; left_layout closes
            // the screen.
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                // The right action is chosen from the displayed label text, not from the order
                // state. Labels are set in updateView and cleared after a successful cancel.
                if (actionbarView.getRightTv().getText().toString().contains(GO_TO_ECACULATE)) {
                    startActivity(OrderEvaluateActivity.createIntent(OrderDetailActivity.this, orderNo));
                } else if (actionbarView.getRightTv().getText().toString().contains(GO_TO_CANCL_ORDER)) {
                    cancelOrderWithDialog(cancelOrderCondition);
                }
                break;
            case R.id.tv_go_to_pay:
                String orderItemName = "护工之家预约服务";
                // This local orderNo shadows the field and uses the parsed order id. The deadline
                // passed on is 15 minutes after creation, matching the pay cutoff in updateView.
                String orderNo = ordersEntity.getObjectId();
                String orderFee = ordersEntity.getFee() + "";
                //最晚支付时间
                String lastPayTime = Tools.get15MinuteLaterTime(ordersEntity.getCreateTime());
                startActivity(SelectPayWayActivity.createIntent(OrderDetailActivity.this, orderItemName, orderNo, orderFee, lastPayTime));
                break;
            case R.id.tv_cancel_order:
                // The bottom cancel button opens the same condition-driven dialog as the
                // action-bar cancel label.
                cancelOrderWithDialog(cancelOrderCondition);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the whole order. It builds the same three texts as cancelOrderDetailWithDialog, but
     * the case comes from the condition argument instead of the detail's times, and confirming
     * calls cancelOrder with the intent's orderNo and a fixed reason string.
     */
    private void cancelOrderWithDialog(int condition) {

        //友好提示内容
        String friendyContent = "真的要取消吗？";
        //友好提示格式化改变后的内容
        SpannableString spStringFriendlyContent = new SpannableString(friendyContent);


        //提前提示小时数
        int aheadHour = Tools.getChargeHours(OrderDetailActivity.this);
        // Same fallback as for a single detail: a negative value from Tools becomes 24 hours in
        // the text.
        if (aheadHour < 0) {
            aheadHour = 24;
        }
        //违约金提示（百分比）
        String percent = Tools.getLiquidatedDamagesPercent(OrderDetailActivity.this);
        String content = "用户您好，您的预约时间距此刻不足" + aheadHour + "小时，由于我们已为您预约了护工，所以您此时取消订单可能需要承担" + percent + "的违约费。详情查看《护工之家用户守则》，仍然取消吗？";
        //文字中要改变文字颜色的起始位置
        int start = content.indexOf("《");
        //文字中要改变文字颜色的终止位置
        int end = content.indexOf("》");

        SpannableString spChargeContent = new SpannableString(content);
        spChargeContent.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.actionbar_color));    //设置文本颜色
                // 去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View arg0) {
                startActivity(WebViewActivity.createIntent(OrderDetailActivity.this, "用户协议"));
            }

        }, start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        //客服电话
        final String assistPhone = Tools.getAssistTel(OrderDetailActivity.this);
        String workerContent = "该订单已经开始提供服务, 如果需要修改订单, 请拨打客服电话" + assistPhone;
        //文字中要改变文字颜色的起始位置
        int istart = workerContent.indexOf("话");
        //文字中要改变文字颜色的终止位置
        int iend = workerContent.length();

        SpannableString spWorkerContent = new SpannableString(workerContent);
        spWorkerContent.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.actionbar_color));    //设置文本颜色
                // 去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View arg0) {
                callUp(assistPhone);
            }
        }, istart + 1, iend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A condition outside 0 to 2 shows no dialog.
        switch (condition) {
            case 0:
                //显示可以取消的提示dialog
                cancelOrderDialog = Tools.showCancelOrderDialog(OrderDetailActivity.this, "提示", spStringFriendlyContent, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelOrder(orderNo, "无理由");
                        cancelOrderDialog.dismiss();
                    }
                });
                break;
            case 1:
                //显示可以取消的提示违约金dialog
                cancelOrderDialog = Tools.showCancelOrderDialog(OrderDetailActivity.this, "提示", spChargeContent, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelOrder(orderNo, "无理由");
                        cancelOrderDialog.dismiss();
                    }
                });
                break;

            case 2:
                //显示提示联系客服的提示dialog
                cancelOrderDialog = Tools.showCustomAlertDialog(OrderDetailActivity.this, "提示", spWorkerContent, "不了", null, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //隐藏dialog
                        cancelOrderDialog.dismiss();
                    }
                }, null);
                break;
        }
    }

    /**
     * 拨号
     *
     * @param mobile
     */
    private void callUp(String mobile) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, so
        // no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 取消订单
     *
     * @param orderId
     * @param reason
     */
    private void cancelOrder(String orderId, String reason) {
        showProgressDialog(OrderDetailActivity.this);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("orderId", orderId);
        params.put("reason", reason);
        Tools.myLog("cancelOrder...params.toString()=" + params.toString());
        AVCloud.callFunctionInBackground("cancelOrder", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object obj, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    Tools.myLog("cancelOrder resp(normal):" + obj.toString());
                    // Clearing the right label first means a tap during the reload matches neither
                    // label in onClick and does nothing; getDatas then sets the label for the new
                    // state.
                    actionbarView.setRightView("", null);
                    getDatas(orderNo);
                } else {
                    Tools.myLog("cancelOrder resp(error):" + e.getMessage());
                    Tools.showErrorDialog(OrderDetailActivity.this, "提示", e.getMessage());
                }
            }
        });

    }

    /**
     * 现在时间小于开始服务时间
     *
     * @param orderDetail
     * @return
     */
    private boolean isNowLessThanStartTime(OrderDetailEntity orderDetail) {
        // Returns false only when now is strictly after the start instant, so the exact start
        // moment still counts as before. startTime hours are converted in int arithmetic, which
        // stays in range for values up to 596 hours.
        boolean isNowLessThanStart = true;
        //现在时
        Date date = new Date();
        //详情页的开始时间
        Date startDate = orderDetail.getStartDate();
        int startTime = orderDetail.getStartTime();

        if ((date.getTime() - startDate.getTime()) - startTime * 60 * 60 * 1000 > 0) {
            isNowLessThanStart = false;
        }

        return isNowLessThanStart;
    }


    /**
     * 现在时间小于结束服务时间
     *
     * @param orderDetail
     * @return
     */
    private boolean isNowLessThanEndTime(OrderDetailEntity orderDetail) {
        // Same rule as the start check, applied to endDate plus endTime hours; for example, end 7
        // March with endTime 18 stays true until 18:00 on 7 March.
        boolean isNowLessThanEnd = true;
        //现在时
        Date date = new Date();
        //详情页的结束时间
        Date endDate = orderDetail.getEndDate();
        int endTime = orderDetail.getEndTime();

        if ((date.getTime() - endDate.getTime()) - endTime * 60 * 60 * 1000 > 0) {
            isNowLessThanEnd = false;
        }

        return isNowLessThanEnd;
    }

    /**
     * 开始服务时间距离现在时间小于1天
     *
     * @param orderDetail
     * @return
     */
    private boolean isNowToStartTimeLessThanOneDay(OrderDetailEntity orderDetail) {
        // True only when the start instant lies strictly between now and 24 hours ahead; a start
        // that has already passed or is exactly 24 hours away gives false. 1000 * 60 * 60 * 24 is
        // 86,400,000 and fits in an int.
        boolean isLessThanOneDay = false;
        //现在时
        Date date = new Date();
        //详情页的开始时间
        Date startDate = orderDetail.getStartDate();
        int startTime = orderDetail.getStartTime();

        long diffTime = (startDate.getTime() + startTime * 60 * 60 * 1000) - date.getTime();
        if (diffTime < 1000 * 60 * 60 * 24 && diffTime > 0) {
            isLessThanOneDay = true;
        }

        return isLessThanOneDay;
    }
}
