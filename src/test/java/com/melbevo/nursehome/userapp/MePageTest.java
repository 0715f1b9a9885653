/*
 * Checks the me page (LoginActivity) logged out and logged in, and the avatar path: pick or shoot
 * a picture, crop it, upload it, then show it. The tests reach screens as a user would, then hand
 * back the results of the gallery, camera and crop with receiveResult or callOnActivityResult.
 * MediaScanner is registered under MediaStore.AUTHORITY to answer the provider call that the
 * camera path makes. Page state is refreshed by cycling the controller through pause, stop,
 * restart, start and resume, which brings the page back to the foreground the way returning from
 * another screen would.
 */
package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.login.LoginActivity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.login.RegisterActivity2;
import com.melbevo.nursehome.userapp.me.MoreSettingActivity;
import com.melbevo.nursehome.userapp.me.MyCollectionActivity;
import com.melbevo.nursehome.userapp.me.PersonalInfoActivity;
import com.melbevo.nursehome.userapp.order.TransactionListActivity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.yuyue.ShoppingCartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** J22 the me page, J31 the avatar. */
public class MePageTest extends JobTesting {

    private static String target(Intent intent) {
        // Fully qualified class name the intent targets, compared against Class.getName() in the
        // assertions.
        return intent.getComponent().getClassName();
    }

    /** The cart badge, drawn beside its target in the frame that BadgeView puts around it. */
    private static TextView badge(Activity me) {
        // Climbs from the target to its parent frame and takes child index 1. The cast fails if
        // that child is not a TextView.
        return (TextView) ((ViewGroup) me.findViewById(R.id.tv_badge_target).getParent()).getChildAt(1);
    }

    /**
     * Home's login button may start several activities. The loop throws away queued intents until
     * the one for LoginActivity. If none is queued, next returns null and target throws a
     * NullPointerException.
     */
    @Test
    public void mePageShowsLoggedOutThenLoggedInViewWithCartBadgeAndEntries() {
        logIn("13800000001", "abc123");
        AVUser.logOut();
        HomePageActivity home = start(HomePageActivity.class, null);
        click(home, R.id.login_btn);
        Intent toMe = next(home);
        while (!target(toMe).equals(LoginActivity.class.getName())) {
            toMe = next(home);
        }
        // Built directly instead of with start so the test keeps the controller and can drive its
        // lifecycle later.
        ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class, toMe).setup();
        idle();
        LoginActivity me = page.get();
        // Logged out: only the no-login block shows, the badge is hidden, and personal information
        // leads to the log-in form instead of its own screen.
        assertEquals(View.VISIBLE, me.findViewById(R.id.no_login_layout).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, badge(me).getVisibility());
        click(me, R.id.registerBtn);
        assertEquals(RegisterActivity2.class.getName(), target(next(me)));
        click(me, R.id.ll_personal_information);
        assertEquals(LoginLevel2Activity.class.getName(), target(next(me)));

