package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.melbevo.nursehome.userapp.login.LoginActivity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.service.RefreshTokenService;
import com.melbevo.nursehome.userapp.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * J34 WeChat log-in. WeChat is not installed (the sign-in stand-in), so the test hands
 * WXEntryActivity the answer WeChat would give; WeChat's servers are played by a shadow of the
 * HTTP client, so no request leaves the test.
 */
@Config(shadows = WeChatTest.WeChatServer.class)
public class WeChatTest extends JobTesting {

    private static final String PHONE = "13800138000";

    /** WeChat's OAuth server: answers the token exchange and the user-info request. */
    @Implements(CloseableHttpClient.class)
    public static class WeChatServer {
        /**
         * Static, so it outlives a test; clear it before relying on it.
         */
        static final List<String> asked = new ArrayList<String>();

        @Implementation
        public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
            String url = request.getURI().toString();
            asked.add(url);
            // CODE1 and CODE2 are two WeChat users of one nickname; CODE3 gets a token but no user info
            if (url.startsWith("https://api.weixin.qq.com/sns/oauth2/access_token?")
                    && url.matches(".*&code=CODE[123]&.*")) {
                // The code's digit numbers every value: CODE2 → TOKEN2, REFRESH2, OPENID2, UNION2.
                String n = url.replaceAll(".*&code=CODE(\\d)&.*", "$1");
                return answer("{\"access_token\":\"TOKEN" + n + "\",\"expires_in\":7200,\"refresh_token\":\"REFRESH"
                        + n + "\",\"openid\":\"OPENID" + n + "\",\"unionid\":\"UNION" + n + "\"}");
            }
            // The back-reference demands a matching token and openid, and only 1 or 2, so TOKEN3
            // fails here.
            if (url.matches("https://api.weixin.qq.com/sns/userinfo\\?access_token=TOKEN([12])&openid=OPENID\\1")) {
                // The openid is echoed from "OPENID" to the end of the URL, e.g. OPENID1.
                return answer("{\"openid\":\"" + url.substring(url.indexOf("OPENID")) + "\",\"nickname\":\"xiaoming\",\"sex\":1}");
            }
            // Any other request fails the way an unreachable host does.
            throw new IOException("no such host in this test: " + url);
        }

