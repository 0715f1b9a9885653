/*
 * Collects the contact and hospital details for an order and passes them on to order confirmation.
 * On every start it asks the cloud whether the user's phone and identity are verified. It also
 * looks up a name for the first order item's nurse location and loads that location's hospitals
 * into a spinner. Three background callbacks fill shared fields: the verification flags, the
 * province label, and the hospital list with a preset selection. Pressing next checks those flags
 * and the form, builds a UserAddressEntity, attaches it to the ShoppingEntity and starts
 * OrderConfirmActivity.
 */
package com.melbevo.nursehome.userapp.yuyue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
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
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.entity.ShoppingEntity;
import com.melbevo.nursehome.userapp.entity.UserAddressEntity;
import com.melbevo.nursehome.userapp.me.PersonalInfoActivity;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 编写联系人信息
 */
@ContentView(R.layout.activity_hospital_contact)
public class HospitalContactActivity extends BaseActivity {

    /**
     * Intent extra key; createIntent writes the entity under it and getExtra reads it back, so
     * both must use this same constant.
     */
    private static final String EXTRA_SHOPPING_ENTITY = "shoppingEntity";
    @ViewInject(R.id.actionBarLeft)
    private ImageButton actionBarLeft;
    @ViewInject(R.id.actionBarLeft_txt)
    private TextView actionBarLeftTxt;
    @ViewInject(R.id.actionBarTitle)
    private TextView actionBarTitle;
    @ViewInject(R.id.actionBarRight)
    private ImageButton actionBarRight;
    @ViewInject(R.id.actionBarRight_txt)
    private TextView actionBarRightTxt;

    @ViewInject(R.id.tv_contact_city)
    private TextView tvCity;
    @ViewInject(R.id.tv_contact_province)
    private TextView tvProvince;

    @ViewInject(R.id.et_contact_name)
    private EditText etContactName;
    @ViewInject(R.id.et_contact_mobile)
    private EditText etContactMobile;

    @ViewInject(R.id.et_contact_bedno)
    private EditText etContactBedno;

    @ViewInject(R.id.btn_next)
    private Button btnNext;

    /**
     * The order being built; it is read from the launching intent in onCreate and must be present
     * before onStart, because initView reads its order details.
     */
    private ShoppingEntity shoppingEntity;

    private String provinceId;
    private String cityId;
    private String provinceName;
    private String cityName;
    private ProgressDialog progressDialog;
    private String contactName;
    private String contactPhone;
    private String contactBedNo;


    @ViewInject(R.id.sp_hospital)
    private Spinner spHospital;
    /**
     * The adapter is built around hospitalDatas, so the hospital callback refills that same list
     * object rather than replacing it.
     */
    BaseCommonAdapter<Map<String, String>> hospitalAdapter;
    List<Map<String, String>> hospitalDatas;
    /**
     * Id of the chosen hospital. The hospital callback presets it to the first entry's id, and the
     * spinner listener overwrites it when the user picks another entry.
     */
    String selectedHospital;
    String selectedHospitalName;

    List<Map<String, String>> provinceDatas;

    /**
     * Builds the launch intent; ShoppingEntity travels as a Serializable extra.
     */
    public static Intent createIntent(Context context, ShoppingEntity shoppingEntity) {
        final Intent intent = new Intent(context, HospitalContactActivity.class);
        intent.putExtra(EXTRA_SHOPPING_ENTITY, shoppingEntity);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is read before anything else uses shoppingEntity; the views are first filled
        // in later, in onStart.
        getExtra();
        initActionBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initView runs on every onStart, so coming back from PersonalInfoActivity repeats the
        // verification check and reloads the city name and hospital list.
        initView();
    }

    private void getExtra() {
        shoppingEntity = (ShoppingEntity) getIntent().getSerializableExtra(EXTRA_SHOPPING_ENTITY);

    }

