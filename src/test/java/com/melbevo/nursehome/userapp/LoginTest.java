/*
 * Drives the log-in, registration and password-reset screens with Robolectric, against the backend
 * that JobTesting resets before each test. Most tests first create an account with logIn and log
 * out. They then work the real screens by typing into fields and clicking buttons. Each checks the
 * latest toast, the activity's result code, the next started intent and AVUser.getCurrentUser().
 * Verification codes are read back with Server.smsCodeFor, so a step that sends a code has to run
 * before the code is read. The last test counts live timer threads to check that tapping next
 * twice starts one countdown per screen.
 */
package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.server.Server;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.login.RegisterActivity;
import com.melbevo.nursehome.userapp.login.RegisterActivity2;
import com.melbevo.nursehome.userapp.me.ResetPwdActivity;
import com.melbevo.nursehome.userapp.me.ResetPwdForPhoneActivity;
import com.melbevo.nursehome.userapp.order.TransactionListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/** J23 log-in, J24 register, J25 forgotten password. */
public class LoginTest extends JobTesting {

    /**
     * Shared by every test here. It relies on the per-test Server.resetForTest, so the number has
     * no account until a test creates one.
     */
    private static final String PHONE = "13800000001";

    /**
     * click idles the main looper, so the backend's answer (toast, result code, finish) has
     * already landed when this returns.
     */
    private static void logInWith(LoginLevel2Activity login, String account, String password) {
        type(login, R.id.account_edit, account);
        type(login, R.id.pwd_edit, password);
        click(login, R.id.level2_login_btn);
    }

    /**
     * Gives the new account a username and saves it before logging out, so the log-in by name has
     * something to match. The first round starts the log-in screen with the intent the order list
     * sent; the second starts it with no intent. Both rounds must end with RESULT_OK.
     */
    @Test
    public void logInByNameOrPhoneReturnsOkToTheScreenThatAsked() {
        logIn(PHONE, "abc123");
        AVUser.getCurrentUser().setUsername("xiaoming");
        AVUser.getCurrentUser().saveInBackground();
        AVUser.logOut();

        // Opened with no user, the order list must start LoginLevel2Activity. next(orders) pops
        // that started intent.
        TransactionListActivity orders = start(TransactionListActivity.class, null);
        Intent asked = next(orders);
        assertEquals(LoginLevel2Activity.class.getName(), asked.getComponent().getClassName());
        LoginLevel2Activity login = start(LoginLevel2Activity.class, asked);
        logInWith(login, "xiaoming", "abc123");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("xiaoming", AVUser.getCurrentUser().getUsername());

        // Second round: same password, but the phone number as the account.
        AVUser.logOut();
        login = start(LoginLevel2Activity.class, null);
        logInWith(login, PHONE, "abc123");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNotNull(AVUser.getCurrentUser());
    }

    /**
     * Three failures in a row on one screen, each with its own toast: an unknown account, the
     * right account with a wrong password, and the two-character "a!", which gets a more general
     * message. None of them logs anyone in or finishes the screen.
     */
    @Test
    public void logInTellsWrongNameFromWrongPassword() {
        logIn(PHONE, "abc123");
        AVUser.logOut();
        LoginLevel2Activity login = start(LoginLevel2Activity.class, null);
        logInWith(login, "13800000002", "abc123");
        assertEquals("用户名错误", toast());
        logInWith(login, PHONE, "abc999");
        assertEquals("密码错误", toast());
        logInWith(login, PHONE, "a!");
        assertEquals("用户名或密码输入错误", toast());
        assertNull(AVUser.getCurrentUser());
        assertFalse(login.isFinishing());
    }

    /**
     * Registration is one screen with two steps. The first tap, with phone and password filled in,
     * sends a code and hides the password block. The same EditText then takes the code, and the
     * same button submits it. Success opens HomePageActivity, finishes the screen and leaves a
     * user whose username is the phone number and whose mobilePhoneVerified flag is true.
     */
    @Test
    public void registerSendsCodeSignsUpAndLogsIn() {
        LoginLevel2Activity login = start(LoginLevel2Activity.class, null);
        click(login, R.id.register_btn);
        RegisterActivity2 reg = start(RegisterActivity2.class, next(login));
        type(reg, R.id.register_input_box_edit_2, PHONE);
        type(reg, R.id.pwd_edit_2, "abc123");
        click(reg, R.id.input_phone_next_btn_2);
        assertEquals(View.GONE, reg.findViewById(R.id.ll_register_input_pwd).getVisibility());
        // Only readable after the first tap, because that tap is what asks the backend for a code.
        String code = Server.smsCodeFor(PHONE);
        assertNotNull(code);
        type(reg, R.id.register_input_box_edit_2, code);
        click(reg, R.id.input_phone_next_btn_2);
        assertEquals(HomePageActivity.class.getName(), next(reg).getComponent().getClassName());
        assertTrue(reg.isFinishing());
        assertEquals(PHONE, AVUser.getCurrentUser().getUsername());
        assertTrue(AVUser.getCurrentUser().getBoolean("mobilePhoneVerified"));
    }

