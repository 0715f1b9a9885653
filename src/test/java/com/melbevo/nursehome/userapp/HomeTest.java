/*
 * Covers the app's start and home flows: the splash and first-run guide, the crash-report key
 * check, choosing the current city, background threads ending when home closes, the update check
 * and the double-back exit. Home is started as a run after the first through home(), unless the
 * test is about the first run itself. Update tests set the server's newest version to a temp file,
 * then follow the offer dialog into DownloadService. assertInstallerOpensOnCopyOf waits for the
 * installer intent on the downloaded copy. Exit tests store a cart line first so clearing the cart
 * on exit can be seen.
 */
package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.avos.avoscloud.server.Server;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.login.LoginActivity;
import com.melbevo.nursehome.userapp.search.SearchActivity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.update2.DownloadService;

import im.fir.sdk.FIR;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Start and home: J1 start, J2 current city, J3 update check, J4 exit. */
public class HomeTest extends JobTesting {

    @Test
    public void start_splashOpensHomeAfterThreeSeconds_guideOnFirstRunOnly() throws Exception {
        StartActivity splash = start(StartActivity.class, null);
        // The splash starts nothing at once; after waiting past three seconds and draining the
        // looper, it opens home and finishes.
        assertNull(next(splash));
        Thread.sleep(3300);
        idle();
        Intent toHome = next(splash);
        assertEquals(HomePageActivity.class.getName(), toHome.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        HomePageActivity home = start(HomePageActivity.class, toHome);
        // On the first run, home opens the guide straight away.
        assertEquals(GuideActivity.class.getName(), next(home).getComponent().getClassName());
        String t = texts(home);
        assertTrue(t, t.contains("武汉市") && t.contains("搜索护工") && t.contains("居家养老") && t.contains("床边陪护"));
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager_homepage)).getAdapter().getCount());
        assertNextAfterClick(home, R.id.ll_home, MainActivity.class);
        assertNextAfterClick(home, R.id.ll_hospital, MainActivity2.class);
        assertNextAfterClick(home, R.id.ll_search, SearchActivity.class);
        assertNextAfterClick(home, R.id.right_layout, LoginActivity.class);

        GuideActivity guide = start(GuideActivity.class, null);
        ViewPager pages = (ViewPager) guide.findViewById(R.id.vp_guide);
        assertEquals(3, pages.getAdapter().getCount());
        // The start button is used from the last of the three guide pages, and it closes the
        // guide.
        pages.setCurrentItem(2);
        idle();
        guide.findViewById(R.id.tv_start).performClick();
        assertTrue(guide.isFinishing());

        // The first run has been recorded by now, so a second home start opens nothing.
        assertNull("the guide shows on the first run only", next(start(HomePageActivity.class, null)));
    }

    @Test
    public void start_aShortCrashReportKeyIsReportedInvalid() {
        // A key of this length is rejected; the finally block resets the key so later tests start
        // without one.
        FIR.GENERAL_KEY = "0123456789abcdef0123";
        try {
            FIR.init(RuntimeEnvironment.getApplication());
        } finally {
            FIR.GENERAL_KEY = null;
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FIR");
        // The rejection shows as the last two log lines under the SDK's tag.
        assertEquals("invaild general_key,init error!", logs.get(logs.size() - 2).msg);
        assertEquals("init sdk error", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void currentCity_pickedCityIsSavedAndShown() {
        HomePageActivity home = home();
        home.findViewById(R.id.current_city_text).performClick();
        // Home opens the picker for a result, so the test delivers the result itself later with
        // receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SelectedCityActivity.class.getName(), pick.intent.getComponent().getClassName());

        SelectedCityActivity picker = start(SelectedCityActivity.class, pick.intent);
        assertEquals("武汉市", ((TextView) picker.findViewById(R.id.current_city_btn)).getText().toString());
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        assertEquals("宜昌市", grid.getAdapter().getItem(1));
        // Picking grid item 1 stores both the city name and its id in preferences, then closes the
        // picker with RESULT_OK.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        SharedPreferences sp = Tools.getSP(home);
        assertEquals("宜昌市", sp.getString("currentCityName", ""));
        assertEquals("420500", sp.getString("currentCityId", ""));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals("宜昌市", ((TextView) home.findViewById(R.id.current_city_text)).getText().toString());
        // The picker opens next time on the chosen city, listed first.
        SelectedCityActivity again = start(SelectedCityActivity.class, pick.intent);
        assertEquals("宜昌市", ((TextView) again.findViewById(R.id.current_city_btn)).getText().toString());
        assertEquals("宜昌市", ((GridView) again.findViewById(R.id.gridview)).getAdapter().getItem(0));
    }

    @Test
    public void currentCity_pickerLeavesTheSharedCityListWhole_andOpensBeforeTheCitiesArrive() {
        // The order saved before 宜昌市 opened.
        Tools.getSP(RuntimeEnvironment.getApplication()).edit().putString("list2SP", "武汉市")
                .putString("currentCityName", "武汉市").commit();
        SelectedCityActivity picker = start(SelectedCityActivity.class, null);
        assertEquals("宜昌市", ((GridView) picker.findViewById(R.id.gridview)).getAdapter().getItem(1));
        // The picker still lists the second city, and the shared city list in Tools keeps both
        // entries.
        assertEquals(2, Tools.cityListSta.size());

        // An empty shared list stands for the cities not having arrived yet; the picker must still
        // open and show the current city from preferences.
        Tools.cityListSta.clear();
        picker = start(SelectedCityActivity.class, null);
        assertEquals("武汉市", ((TextView) picker.findViewById(R.id.current_city_btn)).getText().toString());
    }

    @Test
    public void leavingHomeEndsItsBannerAndExitTimerThreads() throws Exception {
        Tools.setIsFisrtOpenApp(RuntimeEnvironment.getApplication(), false);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<HomePageActivity> home = Robolectric.buildActivity(HomePageActivity.class).setup();
        // The threads that home started are found as those alive after setup that were not alive
        // before.
        Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        assertFalse(started.isEmpty());
        home.pause().stop().destroy();
        Thread.sleep(2500); // the banner thread wakes from its 2 s sleep
        for (Thread t : started) {
            assertFalse(t.getName(), t.isAlive());
        }
    }

    @Test
    public void updateCheck_sameVersionOffersNothing_optionalUpdateDownloadsAndOpensInstaller() throws Exception {
        home();
        // With the server's version equal to the app's, no dialog appears.
        assertNull("1.0.0 on both sides", ShadowDialog.getLatestDialog());

        File apk = newApk();
        // A newer version that is not forced, whose download URL points at a local temp file.
        Server.setNewestVersionForTest("1.0.1", false, Uri.fromFile(apk).toString());
        HomePageActivity home = home();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("可选更新", text(offer, R.id.tv_titile));
        assertEquals("新版本 1.0.1", text(offer, R.id.tv_content));
        assertEquals("立即更新", text(offer, R.id.tv_confirm));
        offer.findViewById(R.id.tv_confirm).performClick();
        assertFalse(offer.isShowing());

        Intent download = shadowOf(home).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(Uri.fromFile(apk).toString(), download.getStringExtra("apkUrl"));
        // Runs the download service on the intent home started, which then fetches the file off
        // the main thread.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        assertInstallerOpensOnCopyOf(apk);
    }

    @Test
    public void updateCheck_forcedUpdateDownloadsUnderProgress_refusingExits() throws Exception {
        File apk = newApk();
        Server.setNewestVersionForTest("1.1.0", true, Uri.fromFile(apk).toString());
        HomePageActivity home = home();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("强制更新", text(offer, R.id.tv_titile));
        assertEquals("暂不更新", text(offer, R.id.tv_cancel));
        offer.findViewById(R.id.tv_confirm).performClick();
        // A forced update shows a progress dialog that cannot be cancelled, and it closes once the
        // installer opens; home stays open.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertFalse(shadowOf(progress).isCancelable());
        assertInstallerOpensOnCopyOf(apk);
        assertFalse(progress.isShowing());
        assertFalse(home.isFinishing());

        HomePageActivity refused = home();
        // Refusing a forced update closes home.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(refused.isFinishing());
    }

    @Test
    public void exit_backTwiceWithinTwoSecondsClearsTheCartAndCloses() {
        HomePageActivity home = home();
        DBUtils.saveObj(home, cartLine());
        // The first back press only warns; a second within two seconds clears the cart and
        // finishes.
        back(home);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing());
        assertEquals(0, DBUtils.getAllCartItemsCount(home));
    }

    @Test
    public void exit_backPressesMoreThanTwoSecondsApartOnlyWarn_everyTime() throws Exception {
        HomePageActivity home = home();
        DBUtils.saveObj(home, cartLine());
        // Three presses each 2.3 s apart: every one falls outside the two-second window, so each
        // only warns and the cart keeps its line.
        for (int i = 0; i < 2; i++) {
            back(home);
            Thread.sleep(2300);
        }
        back(home);
        assertFalse(home.isFinishing());
        assertEquals(1, DBUtils.getAllCartItemsCount(home));
    }

    /** Home, on a run after the first (no guide). */
    private static HomePageActivity home() {
        Tools.setIsFisrtOpenApp(RuntimeEnvironment.getApplication(), false);
        return start(HomePageActivity.class, null);
    }

    private static void assertNextAfterClick(Activity activity, int id, Class<?> expected) {
        activity.findViewById(id).performClick();
        assertEquals(expected.getName(), next(activity).getComponent().getClassName());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void back(Activity activity) {
        // Both down and up are dispatched, as a real key press sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static OrderDetailEntity cartLine() {
        // Only the order type is set, which is enough for the line to be counted in the cart.
        OrderDetailEntity line = new OrderDetailEntity();
        line.setOrderType("直接预约");
        return line;
    }

    private static File newApk() throws Exception {
        File apk = File.createTempFile("vnurse", ".apk");
        // Known bytes, so the installed copy can be compared with the source byte for byte.
        Files.write(apk.toPath(), "new version".getBytes("UTF-8"));
        return apk;
    }

    /** Waits for the download thread, then checks the installer was opened on the downloaded copy. */
    private static void assertInstallerOpensOnCopyOf(File apk) throws Exception {
        Intent install = null;
        // Polls for up to about five seconds (50 × 100 ms), draining the main looper each time so
        // work posted by the download thread runs.
        for (int i = 0; i < 50 && install == null; i++) {
            Thread.sleep(100);
            idle();
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File copy = new File(install.getData().getPath());
        // The installer must open a copy inside the app's own folder, not the source file, with
        // the same bytes.
        assertEquals(UserAppApplication.APPFOLDER, copy.getParentFile().getName());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(copy.toPath()));
    }
}