    private void initView() {

        // Starts the verification request first. Its flags stay false until the reply arrives, so
        // pressing next earlier shows the verification prompt.
        checkUserInfo();

        List<OrderDetailEntity> entitys = shoppingEntity.getOrderDetails();
        if (entitys != null && entitys.size() > 0) {
            // Only the first order detail sets the location. With no details, cityId keeps its
            // current value, which is null on the first start, and is still sent to both requests.
            cityId = entitys.get(0).getNurseLocation();
        }
        getCityName(cityId, 2);

        hospitalDatas = new ArrayList<Map<String,String>>();
        // Each spinner row shows the hospital's "alias" value; the "id" value is what gets stored.
        spHospital.setAdapter(hospitalAdapter =  new BaseCommonAdapter<Map<String,String>>(this, hospitalDatas, R.layout.spinner_item) {

            @Override
            public void convert(BaseViewHolder holder, Map<String, String> item) {
                holder.setText(R.id.tv_value, item.get("alias"));
            }
        });

        spHospital.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both the id and the display name are taken from the same map. The name is later
                // joined to the bed number to form the street.
                selectedHospital = hospitalAdapter.getItem(position).get("id");
                selectedHospitalName = hospitalAdapter.getItem(position).get("alias");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        getHospitalListByCity(cityId);
    }

    private void initActionBar() {
        actionBarTitle.setText(getString(R.string.edit_contact_address));
        actionBarRight.setVisibility(View.INVISIBLE);
    }

    @OnClick({ R.id.actionBarLeft,  R.id.btn_next})
    public void onClick(View v) {
        switch (v.getId()) {
            // The back button only closes this screen and leaves shoppingEntity unchanged.
            case R.id.actionBarLeft:
                finish();
                break;
            case R.id.btn_next:
                next();
                break;
            default:
                break;
        }
    }

