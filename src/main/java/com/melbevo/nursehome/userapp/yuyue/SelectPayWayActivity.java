/*
 * Lets the user pay for one order whose item name, number, fee and payment deadline arrive as
 * intent extras. On creation it calls the cloud function getValidPayMethod and fills a list with
 * the methods it returns. Tapping a row starts one of two paths. The WeChat path reuses parameters
 * saved locally for the order, or fetches and saves new ones, then sends a PayReq. The Alipay path
 * fetches an order string, pays on a worker thread and posts the result to mHandler. The handler
 * maps that result to -1, 0 or 1 and shows a dialog whose confirm button either confirms the order
 * or opens its detail page. One shared ProgressDialog covers each cloud call, and
 * UserAppApplication.hasUnpayed is set on creation and cleared only when Alipay reports success.
 */
package com.melbevo.nursehome.userapp.yuyue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.HomePageActivity;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.UserAppApplication;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.base.BaseCommonAdapter;
import com.melbevo.nursehome.userapp.base.BaseViewHolder;
import com.melbevo.nursehome.userapp.entity.PayWayEntity;
import com.melbevo.nursehome.userapp.entity.WxpayOrderParamEntity;
import com.melbevo.nursehome.userapp.entity.WxpayParamEntity;
import com.melbevo.nursehome.userapp.me.PersonalInfoActivity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.ActionBarView;
import com.melbevo.nursehome.userapp.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen that lists payment methods for a single order and drives the WeChat or Alipay payment
 * plus the follow-up order confirmation.
 */
@ContentView(R.layout.activity_select_payway)
public class SelectPayWayActivity extends BaseActivity {
    /**
     * Keys shared by createIntent and getExtra; if the two sides disagree, the fields are read
     * back as null.
     */
    private static final String EXTRA_ORDERITEMNAME = "orderItemName";
    private static final String EXTRA_ORDERNO = "orderNo";
    private static final String EXTRA_ORDERFEE = "orderFee";
    private static final String EXTRA_LAST_PAY_TIME = "lastPayTime";

    /**
     * Compared with the dictKey values returned by getValidPayMethod. A key matching neither gets
     * the default row look and the unsupported-method toast.
     */
    public static final String PAY_WAY_WXPAY = "wechat";
    public static final String PAY_WAY_ALIPAY = "alipay";

    //支付宝支付信息返回码 -1失败 0成功 1结果待确认
     int alipayResultStatus = -1;

    /**
     * Shows the payment deadline text built in initView.
     */
    @ViewInject(R.id.tv_last_pay_time)
    TextView tvLastPayTime;

    /**
     * Replaced on every showErrorDialog call; the confirm listener dismisses whatever dialog this
     * field holds when it is clicked.
     */
    AlertDialog myDialog;

    @ViewInject(R.id.lv_pay_ways)
    ListView lvPayWay;

    /**
     * Backing list of payWayAdapter. getValidPayMethod appends to it and then notifies the
     * adapter.
     */
    List<PayWayEntity> payWaysData;
    BaseCommonAdapter<PayWayEntity> payWayAdapter;
    /**
     * Assigned only in checkUserInfo; its left-button listener dismisses it before opening the
     * profile screen.
     */
    private AlertDialog bindMobileDialog;

    /**
     * Created lazily and reused, so overlapping cloud calls share one dialog and the first
     * callback to finish hides it for all of them.
     */
    private ProgressDialog progressDialog;

