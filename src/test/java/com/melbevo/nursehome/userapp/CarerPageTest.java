/*
 * Opens a carer's page the way a logged-in user does: a row of a list screen is tapped, and the
 * page is started with the intent that tap produced. The tests then book from that page and check
 * the lines DBUtils saved and the cart intent the page starts. The home-care page books whole
 * weeks from a week list, with hour spinners and a night checkbox. The bedside page books a date
 * range and a start hour. Dates are compared as yyyy-MM-dd strings, so the time of day never
 * matters.
 */
package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melbevo.nursehome.userapp.entity.NurseScheduleShift;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.nurse.NursePeihuPersonalInfoActivity;
import com.melbevo.nursehome.userapp.nurse.NursePersonalInfoActivity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.yuyue.ShoppingCartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** J8 home-care carer page (schedule to cart) and J9 bedside carer page. */
public class CarerPageTest extends JobTesting {

    /** Opens the page of the list row at this position, as a logged-in user taps it. */
    private static <T extends Activity> T openFromList(Class<? extends Activity> listScreen, Class<T> page, int row) {
        // Logging in first keeps the row tap from going to the login screen. The tap's intent must
        // name the expected page, and the page is started with that same intent so it gets the
        // extras a real tap passes.
        logIn("13800000003", "secret3");
        Activity list = start(listScreen, new Intent(RuntimeEnvironment.getApplication(), listScreen));
        ((ListView) list.findViewById(R.id.main_fragment_list)).performItemClick(null, row, 0);
        Intent intent = next(list);
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return start(page, intent);
    }

    private static NursePersonalInfoActivity openSchedule() {
        // Row 1 of the home-care list must open the carer whose name, home town and skill appear
        // below. The schedule section is then opened, because the week list and booking buttons
        // used by the tests belong to it.
        NursePersonalInfoActivity a = openFromList(MainActivity.class, NursePersonalInfoActivity.class, 1);
        String texts = texts(a);
        assertTrue(texts, texts.contains("王秀英") && texts.contains("湖北孝感") && texts.contains("康复按摩"));
        a.findViewById(R.id.ll_service_schedule_noline).performClick();
        idle();
        return a;
    }