        private static CloseableHttpResponse answer(String body) {
            Answer a = new Answer();
            // The body is plain ASCII, so this charset leaves it unchanged.
            a.setEntity(new StringEntity(body, "ISO-8859-1"));
            return a;
        }
    }

    /**
     * A fixed 200 answer; close has no stream to release.
     */
    static class Answer extends BasicHttpResponse implements CloseableHttpResponse {
        Answer() {
            super(HttpVersion.HTTP_1_1, 200, "OK");
        }

        @Override
        public void close() {
        }
    }

    /** WeChat opens WXEntryActivity and hands it its answer to the sign-in request. */
    private static WXEntryActivity answer(int errCode) {
        return answer(errCode, "CODE1");
    }

    private static WXEntryActivity answer(int errCode, String code) {
        // No WeChat here, so the answer is handed straight to onResp.
        WXEntryActivity entry = start(WXEntryActivity.class, new Intent());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        entry.onResp(resp);
        return entry;
    }

    private static void await(BooleanSupplier done) {
        // Up to 250 × 20 ms = 5 s of real time for work off the main thread; idle() each pass runs
        // what it posted. The final assertion fails if time runs out.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Answers OK and waits for the bind-or-skip question. */
    private static AlertDialog askedToBind(WXEntryActivity entry) {
        // ProgressDialog is also an AlertDialog; it is excluded so the wait ends only at the
        // question, and only once it is showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void weChatLogInSkippingBinding() {
        // The log-in screen asks WeChat, which is not installed here.
        LoginLevel2Activity login = start(LoginLevel2Activity.class, null);
        login.findViewById(R.id.sns_login_weixin).performClick();
        assertEquals("您的手机未安装微信或安装版本过低", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        WXEntryActivity entry = answer(BaseResp.ErrCode.ERR_OK);
        AlertDialog ask = askedToBind(entry);
        Intent service = shadowOf(entry).getNextStartedService();
        assertEquals(RefreshTokenService.class.getName(), service.getComponent().getClassName());
        // The refresh token comes from the CODE1 answer.
        assertEquals("REFRESH1", service.getStringExtra("refresh_token"));

        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AVUser user = AVUser.getCurrentUser();
        // Skipping the binding makes a new user named after the WeChat nickname.
        assertEquals("weixin_xiaoming", user.getUsername());
        assertNotNull(user.get("profileUser"));
        // The installation is tied to the new user.
        assertEquals(user.getObjectId(), ((AVUser) AVInstallation.getCurrentInstallation().get("user")).getObjectId());
        // the me page, over the home page (the most recent start comes first)
        assertEquals(LoginActivity.class.getName(), next(entry).getComponent().getClassName());
        assertEquals(HomePageActivity.class.getName(), next(entry).getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void bindingToAnAccountThenLoggingInDirectly() {
        logIn(PHONE, "abc123");
        AVUser.logOut();
        WXEntryActivity entry = answer(BaseResp.ErrCode.ERR_OK);
        askedToBind(entry).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, entry.findViewById(R.id.binding_sns_account_view_wx).getVisibility());
        ((EditText) entry.findViewById(R.id.binding_phone_edit_wx)).setText(PHONE);
        ((EditText) entry.findViewById(R.id.binding_pwd_edit_wx)).setText("abc999");
        entry.findViewById(R.id.binding_sns_account_btn_wx).performClick();
        idle();
        // A wrong password keeps the binding form open.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        ((EditText) entry.findViewById(R.id.binding_pwd_edit_wx)).setText("abc123");
        entry.findViewById(R.id.binding_sns_account_btn_wx).performClick();
        idle();
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(HomePageActivity.class.getName(), next(entry).getComponent().getClassName());

        // Next time the same WeChat account logs straight into the bound account.
        AVUser.logOut();
        WXEntryActivity again = answer(BaseResp.ErrCode.ERR_OK);
        // The bound WeChat account logs in without a question and the screen closes.
        await(() -> AVUser.getCurrentUser() != null && again.isFinishing());
        assertEquals(PHONE, AVUser.getCurrentUser().getUsername());
    }

    @Test
    public void tokenRefreshServiceRestartedWithoutItsIntentRuns() {
        RefreshTokenService service = Robolectric.setupService(RefreshTokenService.class);
        // A null intent, as when the system restarts the service; this must not throw.
        service.onStartCommand(null, 0, 1);
        service.onDestroy();
    }

    @Test
    public void aSecondWeChatUserOfTheSameNicknameKeepsTheProfile() {
        askedToBind(answer(BaseResp.ErrCode.ERR_OK)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AVUser.logOut();
        // Same nickname as CODE1 but another WeChat user: it gets a user of its own.
        askedToBind(answer(BaseResp.ErrCode.ERR_OK, "CODE2")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        String second = AVUser.getCurrentUser().getObjectId();
        AVUser.logOut();
        WXEntryActivity again = answer(BaseResp.ErrCode.ERR_OK, "CODE2");
        await(() -> AVUser.getCurrentUser() != null && again.isFinishing());
        // Logging in again finds that second user, with its profile kept.
        assertEquals(second, AVUser.getCurrentUser().getObjectId());
        assertNotNull(AVUser.getCurrentUser().get("profileUser"));
    }

    @Test
    public void failedRequestsToWeChatGoBackToTheLogInScreen() {
        // CODE9 fails at the token exchange, CODE3 at the user info.
        for (String code : new String[] {"CODE9", "CODE3"}) { // the token fails, then the user info
            WXEntryActivity entry = answer(BaseResp.ErrCode.ERR_OK, code);
            await(entry::isFinishing);
            assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());
            // The progress dialog must be gone after a failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(LoginLevel2Activity.class.getName(), next(entry).getComponent().getClassName());
        }
        assertEquals(null, AVUser.getCurrentUser());
    }

    @Test
    public void cancelledSignInAsksNothing() {
        WeChatServer.asked.clear();
        WXEntryActivity entry = answer(BaseResp.ErrCode.ERR_USER_CANCEL);
        idle();
        // A cancelled sign-in sends no request, logs no one in and shows no dialog.
        assertTrue(WeChatServer.asked.isEmpty());
        assertEquals(null, AVUser.getCurrentUser());
        assertEquals(null, ShadowDialog.getLatestDialog());
        entry.findViewById(R.id.actionBarLeft).performClick();
        assertEquals(LoginLevel2Activity.class.getName(), next(entry).getComponent().getClassName());
    }
}
