/*
 * Drives the home-care booking screen and the bedside booking screen through the inherited login,
 * start, click and idle helpers, then reads what each booking saved through DBUtils. The city
 * helper writes the chosen city into preferences before a screen starts. The message helper reads
 * whichever dialog the screen showed last. The cart helper flattens the saved rows of one care
 * type into a single string that each test compares whole. The row helpers find a row view by its
 * index in the screen's row container, so row 0 is the first row and rows added by the add buttons
 * follow it.
 */
package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.avos.avoscloud.server.Server;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.yuyue.ShoppingCartActivity;
import com.melbevo.nursehome.userapp.yuyue.WeekSelectActivity;
import com.melbevo.nursehome.userapp.yuyue.YuYueHospitalNurseActivity;
import com.melbevo.nursehome.userapp.yuyue.YuYueNurseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** J11, J12: direct booking of home care and of bedside care, rows saved to the cart. */
public class BookingTest extends JobTesting {

    /** The city the user chose on the home page (HomePageActivity keeps it in preferences). */
    static void city(String id, String name) {
        // Both keys are written with commit, which stores them before returning, so a screen built
        // right after already reads this city.
        Tools.getSP(RuntimeEnvironment.getApplication()).edit().putString("currentCityId", id)
                .putString("currentCityName", name).commit();
    }

    /** The message of the latest dialog: the app's own dialog layout, else an AlertDialog's. */
    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The app's own dialogs carry a tv_content view and a plain AlertDialog has none, so a
        // null here sends the lookup to the AlertDialog shadow's message instead.
        TextView t = (TextView) d.findViewById(R.id.tv_content);
        return t != null ? t.getText().toString() : String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    /** The cart's rows of one care type, newest first, as "level workType fee start-end days;"; each booked in 武汉市. */
    static String cart(int nurseType) {
        StringBuilder sb = new StringBuilder();
        List<OrderDetailEntity> rows = DBUtils.getShoppingCartItemsByType(RuntimeEnvironment.getApplication(), "", nurseType);
        // A null result is read as an empty list, so an empty cart yields "" rather than failing,
        // which is what the fee-less-city test compares against.
        for (OrderDetailEntity e : rows == null ? new java.util.ArrayList<OrderDetailEntity>() : rows) {
            // Each row prints as level, work type, unit fee, start-end hour and day count, for
            // example "1 白班 20.0 8-9 14;". Bedside rows have no work type and print "null" in that
            // place.
            sb.append(e.getServiceLevel()).append(' ').append(e.getWorkType()).append(' ').append(e.getFeeUnit())
                    .append(' ').append(e.getStartTime()).append('-').append(e.getEndTime()).append(' ')
                    .append(e.getTotalDays()).append(';');
            // Every saved row must carry the Wuhan city id 420100, so a row saved while the screen
            // still held another city fails the test here.
            assertEquals("420100", e.getNurseLocation());
        }
        return sb.toString();
    }