    private static String day(Date d) {
        // Uses the default time zone, so a saved date and an expected date match whenever they
        // fall on the same calendar day.
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    private static String dialogText() {
        // The app's dialog layout shows its text in tv_content.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString();
    }

    /**
     * Choosing weeks 0 and 2 and paying saves two named-booking lines, each on the default day
     * shift 8 to 9 at 30.0. The second line starts on the third listed week's start date, and the
     * cart opens for care type 0.
     */
    @Test
    public void homeCarePageSavesOneNamedLinePerChosenWeekAndOpensTheCart() {
        NursePersonalInfoActivity a = openSchedule();
        assertTrue(texts(a).contains("第1周"));
        ListView weeks = (ListView) a.findViewById(R.id.lv_weeks);
        weeks.performItemClick(null, 0, 0);
        weeks.performItemClick(null, 2, 0);
        a.findViewById(R.id.btn_account).performClick();

        List<OrderDetailEntity> lines = DBUtils.getDianMingCartItems(a);
        assertEquals(2, lines.size());
        for (OrderDetailEntity line : lines) {
            assertEquals("点名预约", line.getOrderType());
            assertEquals("王秀英", line.getNurseName());
            assertEquals("白班", line.getWorkType());
            assertEquals(8, line.getStartTime());
            assertEquals(9, line.getEndTime());
            assertEquals(30f, line.getFeeUnit(), 0);
            assertEquals("420111", line.getNurseLocation());
        }
        assertEquals(day(((NurseScheduleShift) weeks.getAdapter().getItem(2)).getStart()),
                day(lines.get(1).getStartDate()));
        Intent cart = next(a);
        assertEquals(ShoppingCartActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals(0, cart.getIntExtra("nurseType", -1));
    }

    @Test
    public void scheduleRejectsNoWeekAndABadHourRangeAndAddsNightShiftsInPlace() {
        NursePersonalInfoActivity a = openSchedule();
        // Paying with no week chosen is refused before anything is saved.
        a.findViewById(R.id.btn_account).performClick();
        assertEquals("未选择服务周", dialogText());

        ((ListView) a.findViewById(R.id.lv_weeks)).performItemClick(null, 1, 0);
        // A user's pick reaches the app as on a phone: once, and only when it changes the selection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            ((Spinner) a.findViewById(R.id.sp_day_end)).setSelection(0); // 8:00 to 8:00
            idle();
        } finally {
            // Cleared in finally, so the property cannot carry into later tests even if the
            // selection throws.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // A start and end both at 8:00 give an empty range, which is refused with its own message,
        // and the cart stays empty.
        a.findViewById(R.id.btn_account).performClick();
        assertEquals("选择服务时间段有误", dialogText());
        assertEquals(0, DBUtils.getAllCartItemsCount(a));

        // Checking night turns the chosen week into the night shift 18 to 19 at 35.0. The
        // add-to-cart button saves it without leaving the page, so no activity starts, and a view
        // with id Integer.MAX_VALUE is now in the window.
        a.findViewById(R.id.cb_night).performClick();
        idle();
        a.findViewById(R.id.btn_add_shopping_cart).performClick();
        List<OrderDetailEntity> lines = DBUtils.getDianMingCartItems(a);
        assertEquals(1, lines.size());
        assertEquals("晚班", lines.get(0).getWorkType());
        assertEquals(18, lines.get(0).getStartTime());
        assertEquals(19, lines.get(0).getEndTime());
        assertEquals(35f, lines.get(0).getFeeUnit(), 0);
        assertNull(next(a));
        assertNotNull(a.getWindow().getDecorView().findViewById(Integer.MAX_VALUE)); // the flying ball's layer
    }

    @Test
    public void aCarerPageLeftBeforeItsReplyShowsItOnReturn() {
        logIn("13800000003", "secret3");
        Activity list = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((ListView) list.findViewById(R.id.main_fragment_list)).performItemClick(null, 1, 0);
        Intent intent = next(list);
        ActivityController<NursePersonalInfoActivity> home = Robolectric.buildActivity(NursePersonalInfoActivity.class, intent);
        home.create().start().resume().pause().saveInstanceState(new Bundle()).stop(); // the home key, before the reply
        ActivityController<NursePersonalInfoActivity> back = Robolectric.buildActivity(NursePersonalInfoActivity.class, intent);
        back.create().start().resume().get().finish();
        back.pause().stop().destroy(); // the back key, before the reply
        idle();
        home.restart().start().resume().visible();
        assertTrue(texts(home.get()).contains("康复按摩"));
    }

    /**
     * Wuhan is saved first so that row 1 of the bedside list is the carer checked below.
     */
    @Test
    public void bedsidePageSavesANamedBookingWithTheCarersHospitals() {
        CarerListTest.saveCity("420100");
        NursePeihuPersonalInfoActivity a = openFromList(MainActivity2.class, NursePeihuPersonalInfoActivity.class, 1);
        String texts = texts(a);
        assertTrue(texts, texts.contains("周淑珍") && texts.contains("湖北仙桃") && texts.contains("协和医院,同济医院")
                && texts.contains("中级陪护  200元 /天"));
        ((Spinner) a.findViewById(R.id.yuyue_date_spinner1)).setSelection(1);
        idle();
        ((Spinner) a.findViewById(R.id.yuyue_date_spinner2)).setSelection(3);
        ((Spinner) a.findViewById(R.id.sp_start_time)).setSelection(9);
        idle();
        // Start date position 1 and end position 3 save as tomorrow and four days from today. The
        // line also records hour 9, the level fee 200.0, care type 1 and the carer's hospital ids
        // joined by a comma.
        a.findViewById(R.id.btn_add_shopping_cart).performClick();

        List<OrderDetailEntity> lines = DBUtils.getDianMingCartItems(a);
        assertEquals(1, lines.size());
        OrderDetailEntity line = lines.get(0);
        assertEquals(1, line.getNurseType());
        assertEquals("H01,H02", line.getHospitals());
        assertEquals(200f, line.getFeeUnit(), 0);
        assertEquals(9, line.getStartTime());
        // dayMs is 24 × 3600 × 1000 = 86,400,000 ms, so today + dayMs is this time tomorrow and
        // today + 4 * dayMs is four days on. Only the date part is compared.
        long today = System.currentTimeMillis(), dayMs = 24L * 3600 * 1000;
        assertEquals(day(new Date(today + dayMs)), day(line.getStartDate()));
        assertEquals(day(new Date(today + 4 * dayMs)), day(line.getEndDate()));
        Intent cart = next(a);
        assertEquals(ShoppingCartActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals(1, cart.getIntExtra("nurseType", -1));
    }
}
