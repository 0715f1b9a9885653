/*
 * Shows the evaluation rows for one order and lets the user rate and remark each nurse not yet
 * reviewed. onCreate reads the order id from the launching Intent, starts the cloud fetch and
 * builds an adapter over mDatas; the fetch callback refills mDatas and notifies the adapter.
 * Submitting a row calls the evaluateNurse cloud function, and on success the whole list is
 * fetched again so the submitted row comes back locked. Both cloud calls share one progress
 * dialog, shown before the call and dismissed in its callback.
 */
package com.melbevo.nursehome.userapp.yuyue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.base.BaseCommonAdapter;
import com.melbevo.nursehome.userapp.base.BaseViewHolder;
import com.melbevo.nursehome.userapp.entity.OrderEvaluateEntity;
import com.melbevo.nursehome.userapp.tools.AsynImageLoader;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.ActionBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单服务评价activity
 */
@ContentView(R.layout.activity_order_evaluate_layout)
public class OrderEvaluateActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Key shared by createIntent and getExtra; both must use it for the order id to arrive.
   */
  private static final String EXTRA_ORDERID = "orderId";

  @ViewInject(R.id.lv_order_evaluate)
  private ListView lvOrderEvaluate;

  // 订单id
  private String orderId;

  private BaseCommonAdapter<OrderEvaluateEntity> mAdapter;
  /**
   * Backing list handed to the adapter; the fetch callback fills it in place rather than replacing
   * it, so the adapter keeps seeing the same instance.
   */
  private List<OrderEvaluateEntity> mDatas = new ArrayList<OrderEvaluateEntity>();
  /**
   * Created lazily during the first row bind that has an avatar, then reused for later rows.
   */
  AsynImageLoader asynImageLoader;
  @ViewInject(R.id.actionbar)
  ActionBarView actionbarView;

  @ViewInject(R.id.lv_order_evaluate)
  ListView orderEvaluateListView;

  private ProgressDialog progressDialog;


  /**
   * Creates the dialog once and reuses it on later calls; the custom layout is applied each time
   * after show().
   */
  private void showProgressDialog(Context context) {
    if (progressDialog == null)
      progressDialog = new ProgressDialog(context);
    progressDialog.show();
    progressDialog.setContentView(R.layout.progress_layout);
  }

  /**
   * Does nothing if no dialog has been created yet.
   */
  private void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }
  /**
   * Builds the launching Intent; the order id passed here selects which evaluations are listed.
   */
  public static Intent createIntent(Activity activity, String orderId) {
    Intent intent = new Intent(activity, OrderEvaluateActivity.class);
    intent.putExtra(EXTRA_ORDERID, orderId);
    return intent;
  }

  /**
   * 检查orderId的有效性
   */
  private boolean getExtra() {
    // Returns false when the id is missing or rejected by isStringNull; onCreate then makes no
    // fetch and sets no adapter, leaving the list empty.
    orderId = (String) getIntent().getSerializableExtra(EXTRA_ORDERID);
    return !Tools.isStringNull(orderId);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initActionBar();
    if (getExtra()) {
      // The fetch starts before mAdapter is assigned below; its callback calls
      // notifyDataSetChanged on mAdapter, so it relies on the reply arriving after this method has
      // finished.
      getEvaluateListByOrderId(orderId);
      mAdapter = new BaseCommonAdapter<OrderEvaluateEntity>(OrderEvaluateActivity.this, mDatas, R.layout.item_order_evaluate_list_layout) {
        @Override
        public void convert(final BaseViewHolder holder, final OrderEvaluateEntity item) {
          ImageView imageView = holder.getView(R.id.iv_nurse_photo);

          if (item.getAvatar() != null) {   // 设置头像
            if (asynImageLoader == null)
              asynImageLoader = new AsynImageLoader();
            asynImageLoader.showImageAsyn(imageView, item.getAvatar(), R.drawable.user_photo_nologin_pic);
          }
          holder.setText(R.id.tv_nurse_name, item.getTrueName());
          holder.setText(R.id.tv_nurse_level, item.getServiceLevelStr(OrderEvaluateActivity.this));
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
          String startDate = sdf.format(item.getStartDateReal());
          String endDate = sdf.format(item.getEndDateReal());
          holder.setText(R.id.tv_service_date, startDate + "至" + endDate);
          holder.setText(R.id.tv_service_time, item.getStartTimeStr() + "-" + item.getEndTimeStr() + "为您服务");
          // The stored score is shown as the rating whether or not the row has been reviewed.
          int star = item.getScore();
          final TextView tvSubmit = holder.getView(R.id.tv_submit);
          final EditText etRemark = holder.getView(R.id.et_remark);
          final RatingBar rbScore = holder.getView(R.id.rb_score);
          rbScore.setRating(star);
          // A nonzero review type marks an already evaluated row: submit, rating and remark are
          // locked. Rows are recycled, so an unreviewed item unlocks them again.
          if (item.getReviewType() != 0) {   // 评价过了
            tvSubmit.setClickable(false);
            tvSubmit.setEnabled(false);
            tvSubmit.setBackgroundColor(getResources().getColor(R.color.gray_color_1));
            rbScore.setIsIndicator(true);
            etRemark.setText(item.getRemark());
            etRemark.setEnabled(false);
          } else {
            tvSubmit.setClickable(true);
            tvSubmit.setEnabled(true);
            tvSubmit.setBackgroundColor(getResources().getColor(R.color.actionbar_color));
            rbScore.setIsIndicator(false);
            // Clears the remark so a recycled row does not keep text belonging to another item.
            etRemark.setText("");
            etRemark.setEnabled(true);
          }

          tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Tools.showToastWithShotTime(OrderEvaluateActivity.this, "提交");
              // The rating is truncated when sent: 3.5 stars becomes 3, and 0.5 passes the check
              // below but is sent as 0.
              float score = rbScore.getRating();
              String remark = etRemark.getText().toString();
              // Both a nonzero rating and a non-empty remark are required; otherwise an error
              // dialog asks the user to complete them and nothing is sent.
              if (score > 0.0f && !Tools.isStringNull(remark)) {
                // The item's order id is passed as the dutyId argument.
                evaluateNurse(remark, (int) score, item.getNurseId(), item.getOrderId());
              } else {
                Tools.showErrorDialog(OrderEvaluateActivity.this, "提示", "请完善护工评价和星级打分");
              }
            }
          });

        }
      };
      orderEvaluateListView.setAdapter(mAdapter);

    }
  }

  private void initActionBar() {
    // The left slot shows only the back icon; tapping left_layout reaches onClick, which finishes
    // the activity.
    actionbarView.setLeftView("", getResources().getDrawable(R.drawable.back_click_selector));
    actionbarView.setCenterView("评价订单", null);
  }

  @Override
  @OnClick({R.id.left_layout})
  public void onClick(View v) {
    // Only the back area is handled; any other id does nothing.
    switch (v.getId()) {
      case R.id.left_layout:
        finish();
        break;
    }
  }

