/*
 * Shows the shopping cart of care orders stored in the local database for one care type, lets the
 * user filter, select, delete or clear invalid rows, and passes the selected rows on to the next
 * booking step. Every list change loads or builds a list, hands it to the adapter with
 * updateAdapter, then calls selectAllOrder, so each new list starts fully selected. The adapter's
 * position-keyed selection map is the shared state. Row clicks, the select-all box, delete and
 * submit all read or write that map, and updateState recounts the selection and total price from
 * it. The two care-type badges are counted from the database independently of the current tab and
 * filter.
 */
package com.melbevo.nursehome.userapp.yuyue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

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
import com.melbevo.nursehome.userapp.me.UserAddressListActivity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.ActionBarView;
import com.readystatesoftware.viewbadger.BadgeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 进入购物车的页面
 */
@ContentView(R.layout.activity_shopping_cart_layout)
public class ShoppingCartActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which createIntent stores the care type, read back by getExtra.
     */
    private static final String EXTRA_NURSE_TYPE = "nurseType";
    private static final String REPEAT_ORDER_HINT = "repeatOrderHint";

    @ViewInject(R.id.actionbar)
    ActionBarView actionbarView;
    @ViewInject(R.id.cb_select_all)
    private CheckBox cbSelectAll;// 全选按钮
    @ViewInject(R.id.tv_selected_count)
    private TextView tvSelectedCount;// 选中商品数量
    @ViewInject(R.id.tv_total_money)
    private TextView tvTotalMoney;// 选中商品的总价格
    @ViewInject(R.id.lv_shopping_cart)
    private ListView lvShoppingCart;// 购物车列表

    @ViewInject(R.id.tv_yanglao)
    private TextView tvYanglao;
    @ViewInject(R.id.v_identifaction_yanglao)
    private View vIdentifactionYanglao;
    @ViewInject(R.id.tv_peihu)
    private TextView tvPeihu;
    @ViewInject(R.id.v_identifaction_peihu)
    private View vIdentifactionPeihu;

    @ViewInject(R.id.ll_all_cart)
    private View llAllCart;
    @ViewInject(R.id.tv_all)
    private TextView tvAllCart;
    @ViewInject(R.id.v_identifaction_all)
    private View vIdentifactionAll;

    @ViewInject(R.id.ll_zhijie_cart)
    private View llzhijieCart;
    @ViewInject(R.id.tv_zhijie)
    private TextView tvzhijieCart;
    @ViewInject(R.id.v_identifaction_zhijie)
    private View vIdentifactionzhijie;

    @ViewInject(R.id.ll_dianming_cart)
    private View lldianmingCart;
    @ViewInject(R.id.tv_dianming)
    private TextView tvdianmingCart;
    @ViewInject(R.id.v_identifaction_dianming)
    private View vIdentifactiondianming;


    @ViewInject(R.id.ll_delete)
    private View llDelete;
    @ViewInject(R.id.ll_confirm)
    private View llConfirm;


    /**
     * Changed by row clicks and the select-all box, but the displayed count is always recounted
     * from the selection map in updateState, not taken from this field.
     */
    private int checkNum; // 记录选中的个数
    /**
     * Replaced in getExtra by the intent extra, with 0 when the extra is missing, and later
     * changed by the two care-type tabs.
     */
    private int nurseType = HomePageActivity.NURSE_TYPE_YANGLAO;
    private BaseCommonAdapter<OrderDetailEntity> mAdapter;

    /**
     * Badges attached to the two care-type tab labels, showing how many cart rows of type 0 and
     * type 1 the database holds.
     */
    BadgeView badgeYanglao;
    BadgeView badgePeihu;

    long badgeYanglaoCount = 0;
    long badgePeihuCount = 0;

    /**
     * The action bar's right label doubles as the edit-mode flag: onClick reads its text to tell
     * whether the screen is in edit mode.
     */
    private TextView tvRightTextView;

    /**
     * Cart rows loaded in getExtra; the clear and delete actions build their remaining lists from
     * it.
     */
    private List<OrderDetailEntity> orderDetailEntitys;

    /**
     * Filter tab currently chosen (all, direct or named). It is kept here so that switching the
     * care type reloads with the same filter.
     */
    int selectedId  = R.id.ll_all_cart;

    /**
     * Builds the launch intent; the care type travels in a Bundle under EXTRA_NURSE_TYPE.
     */
    public static Intent createIntent(Context context, int nurseType) {
        Intent intent = new Intent(context, ShoppingCartActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_NURSE_TYPE, nurseType);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The order matters: getExtra must fill orderDetailEntitys before initView builds the adapter
     * over it. initView then reloads through switchTableOrderType, which already selects all rows,
     * so the final selectAllOrder repeats that selection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        getExtra();
        initView();
        selectAllOrder();
    }

    private void initActionBar() {
        actionbarView.setLeftView(null,
                getResources().getDrawable(R.drawable.back_click_selector));
        actionbarView.setCenterView("购物车",null);
        actionbarView.setRightView("编辑",null);
        // Kept so that onClick can read and flip the "编辑"/"完成" text as the edit-mode state.
        tvRightTextView = actionbarView.getRightTv();

    }

    /**
     * A missing extra gives type 0. A null database result becomes an empty list, so the adapter
     * is never built over null.
     */
    private void getExtra() {
        nurseType = getIntent().getIntExtra(EXTRA_NURSE_TYPE, 0);
        orderDetailEntitys =  DBUtils.getShoppingCartItemsByType(this,"",nurseType);
        if(null == orderDetailEntitys){
            orderDetailEntitys = new ArrayList<>();
        }
    }

    private void initView() {
        tvYanglao.setText("居家养老");
        tvPeihu.setText("床边陪护");
        initBadgeView();
        // The adapter starts with the rows from getExtra; switchTableOrderType at the end of
        // initView replaces them with the filtered list for the all tab.
        lvShoppingCart.setAdapter(mAdapter = new BaseCommonAdapter<OrderDetailEntity>(this, orderDetailEntitys, R.layout.item_shopping_cart_list_layout) {

            @Override
            public void convert(BaseViewHolder holder, final OrderDetailEntity item) {

                // The date text depends on the care type, because getDisplayDateStr treats the end
                // date as inclusive for type 0 and as exclusive for type 1.
                String dateStr = getDisplayDateStr(item.getNurseType(),item.getStartDate(), item.getEndDate());
                holder.setText(R.id.tv_date, dateStr);
                TextView tvOrderInvalid =(TextView)  holder.getView( R.id.tv_order_invalid);
                // Status -1 marks an invalid row; the same value decides which rows the bottom
                // clear button removes.
                if(item.getShoppingOrderStatus() == -1){
                    tvOrderInvalid.setVisibility(View.VISIBLE);
                }else{
                    tvOrderInvalid.setVisibility(View.INVISIBLE);
                }



                holder.getView(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The removal is done on a copy and the copy is handed to the adapter.
                        // orderDetailEntitys is the adapter's own list, refilled by every
                        // updateAdapter, so the copy holds the rows now shown.
                        ArrayList<OrderDetailEntity> l =  new ArrayList<OrderDetailEntity>();
                        l.addAll(orderDetailEntitys);
                        // The row is deleted from the database first, so the badge recount in
                        // updateBadgeView that follows no longer includes it. Reselecting all rows
                        // then resets the selection map to match the shorter list.
                        DBUtils.deleteObj( ShoppingCartActivity.this,item);
                        l.remove(item);
                        mAdapter.updateAdapter(l);
                        selectAllOrder();
                        updateBadgeView();
                    }
                });

                // Selection is kept by row position, not by entity, so any change to the list must
                // be followed by selectAllOrder to rebuild the map for the new positions.
                int position = holder.getPosition();
                if (getIsSelected().get(position)) {
                    ((CheckBox) holder.getView(R.id.cb_select)).setChecked(true);
                }else{
                    ((CheckBox) holder.getView(R.id.cb_select)).setChecked(false);
                }
                String orderType;
                String nurseLevel;
                // Type 0 shows the hourly table rows 3 and 4 and hides rows 5 and 6; type 1 does
                // the reverse. A row of any other type leaves these rows as a recycled view last
                // set them.
                switch (item.getNurseType()) {
                    case 0://居家养老
                        holder.getView(R.id.tableRow3).setVisibility(View.VISIBLE);
                        holder.getView(R.id.tableRow4).setVisibility(View.VISIBLE);
                        holder.getView(R.id.tableRow5).setVisibility(View.GONE);
                        holder.getView(R.id.tableRow6).setVisibility(View.GONE);

                        // A row with a nurse id is a named booking and shows that nurse's name.
                        // Without one it is a direct booking still waiting for assignment. The
                        // booking kind is written as the checkbox label.
                        if (item.getNurseId() != null) {
                            orderType = "点名预约";
                            nurseLevel = item.getServiceLevelName() + "(" + item.getNurseName() + ")";
                        } else {
                            orderType = "直接预约";
                            nurseLevel = item.getServiceLevelName() + "(等待分派)";
                        }

                        holder.setText(R.id.cb_select, orderType);
                        holder.setText(R.id.tv_time, item.getStartTimeStr() + "-" + item.getEndTimeStr());
                        holder.setText(R.id.tv_nurse_level,  nurseLevel);
                        // For type 0 the fee is per hour, for example work type text followed by
                        // "80元/时"; type 1 shows it per day instead.
                        holder.setText(R.id.tv_day_and_fee, item.getWorkType() + " " + item.getFeeUnit() + "元/时");
                        holder.setText(R.id.tv_total_days, item.getTotalWeeks() + "周 共" + item.getTotalDays() + "天");
                        holder.setText(R.id.tv_total_times,  item.getTotalTimes() + "小时/天");
                        break;
                    case 1://床边陪护
                        holder.getView(R.id.tableRow3).setVisibility(View.GONE);
                        holder.getView(R.id.tableRow4).setVisibility(View.GONE);
                        holder.getView(R.id.tableRow5).setVisibility(View.VISIBLE);
                        holder.getView(R.id.tableRow6).setVisibility(View.VISIBLE);

                        holder.setText(R.id.tv_total_days, item.getTotalDays() + "天");
                        if (item.getNurseId() != null) {
                            orderType = "点名预约";
                            nurseLevel = "床边陪护(" + item.getNurseName() + ")";
                        } else {
                            orderType = "直接预约";
                            nurseLevel = "床边陪护(等待分派)";
                        }
                        holder.setText(R.id.cb_select, orderType);
                        holder.setText(R.id.tv_peihu_nurse_name, nurseLevel);
                        holder.setText(R.id.tv_peihu_univalence,item.getFeeUnit() + "元/天");

                        // An empty start time means the nurse should arrive as soon as possible,
                        // so a fixed phrase replaces the time.
                        if(TextUtils.isEmpty(item.getStartTimeStr())){
                            holder.setText(R.id.tv_peihu_start_time,  "尽快到达");
                        }else{
                            holder.setText(R.id.tv_peihu_start_time,  item.getStartTimeStr() + "到达");
                        }
                        break;
                }

                // Total price of the row; updateState adds these same values for the selected
                // rows.
                holder.setText(R.id.tv_total_money,  item.getToatlMoney() + "");
            }
        });
        // Tapping a row flips its entry in the selection map and adjusts checkNum by one.
        // updateState then recounts from the map and sets the select-all box.
        lvShoppingCart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                boolean isSelected = mAdapter.getIsSelected().get(position);
                // 判断点击的item 是否选中 选中改变状态，取消选择改变状态
                if (isSelected) {
                    checkNum--;
                } else {
                    checkNum++;
                }
                // 更改状态
                mAdapter.getIsSelected().put(position, !isSelected);
                // 通知listView 刷新
                mAdapter.notifyDataSetChanged();
                // TextView 显示更新
                updateState();
            }

        });
        // The box's new checked state decides whether positions 0 to count-1 are all set to true
        // or all set to false. Afterwards updateState recomputes the count and the money from the
        // map.
        cbSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cbAll = (CheckBox) v;
                if (cbAll.isChecked()) {
                    //遍历list的长度，将mAdapter中的map值全部设为true
                    checkNum = mAdapter.getCount();
                    for (int i = 0; i < checkNum; i++) {
                        mAdapter.getIsSelected().put(i, true);
                    }
                    // 刷新listview的显示
                    mAdapter.notifyDataSetChanged();
                } else {
                    checkNum = mAdapter.getCount();
                    for (int i = 0; i < checkNum; i++) {
                        mAdapter.getIsSelected().put(i, false);
                    }
                    // 刷新listview的显示
                    mAdapter.notifyDataSetChanged();
                }
                updateState();
            }

        });

        // Loads the all filter for the current care type and selects every row, so the screen
        // opens with the full cart selected.
        switchTableOrderType(R.id.ll_all_cart);
    }


    /**
     * Counts rows of each care type with an empty filter, so the badges show whole-cart totals
     * whatever tab is open. A null query result leaves that count at 0, and a badge is hidden
     * while its count is 0.
     */
    private void initBadgeView(){

        badgeYanglao = new BadgeView(this, tvYanglao);
        badgePeihu = new BadgeView(this,tvPeihu);
        List<OrderDetailEntity> det = DBUtils.getShoppingCartItemsByType(this,"",0);
        if(null != det) badgeYanglaoCount=  det.size();

        det = DBUtils.getShoppingCartItemsByType(this,"",1);
        if(null != det) badgePeihuCount = det.size();

        badgeYanglao.setText(badgeYanglaoCount + "");
        badgePeihu.setText(badgePeihuCount + "");

        if(badgeYanglaoCount>0){
            badgeYanglao.show();
        }else{
            badgeYanglao.hide();
        }

        badgePeihu.setText(badgePeihuCount+"");
        if(badgePeihuCount>0){
            badgePeihu.show();
        }else{
            badgePeihu.hide();
        }
    }

    /**
     * Recounts both care types after a delete or clear, so the badges follow the database rather
     * than the list on screen. The badges are created here if initBadgeView has not made them.
     */
    private void updateBadgeView(){
        badgeYanglaoCount = DBUtils.getShoppingCartItemsByType(this,"",0).size();
        badgePeihuCount = DBUtils.getShoppingCartItemsByType(this,"",1).size();
        //更改显示
        if(null == badgeYanglao) badgeYanglao = new BadgeView(this, tvYanglao);
        badgeYanglao.setText(badgeYanglaoCount + "");

        if(null == badgePeihu) badgePeihu = new BadgeView(this, tvPeihu);
        badgePeihu.setText(badgePeihuCount + "");

        if(badgeYanglaoCount>0){
            badgeYanglao.show();
        }else{
            badgeYanglao.hide();
        }
        badgePeihu.setText(badgePeihuCount+"");

        if(badgePeihuCount>0){
            badgePeihu.show();
        }else{
            badgePeihu.hide();
        }
    }

    /**
     * Adds up only the entries marked true in the selection map. For example, two selected rows
     * with totals 120 and 80 show "2" and "200".
     */
    private void updateState() {
        int checkNumTemp = 0;
        int money = 0;
        // 通过所有的HashMap键找到值，累计选中项的数量和金额
        for (Integer i : mAdapter.getIsSelected().keySet()) {
            // The map holds positions; mAdapter.getItem turns each one into the row whose total is
            // added.
            if (mAdapter.getIsSelected().get(i)) {
                checkNumTemp += 1;
                money += mAdapter.getItem(i).getToatlMoney();
            }
        }
        tvSelectedCount.setText(checkNumTemp + "");
        tvTotalMoney.setText(money + "");
        // The select-all box is checked only when every row is selected. An empty list gives 0 ==
        // 0, so the box shows as checked.
        if (checkNumTemp == mAdapter.getCount()) {
            cbSelectAll.setChecked(true);
        } else {
            cbSelectAll.setChecked(false);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    @OnClick({R.id.left_layout, R.id.right_layout,
            R.id.ll_all_cart, R.id.ll_zhijie_cart, R.id.ll_dianming_cart,
            R.id.ll_nurse_type_yanglao, R.id.ll_nurse_type_peihu,
            R.id.tv_submit, R.id.tv_bottom_clear, R.id.tv_bottom_delete})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                // Matching "完成" means the screen is in edit mode: leaving it restores the confirm
                // bar. Matching "编辑" enters edit mode, first selecting every row and then showing
                // the delete bar.
                if (tvRightTextView.getText().toString().contains("完成")) {
                    llDelete.setVisibility(View.GONE);
                    llConfirm.setVisibility(View.VISIBLE);
                    tvRightTextView.setText("编辑");

                } else if (tvRightTextView.getText().toString().contains("编辑")) {
                    selectAllOrder();
                    llDelete.setVisibility(View.VISIBLE);
                    llConfirm.setVisibility(View.GONE);
                    tvRightTextView.setText("完成");
                }else{
                    Tools.showToastWithShotTime(this, "未定义事件");
                }
                break;

            // nurseType must be set before switchTableOrderType, which reads it to pick the
            // highlighted care tab and the database query. The current filter stays as it is.
            case R.id.ll_nurse_type_yanglao:
                nurseType = HomePageActivity.NURSE_TYPE_YANGLAO;
                switchTableOrderType(selectedId);
                break;
            case R.id.ll_nurse_type_peihu:
                nurseType = HomePageActivity.NURSE_TYPE_PEIHU;
                switchTableOrderType(selectedId);
                break;
            // Each filter tab records itself in selectedId, so that a later care-type switch
            // reloads with the same filter.
            case R.id.ll_all_cart:
                selectedId = R.id.ll_all_cart;
                switchTableOrderType(selectedId);
                break;
            case R.id.ll_zhijie_cart:
                selectedId = R.id.ll_zhijie_cart;
                switchTableOrderType(selectedId);
                break;
            case R.id.ll_dianming_cart:
                selectedId = R.id.ll_dianming_cart;
                switchTableOrderType(selectedId);
                break;
            // Rows with status -1 are deleted from the database, and only the other rows are kept
            // for the new list.
            case R.id.tv_bottom_clear:
				//清除失效订单
				ArrayList<OrderDetailEntity> validEntitys = new ArrayList<OrderDetailEntity>();
				// Walks orderDetailEntitys, the list loaded in getExtra.
				for (OrderDetailEntity entity : orderDetailEntitys) {
					if(entity.getShoppingOrderStatus()==-1){
						DBUtils.deleteObj(ShoppingCartActivity.this, entity);
					}else{
						validEntitys.add(entity);
					}
				}
				// After the list changes, the badges are recounted from the database and every
				// remaining row is selected again.
				mAdapter.updateAdapter(validEntitys);
                updateBadgeView();
                selectAllOrder();
				break;
            // Deletes every row whose selection entry is true, from both the database and a copy
            // of the list.
            case R.id.tv_bottom_delete:
                HashMap<Integer, Boolean> selectedMap = mAdapter.getIsSelected();
                ArrayList<OrderDetailEntity> remainingEntitys = new ArrayList<OrderDetailEntity>();
                // Positions are turned into rows through mAdapter.getItem while the adapter still
                // holds the old list, so the removals from this copy do not shift the positions
                // used later in the loop.
                remainingEntitys.addAll(orderDetailEntitys);
                // 通过所有的HashMap键找到值，删除选中项
                for (Integer i : selectedMap.keySet()) {
                    if (selectedMap.get(i)) {
                        DBUtils.deleteObj(ShoppingCartActivity.this,mAdapter.getItem(i));
                        remainingEntitys.remove(mAdapter.getItem(i));
                    }
                }
                // The new list replaces the adapter data, then selectAllOrder rebuilds the
                // selection map for the shorter list.
                mAdapter.updateAdapter(remainingEntitys);
                updateBadgeView();
                selectAllOrder();

                break;
            // Collects the selected rows, checks that there is at least one and that all belong to
            // one city, then opens the next step for the current care type.
            case R.id.tv_submit:
                HashMap<Integer, Boolean> map = mAdapter.getIsSelected();
                ArrayList<OrderDetailEntity> selectedEntitys = new ArrayList<OrderDetailEntity>();
                // 通过所有的HashMap键找到值，收集选中项
                for (Integer i : map.keySet()) {
                       if (map.get(i)) {
                        selectedEntitys.add(mAdapter.getItem(i));
                    }
                }

                // With nothing selected, the error dialog is shown and no screen is opened.
                if (selectedEntitys.size() <= 0) {
                    Tools.showErrorDialog(this, "提示", "未选择交易");
                    return;
                }

                //判断所有选中的订单是否同属于一个城市
                ShoppingEntity shoppingEntity = new ShoppingEntity();
                // The care type sent on is the current nurseType, which decides below which screen
                // receives the order.
                shoppingEntity.setOrderDetails(selectedEntitys);
                shoppingEntity.setNurseType(nurseType);
                Boolean isSameCity = true;
                Tools.getSP(this);
                String firstSelectedOrderDetailCityId = "";
                if(null != selectedEntitys && selectedEntitys.size()>0){
                    // The city is the first four characters of the nurse location, so every
                    // selected location needs at least four characters, or substring throws.
                    firstSelectedOrderDetailCityId = selectedEntitys.get(0).getNurseLocation().substring(0,4);
                }
                // The first mismatch stops the scan. For example, locations "ABCD12" and "ABCD98"
                // pass, but "ABCE01" fails the check.
                for (OrderDetailEntity orderDetail : selectedEntitys) {
                    if (firstSelectedOrderDetailCityId.equals(orderDetail.getNurseLocation().substring(0,4)))
                        continue;
                    isSameCity = false;
                    break;
                }
                if (!isSameCity) {
                    Tools.showErrorDialog(this, "提示", "每次下单只能选择相同城市的订单");
                    return;
                }


                // Type 0 opens the address list and passes this class's simple name as the caller.
                // Type 1 opens the hospital contact screen. Any other type opens nothing.
                switch (nurseType) {
                    case 0://居家养老
                        // The ShoppingEntity holds the selected rows and the care type.
                        startActivity(UserAddressListActivity.createIntent(this, ShoppingCartActivity.class.getSimpleName(),shoppingEntity));
                        break;

                    case 1://床边陪护
                        startActivity(HospitalContactActivity.createIntent(this, shoppingEntity));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Highlights one filter tab and the current care tab, queries the database with the filter
     * text and nurseType, then shows the result with every row selected.
     */
    private void switchTableOrderType(int resourceId){


        List<OrderDetailEntity> listData = null;
        // In each branch the chosen filter tab gets actionbar_color and a visible indicator, and
        // the other two turn gray with hidden indicators.
        switch (resourceId) {
            case R.id.ll_all_cart:
                tvAllCart.setTextColor(getResources().getColor(R.color.actionbar_color));
                vIdentifactionAll.setVisibility(View.VISIBLE);

                tvzhijieCart.setTextColor(getResources().getColor(R.color.gray_color_1));
                vIdentifactionzhijie.setVisibility(View.INVISIBLE);


                tvdianmingCart.setTextColor(getResources().getColor(R.color.gray_color_1));
                vIdentifactiondianming.setVisibility(View.INVISIBLE);


                // The care-type tab is recolored only when nurseType equals one of the two known
                // constants; any other value leaves both care tabs as they were.
                if (nurseType == HomePageActivity.NURSE_TYPE_PEIHU) {

                    tvPeihu.setTextColor(getResources().getColor(R.color.actionbar_color));
                    vIdentifactionPeihu.setBackgroundColor(getResources().getColor(R.color.actionbar_color));

                    tvYanglao.setTextColor(getResources().getColor(R.color.gray_color_1));
                    vIdentifactionYanglao.setBackgroundColor(getResources().getColor(R.color.gray_color_0));
                } else if(nurseType == HomePageActivity.NURSE_TYPE_YANGLAO){


                    tvPeihu.setTextColor(getResources().getColor(R.color.gray_color_1));
                    vIdentifactionPeihu.setBackgroundColor(getResources().getColor(R.color.gray_color_0));

                    tvYanglao.setTextColor(getResources().getColor(R.color.actionbar_color));
                    vIdentifactionYanglao.setBackgroundColor(getResources().getColor(R.color.actionbar_color));
                }

                // An empty filter string loads every row of the care type.
                listData = DBUtils.getShoppingCartItemsByType(this,"",nurseType);
                break;
            case R.id.ll_zhijie_cart:

                tvAllCart.setTextColor(getResources().getColor(R.color.gray_color_1));
                vIdentifactionAll.setVisibility(View.INVISIBLE);


                tvzhijieCart.setTextColor(getResources().getColor(R.color.actionbar_color));
                vIdentifactionzhijie.setVisibility(View.VISIBLE);


                tvdianmingCart.setTextColor(getResources().getColor(R.color.gray_color_1));
                vIdentifactiondianming.setVisibility(View.INVISIBLE);


                if (nurseType == HomePageActivity.NURSE_TYPE_PEIHU) {

                    tvPeihu.setTextColor(getResources().getColor(R.color.actionbar_color));
                    vIdentifactionPeihu.setBackgroundColor(getResources().getColor(R.color.actionbar_color));

                    tvYanglao.setTextColor(getResources().getColor(R.color.gray_color_1));
                    vIdentifactionYanglao.setBackgroundColor(getResources().getColor(R.color.gray_color_0));
                } else if(nurseType == HomePageActivity.NURSE_TYPE_YANGLAO){

                    tvPeihu.setTextColor(getResources().getColor(R.color.gray_color_1));
                    vIdentifactionPeihu.setBackgroundColor(getResources().getColor(R.color.gray_color_0));

                    tvYanglao.setTextColor(getResources().getColor(R.color.actionbar_color));
                    vIdentifactionYanglao.setBackgroundColor(getResources().getColor(R.color.actionbar_color));
                }


                // "直接" limits the query to direct bookings of the current care type.
                listData = DBUtils.getShoppingCartItemsByType(this,"直接",nurseType);

                break;
            case R.id.ll_dianming_cart:

                tvAllCart.setTextColor(getResources().getColor(R.color.gray_color_1));
                vIdentifactionAll.setVisibility(View.INVISIBLE);


                tvzhijieCart.setTextColor(getResources().getColor(R.color.gray_color_1));
                vIdentifactionzhijie.setVisibility(View.INVISIBLE);

                tvdianmingCart.setTextColor(getResources().getColor(R.color.actionbar_color));
                vIdentifactiondianming.setVisibility(View.VISIBLE);


                if (nurseType == HomePageActivity.NURSE_TYPE_PEIHU) {

                    tvPeihu.setTextColor(getResources().getColor(R.color.actionbar_color));
                    vIdentifactionPeihu.setBackgroundColor(getResources().getColor(R.color.actionbar_color));

                    tvYanglao.setTextColor(getResources().getColor(R.color.gray_color_1));
                    vIdentifactionYanglao.setBackgroundColor(getResources().getColor(R.color.gray_color_0));
                } else if(nurseType == HomePageActivity.NURSE_TYPE_YANGLAO){

                    tvPeihu.setTextColor(getResources().getColor(R.color.gray_color_1));
                    vIdentifactionPeihu.setBackgroundColor(getResources().getColor(R.color.gray_color_0));

                    tvYanglao.setTextColor(getResources().getColor(R.color.actionbar_color));
                    vIdentifactionYanglao.setBackgroundColor(getResources().getColor(R.color.actionbar_color));
                }

                // "点名" limits the query to named bookings of the current care type.
                listData = DBUtils.getShoppingCartItemsByType(this,"点名",nurseType);
                break;
		// An unknown id leaves listData null, so an empty list is shown below.
		default:
			break;
        }
        // Also covers a database query that returns null.
        if(null == listData){
            listData = new ArrayList<OrderDetailEntity>();
        }
        // Selecting all right after updateAdapter keeps the selection map in step with the new
        // list's positions.
        mAdapter.updateAdapter(listData);
        selectAllOrder();
    }

    /**
     * 全选所有订单
     */
    private void selectAllOrder() {
        //遍历list的长度，将mAdapter中的map值全部设为true
        checkNum = mAdapter.getCount();
        // Marks positions 0 to count-1 as true. updateState then shows the count and total for the
        // whole list and checks the select-all box.
        for (int i = 0; i < checkNum; i++) {
            mAdapter.getIsSelected().put(i, true);
        }
        // 数量设为全部选中
        // 刷新listview和TextView的显示
        mAdapter.notifyDataSetChanged();
        updateState();
    }

    /**
     * 计算日期程序
     */
    private String getDisplayDateStr(int nurseType, Date startDate, Date endDate) {

        // Month and day only, for example 3月1日; no year is shown.
        SimpleDateFormat format = new SimpleDateFormat("M月d日");
        String result = "";

        Calendar calendar = Calendar.getInstance();
        // Days between the two dates' midnights, also across a year end. For 3月1日 to 3月4日 it
        // gives 3.
        int totalDayInt = Tools.getDaysBetween(startDate, endDate);

        // Any care type other than 0 or 1 gives an empty string.
        switch (nurseType) {
            case 0:// 居家养老
                // Type 0 treats the end date as the last service day. The same day gives one date,
                // and 3月1日 to 3月4日 gives "3月1日 - 3月4日". A negative span gives an empty string.
                if (totalDayInt >= 0) {
                    if (totalDayInt == 0) {
                        result = format.format(startDate);
                    } else {
                        result = format.format(startDate) + " - "
                                + format.format(endDate);
                    }
                }
                break;
            case 1:// 床边陪护
                // Type 1 treats the end date as the day after service. A one-day span shows only
                // the start, and a span of 0 or less shows nothing.
                if (totalDayInt > 0) {
                    if (totalDayInt == 1) {
                        result = format.format(startDate);
                    } else {
                        // One day is taken off the end date, so 3月1日 to 3月4日 displays as "3月1日 -
                        // 3月3日".
                        calendar.setTime(endDate);
                        calendar.add(Calendar.DAY_OF_YEAR, -1);
                        Date d = calendar.getTime();
                        result = format.format(startDate) + " - "
                                + format.format(d);
                    }
                }
                break;

            default:
                break;
        }
        return result;
    }

}
