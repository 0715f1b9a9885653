/*
 * Runs the settings screen: a push-notification switch, links to the user agreement and about
 * pages, a manual update check, and logout. The switch state is kept in SharedPreferences under
 * "pushFlag", is written only while a user is signed in, and is reset by onStart each time the
 * screen starts. The update check calls the getNewestVersion cloud function and compares the
 * returned version with the installed versionName part by part. When the server's version is
 * newer, a dialog offers a background download, hands a forced update to UpdateManager, or calls
 * UserAppApplication.exit(). Logout stops push notifications, ends the session, marks the
 * installation offline, clears the local cart and returns to the home page.
 */
package com.melbevo.nursehome.userapp.me;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.HomePageActivity;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.UserAppApplication;
import com.melbevo.nursehome.userapp.base.BaseFragmentActivity;
import com.melbevo.nursehome.userapp.entity.UpdateEntity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.update2.DownloadService;
import com.melbevo.nursehome.userapp.update2.UpdateManager;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>文件名称：   MoreSettingActivity.java</p>
 * <p>说明：       更多设置页面实现类</p>
 */
@ContentView(R.layout.activity_more_setting)
public class MoreSettingActivity extends BaseFragmentActivity {

    @ViewInject(R.id.actionBarLeft)
    private ImageButton actionBarLeft;
    @ViewInject(R.id.actionBarTitle)
    private TextView actionBarTitle;
    @ViewInject(R.id.actionBarRight)
    private ImageButton actionBarRight;
    @ViewInject(R.id.toggleBtn)
    private ToggleButton toggleBtn;
    @ViewInject(R.id.ll_logout)
    private View ll_logout;
    @ViewInject(R.id.tv_version_name)
    private TextView tvVersionName;