    private void next() {
        // Both phone and identity must be verified; otherwise the else branch shows the prompt and
        // nothing is submitted.
        if (isPhoneChecked && isIdentifyChecked){
            contactName = etContactName.getText().toString().trim();
            contactPhone = etContactMobile.getText().toString().trim();
            contactBedNo = etContactBedno.getText().toString().trim();
            boolean isSupportHospital = true;

            // Checks run in a fixed order: hospital, then named nurses, then name, phone and bed
            // number. The first failure shows a dialog and returns.
            if (TextUtils.isEmpty(selectedHospital)) {
                Tools.showErrorDialog(HospitalContactActivity.this, "提示", "医院不可为空");
                return;
            }else{

                // Only details that carry a nurse id, that is a named nurse, are checked. One such
                // nurse whose hospitals string is empty or does not contain the selected id blocks
                // the order. For example, with two details where the second names a nurse whose
                // hospitals do not include the chosen id, the loop stops there.
                for (OrderDetailEntity detail : shoppingEntity.getOrderDetails()) {
                    if (!TextUtils.isEmpty(detail.getNurseId())) {
                        if (TextUtils.isEmpty(detail.getHospitals()) || !detail.getHospitals().contains(selectedHospital)) {
                            isSupportHospital = false;
                            break;
                        }
                    }
                }

                if (!isSupportHospital) {
                    Tools.showErrorDialog(HospitalContactActivity.this, "提示", "点名的陪护不在您选择的医院工作");
                    return;
                }

            }
            if (TextUtils.isEmpty(contactName)) {
                Tools.showErrorDialog(HospitalContactActivity.this, "提示", "联系人不可为空");
                return;
            }
            if (TextUtils.isEmpty(contactPhone)) {
                Tools.showErrorDialog(HospitalContactActivity.this, "提示", "联系电话不可为空");
                return;
            }
            if (TextUtils.isEmpty(contactBedNo)) {
                Tools.showErrorDialog(HospitalContactActivity.this, "提示", "病人具体楼层床号信息不可为空");
                return;
            }
        } else {
            String title = "提示";
            String content = "为了保障您和护工的安全和权益, 用工和提供服务的人员都必须实名认证, 以及提供本人的手机号以便客户与您进一步联系.";
            String strLeft = "去设置";
            String strRight = "不了";
            View.OnClickListener listenerLeft = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener dismisses bindMobileDialog as read at click time, which is the
                    // dialog assigned just below.
                    bindMobileDialog.dismiss();
                    startActivity(new Intent(HospitalContactActivity.this, PersonalInfoActivity.class));
                }
            };
            View.OnClickListener listenerRight = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bindMobileDialog.dismiss();
                }
            };
            bindMobileDialog = Tools.showCustomAlertDialog(HospitalContactActivity.this, title, content, strLeft,
                    strRight, listenerLeft, listenerRight);
            return;

        }

        // 联系人信息与所选医院、床号一起作为服务地址，进入订单确认界面
        UserAddressEntity userAddressEntity = new UserAddressEntity();



        userAddressEntity.setContactName(contactName);
        userAddressEntity.setContactPhone(contactPhone);
        // The contact phone also fills the emergency phone, since the form has no separate field
        // for it.
        userAddressEntity.setEmergePhone(contactPhone);

        userAddressEntity.setHospitalId(selectedHospital);
        // Hospital name and bed number are joined with no separator, so alias "A" and bed "12"
        // give the street "A12".
        userAddressEntity.setStreet(selectedHospitalName + contactBedNo);


        shoppingEntity.setUserAddress(userAddressEntity);
        // The updated shoppingEntity now carries the address and is handed on to the confirmation
        // screen.
        Intent it = OrderConfirmActivity.createIntent(this, shoppingEntity);
        startActivity(it);

    }

    /**
     * 验证手机格式
     */
    public static boolean isMobileNO(String mobiles) {

        // Null or empty input returns false before any match. matches() needs the whole string to
        // fit, so "13812345678" passes, while "12812345678" fails on the second digit and a
        // twelve-digit number fails on its length.
        String telRegex = "[1][358]\\d{9}";

		/*"[1]"代表第1位为数字1，"[358]"代表第二位可以为3、5、8其中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位*/
        if (TextUtils.isEmpty(mobiles))
            return false;
        else
            return mobiles.matches(telRegex);
    }

    private void showProgressDialog(Context ctx) {
        // A single dialog instance is created on first use and reused after that.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(ctx);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // The custom layout is set after show(), so the dialog's own setup, which runs during the
        // first show, does not replace it.
        progressDialog.setContentView(R.layout.progress_layout);
    }

    private void dismissProgressDialog() {
        // The null check covers a dismiss request that arrives before any dialog was shown.
        if (progressDialog != null)
            progressDialog.dismiss();
    }




    /**
     * 获取城市
     */
    private void getCityName(String cityId, int style) {
        Map<String, Object> params = new HashMap<>();
        // The request sends the given id with style fixed at 2; the method's style argument is not
        // put into the map.
        params.put("id", cityId);
        params.put("style", 2);
        Tools.myLog("getCityName req params:" + params.toString());

        AVCloud.callFunctionInBackground("getCityName", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object obj, AVException e) {
                if (e == null) {
                    Tools.myLog("getCityName resp normal:" + obj.toString());
                    // The returned object is shown as text in the province label.
                    tvProvince.setText(obj.toString());
                } else {
                    Tools.myLog("getCityName  resp error:" + e.getMessage());
                    Tools.showErrorDialog(HospitalContactActivity.this, "提示", e.getMessage());
                }
            }
        });
    }

    /**
     * 获取医院
     */
    private void getHospitalListByCity(String cityId) {
        Map<String, Object> params = new HashMap<>();
        // cityId can be null when the order has no details; it is sent as it is.
        params.put("cityId", cityId);
        Tools.myLog("getHospitalListByCity req params:" + params.toString());

        AVCloud.callFunctionInBackground("getHospitalListByCity", params,
                new FunctionCallback<Object>() {

                    @Override
                    public void done(Object obj, AVException e) {
                        if (e == null) {
                            Tools.myLog("getHospitalListByCity resp normal:" + obj.toString());
                            if (hospitalDatas == null) {
                                hospitalDatas = new ArrayList<Map<String, String>>();
                            }
                            // The list is cleared and refilled in place, so the adapter, which
                            // holds this list, sees the new rows.
                            hospitalDatas.clear();
                            // Assumes the cloud function returns a list of string maps, each with
                            // "id" and "alias" keys.
                            List<Map<String, String>> list = (List<Map<String, String>>) obj;
                            for (Map<String, String> map : list) {
                                hospitalDatas.add(map);
                            }
                            hospitalAdapter.notifyDataSetChanged();
                            // Selection marks are reset before the first row is marked, so a
                            // reload does not keep marks from an earlier list.
                            hospitalAdapter.initSelectData();
                            if (hospitalDatas.size() > 0) {
                                hospitalAdapter.getIsSelected().put(0, true);
                                hospitalAdapter.notifyDataSetChanged();
                                // Presetting the first hospital's id lets next() pass the hospital
                                // check even when the user never touches the spinner. On an empty
                                // list, selectedHospital keeps its earlier value.
                                selectedHospital = hospitalAdapter.getItem(0).get("id");
                            } else {
                                Tools.showErrorDialog(HospitalContactActivity.this, "提示", "该城市暂无可提供服务的医院");
                            }
                        } else {
                            Tools.myLog("getHospitalListByCity  resp error:" + e.getMessage());
                            Tools.showErrorDialog(HospitalContactActivity.this, "提示", e.getMessage());
                        }
                    }
                });
    }


    /**
     * Verification flags filled by checkUserInfo. next() reads only the identity and phone flags.
     */
    boolean isEmailChecked = false;
    boolean isIdentifyChecked = false;
    boolean isPhoneChecked = false;

    /**
     * Holds the latest verification prompt so its button listeners can dismiss it.
     */
    private AlertDialog bindMobileDialog;

    /**
     * 检查用户信息是否完整
     */
    private void checkUserInfo() {
        showProgressDialog(this);
        // The request sends no parameters.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        Tools.myLog("checkUserInfo...params=" + params.toString());
        AVCloud.callFunctionInBackground("checkUserInfo", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                // The progress dialog is dismissed first, so it closes on both success and error.
                dismissProgressDialog();
                if (e == null) {
                    if (obj != null) {
                        Tools.myLog("checkUserInfo...obj=" + obj);
                        // The reply is read as a map of Boolean values under "email", "identify"
                        // and "phone".
                        Map<String,Boolean> resultMap = (Map<String, Boolean>) obj;
                        HospitalContactActivity.this.isEmailChecked = resultMap.get("email");
                        HospitalContactActivity.this.isIdentifyChecked = resultMap.get("identify");
                        HospitalContactActivity.this.isPhoneChecked = resultMap.get("phone");
                        // The prompt appears as soon as either phone or identity is unverified.
                        // Its left button opens PersonalInfoActivity, and the check runs again
                        // when this screen restarts.
                        if (!HospitalContactActivity.this.isPhoneChecked || !HospitalContactActivity.this.isIdentifyChecked) {
                            String title = "提示";
                            String content = "为了保障您和护工的安全和权益, 用工和提供服务的人员都必须实名认证, 以及提供本人的手机号以便客户与您进一步联系.";
                            String strLeft = "去设置";
                            String strRight = "不了";
                            View.OnClickListener listenerLeft = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    bindMobileDialog.dismiss();
                                    startActivity(new Intent(HospitalContactActivity.this, PersonalInfoActivity.class));
                                }
                            };
                            View.OnClickListener listenerRight = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    bindMobileDialog.dismiss();
                                }
                            };
                            bindMobileDialog = Tools.showCustomAlertDialog(HospitalContactActivity.this, title, content, strLeft,
                                    strRight, listenerLeft, listenerRight);

                        }
                    }
                } else {
                    // On error the flags keep their previous values; the user is told of the error.
                    Tools.myLog("根据支付方式获取支付参数...e.getMessage()=" + e.getMessage());
                    Tools.showErrorDialog(HospitalContactActivity.this, "提示", e.getMessage());
                }
            }
        });

    }

}
