package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.server.Server;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.login.LoginActivity;
import com.melbevo.nursehome.userapp.me.BindingEmailActivity;
import com.melbevo.nursehome.userapp.me.BindingIdCardActivity;
import com.melbevo.nursehome.userapp.me.MoreSettingActivity;
import com.melbevo.nursehome.userapp.me.PersonalInfoActivity;
import com.melbevo.nursehome.userapp.me.WebViewActivity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.update2.DownloadService;
import com.melbevo.nursehome.userapp.yuyue.YuYueHospitalNurseActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J29 bind e-mail, J30 verify identity, J32 settings, J33 web pages. */
public class SettingsTest extends JobTesting {

    private static final String PHONE = "13800138000";

    /** Personal info → a binding row: the screen it opens, started. */
    private static <T extends Activity> T fromPersonalInfo(int row, Class<T> cls) {
        PersonalInfoActivity info = start(PersonalInfoActivity.class, null);
        info.findViewById(row).performClick();
        Intent intent = next(info);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    @Test
    public void bindEmail() {
        logIn(PHONE, "abc123");
        BindingEmailActivity screen = fromPersonalInfo(R.id.ll_binding_email, BindingEmailActivity.class);
        assertTrue(texts(screen).contains("您还没有绑定邮箱"));
        ((EditText) screen.findViewById(R.id.email_binding_edit1)).setText("li.ming@example.com");
        screen.findViewById(R.id.email_binding_btn).performClick();
        idle();
        assertEquals("邮件已发送至您的邮件，请及时查收并验证", ShadowToast.getTextOfLatestToast());
        // On success the screen closes and the address is stored on the current user.
        assertTrue(screen.isFinishing());
        assertEquals("li.ming@example.com", AVUser.getCurrentUser().getString("email"));
    }

    @Test
    public void emailFormatAndUnverifiedState() {
        logIn(PHONE, "abc123");
        BindingEmailActivity screen = fromPersonalInfo(R.id.ll_binding_email, BindingEmailActivity.class);
        ((EditText) screen.findViewById(R.id.email_binding_edit1)).setText("li.ming@");
        screen.findViewById(R.id.email_binding_btn).performClick();
        idle();
        assertEquals("邮箱格式不正确！", ShadowToast.getTextOfLatestToast());
        // A malformed address keeps the screen open.
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(R.id.email_binding_edit1)).setText("li.ming@example.com");
        screen.findViewById(R.id.email_binding_btn).performClick();
        idle();
        // Back again: bound, not verified yet.
        screen = fromPersonalInfo(R.id.ll_binding_email, BindingEmailActivity.class);
        // When it is shown unverified, the address keeps the first character before '@' and the
        // whole domain, with *** in between.
        assertTrue(texts(screen).contains("邮箱l***@example.com尚未验证"));
    }

    @Test
    public void verifyIdentity() {
        logIn(PHONE, "abc123");
        BindingIdCardActivity screen = fromPersonalInfo(R.id.ll_binding_idcard, BindingIdCardActivity.class);
        ((EditText) screen.findViewById(R.id.realName_binding_edit1)).setText("李明");
        ((EditText) screen.findViewById(R.id.idcard_binding_edit1)).setText("11010519491231002X");
        screen.findViewById(R.id.idcard_binding_btn).performClick();
        idle();
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        PersonalInfoActivity info = start(PersonalInfoActivity.class, null);
        // After verification the personal info row shows the bound icon.
        assertEquals(R.drawable.person_info_binding_pic,
                shadowOf(((ImageView) info.findViewById(R.id.binding_idcard_iv)).getDrawable())
                        .getCreatedFromResId());
    }

