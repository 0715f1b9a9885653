/*
 * Lists the signed-in user's saved contact addresses, fetched from the cloud function
 * "getUserAddress", and what a tap does depends on the mark extra: pick an address for an order,
 * hand one back to the confirmation screen, or open it for editing. onCreate reads the extras and
 * shows only the loading view. onStart fetches again each time the screen becomes visible, and the
 * callback refills contactAddressList before calling initView. initView swaps the loading, empty
 * and list views and installs the adapter and click handlers. In cart mode it also runs
 * checkUserInfo, whose flags decide whether a tap goes on to order confirmation or shows a
 * verification prompt.
 */
package com.melbevo.nursehome.userapp.me;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.base.BaseCommonAdapter;
import com.melbevo.nursehome.userapp.base.BaseViewHolder;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.entity.ShoppingEntity;
import com.melbevo.nursehome.userapp.entity.UserAddressEntity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.yuyue.ContactInformationActivity;
import com.melbevo.nursehome.userapp.yuyue.OrderConfirmActivity;
import com.melbevo.nursehome.userapp.yuyue.SelectPayWayActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_user_address_list)
public class UserAddressListActivity extends BaseActivity {

    @ViewInject(R.id.actionBarLeft)
    protected ImageButton actionBarLeft;
    @ViewInject(R.id.actionBarLeft_txt)
    protected TextView actionBarLeftTxt;
    @ViewInject(R.id.actionBarTitle)
    protected TextView actionBarTitle;
    @ViewInject(R.id.actionBarRight_txt)
    protected TextView actionBarRightTxt;
    @ViewInject(R.id.actionBarRight)
    protected ImageButton actionBarRight;

    @ViewInject(R.id.contact_address_list)
    private ListView listView;
    @ViewInject(R.id.empty_text)
    protected TextView emptyText;
    @ViewInject(R.id.paged_loading)
    private LinearLayout paged_loading;
    @ViewInject(R.id.address_listView_head)
    private TextView address_listView_head;

    /**
     * One list instance is shared by the fetch callback and the adapter, so it is cleared and
     * refilled in place rather than replaced.
     */
    private List<UserAddressEntity> contactAddressList = new ArrayList<UserAddressEntity>();

    private BaseCommonAdapter<UserAddressEntity> adapter;
    private ProgressDialog progressDialog;
    public static final String EXTRA_SHOPPINGENTITY = "shoppingEntity";
    public static final String EXTRA_MARK = "mark";
    /**
     * Compared against the mark extra, so callers of createIntent must pass exactly these strings
     * to get cart or confirm behaviour.
     */
    private final String MARK_FROM_ACTIIVTY = "ShoppingCartActivity";
    private final String MARK_FROM_CONFIRM = "OrderConfirmActivity";
    private String mark;
    /*订单ID*/
    private String orderNo;
    /*订单费用*/
    private String orderFee;
    /**
     * Read from the intent and may be null in plain management mode; only the cart and confirm
     * branches of the item click use it.
     */
    private ShoppingEntity shoppingEntity;
    /**
     * Holds the latest verification prompt so its button listeners can dismiss it; checkUserInfo
     * and the item click both overwrite it.
     */
    private AlertDialog bindMobileDialog;

    /**
     * Set by checkUserInfo; they start false, so a cart-mode tap made before the check answers
     * shows the prompt instead of proceeding.
     */
    boolean isEmailChecked = false;
    boolean isIdentifyChecked = false;
    boolean isPhoneChecked = false;

    public UserAddressListActivity() {

    }

