package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.server.Server;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.me.MoreSettingActivity;
import com.melbevo.nursehome.userapp.order.TransactionListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** J35 push: a change of the user's order reaches MyCustomReceiver as a notification. */
public class PushTest extends JobTesting {

    private static final String PHONE = "13800138000";

    /** Signs up, then logs in through the log-in screen, which binds this installation for push. */
    private static void logInThroughScreen() {
        // logIn only makes the account exist; logging out again leaves the log-in, and the
        // installation binding that comes with it, to the screen.
        logIn(PHONE, "abc123");
        AVUser.logOut();
        LoginLevel2Activity login = start(LoginLevel2Activity.class, null);
        ((EditText) login.findViewById(R.id.account_edit)).setText(PHONE);
        ((EditText) login.findViewById(R.id.pwd_edit)).setText("abc123");
        login.findViewById(R.id.level2_login_btn).performClick();
        idle();
    }

    /** An order of the logged-in user, as the booking screens place it. */
    private static String placeOrder() throws Exception {
        // Three days ahead keeps the booking date in the future: 3 × 86,400,000 ms = 259,200,000
        // ms.
        String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + 3 * 86400000L));
        JSONObject line = new JSONObject();
        line.put("startDate", day).put("endDate", day).put("startTime", 8).put("endTime", 12)
                .put("nurseDistrictId", "420111").put("serviceLevel", 1).put("fee", "30");
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("orderType", 0);
        p.put("districtId", "420111");
        p.put("detail", new JSONArray().put(line));
        // One-element array, so the anonymous callback can hand the id back; it stays null until
        // idle() has run the callback.
        final String[] id = new String[1];
        AVCloud.callFunctionInBackground("newOrder", p, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, AVException e) {
                // Assumes the function answers a map holding orderId; a failed call with a null
                // result throws here.
                id[0] = (String) ((Map<?, ?>) o).get("orderId");
            }
        });
        idle();
        return id[0];
    }

    private static Notification shown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification under id 100 is read; cancelAll then clears it, so the next call
        // returns null unless something new was posted.
        Notification n = shadowOf(nm).getNotification(100);
        nm.cancelAll();
        return n;
    }

    @Test
    public void orderChangeShowsNotificationOpeningTransactions() throws Exception {
        logInThroughScreen();
        String orderId = placeOrder();
        Server.moveOrderForTest(orderId, 10);
        // idle() lets the pushed change reach the receiver before shown() looks.
        idle();
        Notification n = shown();
        assertEquals("护工之家", shadowOf(n).getContentTitle().toString());
        assertEquals("您的居家养老订单" + orderId + "状态已更新：已分配护工", shadowOf(n).getContentText().toString());
        // Firing the notification's intent must start the transactions list.
        n.contentIntent.send();
        idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TransactionListActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void pushOffInSettingsOrLoggedOutShowsNothing() throws Exception {
        logInThroughScreen();
        String orderId = placeOrder();
        MoreSettingActivity settings = start(MoreSettingActivity.class, null);
        // Push off: the next change must post nothing.
        settings.findViewById(R.id.toggleBtn).performClick();
        idle();
        Server.moveOrderForTest(orderId, 10);
        idle();
        assertNull(shown());
        // Back on, with a different status, so this step is a change of its own.
        settings.findViewById(R.id.toggleBtn).performClick();
        idle();
        Server.moveOrderForTest(orderId, 4);
        idle();
        assertEquals("您的居家养老订单" + orderId + "状态已更新：服务中", shadowOf(shown()).getContentText().toString());
        // log out: the installation stops getting pushes
        settings.findViewById(R.id.ll_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After log-out even a further change shows nothing.
        Server.moveOrderForTest(orderId, 5);
        idle();
        assertNull(shown());
    }
}
