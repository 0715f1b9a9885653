/*
 * Drives the order screens end to end through Robolectric: confirming an order with its cart
 * lines, coupon and address, then paying it with Alipay or WeChat. Helpers seed the server
 * (address, order lookup) and build screens in the order a user reaches them: confirm() fills the
 * cart and opens the confirm page, and payScreen() submits it and opens the pay page started from
 * there. Server-side order state is read back as "status fee" strings, so a test can see an order
 * move from unpaid (1) to paid (3). The static UserAppApplication.hasUnpayed flag is checked after
 * each pay attempt.
 */
package com.melbevo.nursehome.userapp;

import static com.melbevo.nursehome.userapp.BookingTest.message;
import static com.melbevo.nursehome.userapp.CartTest.line;
import static com.melbevo.nursehome.userapp.CartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.android.app.sdk.AliPay;
import com.avos.avoscloud.AVCloud;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.entity.ShoppingEntity;
import com.melbevo.nursehome.userapp.entity.UserAddressEntity;
import com.melbevo.nursehome.userapp.me.UserAddressListActivity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.yuyue.NotificationService;
import com.melbevo.nursehome.userapp.yuyue.OrderConfirmActivity;
import com.melbevo.nursehome.userapp.yuyue.OrderDetailActivity;
import com.melbevo.nursehome.userapp.yuyue.SelectPayWayActivity;
import com.melbevo.nursehome.userapp.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** J16 confirm order, J17 pay (J18's reminder is started by the pay screen). */
public class PayTest extends JobTesting {

    /**
     * Saves the address on the server through the addUserAddress cloud function and also returns a
     * matching local entity, so a caller can hand it straight to the order without reading it
     * back.
     */
    private static UserAddressEntity address(String district, String street) {
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("district", district);
        p.put("street", street);
        p.put("contactName", "李四");
        p.put("contactPhone", "13900000000");
        AVCloud.callFunctionInBackground("addUserAddress", p, null);
        // The cloud call runs in the background, so the save has to finish before anything lists
        // addresses.
        idle();
        UserAddressEntity a = new UserAddressEntity();
        a.setDistrict(district);
        a.setStreet(street);
        a.setContactName("李四");
        a.setContactPhone("13900000000");
        return a;
    }

    /** The cart's home lines (2 days 8-10 at 20, 1 day 8-12 at 30: 80 + 120) with a picked address. */
    private static OrderConfirmActivity confirm(boolean withAddress) {
        // Logs in first, because the address and the cart lines are created for the current user.
        logIn("13800000031", "abc12345");
        UserAddressEntity picked = address("420104", "武汉市硚口区解放大道1号");
        line(0, "420100", 1, 2, 8, 10, 20f, 1, null);
        line(0, "420100", 2, 1, 8, 12, 30f, 3, null);
        ShoppingEntity s = new ShoppingEntity();
        s.setNurseType(0);
        // Copies the home-care (type 0) cart lines into a new list, and the order is built from
        // that list.
        s.setOrderDetails(new ArrayList<OrderDetailEntity>(DBUtils.getShoppingCartItemsByType(
                RuntimeEnvironment.getApplication(), "", 0)));
        s.setUserAddress(withAddress ? picked : null);
        return start(OrderConfirmActivity.class, OrderConfirmActivity.createIntent(RuntimeEnvironment.getApplication(), s));
    }

    /**
     * Reads an order back through getOrderById and returns its status and fee joined by a space,
     * for example "1 180" for an unpaid order after the 20 coupon.
     */
    private static String order(String orderId) {
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("orderId", orderId);
        // A one-slot array lets the anonymous callback hand its result back to this method.
        final Object[] got = new Object[1];
        AVCloud.callFunctionInBackground("getOrderById", p, new com.avos.avoscloud.FunctionCallback<Object>() {
            @Override
            public void done(Object o, com.avos.avoscloud.AVException e) {
                got[0] = o;
            }
        });
        idle();
        // If the callback never ran or returned nothing, m is null and the next line throws, which
        // fails the test.
        Map<?, ?> m = (Map<?, ?>) got[0];
        return m.get("orderStatus") + " " + m.get("fee");
    }

    @Test
    public void confirmOrderShowsLinesAddressCouponAndPlacesTheOrder() {
        OrderConfirmActivity a = confirm(true);
        // A second address is saved after the page has opened, so it can appear only when the
        // address list is opened later.
        address("420106", "武汉市武昌区中山路2号");
        assertEquals("武汉市硚口区解放大道1号", text(a, R.id.tv_server_address));
        assertEquals(2, ((ListView) a.findViewById(R.id.lv_shopping_confirm)).getAdapter().getCount());
        assertEquals("200.0", text(a, R.id.tv_all_total_money));
        assertEquals("200.0", text(a, R.id.tv_real_pay));

        click(a, R.id.cb_use_ticket);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_procode).getVisibility());
        ((EditText) a.findViewById(R.id.et_ticket)).setText("HGZJ20");
        click(a, R.id.btn_veriry_ticket);
        // 200 minus the 20 the HGZJ20 coupon takes off gives 180.
        assertEquals("180.0", text(a, R.id.tv_real_pay));
        assertEquals("使用护工之家优惠券(抵用20元)", text(a, R.id.cb_use_ticket));

        click(a, R.id.tv_server_address);
        Intent pick = next(a);
        assertEquals("OrderConfirmActivity", pick.getStringExtra("mark"));
        UserAddressListActivity l = start(UserAddressListActivity.class, pick);
        ListView addresses = (ListView) l.findViewById(R.id.contact_address_list);
        // Row 1 is expected to be the second saved address, the Zhongshan road one added above,
        // and tapping it should close the list.
        addresses.performItemClick(addresses.getChildAt(1), 1, 1);
        assertTrue(l.isFinishing());
        // Robolectric does not deliver results between activities by itself, so the list's result
        // is passed back to the confirm page by hand.
        shadowOf(a).receiveResult(pick, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        assertEquals("武汉市武昌区中山路2号", text(a, R.id.tv_server_address));

        click(a, R.id.btn_submit_order);
        // Submitting starts two screens in turn: first the pay page, then the home page.
        Intent pay = next(a);
        assertEquals(SelectPayWayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(HomePageActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals("180", pay.getStringExtra("orderFee"));
        // The stored order is unpaid (status 1) with the discounted fee of 180.
        assertEquals("1 180", order(pay.getStringExtra("orderNo")));
        // Placing the order empties the home-care cart.
        assertEquals(0, DBUtils.getShoppingCartItemsByType(a, "", 0).size());
    }

    @Test
    public void confirmOrderChecksCouponAndAddress() {
        // No address is passed, so the page shows its placeholder text and has to refuse the
        // order.
        OrderConfirmActivity a = confirm(false);
        assertEquals("请选择服务地址", text(a, R.id.tv_server_address));
        click(a, R.id.cb_use_ticket);
        click(a, R.id.btn_veriry_ticket);
        assertEquals("请输入优惠码", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_ticket)).setText("NOSUCH");
        click(a, R.id.btn_veriry_ticket);
        assertEquals("优惠码无效", message());
        ((EditText) a.findViewById(R.id.et_ticket)).setText("VIP100");
        click(a, R.id.btn_veriry_ticket);
        // VIP100 exists but needs at least 500, and this order is 200, so the price to pay stays
        // at 200.0.
        assertEquals("订单满500元才能使用该优惠码", message());
        assertEquals("200.0", text(a, R.id.tv_real_pay));
        click(a, R.id.btn_submit_order);
        assertEquals("请选择服务地址", message());
        // With no address, nothing is started and the cart keeps both lines.
        assertNull(next(a));
        assertEquals(2, DBUtils.getShoppingCartItemsByType(a, "", 0).size());
    }

    private static SelectPayWayActivity payScreen() {
        OrderConfirmActivity a = confirm(true);
        click(a, R.id.btn_submit_order);
        return start(SelectPayWayActivity.class, next(a));
    }

    /** Taps a pay method and waits for the pay thread's answer to reach the screen. */
    private static Dialog pay(SelectPayWayActivity p, int position) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        ListView ways = (ListView) p.findViewById(R.id.lv_pay_ways);
        // Position 0 is the WeChat row and position 1 the Alipay row, as the tests below use them.
        ways.performItemClick(ways.getChildAt(position), position, position);
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == before
                || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(20);
            idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void payByAlipayFailsUnpaidThenSucceedsWhenPaid() throws Exception {
        SelectPayWayActivity p = payScreen();
        String orderNo = p.getIntent().getStringExtra("orderNo");
        // The two rows are the two pay methods, WeChat and Alipay.
        assertEquals(2, ((ListView) p.findViewById(R.id.lv_pay_ways)).getAdapter().getCount());
        assertTrue(text(p, R.id.tv_last_pay_time).startsWith("请在"));
        assertTrue(UserAppApplication.hasUnpayed);
        assertEquals(NotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // WeChat is not installed under Robolectric, so tapping it only shows an alert.
        pay(p, 0);
        assertEquals("您的手机未安装微信或安装版本过低，请安装最新版本后再来支付,或选择其他支付方式",
                String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));

        pay(p, 1);
        // Before setAnswerPaidForTest is called, the Alipay answer comes back as a failure.
        assertEquals("支付失败", message());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // Confirming the dialog opens the order detail page and then the home page, and the order
        // stays unpaid at 200.
        assertEquals(OrderDetailActivity.class.getName(), next(p).getComponent().getClassName());
        assertEquals(HomePageActivity.class.getName(), next(p).getComponent().getClassName());
        assertEquals("1 200", order(orderNo));
        assertTrue(UserAppApplication.hasUnpayed);

        AliPay.setAnswerPaidForTest(true);
        pay(p, 1);
        assertEquals("支付成功", message());
        // A successful payment clears the unpaid flag.
        assertFalse(UserAppApplication.hasUnpayed);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // After the dialog's tap, pending work has to run before the detail intent and the paid
        // status can be seen.
        idle();
        Intent detail = next(p);
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3 200", order(orderNo));
        // After a successful payment the pay page closes, and the detail page it opened shows the
        // order as paid.
        assertTrue(p.isFinishing());
        assertTrue(texts(start(OrderDetailActivity.class, detail)).contains("已付款"));
    }

    /**
     * Builds a pay answer like the one WeChat delivers: its type is the WeChat pay command and
     * errCode is the outcome, with -2 read as cancelled and 0 as paid in the test below.
     */
    private static BaseResp payAnswer(int errCode) {
        BaseResp r = new BaseResp() {
            @Override
            public int getType() {
                return ConstantsAPI.COMMAND_PAY_BY_WX;
            }
        };
        r.errCode = errCode;
        return r;
    }

    @Test
    public void wechatPayAnswersOnItsEntryScreen() {
        String orderNo = payScreen().getIntent().getStringExtra("orderNo");
        // The order id is set before the entry screen starts, so the answer can be tied to this
        // order.
        WXPayEntryActivity.setOrderId(orderNo);
        WXPayEntryActivity w = start(WXPayEntryActivity.class, new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class));
        // A cancelled answer leaves the order unpaid at 200 and opens the order detail.
        w.onResp(payAnswer(-2));
        assertEquals("支付取消", message());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(OrderDetailActivity.class.getName(), next(w).getComponent().getClassName());
        assertEquals("1 200", order(orderNo));
        w.onResp(payAnswer(0));
        idle();
        assertFalse(UserAppApplication.hasUnpayed);
        assertEquals("3 200", order(orderNo));
        // The intent opened after success carries the paid order's number.
        assertEquals(orderNo, next(w).getStringExtra("orderNo"));
    }
}