/**
 * 根据订单id获取评价列表
 * @param orderId
 */
  private void getEvaluateListByOrderId(String orderId) {
    showProgressDialog(OrderEvaluateActivity.this);
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("orderId", orderId);
    Tools.myLog("getEvaluateListByOrderId  params" + params.toString());
    AVCloud.callFunctionInBackground("getEvaluateListByOrderId", params, new FunctionCallback<Object>() {
      @Override
      public void done(Object object, AVException avException) {
        dismissProgressDialog();
        if (avException == null) {
          Tools.myLog("getEvaluateListByOrderId  done right" + object.toString());
          // The cast assumes the cloud function returns a list of maps; each map becomes one
          // entity via getEvaluateEntityFromMap, kept in the returned order.
          List<Map<String, Object>> values = (List<Map<String, Object>>) object;
          if (mDatas == null)
            mDatas = new ArrayList<OrderEvaluateEntity>();
          // Clearing the same list the adapter holds means a re-fetch after a submit replaces the
          // rows instead of appending duplicates.
          mDatas.clear();  // clear原来的数据
          for (Map<String, Object> value : values) {
            OrderEvaluateEntity entity = OrderEvaluateEntity.getEvaluateEntityFromMap(value);
            mDatas.add(entity);
          }
          mAdapter.notifyDataSetChanged();
        } else {
          Tools.myLog("getEvaluateListByOrderId  done error" + avException.getMessage());
          // On failure the server message is shown in a dialog and mDatas is left as it was.
          Tools.showErrorDialog(OrderEvaluateActivity.this, "提示", avException.getMessage());
        }
      }
    });
  }

  /**
   * 评价护工
   *
   * @param remark 评价内容
   * @param score  评分，int类型
   * @param nurseId  护工id
   * @param dutyId  排班id
   */
  private void evaluateNurse(String remark, int score,String nurseId,String dutyId) {
    showProgressDialog(OrderEvaluateActivity.this);
    Map<String, Object> params = new HashMap<String, Object>();
    // These keys must match the parameter names the evaluateNurse cloud function reads.
    params.put("remark", remark);
    params.put("score", score);
    params.put("nurseId",nurseId);
    params.put("dutyId", dutyId);
    Tools.myLog("evaluateNurse  params" + params.toString());

    AVCloud.callFunctionInBackground("evaluateNurse", params, new FunctionCallback<Object>() {
      @Override
      public void done(Object object, AVException avException) {
        dismissProgressDialog();
        if (avException == null) {
          Tools.myLog("evaluateNurse  done right" + object.toString());
          // Whatever the cloud function returns is shown to the user as a toast.
          Tools.showToastWithShotTime(OrderEvaluateActivity.this, object.toString());
          // Reloading every row lets the submitted one come back with a nonzero review type, which
          // locks its submit button, rating and remark.
          getEvaluateListByOrderId(orderId);
        } else {
          Tools.myLog("evaluateNurse  done error" + avException.getMessage());
          Tools.showErrorDialog(OrderEvaluateActivity.this, "提示", avException.getMessage());
        }
      }
    });
  }
}
