/*
 * Checks the account screens through Robolectric: the personal info page and the screens its rows
 * open for password, user name, ID card and phone binding. Each test logs in with the shared PHONE
 * account (or a WeChat account) and reaches screens the way a user does, with personalInfo() going
 * from the me page and open() following a row. Results are read from toasts, from the shown text,
 * and from which drawable each binding icon was created from. personalInfo() is called again after
 * a change so that the new page shows the saved state.
 */
package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.server.Server;
import com.melbevo.nursehome.userapp.entity.CustomerProfile;
import com.melbevo.nursehome.userapp.login.LoginActivity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.me.BindingIdCardActivity;
import com.melbevo.nursehome.userapp.me.PersonalInfoActivity;
import com.melbevo.nursehome.userapp.me.PwdManageActivity;
import com.melbevo.nursehome.userapp.me.UpdateUsernameActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J26 change password, J27 personal info, J28 user name and phone binding. */
public class ProfileTest extends JobTesting {

    /**
     * Phone number that serves as the account name of the account registered in these tests.
     */
    private static final String PHONE = "13800000001";

    /**
     * Logs in through the level-two login screen rather than the helper, so the screen's own login
     * steps run.
     */
    private static void logInWith(String account, String password) {
        LoginLevel2Activity login = start(LoginLevel2Activity.class, null);
        type(login, R.id.account_edit, account);
        type(login, R.id.pwd_edit, password);
        click(login, R.id.level2_login_btn);
    }

    /** The personal info page as the me page opens it. */
    private static PersonalInfoActivity personalInfo() {
        LoginActivity me = start(LoginActivity.class, LoginActivity.createIntent(RuntimeEnvironment.getApplication()));
        click(me, R.id.ll_personal_information);
        return start(PersonalInfoActivity.class, next(me));
    }