    /**
     * Uses the given context only on the first call; later calls reuse the existing dialog and
     * reapply the custom layout after showing it.
     */
    private void showProgressDialog(Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_layout);
    }

    /**
     * Guarded because a callback may run before any dialog was ever created.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @ViewInject(R.id.actionbar)
    ActionBarView actionbarView;

    @ViewInject(R.id.actionBarTitle)
    private TextView actionBarTitle;

    @ViewInject(R.id.actionBarLeft)
    private ImageButton actionBarLeft;

    @ViewInject(R.id.actionBarRight)
    private ImageButton actionBarRight;

    /**
     * @param context
     * @param title
     * @param alipayResultStatus  支付结果 -1失败 0成功 1结果待确认
     */
    public void showErrorDialog(Context context, String title, final int alipayResultStatus) {
        // Shows the outcome for all three status codes, not only failures, and builds a fresh
        // non-cancelable dialog each time.
        myDialog = new AlertDialog.Builder(context).create();
        myDialog.show();
        myDialog.setCancelable(false);
        // Set after show(), since an AlertDialog installs its own layout when first shown and
        // would replace a layout set earlier.
        myDialog.getWindow().setContentView(
                R.layout.alert_common_dialog_layout);

        //为确认和取消按钮设置点击监听
        TextView tvTitle = (TextView)myDialog. getWindow()
                .findViewById(R.id.tv_titile);
        TextView tvContent = (TextView)myDialog. getWindow()
                .findViewById(R.id.tv_content);

        TextView tvConfirm = (TextView)myDialog. getWindow()
                .findViewById(R.id.tv_confirm);
        tvConfirm.setText("确定");
        TextView tvCanccel = (TextView)myDialog. getWindow()
                .findViewById(R.id.tv_cancel);
        tvCanccel.setText("取消");
        tvTitle.setText(title);
        // Any value other than -1, 0 or 1 leaves the content text as the layout defines it. Status
        // 0 also clears the global unpaid flag.
        switch (alipayResultStatus) {
            case -1:
                tvContent.setText("支付失败");
                break;
            case 0:
                tvContent.setText("支付成功");
                UserAppApplication.hasUnpayed = false;
                break;
            case 1:
                tvContent.setText("支付结果确认中");
                break;
            default:
                break;
        }



        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //支付成功则确认订单
                if(alipayResultStatus == 0){
                    confirmOrder(orderNo);
                    myDialog.dismiss();
                }else{
                    // 操作不成功，跳到订单详情
                    gotoOrderManagerActivity();
                    myDialog.dismiss();
                }

            }
        });
        // Only the confirm button stays visible, so it is the only way to leave this
        // non-cancelable dialog.
        tvCanccel.setVisibility(View.GONE);
    }

    /**
     * 回到首页并打开订单详情页面
     */
    private void gotoOrderManagerActivity() {
        // Home is started first so the detail page opens on top of it rather than on top of this
        // screen.
        gotoHome();
        startActivity(OrderDetailActivity.createIntent(this,orderNo));
    }

    private void gotoHome() {
        Intent iHome = new Intent(this, HomePageActivity.class);
        // If HomePageActivity is already in the task, CLEAR_TOP finishes every activity above it,
        // this one included, and SINGLE_TOP delivers the intent to that existing instance.
        iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(iHome);
    }

    private String orderItemName;
    private String orderNo;
    private String orderFee;
    private String lastPayTime;
    private String selectedPayWay;
    /**
     * Created while the activity is being constructed on the main thread, so handleMessage runs on
     * the UI thread and can show dialogs posted from payThread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Object result = msg.obj;
            // Logged before the switch, so every message must carry a non-null obj.
            Tools.myLog(result.toString());
            switch (msg.what) {
                case ALIPAY_MSG_WHAT:
                    // The raw string from AliPay.pay is parsed by Result, and only its
                    // resultStatus is used here.
                    Result resultObj = new Result((String) msg.obj);
                    String resultStatus = resultObj.resultStatus;
                    //用来区分是出错原因（无论什么原因都应该有个弹出自定义的dialog）
                    if (TextUtils.equals(resultStatus, "9000")) {
                        alipayResultStatus = 0;
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        alipayResultStatus = 1;
                    } else {
                        alipayResultStatus = -1;
                    }
                    showErrorDialog(SelectPayWayActivity.this, "支付结果", alipayResultStatus);
                    break;
                default:
                    // Any message with a what other than ALIPAY_MSG_WHAT closes the screen.
                    finish();
                    break;
            }
        }
    };
    /**
     * The what value payThread puts on its message; the handler parses msg.obj as an Alipay result
     * only for this value.
     */
    public static final int ALIPAY_MSG_WHAT = 1;

    /**
     * Packs all four strings under the EXTRA_ keys; the deadline text is shown as given, inside a
     * fixed sentence.
     */
    public static Intent createIntent(Activity activity, String orderItemName, String orderNo, String orderFee, String lastPayTimeStr) {
        Intent intent = new Intent(activity, SelectPayWayActivity.class);
        intent.putExtra(EXTRA_ORDERITEMNAME, orderItemName);
        intent.putExtra(EXTRA_ORDERNO, orderNo);
        intent.putExtra(EXTRA_ORDERFEE, orderFee);
        intent.putExtra(EXTRA_LAST_PAY_TIME, lastPayTimeStr);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        // Must run before initView, which reads lastPayTime and passes the order fields into the
        // payment requests.
        getExtra();
        initView();
        // Marks the order as unpaid from the moment this screen opens; only status 0 in
        // showErrorDialog resets it.
        UserAppApplication.hasUnpayed = true;
        //开启后台服务
        startService(new Intent(this, NotificationService.class));
    }

    private void getExtra() {
        // Strings are Serializable, so getSerializableExtra with a cast reads back what
        // createIntent stored. Absent extras become null.
        orderItemName = (String) getIntent().getSerializableExtra(EXTRA_ORDERITEMNAME);
        orderNo = (String) getIntent().getSerializableExtra(EXTRA_ORDERNO);
        orderFee = (String) getIntent().getSerializableExtra(EXTRA_ORDERFEE);
        lastPayTime = (String) getIntent().getSerializableExtra(EXTRA_LAST_PAY_TIME);
    }

    private void goToOrderDetail() {
        startActivity(OrderDetailActivity.createIntent(this, orderNo));
    }

    private void initView() {
        // A null deadline shows up as the text "null" inside the sentence.
        tvLastPayTime.setText("请在" + lastPayTime + "前完成支付");
        payWaysData = new ArrayList<PayWayEntity>();
        // The request is issued before payWayAdapter is assigned on the next statement. Its
        // callback uses that adapter, so it relies on the callback arriving after initView
        // returns.
        getValidPayMethod();
        lvPayWay.setAdapter(payWayAdapter = new BaseCommonAdapter<PayWayEntity>(this, payWaysData, R.layout.item_payway_layout) {
            @Override
            public void convert(BaseViewHolder helper, PayWayEntity item) {
                //动态设置图片及背景
                if (PAY_WAY_WXPAY.equals(item.getPayKey())) {
                    helper.setImageResource(R.id.iv_pay_way, R.drawable.icon_pay_wx);
                    helper.getView(R.id.ll_pay_type_container).setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pay_wx));
                }
                if (PAY_WAY_ALIPAY.equals(item.getPayKey())) {
                    helper.setImageResource(R.id.iv_pay_way, R.drawable.icon_pay_ali);
                    helper.getView(R.id.ll_pay_type_container).setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pay_ali));
                }
            }
        });
        lvPayWay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Kept in a field, then used immediately to choose the payment path.
                selectedPayWay = payWayAdapter.getItem(position).getPayKey();
                if (PAY_WAY_WXPAY.equals(selectedPayWay)) {
                    checkIsWxpaySupport();
                } else if (PAY_WAY_ALIPAY.equals(selectedPayWay)) {
                   // Sends the order fields read from the launching intent.
                   getAlipayParams(orderItemName,orderNo,orderFee);
                } else {
                    Tools.showToastWithShotTime(SelectPayWayActivity.this, "暂不支持的支付方式");
                }
            }
        });
    }

    private void initActionBar() {
        // Only the left and center parts of the action bar are set.
        actionbarView.setLeftView("", getResources().getDrawable(R.drawable.back_click_selector));
        actionbarView.setCenterView("支付方式", null);
    }

    /**
     * The back area returns to a new HomePageActivity and finishes this screen, rather than simply
     * going back.
     */
    @OnClick({R.id.left_layout})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                startActivity(new Intent(getApplicationContext(), HomePageActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 确认订单
     *
     * @param orderId
     */
    private void confirmOrder(String orderId) {
        // On success it opens the order detail; on error it shows the message. Both branches then
        // finish this screen.
        showProgressDialog(this);
        Map<String, Object> params = new HashMap<>();
        params.put("orderId", orderId);
        Tools.myLog("confirmOrder  params"+params.toString());
        AVCloud.callFunctionInBackground("confirmOrder", params, new FunctionCallback<Object>() {
            public void done(Object obj, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    Tools.myLog("confirmOrder  done right"+obj.toString());
                    goToOrderDetail();
                } else {
                    Tools.myLog("confirmOrder  done error"+e.getMessage());
                    Tools.showErrorDialog(SelectPayWayActivity.this, "提示", e.getMessage());
                }
                finish();
            }
        });
    }

    /**
     * 获取支付方式列表
     */
    private void getValidPayMethod() {
        // Sends an empty parameter map. The callback expects a list of maps with dictKey and
        // dictValue, and each entry becomes one row.
        showProgressDialog(this);
        Map<String, Object> params = new HashMap<>();

        AVCloud.callFunctionInBackground("getValidPayMethod", params, new FunctionCallback<Object>() {
            public void done(Object obj, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    Tools.myLog("获取支付方式结果：" + obj.toString());
                    List<Map<String, String>> payWays = (List<Map<String, String>>) obj;
                    PayWayEntity entity = null;
                    // Rows are appended without clearing payWaysData, so every call adds to the
                    // rows already listed.
                    for (Map<String, String> payWay : payWays) {
                        entity = new PayWayEntity();
                        entity.setPayKey(payWay.get("dictKey"));
                        entity.setPayName(payWay.get("dictValue"));
                        payWaysData.add(entity);
                    }
                    payWayAdapter.notifyDataSetChanged();
                } else {
                    Tools.myLog("获取支付方式结果：" + e.getMessage());
                    Tools.showErrorDialog(SelectPayWayActivity.this, "提示", e.getMessage());
                }
            }
        });
    }

    /**
     * 检测微信支付是否支持以及是否安装
     */
    private void checkIsWxpaySupport() {
        // Support is decided by comparing the installed WeChat API level with a fixed minimum.
        // Below it, or with WeChat missing, an alert is shown and no payment starts.
        final IWXAPI api = WXAPIFactory.createWXAPI(this, "appid");
        boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
        if (isPaySupported) {
            //判断本地是否有该订单的微信支付参数
            //若有则直接调起微信支付
            //若无则向服务器发送请求，获取微信支付参数（成功后，保存在本地）

            WXPayEntryActivity.setOrderId(orderNo);
            // Cached parameters are looked up by order number and the first match is used, so a
            // second tap reuses the stored prepay data instead of calling the server again. The
            // order number is handed to WXPayEntryActivity first, on both branches.
            List<WxpayOrderParamEntity> wxpays = DBUtils.getWxpayParamByOrderId(this, orderNo);
            if (wxpays != null && wxpays.size() > 0) {
                WxpayOrderParamEntity entity = wxpays.get(0);
                // Passing a WxpayOrderParamEntity here compiles only because it can be assigned to
                // WxpayParamEntity.
                sendWxPaymentReq(entity);
            } else {
                getWXPayParams(orderItemName, orderNo, orderFee);
            }
        } else {
            // Plain dialog whose only button just dismisses it, leaving the list open so another
            // method can be chosen.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("您的手机未安装微信或安装版本过低，请安装最新版本后再来支付,或选择其他支付方式");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }


    /**
     * 向服务器发送请求，获取微信支付参数
     *
     * @param orderItemName
     * @param orderNo
     * @param orderFee
     */
     private void getWXPayParams(String orderItemName, String orderNo, String orderFee) {
        // Builds the request from the given arguments, which shadow the fields of the same names.
        showProgressDialog(this);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("orderItemName", orderItemName);
        parameters.put("orderNo", orderNo);
        parameters.put("orderFee", orderFee);
        Tools.myLog("getWXPayParams req:" + parameters.toString());

        AVCloud.callFunctionInBackground("getWXPayParams", parameters, new FunctionCallback<Object>() {
            public void done(Object obj, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    Tools.myLog("getWXPayParams resp:" + obj.toString());
                    // The response map is read by key. Any missing key yields null in the request,
                    // and String.valueOf turns a missing timestamp into "null".
                    Map<String, String> map = (Map<String, String>) obj;
                    String appid = map.get("appid");
                    // The appid from the server is passed to WXPayEntryActivity before payment,
                    // alongside the order id set in checkIsWxpaySupport.
                    WXPayEntryActivity.setAppid(appid);//设置appid
                    String noncestr = map.get("noncestr");
                    String packagee = map.get("package");
                    String partnerid = map.get("partnerid");
                    String prepayid = map.get("prepayid");
                    String sign = map.get("sign");
                    String timestamp = String.valueOf(map.get("timestamp"));
                    WxpayParamEntity wxpayEntity = new WxpayParamEntity();
                    wxpayEntity.setAppId(appid);
                    wxpayEntity.setNonceStr(noncestr);
                    wxpayEntity.setPackages(packagee);
                    wxpayEntity.setPartnerId(partnerid);
                    wxpayEntity.setPrepayId(prepayid);
                    wxpayEntity.setSign(sign);
                    wxpayEntity.setTimeStamp(timestamp);

                    // Same fields as wxpayEntity plus the order id. This is the record
                    // checkIsWxpaySupport later finds through DBUtils.getWxpayParamByOrderId.
                    WxpayOrderParamEntity wxpayOrderEntity = new WxpayOrderParamEntity();
                    wxpayOrderEntity.setOrderId(orderNo);
                    wxpayOrderEntity.setAppId(appid);
                    wxpayOrderEntity.setNonceStr(noncestr);
                    wxpayOrderEntity.setPackages(packagee);
                    wxpayOrderEntity.setPartnerId(partnerid);
                    wxpayOrderEntity.setPrepayId(prepayid);
                    wxpayOrderEntity.setSign(sign);
                    wxpayOrderEntity.setTimeStamp(timestamp);
                    //先将参数保存于本地
                    DBUtils.saveObj(SelectPayWayActivity.this, wxpayOrderEntity);
                    //发送微信支付请求
                    sendWxPaymentReq(wxpayEntity);
                } else {
                    Tools.myLog("获取微信支付参数异常：" + e.getMessage());
                    Tools.showErrorDialog(SelectPayWayActivity.this,"提示",e.getMessage());
                }
            }
        });
    }

    /**
     * 调起微信支付
     *
     * @param payParamEntity
     */
    private void sendWxPaymentReq(WxpayParamEntity payParamEntity) {
        // The API object is created and registered with the order's own appId, then the seven
        // PayReq fields are copied one to one from the entity.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(this, payParamEntity.getAppId());
        msgApi.registerApp(payParamEntity.getAppId());
        PayReq request = new PayReq();
        request.appId = payParamEntity.getAppId();
        request.partnerId = payParamEntity.getPartnerId();
        request.prepayId = payParamEntity.getPrepayId();
        request.packageValue = payParamEntity.getPackages();
        request.nonceStr = payParamEntity.getNonceStr();
        request.timeStamp = payParamEntity.getTimeStamp();
        request.sign = payParamEntity.getSign();
        msgApi.sendReq(request);
    }

    /**
     * 根据支付方式获取支付宝的支付参数信息
     *
     * @param orderNo   订单号
     * @param orderFee   订单金额
     */
    public void getAlipayParams(String orderItemName, String orderNo,String orderFee) {
        // LinkedHashMap keeps the three parameters in insertion order, so the logged map matches
        // the order they were put in.
        showProgressDialog(this);
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("orderItemName", orderItemName);
        params.put("orderNo", orderNo);
        params.put("orderFee", orderFee);
        Tools.myLog("getAlipayParams...params=" + params.toString());
        AVCloud.callFunctionInBackground("getAlipayParams", params, new FunctionCallback<Object>() {
            public void done(Object obj, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    // A successful call that returns null does nothing beyond hiding the progress
                    // dialog.
                    if (obj != null) {
                        Tools.myLog("根据支付方式获取支付参数...obj=" + obj);
                        final String orderInfo = obj.toString(); // 订单信息
                        Tools.myLog("根据支付方式获取支付参数...orderInfos=" + orderInfo);
                        // AliPay.pay only returns with the result string, so it runs on a new
                        // thread. The result goes back to the UI thread through mHandler as an
                        // ALIPAY_MSG_WHAT message.
                        final AliPay aliPay = new AliPay(SelectPayWayActivity.this, mHandler);
                        Thread payThread = new Thread() {
                            public void run() {
                                String result = aliPay.pay(orderInfo);
                                Message msg = mHandler.obtainMessage();
                                msg.what = ALIPAY_MSG_WHAT;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };
                        payThread.start();
                    }

                } else {
                    Tools.myLog("根据支付方式获取支付参数...e.getMessage()=" + e.getMessage());
                    Tools.showErrorDialog(SelectPayWayActivity.this, "提示", e.getMessage());
                }
            }
        });
    }

    /**
     * Returns the text between "memo={" and "};result". For example, with
     * "a;memo={abc};result={x}", start is 2+6=8, end is 11, and the result is "abc". If either tag
     * is missing, indexOf gives -1 and substring throws.
     */
    private String getMemoContent(String src) {
        String startTag = "memo={";
        String endTag = "};result";
        int start = src.indexOf(startTag);
        start += startTag.length();
        int end = src.indexOf(endTag);
        return src.substring(start, end);
    }

    /**
     * 检查用户的邮箱、实名认证和手机号是否已验证：
     */
    boolean isEmailChecked = false;
    /**
     * Filled by checkUserInfo from the server's boolean map.
     */
    boolean isIdentifyChecked = false;
    boolean isPhoneChecked = false;
    /**
     * Sends an empty parameter map. The reply must map email, identify and phone to booleans; a
     * missing key unboxes a null and throws.
     */
    private void checkUserInfo() {
        showProgressDialog(this);
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        Tools.myLog("checkUserInfo...params=" + params.toString());
        AVCloud.callFunctionInBackground("checkUserInfo", params, new FunctionCallback<Object>() {
            public void done(Object obj, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    if (obj != null) {
                        Tools.myLog("checkUserInfo...obj=" + obj);

                        Map<String,Boolean> resultMap = (Map<String, Boolean>) obj;
                        isEmailChecked = resultMap.get("email");
                        isIdentifyChecked = resultMap.get("identify");
                        isPhoneChecked = resultMap.get("phone");
                        // Only the phone and identity flags decide whether the prompt appears; the
                        // email flag is stored but not checked here.
                        if(!isPhoneChecked ||!isIdentifyChecked){
                            String title = "提示";
                            String content = "为了保障您和护工的安全和权益, 用工和提供服务的人员都必须实名认证, 以及提供本人的手机号以便客户与您进一步联系.";
                            String strLeft = "去设置";
                            String strRight = "";
                            View.OnClickListener listenerLeft = new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    bindMobileDialog.dismiss();
                                    startActivity(new Intent(SelectPayWayActivity.this,PersonalInfoActivity.class));
                                }
                            };
                            View.OnClickListener listenerRight = null;
                            // The left button opens PersonalInfoActivity; the right button has an
                            // empty label and no listener.
                            bindMobileDialog = Tools.showCustomAlertDialog(SelectPayWayActivity.this, title, content, strLeft, strRight, listenerLeft, listenerRight);
                        }



                    }
                } else {
                    // On failure the error is only logged and no dialog is shown.
                    Tools.myLog("根据支付方式获取支付参数...e.getMessage()=" + e.getMessage());
                }
            }
        });
    }

}