        // log in on the form the me page opens, with two lines in the cart, and come back
        click(me, R.id.loginBtn);
        LoginLevel2Activity login = start(LoginLevel2Activity.class, next(me));
        ((EditText) login.findViewById(R.id.account_edit)).setText("13800000001");
        ((EditText) login.findViewById(R.id.pwd_edit)).setText("abc123");
        click(login, R.id.level2_login_btn);
        // Two cart entries are saved locally after the log-in but before the page comes back, so
        // the refresh on its return counts them and the badge reads 2.
        DBUtils.saveObj(me, new OrderDetailEntity());
        DBUtils.saveObj(me, new OrderDetailEntity());
        // Backgrounds the page and brings it back, as returning from the log-in form would, so it
        // reads the user and the cart again.
        page.pause().stop().restart().start().resume();
        idle();
        assertEquals(View.GONE, me.findViewById(R.id.no_login_layout).getVisibility());
        assertEquals("13800000001", ((TextView) me.findViewById(R.id.login_name_tv)).getText().toString());
        assertEquals(View.VISIBLE, badge(me).getVisibility());
        assertEquals("2", badge(me).getText().toString());
        // Parallel arrays: entries[i] must open screens[i], so both must keep the same length and
        // order.
        int[] entries = {R.id.ll_shopping_cart, R.id.ll_deal_record, R.id.ll_personal_information,
                R.id.ll_my_collection, R.id.ll_more_setting};
        Class<?>[] screens = {ShoppingCartActivity.class, TransactionListActivity.class,
                PersonalInfoActivity.class, MyCollectionActivity.class, MoreSettingActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(me, entries[i]);
            assertEquals(screens[i].getName(), target(next(me)));
        }
        // logged out elsewhere, back on the page: its entries ask to log in again
        AVUser.logOut();
        // Logging out without going through the page, then resuming it, must send its entries back
        // to the log-in form.
        page.pause().stop().restart().start().resume();
        click(me, R.id.ll_personal_information);
        assertEquals(LoginLevel2Activity.class.getName(), target(next(me)));
    }

    /** The device's media scanner, which a camera intent with a file: EXTRA_OUTPUT asks (SDK 22 apps). */
    public static class MediaScanner extends ContentProvider {
        /**
         * Ignores method. It reads arg as a file path and returns that file's file: Uri under
         * EXTRA_STREAM. Every other operation of this provider does nothing and returns null or 0.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true tells the framework the provider loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A photo as the camera or the gallery would hand it over. */
    private static File writePicture(File file) throws Exception {
        // 640 by 480, one opaque colour, written as lossless PNG. Its width differs from the
        // 320-wide crop, so the final width check can tell which bitmap is shown.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Gallery: avatar_gallery starts ACTION_GET_CONTENT, and a returned file Uri must lead
     * straight to a crop of that Uri. Camera: avatar_shoot starts ACTION_IMAGE_CAPTURE with an
     * EXTRA_OUTPUT Uri. The test writes the photo there, returns RESULT_OK, and the page must crop
     * that same Uri. The crop result carries its bitmap in the "data" extra. After idling, the
     * user's profileUser object must hold an avatar file.
     */
    @Test
    public void avatarFromGalleryOrCameraIsCroppedUploadedAndShown() throws Exception {
        // The camera path needs external storage reported as mounted and the media provider
        // answering, to get its output file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        logIn("13800000001", "abc123");
        LoginActivity me = start(LoginActivity.class, LoginActivity.createIntent(RuntimeEnvironment.getApplication()));
        File picture = writePicture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png"));
        click(me, R.id.login_head_pic_iv_1);
        ShadowDialog.getLatestDialog().findViewById(R.id.avatar_gallery).performClick();
        Intent gallery = next(me);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(me).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(Uri.fromFile(picture), next(me).getData());

        click(me, R.id.login_head_pic_iv_1);
        ShadowDialog.getLatestDialog().findViewById(R.id.avatar_shoot).performClick();
        Intent camera = next(me);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(photo.getPath()));
        // Null data: with EXTRA_OUTPUT set, the page has to find the photo by its own Uri, not in
        // the result.
        shadowOf(me).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = next(me);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData());

        Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        shadowOf(me).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        idle();
        AVFile avatar = AVUser.getCurrentUser().getAVObject("profileUser").getAVFile("avatar");
        assertNotNull(avatar);

        // a new me page fetches the stored avatar and shows it instead of the default picture
        me = start(LoginActivity.class, LoginActivity.createIntent(RuntimeEnvironment.getApplication()));
        // The loop sleeps and idles up to 50 times, about five seconds, so work finishing on
        // another thread gets its main-looper callbacks run. Once login_head_pic_iv shows,
        // login_head_pic_iv_1 must be hidden, and the bitmap shown must be the 320-wide crop, not
        // the 640-wide original.
        ImageView head = (ImageView) me.findViewById(R.id.login_head_pic_iv);
        for (int i = 0; i < 50 && head.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(View.VISIBLE, head.getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.login_head_pic_iv_1).getVisibility());
        assertEquals(320, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
    }

    /**
     * Each page here is created and started but never resumed or idled before the next one
     * replaces it. The camera's request code from the first instance goes to a second instance,
     * which must still crop the camera's EXTRA_OUTPUT Uri. The crop's request code goes to a third
     * instance, which must still upload the avatar.
     */
    @Test
    public void cameraAndCropBeforeTheUserIsFetched() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        logIn("13800000001", "abc123");
        // each page below is left before its fetch of the user comes back
        LoginActivity me = Robolectric.buildActivity(LoginActivity.class).create().start().get();
        me.findViewById(R.id.login_head_pic_iv_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.avatar_shoot).performClick();
        IntentForResult camera = shadowOf(me).getNextStartedActivityForResult();
        // the page is made anew while the camera, then the crop, is open
        me = Robolectric.buildActivity(LoginActivity.class).create().start().get();
        shadowOf(me).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(me).getNextStartedActivityForResult();
        // The new instance takes the output Uri from the camera intent the old one built, so that
        // Uri has to survive the page being made anew.
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
        me = Robolectric.buildActivity(LoginActivity.class).create().start().get();
        shadowOf(me).callOnActivityResult(crop.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
        idle();
        assertNotNull(AVUser.getCurrentUser().getAVObject("profileUser").getAVFile("avatar"));
    }
}