    @Test
    public void identityChecksAndSecondBinding() {
        logIn(PHONE, "abc123");
        BindingIdCardActivity screen = fromPersonalInfo(R.id.ll_binding_idcard, BindingIdCardActivity.class);
        EditText name = screen.findViewById(R.id.realName_binding_edit1);
        EditText id = screen.findViewById(R.id.idcard_binding_edit1);
        // 13 digits are refused before the name is looked at; with 18 digits, the empty name is
        // refused next.
        id.setText("1101051949123");
        screen.findViewById(R.id.idcard_binding_btn).performClick();
        assertEquals("身份证输入不正确，请重新输入！", ShadowToast.getTextOfLatestToast());
        id.setText("110105194912310021");
        screen.findViewById(R.id.idcard_binding_btn).performClick();
        assertEquals("真实姓名不能为空！", ShadowToast.getTextOfLatestToast());
        name.setText("李明");
        screen.findViewById(R.id.idcard_binding_btn).performClick();
        idle();
        screen = fromPersonalInfo(R.id.ll_binding_idcard, BindingIdCardActivity.class);
        ((EditText) screen.findViewById(R.id.realName_binding_edit1)).setText("王芳");
        ((EditText) screen.findViewById(R.id.idcard_binding_edit1)).setText("110105195001010028");
        screen.findViewById(R.id.idcard_binding_btn).performClick();
        idle();
        // A second identity is refused once one is verified, and the screen stays open.
        assertEquals("您已经认证过了", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    /** Me page → settings. */
    private static MoreSettingActivity settings() {
        LoginActivity me = start(LoginActivity.class, null);
        me.findViewById(R.id.ll_more_setting).performClick();
        Intent intent = next(me);
        assertEquals(MoreSettingActivity.class.getName(), intent.getComponent().getClassName());
        return start(MoreSettingActivity.class, intent);
    }

    @Test
    public void settingsPagesUpdateAndLogOut() {
        logIn(PHONE, "abc123");
        // One cart item, so emptying the cart on log-out shows as 1 → 0.
        OrderDetailEntity item = new OrderDetailEntity();
        item.setOrderType("直接预约");
        DBUtils.saveObj(RuntimeEnvironment.getApplication(), item);
        assertEquals(1, DBUtils.getAllCartItemsCount(RuntimeEnvironment.getApplication()));
        MoreSettingActivity screen = settings();
        // Logged in, push is on by default.
        assertTrue(((ToggleButton) screen.findViewById(R.id.toggleBtn)).isChecked());
        assertTrue(texts(screen).contains("1.0.0"));
        // pages
        screen.findViewById(R.id.ll_user_agreement).performClick();
        assertEquals(WebViewActivity.MARK_AGREEMENT_USER, next(screen).getStringExtra("mark"));
        screen.findViewById(R.id.ll_about_we).performClick();
        assertEquals(WebViewActivity.MARK_ABOUT_USER, next(screen).getStringExtra("mark"));
        // check update: none, then an optional one, downloaded in the background
        screen.findViewById(R.id.ll_check_update).performClick();
        idle();
        assertEquals(screen.getString(R.string.app_no_new_update), ShadowToast.getTextOfLatestToast());
        Server.setNewestVersionForTest("1.0.0.1", false, "http://localhost/apk/vnurse-1.0.0.1.apk");
        screen.findViewById(R.id.ll_check_update).performClick();
        idle();
        // Cancelling an optional update only closes the dialog.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("可选更新", ((TextView) offer.findViewById(R.id.tv_titile)).getText().toString());
        offer.findViewById(R.id.tv_cancel).performClick();
        Server.setNewestVersionForTest("1.0.1", false, "http://localhost/apk/vnurse-1.0.1.apk");
        screen.findViewById(R.id.ll_check_update).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("可选更新", ((TextView) dialog.findViewById(R.id.tv_titile)).getText().toString());
        dialog.findViewById(R.id.tv_confirm).performClick();
        // Confirming starts the download service with the apk address as "apkUrl".
        Intent service = shadowOf(screen).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://localhost/apk/vnurse-1.0.1.apk", service.getStringExtra("apkUrl"));
        // log out: no user, an empty cart, the home page
        screen.findViewById(R.id.ll_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(AVUser.getCurrentUser());
        assertEquals(0, DBUtils.getAllCartItemsCount(screen));
        // Log-out opens the home page and closes settings.
        assertEquals(HomePageActivity.class.getName(), next(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loggedOutSettingsAndForcedUpdate() {
        MoreSettingActivity screen = settings();
        // Logged out, the push toggle only asks the user to log in, and the log-out row is hidden.
        screen.findViewById(R.id.toggleBtn).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.findViewById(R.id.ll_logout).isShown());
        // declining a forced update closes the app
        Server.setNewestVersionForTest("1.1.0", true, "http://localhost/apk/vnurse-1.1.0.apk");
        screen.findViewById(R.id.ll_check_update).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("强制更新", ((TextView) dialog.findViewById(R.id.tv_titile)).getText().toString());
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void webPages() {
        MoreSettingActivity settings = settings();
        settings.findViewById(R.id.ll_user_agreement).performClick();
        WebViewActivity page = start(WebViewActivity.class, next(settings));
        assertTrue(texts(page).contains("用户协议"));
        assertEquals("http://localhost/pages/agree.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        settings.findViewById(R.id.ll_about_we).performClick();
        page = start(WebViewActivity.class, next(settings));
        assertEquals("http://localhost/pages/about.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // the service standard, from the bedside-care booking screen
        YuYueHospitalNurseActivity booking = start(YuYueHospitalNurseActivity.class, null);
        booking.findViewById(R.id.look_service_text).performClick();
        page = start(WebViewActivity.class, next(booking));
        assertTrue(texts(page).contains("陪护服务标准"));
        // The service standard loads a bundled asset, not a server page.
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // Other keys do not close the page; only the back control does.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(page.isFinishing());
        page.findViewById(R.id.left_layout).performClick();
        assertTrue(page.isFinishing());
    }
}
