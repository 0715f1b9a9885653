/*
 * Shows transaction records as a paged list with pull-to-refresh and load-more, and a total amount
 * above it. Each refresh or load-more calls the cloud function getOrderListByUser with a page
 * number and size. Its callback turns the returned maps into TransactionItemEntity rows, then
 * either hands them to the adapter or appends them, and also starts getOrderListTotalMoney for the
 * total. pageIndex, pageCount and isRefresh are shared by the XListView callbacks and the response
 * handler, so isRefresh must be set before each request is sent. One ProgressDialog is shared by
 * both cloud calls.
 */
package com.melbevo.nursehome.userapp.order;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.UserAppApplication;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.base.BaseCommonAdapter;
import com.melbevo.nursehome.userapp.base.BaseViewHolder;
import com.melbevo.nursehome.userapp.entity.TransactionEntity;
import com.melbevo.nursehome.userapp.entity.TransactionItemEntity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.ActionBarView;
import com.melbevo.nursehome.userapp.view.XListView;
import com.melbevo.nursehome.userapp.yuyue.OrderDetailActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ContentView(R.layout.activity_order_list_layout)
public class TransactionListActivity extends BaseActivity implements XListView.IXListViewListener {
    @ViewInject(R.id.actionbar)
    ActionBarView actionbarView;
    @ViewInject(R.id.tv_money)
    TextView tvTotalMoney;

    @ViewInject(R.id.lv_list_view)
    XListView lvOrderListView;

    BaseCommonAdapter<TransactionItemEntity> adapter;
    /**
     * datas is the list the adapter was built on; load-more appends straight into it, so it must
     * stay the same instance.
     */
    List<TransactionItemEntity> datas = new ArrayList<TransactionItemEntity>();

    /**
     * onRefresh sets this to true and onLoadMore sets it to false before each request. The
     * response handler reads it to choose between updating and appending, and a failed request
     * reads it to decide whether to step pageIndex back.
     */
    private boolean isRefresh = false;

    /**
     * pageIndex is 1-based and holds the last page asked for. pageCount comes from the server's
     * pagecount and caps load-more; pageSize stays at 10 rows per request.
     */
    private int pageIndex = 1;
    private int pageCount = 0;
    private int pageSize = 10;
    /**
     * Receives pagecount and pageindex from each response; this class does not otherwise read it.
     */
    private TransactionEntity transactionEntity = new TransactionEntity();

    private ProgressDialog progressDialog;

    /**
     * The dialog is created on first use and then reused, so both requests show and dismiss the
     * same instance.
     */
    private void showProgressDialog(Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.show();
        // This is set after show() because the dialog builds its own content during its first
        // show, which would override an earlier setContentView.
        progressDialog.setContentView(R.layout.progress_layout);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the login screen opened in onCreate reloads the list; a
        // cancelled login leaves the list unchanged.
        if (requestCode == REQ_CODE_LOGIN && resultCode == RESULT_OK) {
            onRefresh();
        }

    }

    private final int REQ_CODE_LOGIN = 110;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no current user the login screen is opened for a result, but the setup below still
        // runs and onResume still requests the list.
        if (AVUser.getCurrentUser() == null) {
            Intent intent = new Intent(TransactionListActivity.this, LoginLevel2Activity.class);
            startActivityForResult(intent, REQ_CODE_LOGIN);
        }

        initActionBar();

        // The listener set here routes pull-down to onRefresh and pull-up to onLoadMore.
        lvOrderListView.setPullLoadEnable(true);
        lvOrderListView.setXListViewListener(this);

        lvOrderListView.setAdapter(adapter = new BaseCommonAdapter<TransactionItemEntity>(TransactionListActivity.this, datas, R.layout.item_trading_record_layout) {

            @Override
            public void convert(BaseViewHolder holder, TransactionItemEntity item) {
                holder.setText(R.id.tv_order_type, item.getOrderType());
                holder.setText(R.id.tv_status, item.getOrderString());
                // Shows month-day and 24-hour time with no year, and a new formatter is made for
                // each row.
                SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
                String timeStr = format.format(item.getCreateTime());
                holder.setText(R.id.tv_time, timeStr);
                // The float fee is appended after the yuan sign, so a fee of 12 shows as "￥12.0".
                holder.setText(R.id.tv_money, "￥" + item.getFee());
                holder.setText(R.id.tv_pay_status, item.getStatusStr());
            }
        });

        lvOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter index is position minus one, so a click at position 1 opens the
                // first item.
                TransactionItemEntity entity= adapter.getItem(position-1);
                String orderId=entity.getObjectId();
                // Rows with no object id open nothing.
                if (!Tools.isStringNull(orderId)){
                    startActivity(OrderDetailActivity.createIntent(TransactionListActivity.this,orderId));
                }
            }
        });
    }

    /**
     * com.melbevo.nursehome.userapp.onResume ...当Activity 执行了 resume时执行操作...
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on the first show and on every return, so the list restarts from page 1 each
        // time the screen comes back.
        onRefresh();
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, TransactionListActivity.class);
        return intent;
    }

    /**
     * actionbar 布局事件监听初始化
     */
    private void initActionBar() {
        actionbarView.setLeftView("", this.getResources().getDrawable(R.drawable.back_click_selector));
        actionbarView.setCenterView("交易记录", null);
    }

    @OnClick(R.id.left_layout)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                this.finish();
                break;
        }
    }

    /**
     * Loads one page: toPage is 1-based and pageSize is the number of rows asked for.
     */
    private void getOrderListByUser(int toPage, int pageSize) {
        showProgressDialog(this);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("topage", toPage);
        params.put("pagesize", pageSize);
        Tools.myLog("...getOrderListByUser...params.toString()=" + params.toString());
        AVCloud.callFunctionInBackground("getOrderListByUser", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    Tools.myLog("...getOrderListByUser...obj=" + obj);
                    Map<String, Object> response = (Map<String, Object>) obj;
                    // pagecount must arrive as an Integer; the casts here and below throw on a
                    // missing key or on any other type.
                    transactionEntity.setPageCount((int) response.get("pagecount"));
                    pageCount=(int) response.get("pagecount");
                    // The total is requested on every successful page load, including load-more
                    // and empty results.
                    getOrderListTotalMoney();
                    // With zero pages the whole list view is hidden (and shown again by the next
                    // load with pages). onLoad still runs so the refresh and load-more spinners stop.
                    if ((int) response.get("pagecount") == 0) {
                        lvOrderListView.setVisibility(View.GONE);
                        onLoad();
                        return;
                    }
                    lvOrderListView.setVisibility(View.VISIBLE);
                    transactionEntity.setPageindex((int) response.get("pageindex"));
                    // Each result map becomes one item, and a key missing from a map leaves that
                    // field at its default.
                    List<Map<String, Object>> list = (List<Map<String, Object>>) response.get("result");
                    List<TransactionItemEntity> t = new ArrayList<>();
                    for (Map<String, Object> map : list) {
                        TransactionItemEntity itemEntity = new TransactionItemEntity();
                        itemEntity.setObjectId((String) map.get("id"));
                        Object objFee = map.get("fee");
                        if (objFee != null) {
                            // Going through toString accepts either a number or a numeric string,
                            // so 12 and "12" both give 12.0f.
                            itemEntity.setFee(Float.valueOf(objFee.toString()));
                        }

                        Object objorderStatus = map.get("orderStatus");
                        if (objorderStatus != null) {
                            itemEntity.setOrderStatus((int) objorderStatus);

                            // An orderStatus of 1 sets the app-wide hasUnpayed flag; this loop
                            // only ever sets the flag to true.
                            if (1==(int) objorderStatus){
                                UserAppApplication.hasUnpayed=true;
                            }
                        }
                        Object objorderString = map.get("orderString");
                        if (objorderString != null) {
                            itemEntity.setOrderString((String) objorderString);
                        }
                        Object objorderType = map.get("orderType");
                        if (objorderType != null) {
                            itemEntity.setOrderType((String) objorderType);
                        }

                        Object objstatus = map.get("status");
                        if (objstatus != null) {
                            itemEntity.setStatus((int) objstatus);
                        }

                        Object objcreatedAt = map.get("createdAt");
                        if (objcreatedAt != null) {
                            // createdAt is an ISO time string, which Tools.paseISOTimeStrToDate
                            // turns into a Date for the row's time label.
                            itemEntity.setCreateTime(Tools.paseISOTimeStrToDate((String) objcreatedAt));
                        }
                        t.add(itemEntity);
                    }
                    //获取到交易列表
                    if (isRefresh) {
                        adapter.updateAdapter(t);
                    } else {
                        datas.addAll(t);
                        adapter.notifyDataSetChanged();
                    }


                } else {
                    Tools.myLog("e!=null,resp结果：" + e.getMessage());
                    // A failed load-more gives its page back, so the next one asks for it again.
                    if (!isRefresh) {
                        pageIndex--;
                    }
                }
                // This runs after both a success and a failure, stopping both spinners and
                // dismissing the dialog.
                onLoad();
            }
        });
    }


    private List<List<TransactionItemEntity>> paixu(List<TransactionItemEntity> list) {
        for (TransactionItemEntity entity : list) {
            Date createDate = entity.getCreateTime();
            createDate.getYear();
            createDate.getMonth();
        }

        return null;
    }

    @Override
    public void onRefresh() {
        // Page 1 is always asked for again, and pageCount keeps its old value until the reply
        // replaces it.
        isRefresh = true;
        pageIndex = 1;
        getOrderListByUser(pageIndex, pageSize);
    }

    @Override
    public void onLoadMore() {
        isRefresh = false;
        // For example, after page 2 of 3 this asks for page 3. At page 3 of 3 nothing is sent, and
        // only the spinners stop.
        if (pageIndex < pageCount) {
            pageIndex++;
            getOrderListByUser(pageIndex, pageSize);
        } else {
            onLoad();
        }
    }

    private void onLoad() {
        lvOrderListView.stopRefresh();
        lvOrderListView.stopLoadMore();
        // The last-refresh label always shows a fixed "just now" text rather than a time.
        lvOrderListView.setRefreshTime("刚刚");
        dismissProgressDialog();
    }

    /**
     * Calls getOrderListCount with no parameters and shows whatever it returns after the yuan
     * sign. Errors here also open a dialog, while failed page loads are only logged.
     */
    private void getOrderListTotalMoney() {
        showProgressDialog(this);
        Map<String, Object> params = new HashMap<String, Object>();
        Tools.myLog("...getOrderListCount...params.toString()=" + params.toString());
        AVCloud.callFunctionInBackground("getOrderListCount", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    Tools.myLog("e==null,resp结果：" + obj.toString());
                    tvTotalMoney.setText("￥" + obj);
                } else {
                    Tools.myLog("e!=null,resp结果：" + e.getMessage());
                    Tools.showErrorDialog(TransactionListActivity.this, "提示", e.getMessage());
                }
            }
        });
    }
}