    /**
     * Walks each rejection of the two steps in order. Each click on the terms checkbox toggles
     * whether the next button is clickable.
     */
    @Test
    public void registerStepsCheckTheirInput() {
        RegisterActivity2 reg = start(RegisterActivity2.class, null);
        click(reg, R.id.terms_service_checkbox_2);
        assertFalse(reg.findViewById(R.id.input_phone_next_btn_2).isClickable());
        click(reg, R.id.terms_service_checkbox_2);
        assertTrue(reg.findViewById(R.id.input_phone_next_btn_2).isClickable());
        // Seven digits, with no password typed yet: the phone-format toast comes, not the password
        // one.
        type(reg, R.id.register_input_box_edit_2, "1380000");
        click(reg, R.id.input_phone_next_btn_2);
        assertEquals("手机号码格式错误", toast());
        type(reg, R.id.register_input_box_edit_2, PHONE);
        type(reg, R.id.pwd_edit_2, "abc");
        click(reg, R.id.input_phone_next_btn_2);
        assertEquals(reg.getString(R.string.pwd_format_hint), toast());
        // This tap passes both checks and moves to the code step, so the same edit now takes the
        // code.
        type(reg, R.id.pwd_edit_2, "abc123");
        click(reg, R.id.input_phone_next_btn_2);
        // A five-digit code gets the please-input-code toast.
        type(reg, R.id.register_input_box_edit_2, "12345");
        click(reg, R.id.input_phone_next_btn_2);
        assertEquals(reg.getString(R.string.please_input_verification_code), toast());
        String code = Server.smsCodeFor(PHONE);
        // Picks a six-digit code that cannot equal the one sent: 111111 if the real code is
        // 000000, otherwise 000000. The backend's refusal appears in an alert dialog's tv_content,
        // not in a toast.
        type(reg, R.id.register_input_box_edit_2, code.equals("000000") ? "111111" : "000000");
        click(reg, R.id.input_phone_next_btn_2);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.tv_content);
        assertEquals("验证码错误或已过期", message.getText().toString());
        assertNull(AVUser.getCurrentUser());