    /**
     * Preferences from Tools.getSP, set in onCreate so they are ready before onStart reads
     * "pushFlag".
     */
    private SharedPreferences sp;
    /**
     * Kept so the update dialog's own button listeners can dismiss it. It is assigned after those
     * listeners are built, which works because they read the field only when a button is clicked.
     */
    private AlertDialog downloadDialog;
    /**
     * Created on first use and reused by later update checks.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp=Tools.getSP(getApplicationContext());
        initActionBar();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With no user, the switch is only shown checked and the preferences are left alone. With
        // a user, the stored flag (default true) is shown and written back, so a missing key
        // becomes an explicit true.
        if (AVUser.getCurrentUser() == null){
            toggleBtn.setChecked(true);
        }else {
            toggleBtn.setChecked(sp.getBoolean("pushFlag", true));
            sp.edit().putBoolean("pushFlag", toggleBtn.isChecked()).commit();
        }
    }

    private void initActionBar() {
        actionBarRight.setVisibility(View.GONE);
        actionBarTitle.setText("更多设置");
    }

    private void initView() {
        //设置版本名
        setVersionName();
        //初始化退出登录按钮
        if (AVUser.getCurrentUser() == null) {
            ll_logout.setVisibility(View.GONE);
        } else {
            ll_logout.setVisibility(View.VISIBLE);
        }
    }

    private void showProgressDialog(Context mContext){
        if (progressDialog == null){
            progressDialog=new ProgressDialog(mContext);
        }
        // The custom layout is set after show(), replacing the dialog's standard content.
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_layout);
    }
    private void dismissProgressDialog(){
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * 设置版本名
     */
    private void setVersionName() {
        // Stays empty if the package lookup fails, so the version label is then blank.
        String currentVersion = "";
        try {
            currentVersion=this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvVersionName.setText(currentVersion);
    }


    @OnClick({R.id.actionBarLeft, R.id.ll_user_agreement, R.id.ll_check_update, R.id.ll_about_we, R.id.ll_logout,
            R.id.toggleBtn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBarLeft:
                finish();
                break;
            case R.id.toggleBtn:
                // Signed-out users get only a toast; nothing is stored and push is neither started
                // nor stopped.
                if (AVUser.getCurrentUser() != null) {
                    // The ToggleButton has already flipped when this click handler runs, so
                    // isChecked() is the new state. It is stored, and push is started or stopped
                    // to match.
                    sp.edit().putBoolean("pushFlag", toggleBtn.isChecked()).commit();
                    if (toggleBtn.isChecked()) {
                        Tools.pushMsg(this, AVUser.getCurrentUser());
                    } else {
                        Tools.stopPushNotification();
                    }
                }else {
                    Tools.showToastWithShotTime(this,"请先登录");
                }
                break;
            case R.id.ll_user_agreement:
                startActivity(WebViewActivity.createIntent(this, "用户协议"));
                break;
            case R.id.ll_check_update:
                // The fixed app name "vnurse" and environment "pro" are sent as the app and env
                // parameters of getNewestVersion.
                getUpdateVertion(this,"vnurse","pro");
                break;
            case R.id.ll_about_we:
                startActivity(WebViewActivity.createIntent(this, "关于我们"));
                break;
            case R.id.ll_logout:
                showExitAppDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 退出登录时显示的提示性对话框
     */
    private void showExitAppDialog() {
        // Only the confirm button logs out; cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("是否确认退出？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //取消消息推送
                        Tools.stopPushNotification();
                        //退出登录
                        AVUser.logOut();

                        // After logOut, the installation is flagged offline and saved in the
                        // background without waiting for the result. Then the local cart is
                        // emptied and the home page opened before this screen finishes.
                        AVInstallation installation = AVInstallation.getCurrentInstallation();
                        installation.put("online", false);
                        installation.saveInBackground();
                        //清理本地购物车数据
                        DBUtils.deleteAllCartItems(MoreSettingActivity.this);
                        startActivity(new Intent(getApplicationContext(), HomePageActivity.class));
                        finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }


    /**
     * 获取最新的App版本号
     */
    private void getUpdateVertion(final Context mContext, String app, String env) {
        // Shows the progress dialog, then calls getNewestVersion in the background. Each callback
        // path first dismisses the progress dialog, then shows a no-update toast, an error dialog,
        // or the download dialog.
        showProgressDialog(this);

        Map<String,Object> params=new HashMap<String,Object>();
        params.put("app",app);//自定义app名称
        params.put("env",env);//App的环境
        Tools.myLog("getNewestVersion  params"+params.toString());

        // setProductionMode is a static SDK setting, so cloud calls made after this one also go to
        // the production environment.
        AVCloud.setProductionMode(true);
        AVCloud.callFunctionInBackground("getNewestVersion", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, AVException e) {
                dismissProgressDialog();
                if (e==null){
                    Tools.myLog("confirmOrder  done right"+object.toString());

                    // The result is cast to a map and turned into an UpdateEntity; a null entity
                    // is reported as no new update.
                    UpdateEntity updateEntity=UpdateEntity.getUpdateEntityFormMap((Map<String, Object>) object);
                    if (updateEntity == null) {
                        Tools.showToastWithShotTime(mContext,mContext.getString(R.string.app_no_new_update));
                        return;
                    }
                    String currentVersion="";
                    try {
                        currentVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                        String serviceVersion=updateEntity.getVersion();
                        String updateMessage=updateEntity.getDes();
                        String url=updateEntity.getUrl();
                        // isForceUpdate decides both the dialog title and what the two dialog
                        // buttons do.
                        boolean isFocus=updateEntity.isForceUpdate();

                        // Example: current "1.2.3" against server "1.3.0" asks to update, and so
                        // does "1.2" against "1.2.1".
                        if (isNeedUpdate(currentVersion,serviceVersion)){
                            showDownloadDialog(url,isFocus,updateMessage);
                        }else {
                            Tools.showToastWithShotTime(mContext,mContext.getString(R.string.app_no_new_update));
                        }

                    } catch (PackageManager.NameNotFoundException e1) {
                        // If the app's own version can't be read, the failure is shown in an error
                        // dialog and no comparison is made.
                        Tools.showErrorDialog(mContext,"提示",e1.getMessage());
                    }
                }else {
                    Tools.myLog("confirmOrder  done error"+e.getMessage());
                    Tools.showErrorDialog(mContext,"提示",e.getMessage());
                }
            }
        });
    }

    /**
     * 判断是否需要更新，serviceVertion比CurrentVersion大，则需要更新,否则不需要更新
     */
    private boolean isNeedUpdate(String currentVertion,String serviceVertion){
        // Walks both versions part by part up to the longer length and stops at the first part
        // that differs. The result is true only when that part is larger on the server, so equal
        // versions run to the end and return false.
        boolean isNeedUpdate=false;
        String[] currentVertions=currentVertion.split("\\.");
        String[] serviceVertions=serviceVertion.split("\\.");
        //字符串拆分时，正则表达式得用转义字符；
        for(int i=0; i<Math.max(currentVertions.length, serviceVertions.length); i++){
            // A part that is not a number throws NumberFormatException, and nothing here
            // catches it. A missing part counts as 0, so "1.2" and "1.2.0" are equal.
            int server=i<serviceVertions.length?Integer.valueOf(serviceVertions[i]):0;
            int cur=i<currentVertions.length?Integer.valueOf(currentVertions[i]):0;
            // Example: current "1.10" and server "1.9" tie on 1, then 9 < 10 breaks out with
            // false, because the parts are compared as integers, not as text.
            if ( server > cur){
                isNeedUpdate=true;
                break;
            }
            if (server < cur) {
                break;
            }
        }

        return isNeedUpdate;

    }

    /**
     * 弹出性的AlertDialog
     */
    private void showDownloadDialog(final String url, final boolean isFocus, String updateInfo) {
        // Forced and optional updates use the same text and buttons; only the title and the button
        // actions differ.
        String title=isFocus?"强制更新":"可选更新";
        String strLeft="立即更新";
        String strRight="暂不更新";
        String content=updateInfo;

        // Both buttons first dismiss the dialog if it is still showing, then act on isFocus.
        View.OnClickListener listenerLeft=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
                if (!isFocus) {//如果不是强制更新，则在后台服务中下载
                    Intent intent = new Intent(MoreSettingActivity.this, DownloadService.class);
                    intent.putExtra("apkUrl", url);
                    startService(intent);
                } else {   //如果是强制更新，交给UpdateManager处理
                    UpdateManager manager = new UpdateManager(MoreSettingActivity.this,url);
                    // 检查软件更新
                    manager.checkUpdate();
                }
            }
        };

        View.OnClickListener listenerRight=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
                // Declining a forced update calls UserAppApplication.exit(); declining an optional
                // one only closes the dialog.
                if (isFocus){

                    UserAppApplication.exit();
                }
            }
        };

        downloadDialog= Tools.showCustomAlertDialog(this,title,content,strLeft,strRight,listenerLeft,listenerRight);
    }

}
