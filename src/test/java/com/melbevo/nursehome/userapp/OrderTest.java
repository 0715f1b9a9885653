/*
 * Exercises the order list, the order detail and the carer rating screens against orders the test
 * places directly through the backend's cloud functions. newOrder sends a fixed address and
 * district with one JSON object per order line. call runs a cloud function synchronously by idling
 * the looper and returns its result or its exception. Server.moveOrderForTest puts an order into a
 * given state before a screen is opened. detail() opens the newest order by way of the list, so
 * the order checked is the one the test placed last. Screen content is checked mostly with texts,
 * which joins every visible text under a view.
 */
package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.server.Server;
import com.melbevo.nursehome.userapp.entity.TransactionItemEntity;
import com.melbevo.nursehome.userapp.login.LoginActivity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.order.TransactionListActivity;
import com.melbevo.nursehome.userapp.yuyue.OrderDetailActivity;
import com.melbevo.nursehome.userapp.yuyue.OrderEvaluateActivity;
import com.melbevo.nursehome.userapp.yuyue.SelectPayWayActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Orders: J19 order list, J20 order detail (pay, cancel order, cancel a line), J21 rating carers. */
public class OrderTest extends JobTesting {

    /**
     * Order k covers k hours (8:00 to 8+k) k days ahead at 30 an hour, so it costs 30k. The
     * newest, k = 11, costs 330 and is the first row. Only the oldest (30) is confirmed, and the
     * ￥30 header total matches that paid order alone. The first page holds 10 rows. The footer
     * loads the 11th, the paid one, and a further tap finds nothing more and leaves the hint as it
     * was.
     */
    @Test
    public void orders_newestFirstInPagesWithStatesAndTotal_rowOpensDetail() throws Exception {
        logIn("13800000019", "abc12345");
        String[] ids = new String[11];
        for (int k = 1; k <= 11; k++) {
            ids[k - 1] = newOrder(line(null, k, 8 + k)); // 30 yuan an hour, k hours
        }
        call("confirmOrder", "orderId", ids[0]); // the oldest one is paid

        LoginActivity me = start(LoginActivity.class, null);
        me.findViewById(R.id.ll_deal_record).performClick();
        TransactionListActivity list = start(TransactionListActivity.class, next(me));
        // Checked before any paging, so the total does not depend on which rows have been loaded.
        assertEquals("￥30", ((TextView) list.findViewById(R.id.tv_money)).getText().toString());
        ListView rows = (ListView) list.findViewById(R.id.lv_list_view);
        assertEquals(10, dataRows(rows));
        // Child 0 is the list's header, so child 1 is the first order row.
        String first = texts(rows.getChildAt(1));
        assertTrue(first, first.contains("居家养老") && first.contains("待付款") && first.contains("￥330.0") && first.contains("未付"));

        // Taps the load-more footer; idle lets the second page arrive.
        list.findViewById(R.id.xlistview_footer_content).performClick();
        idle();
        assertEquals(11, dataRows(rows));
        // Adapter position 11 is the 11th data row, because position 0 is the header.
        TransactionItemEntity last = (TransactionItemEntity) rows.getAdapter().getItem(11);
        assertEquals(ids[0], last.getObjectId());
        assertEquals("已付款", last.getOrderString());
        assertEquals("已付", last.getStatusStr());
        list.findViewById(R.id.xlistview_footer_content).performClick(); // no page left
        idle();
        assertEquals(11, dataRows(rows));
        assertEquals("查看更多", ((TextView) list.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString());

        // Position 1 is the first data row, so the opened order must be the newest, ids[10],
        // passed as orderNo.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent detail = next(list);
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ids[10], detail.getStringExtra("orderNo"));
    }

    /**
     * Opened with no user, the list asks for a log-in result. The test logs in behind it and hands
     * back RESULT_OK, and the list then finds no orders and hides itself. After an order is
     * placed, pause and resume must reload the list and show the row: 8:00 to 12:00 is 4 hours at
     * 30, so ￥120.0.
     */
    @Test
    public void orders_listShowsOrdersAfterLogInAndAfterAnEmptyLoad() throws Exception {
        ActivityController<TransactionListActivity> c =
                Robolectric.buildActivity(TransactionListActivity.class, null).setup();
        idle();
        TransactionListActivity list = c.get();
        ShadowActivity.IntentForResult login = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(LoginLevel2Activity.class.getName(), login.intent.getComponent().getClassName());
        logIn("13800000020", "abc12345");
        shadowOf(list).receiveResult(login.intent, Activity.RESULT_OK, null);
        idle();
        ListView rows = (ListView) list.findViewById(R.id.lv_list_view);
        assertEquals("no orders yet", View.GONE, rows.getVisibility());

        newOrder(line(null, 2, 12));
        c.pause().resume();
        idle();
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(1, dataRows(rows));
        assertTrue(texts(rows.getChildAt(1)).contains("￥120.0"));
    }

