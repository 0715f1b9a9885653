/*
 * Drives the home-care list screen and the bedside list screen through their location and category
 * popups, checking which carers each list shows after every pick. saveCity stores a city id before
 * a screen starts, so the list loads for that city. names reads the carers back from the list's
 * adapter, and pull feeds a drag gesture straight to a list. The popups are worked through the
 * screens' own list fields, and an idle after a click lets queued work reach the list before names
 * reads it.
 */
package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevo.nursehome.userapp.entity.NurseProfileEntity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.nurse.NursePersonalInfoActivity;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.yuyue.YuYueNurseActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J5 home-care list (MainActivity, MainFragment) and J6 bedside list (MainActivity2, MainFragment2). */
public class CarerListTest extends JobTesting {

    /** The city the user chose on home (J2), where the lists start. */
    static void saveCity(String cityId) {
        // Only the id is written. The first test checks that the city name gets stored once a city
        // is picked in the popup.
        Tools.getSP(RuntimeEnvironment.getApplication()).edit().putString("currentCityId", cityId).commit();
    }

    /** The carers' names a list holds, in order. */
    static String names(Activity activity, int listId) {
        // The adapter may hold entries that are not carers, so only NurseProfileEntity items are
        // joined, space-separated, for example "陈玉梅 赵志强". A list without carers gives "".
        ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof NurseProfileEntity) {
                sb.append(sb.length() > 0 ? " " : "").append(((NurseProfileEntity) adapter.getItem(i)).getTrueName());
            }
        }
        return sb.toString();
    }

    /** Drags a list down by this many pixels and lets go. */
    static void pull(ListView list, int dy) {
        // All three events share one timestamp and x = 100. The finger goes down at y = 50 and
        // lifts at 50 + dy, so dy = 400 is a 400-pixel drag downward. The events go straight to
        // the list's onTouchEvent, bypassing any parent.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 50 + dy, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 50 + dy, 0));
        idle();
    }

    /**
     * The saved city 420500 shows two carers. City 0 with district 5 narrows the list to one, and
     * district 0 widens it to four. A pull-to-refresh keeps the same four without repeats, and a
     * male filter leaves one.
     */
    @Test
    public void homeCareListStartsInTheSavedCityAndFiltersByDistrictAndGender() {
        saveCity("420500");
        MainActivity a = start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertEquals("陈玉梅 赵志强", names(a, R.id.main_fragment_list));

        a.findViewById(R.id.ll_location_noline).performClick();
        idle();
        a.lvCity.performItemClick(null, 0, 0); // 武汉市
        idle();
        a.lvDistrict.performItemClick(null, 5, 0); // 武昌区
        idle();
        assertEquals("李桂兰", names(a, R.id.main_fragment_list));

        a.findViewById(R.id.ll_location_noline).performClick();
        a.lvDistrict.performItemClick(null, 0, 0); // 全市
        idle();
        assertEquals("王秀英 李桂兰 张建国 刘芳", names(a, R.id.main_fragment_list));
        pull((ListView) a.findViewById(R.id.main_fragment_list), 400);
        assertEquals("王秀英 李桂兰 张建国 刘芳", names(a, R.id.main_fragment_list));

        a.findViewById(R.id.ll_category_noline).performClick();
        idle();
        a.lvGeneral.performItemClick(null, 1, 0); // 性别
        a.lvDetail.performItemClick(null, 1, 0); // 男
        idle();
        assertEquals("张建国", names(a, R.id.main_fragment_list));
        // Picking a city in the popup also stores its name under currentCityName.
        assertEquals("武汉市", Tools.getSP(a).getString("currentCityName", ""));
    }

    /**
     * While logged out, both the booking button and a list row start the login screen. After
     * logIn, the same taps start the booking screen and the carer page instead.
     */
    @Test
    public void bookingAndCarerPagesAskALoggedOutUserToLogInFirst() {
        MainActivity a = start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ListView list = (ListView) a.findViewById(R.id.main_fragment_list);
        a.findViewById(R.id.ll_yuyue_nurse).performClick();
        assertEquals(LoginLevel2Activity.class.getName(), next(a).getComponent().getClassName());
        list.performItemClick(null, 1, 0);
        assertEquals(LoginLevel2Activity.class.getName(), next(a).getComponent().getClassName());

        logIn("13800000001", "secret1");
        a.findViewById(R.id.ll_yuyue_nurse).performClick();
        assertEquals(YuYueNurseActivity.class.getName(), next(a).getComponent().getClassName());
        list.performItemClick(null, 1, 0);
        assertEquals(NursePersonalInfoActivity.class.getName(), next(a).getComponent().getClassName());
    }

    /**
     * Tapping load more when all four carers are already shown adds nobody, and the footer hint
     * still reads 查看更多.
     */
    @Test
    public void loadMoreOnTheLastPageStopsItsFooter() {
        MainActivity a = start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        a.findViewById(R.id.xlistview_footer_content).performClick();
        idle();
        assertEquals("查看更多", ((TextView) a.findViewById(R.id.xlistview_footer_hint_textview)).getText());
        assertEquals("王秀英 李桂兰 张建国 刘芳", names(a, R.id.main_fragment_list));
    }

    /**
     * The gray cover is shown while the area popup is open and hidden once a district is chosen.
     * The bedside screen, with no city saved, lists 不限 plus three hospitals, and picking one hides
     * the cover and narrows the list to two carers.
     */
    @Test
    public void areaPopupsTakeTheirGrayCoverAway_bedsideStartsOnTheFirstCitysHospitals() {
        MainActivity a = start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        a.findViewById(R.id.ll_location_noline).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.v_gray_cover).getVisibility());
        a.lvDistrict.performItemClick(null, 0, 0); // 全市
        assertEquals(View.GONE, a.findViewById(R.id.v_gray_cover).getVisibility());

        MainActivity2 b = start(MainActivity2.class, MainActivity2.createIntent(RuntimeEnvironment.getApplication()));
        b.findViewById(R.id.ll_location_noline).performClick(); // no city saved: 武汉市, the first, is marked
        idle();
        assertEquals(4, b.lvCity.getAdapter().getCount()); // 不限 and its three hospitals
        b.lvCity.performItemClick(null, 1, 0); // 协和医院
        idle();
        assertEquals(View.GONE, b.findViewById(R.id.v_gray_cover).getVisibility());
        assertEquals("周淑珍 孙丽", names(b, R.id.main_fragment_list));
    }

    @Test
    public void bedsideListFiltersByHospitalAndGender() {
        saveCity("420100");
        MainActivity2 a = start(MainActivity2.class, MainActivity2.createIntent(RuntimeEnvironment.getApplication()));
        assertEquals("周淑珍 吴国华 孙丽", names(a, R.id.main_fragment_list));

        a.findViewById(R.id.ll_location_noline).performClick();
        idle();
        // For the saved city, the bedside popup has 2 entries in its province column and 4 in its
        // city column.
        assertEquals(2, a.lvProvince.getAdapter().getCount());
        assertEquals(4, a.lvCity.getAdapter().getCount()); // 不限 and the city's three hospitals
        a.lvCity.performItemClick(null, 1, 0); // 协和医院
        idle();
        assertEquals("周淑珍 孙丽", names(a, R.id.main_fragment_list));

        a.findViewById(R.id.ll_category_noline).performClick();
        idle();
        // The gender filter combines with the hospital filter. Male at the chosen hospital leaves
        // nobody, and widening the hospital back to 不限 keeps the male filter, leaving one carer.
        a.lvGeneral.performItemClick(null, 1, 0); // 性别
        a.lvDetail.performItemClick(null, 1, 0); // 男
        idle();
        assertEquals("", names(a, R.id.main_fragment_list));
        a.findViewById(R.id.ll_location_noline).performClick();
        a.lvCity.performItemClick(null, 0, 0); // 不限
        idle();
        assertEquals("吴国华", names(a, R.id.main_fragment_list));
    }
}
