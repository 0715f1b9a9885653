package com.melbevo.nursehome.userapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** What the job tests share: a fresh backend per test, the main looper, a logged-in user, screen texts. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTesting {
    /**
     * Shared by all tests in the run. It holds only controllers made through start().
     * destroyStarted empties it after each test, so a test destroys just the screens it started.
     */
    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void freshBackend() {
        // Runs before every test, so users, orders and codes left by an earlier test are gone.
        Server.resetForTest();
        // Every test starts with the payment answer set to not paid. A test that needs a paid
        // answer must set it itself.
        AliPay.setAnswerPaidForTest(false);
        // Drains the main looper so the test begins with nothing queued.
        idle();
    }

    /** Destroys the screens the test started, so that their countdown timers end with the test. */
    @After
    public void destroyStarted() {
        for (ActivityController<?> c : started) {
            c.destroy();
        }
        started.clear();
    }

    /** Runs what is due on the main looper (the backend's callbacks among them). */
    protected static void idle() {
        // Robolectric runs posted work only when the looper is idled. Every helper that triggers a
        // backend call or a click therefore ends with idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs up (or logs in) the user of this phone through the backend, as RegisterActivity2 does. */
    protected static void logIn(String phone, String password) {
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("mobile", phone);
        // Must come before smsCodeFor below, which is read without an idle() in between.
        AVCloud.callFunctionInBackground("sendSmsCode", p, null);
        // The map is reused, so it is cleared to keep "mobile" out of the sign-up call.
        p.clear();
        p.put("mobilePhoneNumber", phone);
        p.put("smsCode", Server.smsCodeFor(phone));
        p.put("password", password);
        AVCloud.callFunctionInBackground("signUpOrlogInWithMobilePhone", p, null);
        idle();
    }

    /** Builds, starts and shows an activity with this intent, then lets its callbacks run. */
    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        // Recorded so that destroyStarted ends it. Controllers built directly with Robolectric are
        // not in this list.
        started.add(c);
        T activity = c.get();
        idle();
        return activity;
    }

    /** Clicks the view with this id, as a user taps it, and lets what it starts run. */
    protected static void click(Activity a, int id) {
        // findViewById returns null for an id not in the layout, and this line then throws
        // NullPointerException.
        a.findViewById(id).performClick();
        idle();
    }

    /** Types text into the EditText with this id. */
    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The text of the latest toast. */
    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity the given one started (its intent), or null. */
    protected static Intent next(Activity activity) {
        // Each call takes one intent off the queue. Two calls in a row give the first and then the
        // second activity started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Every visible text on the activity's screen, one per line. */
    protected static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden view's whole subtree is skipped, even its VISIBLE children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // Buttons and EditTexts are TextViews too, so their text is listed.
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