    /** Opens the screen a row of the personal info page leads to. */
    private static <T extends Activity> T open(PersonalInfoActivity info, int row, Class<T> cls) {
        click(info, row);
        Intent intent = next(info);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /**
     * A row counts as bound when its icon was created from person_info_binding_pic, the drawable
     * checked here.
     */
    private static boolean bound(Activity a, int icon) {
        int res = shadowOf(((ImageView) a.findViewById(icon)).getDrawable()).getCreatedFromResId();
        return res == R.drawable.person_info_binding_pic;
    }

    @Test
    public void personalInfoShowsNameIdentityStatesAndLastVisit() {
        logIn(PHONE, "abc123");
        AVUser.logOut();
        // Logs in twice through the screen after the first login, so the page has a previous login
        // to show as the last visit.
        logInWith(PHONE, "abc123");
        logInWith(PHONE, "abc123");
        PersonalInfoActivity info = personalInfo();
        assertTrue(texts(info).contains(PHONE + "\n"));
        // (?s) lets . match newlines, so the stamp yyyy-MM-dd HH:mm followed by a line break can
        // sit anywhere in the page text.
        assertTrue(texts(info).matches("(?s).*上次登录：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n.*"));
        assertTrue(bound(info, R.id.binding_phone_iv));
        assertFalse(bound(info, R.id.binding_email_iv));
        assertFalse(bound(info, R.id.binding_idcard_iv));

        BindingIdCardActivity idCard = open(info, R.id.ll_binding_idcard, BindingIdCardActivity.class);
        type(idCard, R.id.realName_binding_edit1, "王小明");
        type(idCard, R.id.idcard_binding_edit1, "42010619900101123X");
        click(idCard, R.id.idcard_binding_btn);
        // The page is opened again, because the old one does not show the ID card that was just
        // saved.
        assertTrue(bound(personalInfo(), R.id.binding_idcard_iv));
    }

    @Test
    public void changePasswordLogsOutAndTheNewOneLogsIn() {
        logIn(PHONE, "abc123");
        PwdManageActivity pwd = open(personalInfo(), R.id.ll_login_pwd, PwdManageActivity.class);
        type(pwd, R.id.pwd_manage_edit1, "abc123");
        type(pwd, R.id.pwd_manage_edit2, "xyz789");
        type(pwd, R.id.pwd_manage_edit3, "xyz789");
        click(pwd, R.id.pwd_manage_btn);
        assertEquals("密码修改成功,请重新登录", toast());
        // A successful change logs the user out and sends them to the login screen, where only the
        // new password works.
        assertNull(AVUser.getCurrentUser());
        assertEquals(LoginLevel2Activity.class.getName(), next(pwd).getComponent().getClassName());
        logInWith(PHONE, "xyz789");
        assertEquals(PHONE, AVUser.getCurrentUser().getUsername());
    }

    @Test
    public void changePasswordChecksItsFields() {
        logIn(PHONE, "abc123");
        PwdManageActivity pwd = open(personalInfo(), R.id.ll_login_pwd, PwdManageActivity.class);
        // The empty form is rejected on the original password first.
        click(pwd, R.id.pwd_manage_btn);
        assertEquals("原密码不能为空", toast());
        type(pwd, R.id.pwd_manage_edit1, "abc123");
        type(pwd, R.id.pwd_manage_edit2, "xyz789");
        type(pwd, R.id.pwd_manage_edit3, "xyz788");
        click(pwd, R.id.pwd_manage_btn);
        assertEquals("两次密码输入不一致", toast());
        // The original password is now wrong while both new ones match, so the change is refused
        // by the server and the user stays logged in.
        type(pwd, R.id.pwd_manage_edit1, "abc999");
        type(pwd, R.id.pwd_manage_edit3, "xyz789");
        click(pwd, R.id.pwd_manage_btn);
        assertEquals("密码修改失败", toast());
        assertEquals(PHONE, AVUser.getCurrentUser().getUsername());
    }

    @Test
    public void changeUserNameIsSavedAndShown() {
        logIn(PHONE, "abc123");
        UpdateUsernameActivity rename = open(personalInfo(), R.id.ll_account_name, UpdateUsernameActivity.class);
        // The name field starts out with the current user name, which is the phone number.
        assertEquals(PHONE, ((EditText) rename.findViewById(R.id.update_username_edit1)).getText().toString());
        type(rename, R.id.update_username_edit1, "xiaoming");
        click(rename, R.id.actionBarRight_txt);
        assertTrue(rename.isFinishing());
        assertTrue(texts(personalInfo()).contains("xiaoming\n"));
        AVUser.logOut();
        // The new name works as a login account, and the phone number stays the same.
        logInWith("xiaoming", "abc123");
        assertEquals(PHONE, AVUser.getCurrentUser().getMobilePhoneNumber());
    }

    @Test
    public void bindPhoneWithItsSmsCode() {
        logIn(PHONE, "abc123");
        AVUser.logOut();
        // a WeChat user, as WXEntryActivity's "skip" makes one, has no phone yet
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "", "weixin", "openid1"),
                new LogInCallback<AVUser>() {
                    @Override
                    public void done(AVUser user, AVException e) {
                    }
                });
        // The WeChat user gets an empty profile saved, as the info page reads the profileUser
        // field.
        AVUser.getCurrentUser().put("profileUser", new CustomerProfile());
        AVUser.getCurrentUser().saveInBackground();
        idle();
        PersonalInfoActivity info = personalInfo();
        assertFalse(bound(info, R.id.binding_phone_iv));
        UpdateUsernameActivity bind = open(info, R.id.ll_binding_phone, UpdateUsernameActivity.class);
        assertTrue(texts(bind).contains(bind.getString(R.string.binding_phone_hint1)));
        type(bind, R.id.update_username_edit1, PHONE);
        click(bind, R.id.actionBarRight_txt);
        // PHONE already belongs to the account registered above, so binding it is refused.
        assertEquals("该手机号已经被其他用户使用了", toast());

        bind = open(info, R.id.ll_binding_phone, UpdateUsernameActivity.class);
        type(bind, R.id.update_username_edit1, "13900000002");
        click(bind, R.id.actionBarRight_txt);
        // A phone number not used by anyone makes the SMS code section appear.
        assertEquals(View.VISIBLE, bind.findViewById(R.id.ll_binding_phone_verification).getVisibility());
        String first = Server.smsCodeFor("13900000002");
        // A code sure to differ from the one sent is typed in: 111111 if the real code is 000000,
        // otherwise 000000.
        type(bind, R.id.verification_edit, first.equals("000000") ? "111111" : "000000");
        click(bind, R.id.binding_phone_btn);
        assertTrue(toast().startsWith("手机号绑定不成功"));
        // Asks for a new code, so the code read on the next line is the one now valid.
        click(bind, R.id.sms_verification_code_time_txt_4);
        type(bind, R.id.verification_edit, Server.smsCodeFor("13900000002"));
        click(bind, R.id.binding_phone_btn);
        assertEquals("手机号绑定成功", toast());
        assertTrue(bind.isFinishing());
        info = personalInfo();
        assertTrue(bound(info, R.id.binding_phone_iv));
        assertEquals("13900000002", AVUser.getCurrentUser().getMobilePhoneNumber());

        bind = open(info, R.id.ll_binding_phone, UpdateUsernameActivity.class);
        // Once a phone is bound, the page shows it masked and refuses to bind another number.
        assertTrue(texts(bind).contains("您已绑定手机号139****0002"));
        type(bind, R.id.update_username_edit1, "13900000003");
        click(bind, R.id.actionBarRight_txt);
        assertEquals("你已经绑定过手机号，无需再次绑定！", toast());
    }
}