    @Test
    public void orderDetail_showsOrder_paysWithin15Minutes_cancelsALineThenTheOrder() throws Exception {
        logIn("13800000021", "abc12345");
        String id = newOrder(line(null, 3, 12), line(null, 4, 10));
        OrderDetailActivity detail = detail();
        String t = texts(detail);
        assertTrue(t, t.contains(id) && t.contains("去支付") && t.contains("合计：￥180") && t.contains("张三")
                && t.contains("13800000000") && t.contains("中北路1号") && t.contains("直接预约")
                && t.contains("8:00至12:00") && t.contains("4小时/天") && t.contains("取消全部"));
        detail.findViewById(R.id.tv_go_to_pay).performClick();
        Intent pay = next(detail);
        assertEquals(SelectPayWayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(id, pay.getStringExtra("orderNo"));
        assertEquals("180.0", pay.getStringExtra("orderFee"));

        Server.moveOrderForTest(id, 3); // paid
        detail = detail();
        assertTrue(texts(detail).contains("已付款"));
        ListView lines = (ListView) detail.findViewById(R.id.lv_order_detail);
        assertEquals("真的要取消吗？", text(cancelLine(lines, 0), R.id.tv_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        idle();
        assertEquals(View.GONE, lines.getChildAt(0).findViewById(R.id.tv_cancel).getVisibility());
        assertEquals(View.VISIBLE, lines.getChildAt(1).findViewById(R.id.tv_cancel).getVisibility());
        assertTrue(texts(detail).contains("已付款"));

        detail.findViewById(R.id.right_layout).performClick();
        assertEquals("真的要取消吗？", text(ShadowDialog.getLatestDialog(), R.id.tv_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        idle();
        t = texts(detail);
        assertTrue(t, t.contains("已取消") && !t.contains("取消全部"));
        assertEquals(View.GONE, lines.getChildAt(1).findViewById(R.id.tv_cancel).getVisibility());
    }

    /**
     * State 10 hides pay and cancel, and warns of damages for cancelling close to the start; the
     * dialog's own tv_cancel closes it. State 4 turns the dialog into a notice whose confirm reads
     * as a refusal and whose tv_cancel is hidden. State 5 shows no cancel text, and right_layout
     * opens the rating screen with the id under orderId instead of orderNo.
     */
    @Test
    public void orderDetail_actionsAndCancelDialogsFollowTheOrderState() throws Exception {
        logIn("13800000022", "abc12345");
        String id = newOrder(line(null, 3, 12));
        Server.moveOrderForTest(id, 10); // carer assigned: cancelling may cost damages
        OrderDetailActivity detail = detail();
        assertEquals(View.GONE, detail.findViewById(R.id.ll_pay_or_cancel).getVisibility());
        detail.findViewById(R.id.right_layout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(text(d, R.id.tv_content).contains("不足24小时") && text(d, R.id.tv_content).contains("20%的违约费"));
        d.findViewById(R.id.tv_cancel).performClick();
        assertFalse(d.isShowing());

        Server.moveOrderForTest(id, 4); // in service: only customer service can cancel
        detail = detail();
        detail.findViewById(R.id.right_layout).performClick();
        d = ShadowDialog.getLatestDialog();
        assertTrue(text(d, R.id.tv_content).contains("请拨打客服电话400-000-0000"));
        assertEquals("不了", text(d, R.id.tv_confirm));
        assertEquals(View.GONE, d.findViewById(R.id.tv_cancel).getVisibility());

        Server.moveOrderForTest(id, 5); // finished: rate, nothing to cancel
        detail = detail();
        String t = texts(detail);
        assertTrue(t, t.contains("已完成") && t.contains("评价订单") && !t.contains("取消"));
        detail.findViewById(R.id.right_layout).performClick();
        Intent rate = next(detail);
        assertEquals(OrderEvaluateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(id, rate.getStringExtra("orderId"));
    }

    /**
     * Three lines in a paid order, one for each cancel-dialog case, chosen by how far off the
     * line's start is. Two days ahead gets the plain confirm. About 12 hours ahead, a one-hour
     * slot from the current hour, gets the damages warning. One that began a day ago points to
     * customer service. endTime is hour + 1, which is 24 when the test runs in the 23rd hour.
     */
    @Test
    public void orderDetail_lineCancelDialogFollowsTheTimeToItsStart() throws Exception {
        logIn("13800000023", "abc12345");
        Calendar soon = inHours(12);
        int hour = soon.get(Calendar.HOUR_OF_DAY);
        String id = newOrder(line(null, 3, 12), line(null, soon, hour, hour + 1, 1), line(null, inHours(-24), 8, 12, 3));
        Server.moveOrderForTest(id, 3);
        ListView lines = (ListView) detail().findViewById(R.id.lv_order_detail);
        assertEquals("真的要取消吗？", text(cancelLine(lines, 0), R.id.tv_content));
        assertTrue(text(cancelLine(lines, 1), R.id.tv_content).contains("违约费"));
        assertTrue(text(cancelLine(lines, 2), R.id.tv_content).contains("客服电话"));
    }

    /**
     * A bedside booking, order type 1, starting 1 March next year, so the date can never be in the
     * past. line() is asked for 4 days, so endDate is 4 March, while the last booked day is 3
     * March. The detail must show 1 March to 3 March, 3 days, 150 a day, 150 × 3 = 450.
     */
    @Test
    public void orderDetail_bedsideLineShowsTheDaysBookedAndTheLastOfThem() throws Exception {
        logIn("13800000026", "abc12345");
        Calendar start = Calendar.getInstance();
        start.set(start.get(Calendar.YEAR) + 1, Calendar.MARCH, 1);
        Calendar last = (Calendar) start.clone();
        last.add(Calendar.DAY_OF_YEAR, 2);
        // As the bedside booking sends it: the day after the last one as endDate, fee a day.
        JSONObject line = line(null, start, 8, 0, 4).put("nurseHospitalsId", "H01")
                .put("nurseDistrictId", "420100").put("serviceLevel", 11).put("fee", 150);
        newOrder(1, "H01", line);
        String t = texts(detail());
        SimpleDateFormat f = new SimpleDateFormat("M月d日");
        assertTrue(t, t.contains(f.format(start.getTime()) + " 至 " + f.format(last.getTime()))
                && t.contains("3天") && t.contains("150.0元/天") && t.contains("450.0") && t.contains("合计：￥450"));
    }

    /**
     * Row 0 is rated with 4 stars and a remark. Reopening from the same intent must show that row
     * locked, with the saved values. getView(1, row, rows) passes the locked row back as
     * convertView for the other carer. It must come back unlocked with an empty remark, so the
     * adapter has to undo every lock it sets.
     */
    @Test
    public void rateCarers_starsAndRemarkPerCarer_ratedRowLocks() throws Exception {
        OrderEvaluateActivity rate = rateFinishedOrder("13800000024");
        ListView rows = (ListView) rate.findViewById(R.id.lv_order_evaluate);
        assertEquals(2, rows.getChildCount());
        assertTrue(texts(rows.getChildAt(0)).contains("李桂兰"));
        View row = rows.getChildAt(0);
        ((RatingBar) row.findViewById(R.id.rb_score)).setRating(4);
        ((EditText) row.findViewById(R.id.et_remark)).setText("细心周到");
        row.findViewById(R.id.tv_submit).performClick();
        idle();
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());

        rate = start(OrderEvaluateActivity.class, rate.getIntent());
        rows = (ListView) rate.findViewById(R.id.lv_order_evaluate);
        row = rows.getChildAt(0);
        assertFalse(row.findViewById(R.id.tv_submit).isEnabled());
        assertFalse(row.findViewById(R.id.et_remark).isEnabled());
        assertEquals("细心周到", ((EditText) row.findViewById(R.id.et_remark)).getText().toString());
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.rb_score)).getRating(), 0f);
        assertTrue(((RatingBar) row.findViewById(R.id.rb_score)).isIndicator());
        assertTrue("the other carer is still open", rows.getChildAt(1).findViewById(R.id.tv_submit).isEnabled());
        View reused = rows.getAdapter().getView(1, row, rows); // the rated row scrolled round to the other carer
        assertTrue(reused.findViewById(R.id.tv_submit).isEnabled() && reused.findViewById(R.id.et_remark).isEnabled());
        assertEquals("", ((EditText) reused.findViewById(R.id.et_remark)).getText().toString());
    }

    @Test
    public void rateCarers_starsAndRemarkAreBothNeeded() throws Exception {
        // Row 1, the second carer, is unrated. It is first given a remark without stars, then
        // stars with an empty remark; both must get the same dialog.
        View row = ((ListView) rateFinishedOrder("13800000025").findViewById(R.id.lv_order_evaluate)).getChildAt(1);
        ((EditText) row.findViewById(R.id.et_remark)).setText("很好");
        row.findViewById(R.id.tv_submit).performClick();
        assertEquals("请完善护工评价和星级打分", text(ShadowDialog.getLatestDialog(), R.id.tv_content));
        ((EditText) row.findViewById(R.id.et_remark)).setText("");
        ((RatingBar) row.findViewById(R.id.rb_score)).setRating(5);
        row.findViewById(R.id.tv_submit).performClick();
        idle();
        assertEquals("请完善护工评价和星级打分", text(ShadowDialog.getLatestDialog(), R.id.tv_content));
        assertTrue("nothing was sent", row.findViewById(R.id.tv_submit).isEnabled());
    }

    /** A finished order with a named carer (李桂兰) and one the backend assigned; its rating screen. */
    private static OrderEvaluateActivity rateFinishedOrder(String phone) throws Exception {
        // The N02 line names a carer and the other line names none. The order passes through state
        // 10 before 5; on the finished detail, right_layout starts the rating screen, whose intent
        // the callers reuse.
        logIn(phone, "abc12345");
        String id = newOrder(line("N02", 2, 12), line(null, 2, 12));
        Server.moveOrderForTest(id, 10);
        Server.moveOrderForTest(id, 5);
        OrderDetailActivity detail = detail();
        detail.findViewById(R.id.right_layout).performClick();
        return start(OrderEvaluateActivity.class, next(detail));
    }

    /** The user's newest order, opened from the order list. */
    private static OrderDetailActivity detail() {
        // A fresh list is started on each call, so it reflects the backend's latest state. Row 1
        // is the first data row, the newest order.
        TransactionListActivity list = start(TransactionListActivity.class, null);
        ListView rows = (ListView) list.findViewById(R.id.lv_list_view);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        return start(OrderDetailActivity.class, next(list));
    }

    /**
     * getChildAt counts only rows laid out on screen, so line i has to be visible.
     */
    private static Dialog cancelLine(ListView lines, int i) {
        lines.getChildAt(i).findViewById(R.id.tv_cancel).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Places a home-care order as OrderConfirmActivity does (newOrder); returns its id. */
    private static String newOrder(JSONObject... lines) {
        // Order type 0, and the district id that every line() also uses.
        return newOrder(0, "420106", lines);
    }

    /**
     * Lines keep their argument order in the detail array. If the backend fails, call returns the
     * AVException and the cast to Map throws ClassCastException.
     */
    private static String newOrder(int nurseType, String districtId, JSONObject... lines) {
        JSONArray detail = new JSONArray();
        for (JSONObject line : lines) {
            detail.put(line);
        }
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("remarks", "");
        p.put("proCode", "");
        p.put("districtId", districtId);
        p.put("addrPeople", "张三");
        p.put("addrStreet", "中北路1号");
        p.put("addrPhone", "13800000000");
        p.put("addrEmergePhone", "");
        p.put("orderType", nurseType);
        p.put("detail", detail);
        return (String) ((Map<?, ?>) call("newOrder", p)).get("orderId");
    }

    /** A one-day line k days from now, 8:00 to endTime, in 武昌区 at level 1, 30 yuan an hour. */
    private static JSONObject line(String nurseId, int inDays, int endTime) throws Exception {
        // inHours(24 * k) keeps the current time of day, so the start date is exactly k days on.
        return line(nurseId, inHours(24 * inDays), 8, endTime, 1);
    }

    /**
     * days counts inclusively: endDate is start plus days − 1, so 1 gives the same day and 3 from
     * 1 March gives 3 March. Dates use yyyy/MM/dd in the default time zone. A null nurseId makes
     * org.json drop the key rather than store null.
     */
    private static JSONObject line(String nurseId, Calendar start, int startTime, int endTime, int days) throws Exception {
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_YEAR, days - 1);
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
        return new JSONObject().put("startDate", f.format(start.getTime())).put("endDate", f.format(end.getTime()))
                .put("startTime", startTime).put("endTime", endTime).put("nurseId", nurseId)
                .put("nurseDistrictId", "420106").put("serviceLevel", 1).put("fee", 30);
    }

    private static Calendar inHours(int hours) {
        Calendar c = Calendar.getInstance();
        // 1000L makes the product long. For hours = −24 that is −86,400,000 ms, one day back.
        c.setTimeInMillis(System.currentTimeMillis() + hours * 3600 * 1000L);
        return c;
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * key that is not a String fails the cast.
     */
    private static Object call(String function, Object... keyValues) {
        HashMap<String, Object> p = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.put((String) keyValues[i], keyValues[i + 1]);
        }
        return call(function, p);
    }

    private static Object call(String function, HashMap<String, Object> p) {
        // A one-element array lets the anonymous callback hand its value out.
        final Object[] result = new Object[1];
        AVCloud.callFunctionInBackground(function, p, new FunctionCallback<Object>() {
            @Override
            public void done(Object obj, AVException e) {
                result[0] = e == null ? obj : e;
            }
        });
        // The callback has to run during this idle; if the backend answered later, result[0] would
        // still be null. Errors come back as the AVException object and are not thrown.
        idle();
        return result[0];
    }

    private static int dataRows(ListView list) {
        // With 10 orders loaded, the adapter counts 12.
        return list.getAdapter().getCount() - 2; // the list's header and footer
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Works on any view, not only an activity. A hidden view cuts off its whole subtree, so
     * nothing under it is collected.
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v.getVisibility() == View.VISIBLE && v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