    /**
     * One dialog is created lazily and reused; setContentView runs after show() so the dialog's
     * own setup on first show does not replace the custom layout.
     */
    private void showProgressDialog(Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_layout);
    }

    /**
     * Does nothing if no dialog was ever created.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    /**
     * mark decides the mode: "ShoppingCartActivity" selects an address for an order,
     * "OrderConfirmActivity" hands the chosen address back, any other value just manages addresses.
     */
    public static Intent createIntent(Context context, String mark, ShoppingEntity shoppingEntity) {
        Intent intent = new Intent(context, UserAddressListActivity.class);
        // The entity travels as a Serializable extra and is read back in getExtraData; it may be
        // null.
        intent.putExtra(EXTRA_SHOPPINGENTITY, shoppingEntity);
        intent.putExtra(EXTRA_MARK, mark);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getExtraData();
        initActionBar();
        // Loading state until the address fetch answers; the header stays hidden unless initView
        // is in cart mode.
        show(paged_loading).hide(emptyText).hide(listView).hide(address_listView_head);
    }

    private void getExtraData() {
        Intent intent = getIntent();
        this.shoppingEntity = (ShoppingEntity) intent.getSerializableExtra(EXTRA_SHOPPINGENTITY);
        this.mark = intent.getStringExtra(EXTRA_MARK);
    }

    protected void initActionBar() {
        actionBarRight.setVisibility(View.GONE);
        actionBarTitle.setText("联系地址");
        actionBarRightTxt.setText("添加");
        actionBarRightTxt.setTextColor(Color.WHITE);
        actionBarRightTxt.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching in onStart rather than onCreate reloads the list after returning from the add
        // or edit screen.
        initContactAddress();
    }

    private void initContactAddress() {
        Map<String, Object> params = new LinkedHashMap<>();
        // Requires a logged-in user; getCurrentUser() must not be null here.
        params.put("userId", AVUser.getCurrentUser().getObjectId());
        // The result is expected to be a list of maps keyed id, contactName, contactPhone, street
        // and district; each map becomes one UserAddressEntity.
        AVCloud.callFunctionInBackground("getUserAddress", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                if (e == null) {
                    // A null result without an error skips initView, so the loading view stays on
                    // screen.
                    if (obj != null) {
                        Tools.myLog("获取用户地址...obj=" + obj);
                        ArrayList<Object> list = (ArrayList<Object>) obj;
                        // Clearing first keeps repeated onStart fetches from appending duplicates.
                        UserAddressListActivity.this.contactAddressList.clear();
                        for (int i = 0; i < list.size(); i++) {
                            UserAddressEntity entity = new UserAddressEntity();
                            HashMap<String, Object> map = (HashMap<String, Object>) list.get(i);
                            entity.setObjectId((String) map.get("id"));
                            entity.setContactName((String) map.get("contactName"));
                            entity.setContactPhone((String) map.get("contactPhone"));
                            entity.setStreet((String) map.get("street"));
                            String districtId = (String) map.get("district");
                            entity.setDistrict(districtId);
                            // The city id is derived from the district id by Tools, not sent by
                            // the server.
                            entity.setCityId(Tools.getCityIdByDistrictId(districtId));
                            UserAddressListActivity.this.contactAddressList.add(entity);
                        }
                        initView();
                    }
                } else {
                    Tools.myLog("获取用户地址...e.getMessage()=" + e.getMessage());
                    // On error the loading view stays visible and only the dialog reports the
                    // message.
                    Tools.showErrorDialog(UserAddressListActivity.this, "提示", e.getMessage());
                }
            }
        });
    }

    /**
     * show and hide return this so visibility changes can be chained in one statement.
     */
    private UserAddressListActivity show(View v) {
        v.setVisibility(View.VISIBLE);
        return this;
    }

    private UserAddressListActivity hide(View v) {
        v.setVisibility(View.GONE);
        return this;
    }

    private void initView() {
        // An empty result shows only the empty text, including hiding the cart-mode header.
        if (contactAddressList.size() == 0) {
            show(emptyText).hide(paged_loading).hide(listView).hide(address_listView_head);
        } else {
            show(listView).hide(paged_loading).hide(emptyText);
            //从购物车点击选择地址，进入到该界面后，需要进行身份验证和绑定手机验证
            if (MARK_FROM_ACTIIVTY.equals(this.mark)) {
                show(address_listView_head);
                checkUserInfo();
            } else {
                hide(address_listView_head);
            }
            // A new adapter is built on every fetch over the same list; each row shows name, phone
            // and street.
            listView.setAdapter(adapter = new BaseCommonAdapter<UserAddressEntity>(this, contactAddressList, R.layout.contact_address_item) {
                @Override
                public void convert(BaseViewHolder holder, UserAddressEntity item) {
                    holder.setText(R.id.contact_address_name, item.getContactName());
                    holder.setText(R.id.contact_address_phone, item.getContactPhone());
                    holder.setText(R.id.contact_address_detailed, item.getStreet());
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (MARK_FROM_ACTIIVTY.equals(mark) || MARK_FROM_CONFIRM.equals(mark)) {// 从“购物车”或“确认订单”点击进入
                        UserAddressEntity userAddressEntity = adapter.getItem(position);
                        // The first four characters of the district id act as the city code, for
                        // example district "110105" gives "1101", and each nurse location must
                        // contain it; the district must therefore be at least four characters
                        // long.
                        String selectedCity = userAddressEntity.getDistrict().substring(0, 4);
                        boolean isAddressLeagl = true;
                        // shoppingEntity must be non-null in cart and confirm modes, and a nurse
                        // with an empty location does not block the address.
                        List<OrderDetailEntity> entitys = shoppingEntity.getOrderDetails();
                        for (OrderDetailEntity entity : entitys) {
                            String nurseLoaction = entity.getNurseLocation();
                            if (Tools.isStringNull(nurseLoaction)) {//护工没有位置信息，可能是未设置该字段
                            } else {
                                if (!nurseLoaction.contains(selectedCity)) {
                                    isAddressLeagl = false;
                                    break;
                                }
                            }
                        }
                        if (!isAddressLeagl) {
                            Tools.showErrorDialog(UserAddressListActivity.this, "提示", "选择的服务地址与护工所在城市不符，请重新选择");
                            return;
                        }
                        // The address is stored on the shopping entity before branching so the
                        // cart path passes it on to order confirmation.
                        shoppingEntity.setUserAddress(userAddressEntity);
                        // From the order confirmation the chosen address goes back to it.
                        if (MARK_FROM_CONFIRM.equals(mark)) {
                            // Confirm mode returns the address as an activity result and finishes
                            // without the verification check.
                            setResult(RESULT_OK, new Intent().putExtra(OrderConfirmActivity.EXTRA_USER_ADDRESS_ENTITY, userAddressEntity));
                            finish();
                            return;
                        }
                        // Cart mode proceeds only when both phone and identity are verified; the
                        // email flag plays no part.
                        if (isPhoneChecked && isIdentifyChecked) {
                            startActivity(OrderConfirmActivity.createIntent(UserAddressListActivity.this, shoppingEntity));
                            return;
                        }
                        String title = "提示";
                        String content = "为了保障您和护工的安全和权益, 用工和提供服务的人员都必须实名认证, 以及提供本人的手机号以便客户与您进一步联系.";
                        String strLeft = "去设置";
                        String strRight = "不了";
                        View.OnClickListener listenerLeft = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                bindMobileDialog.dismiss();
                                startActivity(new Intent(UserAddressListActivity.this, PersonalInfoActivity.class));
                            }
                        };
                        View.OnClickListener listenerRight = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                bindMobileDialog.dismiss();
                            }
                        };
                        // Same prompt as checkUserInfo: the left button opens PersonalInfoActivity
                        // and the right only dismisses; the returned dialog is kept so both
                        // listeners can close it.
                        bindMobileDialog = Tools.showCustomAlertDialog(
                                UserAddressListActivity.this,
                                title,
                                content,
                                strLeft,
                                strRight,
                                listenerLeft,
                                listenerRight);
                    } else {
                        // In any other mode a tap opens the address in the edit screen.
                        UserAddressEntity userAddressEntity = adapter.getItem(position);
                        startActivity(ContactInformationActivity.createIntent(UserAddressListActivity.this, userAddressEntity));
                    }
                }
            });
            // Long press opens the edit screen only in cart mode, where a tap selects; returning
            // true consumes the gesture so no item click follows.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (MARK_FROM_ACTIIVTY.equals(mark)) {// 从“购物车”点击进入
                        UserAddressEntity userAddressEntity = adapter.getItem(position);
                        startActivity(ContactInformationActivity.createIntent(UserAddressListActivity.this, userAddressEntity));
                    }
                    return true;
                }
            });
        }
    }

    @OnClick({R.id.actionBarRight_txt, R.id.actionBarLeft})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBarRight_txt:
                // A null entity opens the contact screen for a new address; the list refreshes on
                // return through onStart.
                startActivity(ContactInformationActivity.createIntent(this, null));
                break;
            case R.id.actionBarLeft:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Serialises each order detail to JSON, sends it with the selected address fields to the cloud
     * function "newOrder", and on success deletes the ordered items from the local database and
     * opens payment selection. shoppingEntity.getUserAddress() must be non-null.
     */
    private void newOrder(ShoppingEntity shoppingEntity) {
        showProgressDialog(this);
        JSONArray arr = new JSONArray();
        for (OrderDetailEntity orderDetailEntity : shoppingEntity.getOrderDetails()) {
            JSONObject detailJson = new JSONObject();
            try {
                detailJson.put("startDate", orderDetailEntity.getStartDate());
                detailJson.put("endDate", orderDetailEntity.getEndDate());
                detailJson.put("startTime", orderDetailEntity.getStartTime());
                detailJson.put("endTime", orderDetailEntity.getEndTime());
                detailJson.put("nurseId", orderDetailEntity.getNurseId());
                detailJson.put("serviceLevel", orderDetailEntity.getServiceLevel());
                detailJson.put("fee", orderDetailEntity.getFeeUnit());
                arr.put(detailJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("remarks", shoppingEntity.getRemarks());
        params.put("proCode", shoppingEntity.getProCode());
        params.put("districtId", shoppingEntity.getUserAddress().getDistrict());
        params.put("addrPeople", shoppingEntity.getUserAddress().getContactName());
        params.put("addrStreet", shoppingEntity.getUserAddress().getStreet());
        params.put("addrPhone", shoppingEntity.getUserAddress().getContactPhone());
        params.put("addrEmergePhone", shoppingEntity.getUserAddress().getEmergePhone());
        params.put("detail", arr); // 订单主要内容
        Tools.myLog(params.toString());
        AVCloud.callFunctionInBackground("newOrder", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    Tools.myLog("e==null,下单结果：" + obj.toString());
                    //下单成功，将其从购物车中删除
                    for (OrderDetailEntity entity : shoppingEntity.getOrderDetails()) {
                        DBUtils.deleteObj(UserAddressListActivity.this, entity);
                    }
                    Map<String, Object> result = (Map<String, Object>) obj;
                    orderNo = (String) result.get("orderId");
                    // Concatenating with an empty string turns the fee into text whatever numeric
                    // type the server returns.
                    orderFee = result.get("fee") + "";
                    selectPayWay(orderNo, orderFee);
                } else {
                    Tools.myLog("e!=null,下单结果：" + e.getMessage());
                    Tools.showErrorDialog(UserAddressListActivity.this, "提示", e.getMessage());
                }
            }
        });
    }

    private void selectPayWay(String orderNo, String orderFee) {
        // The payment deadline string is computed by Tools from the current time and passed along
        // with a fixed order description and the new order number and fee.
        String lastPayTime = Tools.get15MinuteLaterTime(new Date());
        startActivity(SelectPayWayActivity.createIntent(this, "护工之家预约服务", orderNo, orderFee, lastPayTime));
    }

    /**
     * Calls the cloud function "checkUserInfo" with no parameters and reads back email, identify
     * and phone booleans into the flags used by the item click. When phone or identity is
     * unverified it shows the prompt at once, so cart-mode users see it on arrival as well as on
     * each tap.
     */
    private void checkUserInfo() {
        showProgressDialog(this);
        Map<String, Object> params = new LinkedHashMap<>();
        Tools.myLog("checkUserInfo...params=" + params.toString());
        AVCloud.callFunctionInBackground("checkUserInfo", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    if (obj != null) {
                        Tools.myLog("checkUserInfo...obj=" + obj);
                        Map<String, Boolean> resultMap = (Map) obj;
                        isEmailChecked = resultMap.get("email");
                        isIdentifyChecked = resultMap.get("identify");
                        isPhoneChecked = resultMap.get("phone");
                        if (!isPhoneChecked || !isIdentifyChecked) {
                            String title = "提示";
                            String content = "为了保障您和护工的安全和权益, 用工和提供服务的人员都必须实名认证, 以及提供本人的手机号以便客户与您进一步联系.";
                            String strLeft = "去设置";
                            String strRight = "不了";
                            View.OnClickListener listenerLeft = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    bindMobileDialog.dismiss();
                                    startActivity(new Intent(UserAddressListActivity.this, PersonalInfoActivity.class));
                                }
                            };
                            View.OnClickListener listenerRight = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    bindMobileDialog.dismiss();
                                }
                            };
                            bindMobileDialog = Tools.showCustomAlertDialog(
                                    UserAddressListActivity.this,
                                    title,
                                    content,
                                    strLeft,
                                    strRight,
                                    listenerLeft,
                                    listenerRight);
                        }
                    }
                } else {
                    // On error the flags keep their previous values, so cart-mode taps keep
                    // showing the prompt until a later check succeeds.
                    Tools.myLog("根据支付方式获取支付参数...e.getMessage()=" + e.getMessage());
                }
            }
        });
    }
}