        // Once the number has an account, the first step stops with the already-registered toast.
        // The password block stays visible, so the flow never reaches the code step.
        logIn(PHONE, "abc123");
        AVUser.logOut();
        reg = start(RegisterActivity2.class, null);
        type(reg, R.id.register_input_box_edit_2, PHONE);
        type(reg, R.id.pwd_edit_2, "abc123");
        click(reg, R.id.input_phone_next_btn_2);
        assertEquals("手机号码已经被注册", toast());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.ll_register_input_pwd).getVisibility());
    }

    /**
     * Phone path. The forget-password button opens ResetPwdActivity, and a phone number there
     * opens ResetPwdForPhoneActivity. That screen sends the SMS code as soon as it starts, which
     * is why the success toast is checked right after starting it. After the reset it starts two
     * activities in turn, read off the queue with two next calls. Then the old password fails and
     * the new one logs in.
     */
    @Test
    public void forgottenPasswordByPhoneResetsItWithTheSmsCode() {
        logIn(PHONE, "abc123");
        AVUser.logOut();
        LoginLevel2Activity login = start(LoginLevel2Activity.class, null);
        click(login, R.id.forget_password_btn);
        ResetPwdActivity reset = start(ResetPwdActivity.class, next(login));
        type(reset, R.id.phone_binding_resetpwd_edit, PHONE);
        click(reset, R.id.phone_binding_resetpwd_btn);
        ResetPwdForPhoneActivity byPhone = start(ResetPwdForPhoneActivity.class, next(reset));
        assertEquals("短信验证码发送成功", toast());
        type(byPhone, R.id.verification_code_eidt, Server.smsCodeFor(PHONE));
        type(byPhone, R.id.input_newpwd_edit, "xyz789");
        type(byPhone, R.id.input_newpwd_again_edit, "xyz789");
        click(byPhone, R.id.resetpwd_btn);
        assertEquals("密码重置完成，请重新登录", toast());
        assertEquals(LoginLevel2Activity.class.getName(), next(byPhone).getComponent().getClassName());
        assertEquals(HomePageActivity.class.getName(), next(byPhone).getComponent().getClassName());

        login = start(LoginLevel2Activity.class, null);
        logInWith(login, PHONE, "abc123");
        assertEquals("密码错误", toast());
        logInWith(login, PHONE, "xyz789");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /**
     * Covers the rejections on both reset screens. On the email side, a malformed address, an
     * unknown address and a malformed phone each keep the screen open; only a known email sends
     * the mail and finishes it. On the phone screen, mismatched passwords, a two-character
     * password and a wrong code each give their own toast and leave the screen open.
     */
    @Test
    public void forgottenPasswordChecksEmailPhoneAndNewPassword() {
        logIn(PHONE, "abc123");
        // Saving an email before logging out gives the email path a known address to find.
        AVUser.getCurrentUser().setEmail("xiaoming@example.com");
        AVUser.getCurrentUser().saveInBackground();
        AVUser.logOut();
        ResetPwdActivity reset = start(ResetPwdActivity.class, null);
        type(reset, R.id.email_binding_resetpwd_edit, "xiaoming@");
        click(reset, R.id.email_binding_resetpwd_btn);
        assertEquals("邮箱格式不正确", toast());
        type(reset, R.id.email_binding_resetpwd_edit, "nobody@example.com");
        click(reset, R.id.email_binding_resetpwd_btn);
        assertEquals("该邮箱没有对应的用户", toast());
        type(reset, R.id.phone_binding_resetpwd_edit, "1234");
        click(reset, R.id.phone_binding_resetpwd_btn);
        assertEquals("手机号码格式不正确", toast());
        assertFalse(reset.isFinishing());
        type(reset, R.id.email_binding_resetpwd_edit, "xiaoming@example.com");
        click(reset, R.id.email_binding_resetpwd_btn);
        assertEquals("已发送一份重置密码的邮件到指定的邮箱", toast());
        assertTrue(reset.isFinishing());

        ResetPwdForPhoneActivity byPhone = start(ResetPwdForPhoneActivity.class,
                ResetPwdForPhoneActivity.createIntent(reset, "13800000002"));
        // Started for a number with no account, the phone screen refuses on start with the
        // unverified-number toast.
        assertEquals("手机号码没有验证，无法通过此手机号码找回密码！", toast());
        byPhone = start(ResetPwdForPhoneActivity.class, ResetPwdForPhoneActivity.createIntent(reset, PHONE));
        type(byPhone, R.id.verification_code_eidt, Server.smsCodeFor(PHONE));
        type(byPhone, R.id.input_newpwd_edit, "xyz789");
        type(byPhone, R.id.input_newpwd_again_edit, "xyz788");
        click(byPhone, R.id.resetpwd_btn);
        assertEquals("两次输入的密码不一致", toast());
        type(byPhone, R.id.input_newpwd_edit, "xy");
        type(byPhone, R.id.input_newpwd_again_edit, "xy");
        click(byPhone, R.id.resetpwd_btn);
        assertEquals(reset.getString(R.string.pwd_format_hint), toast());
        String code = Server.smsCodeFor(PHONE);
        // Same trick as in the registration test, to get a code that cannot match.
        type(byPhone, R.id.verification_code_eidt, code.equals("000000") ? "111111" : "000000");
        type(byPhone, R.id.input_newpwd_edit, "xyz789");
        type(byPhone, R.id.input_newpwd_again_edit, "xyz789");
        click(byPhone, R.id.resetpwd_btn);
        assertEquals("验证码错误或已过期", toast());
        assertFalse(byPhone.isFinishing());
    }

    /** The countdown timers started since. */
    private static long countdowns(Set<Thread> before) throws InterruptedException {
        // Cancelled timers' threads get time to end, so only running countdowns are counted. The
        // filter keeps threads with java.util.Timer's default name prefix that were not alive in
        // the before snapshot.
        Thread.sleep(500); // the thread of a cancelled timer ends at once
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).count();
    }

    /**
     * The new and the old register screens are each tapped twice in a row, and each must own
     * exactly one countdown, so two new timer threads in total. These controllers are built
     * directly rather than with start, so they are not in JobTesting's started list, and the test
     * destroys them itself.
     */
    @Test
    public void nextTappedTwiceRunsOneCountdown() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<RegisterActivity2> reg = Robolectric.buildActivity(RegisterActivity2.class).setup();
        type(reg.get(), R.id.register_input_box_edit_2, PHONE);
        type(reg.get(), R.id.pwd_edit_2, "abc123");
        // No idle between the two taps, so the second tap lands before the first tap's backend
        // callback has run.
        reg.get().findViewById(R.id.input_phone_next_btn_2).performClick();
        click(reg.get(), R.id.input_phone_next_btn_2);
        ActivityController<RegisterActivity> old = Robolectric.buildActivity(RegisterActivity.class).setup();
        type(old.get(), R.id.register_input_box_edit, "13800000002");
        old.get().findViewById(R.id.input_phone_next_btn).performClick();
        click(old.get(), R.id.input_phone_next_btn);
        assertEquals(2, countdowns(before));
        reg.destroy();
        old.destroy();
    }
}