    /**
     * The login and city must be in place before setup runs create, start and resume. The
     * controller is returned so a test can later take the screen through pause, stop and restart.
     */
    private static ActivityController<YuYueNurseActivity> homeBooking() {
        logIn("13800000011", "abc12345");
        city("420100", "武汉市");
        ActivityController<YuYueNurseActivity> c = Robolectric.buildActivity(YuYueNurseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YuYueNurseActivity.class)).setup();
        idle();
        return c;
    }

    /**
     * Child i of ll_add_shift_time_price, where rows added by add_order_view appear after row 0.
     * getChildAt gives null for an index past the last row.
     */
    private static View row(YuYueNurseActivity a, int i) {
        return ((LinearLayout) a.findViewById(R.id.ll_add_shift_time_price)).getChildAt(i);
    }

    /**
     * The level button opens a dialog whose listView lists the levels, and clicking position p
     * picks the p-th listed one. With all three levels listed, p = 2 gives level 3; once a level
     * is dropped, p = 1 lands on level 3.
     */
    private static void pickLevel(View row, int position) {
        row.findViewById(R.id.yuyue_price_spinner1).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, position, position);
        idle();
    }

    /**
     * idle runs the work queued by the selection so the row has reacted to the pick before the
     * next step reads it.
     */
    private static void select(View row, int spinnerId, int position) {
        ((Spinner) row.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /**
     * Row 0 ends at level 3 on the night shift from 18 to 22, row 1 at level 1 on the night shift,
     * and row 2 at level 1 on the day shift over weeks 2 to 3. The cart lists them newest first,
     * so row 2's 14 days come first.
     */
    @Test
    public void homeBookingPutsEachRowInTheCartAtItsOwnLevel() {
        YuYueNurseActivity a = homeBooking().get();
        pickLevel(row(a, 0), 2);
        assertEquals("30.0", ((Button) row(a, 0).findViewById(R.id.yuyue_price_spinner1)).getText().toString());
        click(a, R.id.add_order_view);
        row(a, 1).findViewById(R.id.night_work_btn).performClick();
        idle();
        pickLevel(row(a, 1), 0);
        // Switching row 0 to night after row 1 was set must keep row 0's own level, so its price
        // moves from the level-3 day fee 30.0 to the level-3 night fee 35.0.
        row(a, 0).findViewById(R.id.night_work_btn).performClick();
        idle();
        assertEquals("35.0", ((Button) row(a, 0).findViewById(R.id.yuyue_price_spinner1)).getText().toString());
        // End-hour position 4 makes row 0's night shift run 18 to 22 in the cart.
        select(row(a, 0), R.id.yuyue_hour_spinner2, 4);
        click(a, R.id.add_order_view);

        row(a, 2).findViewById(R.id.yuyue_week_btn1).performClick();
        // The week button starts WeekSelectActivity for a result. The test runs that screen itself
        // and hands its result code and intent back with receiveResult, as the system would on
        // return.
        Intent weeks = next(a);
        WeekSelectActivity w = start(WeekSelectActivity.class, weeks);
        ListView list = (ListView) w.findViewById(R.id.week_select_listview);
        // The first click picks the start week, after which the chooser asks for the end week. The
        // second click picks the third listed week, so the row spans two weeks, 14 days.
        list.performItemClick(null, 1, 1);
        assertTrue(texts(w).contains("结束周"));
        list.performItemClick(null, 2, 2);
        shadowOf(a).receiveResult(weeks, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        idle();
        assertTrue(((Button) row(a, 2).findViewById(R.id.yuyue_week_btn2)).getText().toString().endsWith("(第3周)"));

        click(a, R.id.add_shopping_cart_btn);
        assertEquals(ShoppingCartActivity.class.getName(), next(a).getComponent().getClassName());
        // Rows left on the first week store firstWeek() days, the count from today through Sunday.
        assertEquals("1 白班 20.0 8-9 14;1 晚班 25.0 18-19 " + firstWeek() + ";3 晚班 35.0 18-22 " + firstWeek() + ";", cart(0));
    }

    @Test
    public void homeBookingLevelChooserSkipsADroppedLevel() {
        // Giving level 2 the same fees as level 1 (20 and 25) drops it from the chooser. Position
        // 1 then lands on level 3, with its 30.0 day fee and its level name.
        Server.setLevelFeesForTest("420100", 2, 20, 25); // level 2 costs as level 1 and is dropped
        YuYueNurseActivity a = homeBooking().get();
        pickLevel(row(a, 0), 1);
        assertEquals("30.0", ((Button) row(a, 0).findViewById(R.id.yuyue_price_spinner1)).getText().toString());
        click(a, R.id.add_shopping_cart_btn);
        assertEquals("3 白班 30.0 8-9 " + firstWeek() + ";", cart(0));
        assertEquals("三级护工", DBUtils.getShoppingCartItemsByType(a, "", 0).get(0).getServiceLevelName());
    }

    /** Days of the calendar's first week, from today to Sunday. */
    private static int firstWeek() {
        // Calendar numbers Sunday 1 through Saturday 7. Monday (2) gives 9 - 2 = 7 days and
        // Saturday (7) gives 2. Sunday, where 9 - 1 would give 8, is special-cased to 1.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SUNDAY ? 1 : 9 - day;
    }

    /**
     * Keeps the controller so the screen can be paused, stopped and restarted, which is how the
     * city switches below reach the running screen.
     */
    @Test
    public void homeBookingChecksTimesIncompleteRowsRepeatsAndWeeks() {
        ActivityController<YuYueNurseActivity> c = homeBooking();
        YuYueNurseActivity a = c.get();
        // Start-hour position 5 puts the start after the default end. Submitting refuses this with
        // a count of bad rows, and resetting to position 0 clears it.
        select(row(a, 0), R.id.yuyue_hour_spinner1, 5);
        click(a, R.id.add_shopping_cart_btn);
        assertEquals("您有1单的时间点填写错误，请修改！", message());
        select(row(a, 0), R.id.yuyue_hour_spinner1, 0);

        city("430100", "长沙市");
        // After the switch to 430100, a city with no fees, restarting the screen brings up the fee
        // error dialog.
        c.pause().stop().restart().start().resume();
        idle();
        assertEquals("该城市费用信息异常, 请稍后再试", message());
        // With no fees the row stays incomplete. The negative button keeps the user on the screen
        // and starts nothing, while the positive button opens the cart without saving any row.
        click(a, R.id.add_shopping_cart_btn);
        assertEquals("您有1个订单填写不完整", message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(next(a));
        click(a, R.id.add_shopping_cart_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ShoppingCartActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals("", cart(0));

        city("420100", "武汉市");
        c.pause().stop().restart().start().resume();
        idle();
        // Back in Wuhan, two more default rows are added, yet the expected cart holds a single
        // default row, so identical rows are not saved twice.
        click(a, R.id.add_order_view);
        click(a, R.id.add_order_view);
        click(a, R.id.add_shopping_cart_btn);
        assertEquals("1 白班 20.0 8-9 " + firstWeek() + ";", cart(0));

        // Picking the third listed week first and then the first as the end is refused with a
        // toast. The chooser goes back to asking for the start week and does not finish.
        row(a, 1).findViewById(R.id.yuyue_week_btn1).performClick();
        WeekSelectActivity w = start(WeekSelectActivity.class, next(a));
        ListView list = (ListView) w.findViewById(R.id.week_select_listview);
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 0, 0);
        assertEquals("结束周不能小于起始周，请重新选择！", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(w).contains("起始周"));
        assertFalse(w.isFinishing());
    }

    /**
     * Bedside rows live in ll_add_hospital_nurse_shift_time, a different container from the
     * home-care rows.
     */
    private static View bedRow(YuYueHospitalNurseActivity a, int i) {
        return ((LinearLayout) a.findViewById(R.id.ll_add_hospital_nurse_shift_time)).getChildAt(i);
    }

    /**
     * Same set-up order as homeBooking, login and city before start, but through the inherited
     * start helper, so no controller is returned.
     */
    private static YuYueHospitalNurseActivity bedsideBooking() {
        logIn("13800000012", "abc12345");
        city("420100", "武汉市");
        return start(YuYueHospitalNurseActivity.class,
                YuYueHospitalNurseActivity.createIntent(RuntimeEnvironment.getApplication()));
    }

    /**
     * The page must list the three daily fees. Row 0 takes level 2 and date positions 2 to 4, an
     * inclusive span of 3 days, while row 1 keeps level 1 and starts at hour 9.
     */
    @Test
    public void bedsideBookingPutsEachRowInTheCartAtItsOwnLevel() {
        YuYueHospitalNurseActivity a = bedsideBooking();
        assertTrue(texts(a).contains("150元 /天\n200元 /天\n260元 /天"));
        bedRow(a, 0).findViewById(R.id.hospital_nurse_level_2).performClick();
        select(bedRow(a, 0), R.id.yuyue_date_spinner1, 2);
        select(bedRow(a, 0), R.id.yuyue_date_spinner2, 4);
        assertTrue(texts(a).contains("共3天"));
        click(a, R.id.add_hospital_nurse_order_view);
        select(bedRow(a, 1), R.id.yuyue_starttime_spinner, 9);
        click(a, R.id.add_hospital_nurse_shopping_cart_btn);
        assertEquals(ShoppingCartActivity.class.getName(), next(a).getComponent().getClassName());
        // Newest first: row 1 (level 11, 150.0, one day) precedes row 0 (level 12, 200.0, three
        // days). Bedside rows store the start hour as both start and end time.
        assertEquals("11 null 150.0 9-9 1;12 null 200.0 " + startHourOf(bedRow(a, 0)) + " 3;", cart(1));
    }

    /**
     * Reads the start-time spinner's position as the hour and formats it "h-h", like a bedside
     * cart row's start and end columns, so the test does not depend on the default start hour.
     */
    private static String startHourOf(View row) {
        int h = ((Spinner) row.findViewById(R.id.yuyue_starttime_spinner)).getSelectedItemPosition();
        return h + "-" + h;
    }

    @Test
    public void bedsideBookingRecreatedSubmitsOnlyTheRowsShown() {
        logIn("13800000012", "abc12345");
        city("420100", "武汉市");
        ActivityController<YuYueHospitalNurseActivity> c = Robolectric.buildActivity(YuYueHospitalNurseActivity.class,
                YuYueHospitalNurseActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        idle();
        click(c.get(), R.id.add_hospital_nurse_order_view);
        bedRow(c.get(), 1).findViewById(R.id.hospital_nurse_level_2).performClick();
        // The row added and set to level 2 before recreate is gone afterwards. Only the one
        // default level-1 row at 150.0 is shown and saved.
        c.recreate();
        idle();
        assertEquals(1, ((LinearLayout) c.get().findViewById(R.id.ll_add_hospital_nurse_shift_time)).getChildCount());
        click(c.get(), R.id.add_hospital_nurse_shopping_cart_btn);
        assertEquals("11 null 150.0 " + startHourOf(bedRow(c.get(), 0)) + " 1;", cart(1));
    }

    @Test
    public void bedsideBookingChecksDatesRepeatsAndCityFees() {
        YuYueHospitalNurseActivity a = bedsideBooking();
        // An end date before the start is refused with a toast, and the end spinner snaps back to
        // the start position 3, leaving a 1-day span.
        select(bedRow(a, 0), R.id.yuyue_date_spinner1, 3);
        select(bedRow(a, 0), R.id.yuyue_date_spinner2, 1);
        assertEquals("结束日期不能小于开始日期", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ((Spinner) bedRow(a, 0).findViewById(R.id.yuyue_date_spinner2)).getSelectedItemPosition());
        assertTrue(texts(a).contains("共1天"));
        // The user picks the end again (the snapped spinner keeps the date of the refused pick).
        select(bedRow(a, 0), R.id.yuyue_date_spinner2, 4);
        select(bedRow(a, 0), R.id.yuyue_date_spinner2, 3);
        // Row 1 is given the same start date as row 0, and the cart then holds one bedside row, so
        // the repeat is not saved.
        click(a, R.id.add_hospital_nurse_order_view);
        select(bedRow(a, 1), R.id.yuyue_date_spinner1, 3);
        click(a, R.id.add_hospital_nurse_shopping_cart_btn);
        assertEquals(1, DBUtils.getShoppingCartItemsByType(a, "", 1).size());

        // A fresh screen in the fee-less city shows the fee error as it starts. After the dialog
        // is dismissed, the add button shows the error again and adds no row, leaving the
        // container empty.
        city("430100", "长沙市");
        YuYueHospitalNurseActivity b = start(YuYueHospitalNurseActivity.class,
                YuYueHospitalNurseActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertEquals("该城市费用信息异常, 请稍后再试", message());
        ShadowDialog.getLatestDialog().dismiss();
        click(b, R.id.add_hospital_nurse_order_view);
        assertEquals("该城市费用信息异常, 请稍后再试", message());
        assertEquals(0, ((LinearLayout) b.findViewById(R.id.ll_add_hospital_nurse_shift_time)).getChildCount());
    }
}
