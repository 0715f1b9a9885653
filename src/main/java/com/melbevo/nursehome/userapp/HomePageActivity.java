/*
 * Home screen that shows the chosen city, an auto-advancing banner pager with dot indicators, and
 * entry points to search, login, city selection and two service screens. onCreate restores whether
 * the update check still has to run, initView picks a default city from Tools' static list,
 * initData builds the banner pages and dots, and initControll hands those pages to the adapter and
 * starts a thread that posts page indexes to mHandler every two seconds. The update check calls a
 * cloud function, compares dotted version strings and offers either an optional download through
 * DownloadService or a forced update through UpdateManager. Back must be pressed twice within two
 * seconds to leave.
 */
package com.melbevo.nursehome.userapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.base.BaseFragmentActivity;
import com.melbevo.nursehome.userapp.entity.UpdateEntity;
import com.melbevo.nursehome.userapp.login.LoginActivity;
import com.melbevo.nursehome.userapp.search.SearchActivity;
import com.melbevo.nursehome.userapp.service.RefreshTokenService;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.update2.DownloadService;
import com.melbevo.nursehome.userapp.update2.UpdateManager;
import com.melbevo.nursehome.userapp.view.ActionBarView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_home_page)
public class HomePageActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, View.OnTouchListener{
	@ViewInject(R.id.actionbar)
	ActionBarView actionbarView;
	@ViewInject(R.id.current_city_text)
	private TextView current_city_text;
	@ViewInject(R.id.viewpager_homepage)
	private ViewPager viewPager;
	@ViewInject(R.id.iv_home_neiyuan)
	private ImageView iv_home_neiyuan;
	@ViewInject(R.id.iv_hospital_neiyuan)
	private ImageView iv_hospital_neiyuan;
	@ViewInject(R.id.ll_home)
	private RelativeLayout ll_home;
	@ViewInject(R.id.ll_hospital)
	private RelativeLayout ll_hospital;
	private ArrayList<View> viewList;
	@ViewInject(R.id.ll_dot_view_homepage)
	private LinearLayout ll_dot_view_homepage;
	/**
	 * The length of this array sets both the number of banner pages and the number of dots built
	 * in initData.
	 */
	private int[] images = {
			R.drawable.viewpager,
	};
	private SharedPreferences sp;
	private final String MARK_ISCHECKUPDATE = "isCheckUpdate";
	boolean isCheckUpdate = true;
	protected static final int UPDATE_VP_INDEX = 0x00;//更新ViewPager的下标
	/**
	 * Public static, so every instance and any other class share and may replace these; initView
	 * and onClick refill them from Tools' static copies.
	 */
	public static ArrayList<String> cityNameList = new ArrayList<String>();
	public static HashMap<String,String> cityDataMap=new HashMap<String, String>();
	public static final int NURSE_TYPE_YANGLAO=0;
	public static final int NURSE_TYPE_PEIHU=1;
	/**
	 * Created during construction on the UI thread, so carousel messages sent from the background
	 * thread are handled on the UI thread, where the pager can be changed.
	 */
	private Handler mHandler = new Handler()  {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case UPDATE_VP_INDEX:
					int index = (Integer)msg.obj;
					viewPager.setCurrentItem(index);
					break;

			}
		}

	};
	private int index = 0;
	private ProgressDialog progressDialog;
	private Boolean isExit = false;
	Timer tExit = new Timer();
	/** 页面销毁时置为true, 轮播线程随之结束 */
	private volatile boolean isCarouselStopped = false;


	public static Intent createIntent(Context context){
		Intent intent = new Intent(context,HomePageActivity.class);
		// With CLEAR_TOP, an existing HomePageActivity in the task is brought forward and the
		// activities above it are closed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null){
			// onSaveInstanceState stores nothing under this key, so getBoolean returns its default
			// false and a recreated activity skips the update check.
			isCheckUpdate=savedInstanceState.getBoolean(MARK_ISCHECKUPDATE);
		}
		sp=Tools.getSP(getApplicationContext());
		initView();
		initActionBar();
		//版本更新
		if(isCheckUpdate){
			initUpdate();
		}
		//首次进入应用需要到欢迎页
		initShowGuideActivity();
		//显示轮播图
		initData();
		//设置监听
		initControll();
	}


	private void initActionBar() {
		actionbarView.setCenterView(getString(R.string.app_name),null);
		actionbarView.setRightView("",getResources().getDrawable(R.drawable.icon_login_img));
		actionbarView.setLeftView("",null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs after onCreate, so a city that initView saved without setting the label is shown
		// here.
		String currentCityName = sp.getString("currentCityName","");
		if(TextUtils.isEmpty(currentCityName)){
			current_city_text.setText(getString(R.string.please_select));
		}else{
			current_city_text.setText(currentCityName);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Re-reads the city for any request or result code, so cancelling the city picker still
		// refreshes the label from preferences.
		String currentCityName = Tools.getSP(this).getString("currentCityName", "");
		current_city_text.setText(currentCityName);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The carousel thread checks this flag only at the top of its loop, so it may finish its
		// current two-second sleep and post one more message before it stops.
		isCarouselStopped = true;
		// Cancels any pending reset of isExit scheduled in onKeyUp.
		tExit.cancel();

		Intent rIntent = new Intent(this, RefreshTokenService.class);
		stopService(rIntent);
		Intent upIntent = new Intent(this, DownloadService.class);
		stopService(upIntent);
	}

	private void initView() {
		String currentCityName = sp.getString("currentCityName","");
		// With no saved city, the first city in the static list becomes the default and its id is
		// looked up by name; the label is then set in onStart.
		if(TextUtils.isEmpty(currentCityName)){//当前城市为空情况
			cityNameList = Tools.cityListSta;
			cityDataMap = Tools.cityMapSta;
			if(cityNameList==null||cityNameList.size()==0){//再判断一次cityNameList是否为空
				current_city_text.setText(getString(R.string.please_select));
			}else{
				sp.edit().putString("currentCityName", cityNameList.get(0)).commit();
				// If no entry in cityDataMap has this name, an empty id is stored.
				sp.edit().putString("currentCityId",getCityIdByCityName(cityNameList.get(0))).commit();
			}
		}else{
			current_city_text.setText(currentCityName);
		}


	}

	private void initControll() {
		//根据不同值进行填充
		viewPager.setAdapter(new ViewPagerAdapter(getApplicationContext(), viewList));
		viewPager.setOnPageChangeListener(this);
		/** 点击事件 */
		ll_home.setOnTouchListener(this);
		ll_hospital.setOnTouchListener(this);
		// 自动切换轮播图
		new Thread() {
			public void run() {
				while (!isCarouselStopped) {
					// index runs from 0 up to images.length and then wraps to 0; with one image
					// the posted values alternate 1, 0, 1, and so on.
					if (index < images.length) {
						index++;
					} else {
						index = 0;
					}
					SystemClock.sleep(2000);
					Message msg = Message.obtain();
					msg.what = UPDATE_VP_INDEX;
					msg.obj = index;
					mHandler.sendMessage(msg);
				}
			};
		}.start();
	}


	private void initUpdate() {
		getUpdateVertion(HomePageActivity.this,"vnurse","pro");
		isCheckUpdate=false;
	}

	private void initShowGuideActivity() {
		if(Tools.isFirstOpenApp(this)){
			Intent intent = new Intent(this,GuideActivity.class);
			startActivity(intent);
		}
		// Cleared right after the check, so the guide is started at most on the first launch that
		// reaches this line.
		Tools.setIsFisrtOpenApp(this, false);

	}


	private void initData() {
		/**  准备数据（ViewHolyder + 图片）*/
		viewList = new ArrayList<View>();
		//正常情况
		for (int i = 0; i < images.length; i++) {
			//1.准备数据
			/*-----------动态改变ViewPager的宽高--------*/
			int width = Tools.getDisplay(this)[0];
			// Keeps a 1080:690 banner ratio at full screen width, e.g. 1080 px wide gives 690 px
			// high and 720 px wide gives 460 px.
			int h = width*690/1080;
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					width,
					h);
			View view = View.inflate(this, R.layout.viewpager_item, null);
			ImageView iv = (ImageView) view.findViewById(R.id.iv_home);
			iv.setLayoutParams(p);
			viewList.add(view);


			//2.准备数据(及其点)--根据图片数量确定点的数量
			View v = new View(this);

			//动态设置布局参数
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
			params.leftMargin = 40;
			params.bottomMargin = 10;
			params.topMargin = 10;
			v.setLayoutParams(params);
			//设置背景
			v.setBackgroundResource(R.drawable.round_dot);
			v.setEnabled(true);
			ll_dot_view_homepage.addView(v);

			//进行位置封装
			v.setTag(i);

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					viewPager.setCurrentItem(position);
					index=position;
				}
			});
			//默认选中第一个点
			ll_dot_view_homepage.getChildAt(0).setEnabled(false);

			// A single image needs no indicator, so the whole dot row is hidden.
			if(images.length==1){
				ll_dot_view_homepage.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		//选中位置并赋值
		int count = ll_dot_view_homepage.getChildCount();

		// Exactly one dot, the one at the selected position, is disabled and shown as current; the
		// rest are enabled.
		for (int i = 0; i < count; i++) {
			View view = ll_dot_view_homepage.getChildAt(i);
			if(i==position){
				view.setEnabled(false);
			}else{
				view.setEnabled(true);
			}
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
	@OnClick({R.id.right_layout,R.id.ll_search,R.id.login_btn,R.id.current_city_text,R.id.ll_home,R.id.ll_hospital})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_search:
				startActivity(SearchActivity.createIntent(getApplicationContext()));
				break;
			case R.id.ll_home:
				startActivity(MainActivity.createIntent(HomePageActivity.this));
				break;
			case R.id.ll_hospital:
				startActivity(MainActivity2.createIntent(HomePageActivity.this));
				break;
			case R.id.current_city_text:
				// If the shared list is empty, it is reloaded from Tools once; the picker opens
				// only when cities exist, otherwise a network hint is shown.
				if (cityNameList == null || cityNameList.size() == 0) {
					cityNameList = Tools.cityListSta;
					if (cityNameList == null || cityNameList.size() == 0) {
						Tools.showToastWithLongTime(this, "请检查你的网络");
					} else {
						startActivityForResult(new Intent(getApplicationContext(), SelectedCityActivity.class), 300);
					}
				} else {
					startActivityForResult(new Intent(getApplicationContext(), SelectedCityActivity.class), 300);
				}
				break;
			case R.id.right_layout:
			case R.id.login_btn:
				Intent intent = LoginActivity.createIntent(HomePageActivity.this);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first Back only arms isExit for 2000 ms; a second Back within that time clears
			// the cart in the database and finishes.
			if (!isExit) {
				isExit = true;
				Tools.showToastWithShotTime(this, getString(R.string.another_time_to_exit));
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false;
					}
				}, 2000);
			} else {
				DBUtils.deleteAllCartItems(this);
				finish();
			}
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (v.getId() == R.id.ll_home) {
					iv_home_neiyuan.setImageResource(R.drawable.home_neiyuan_isselect);
				} else if (v.getId() == R.id.ll_hospital) {
					iv_hospital_neiyuan.setImageResource(R.drawable.hospital_neiyuan_isselect);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (v.getId() == R.id.ll_home) {
					iv_home_neiyuan.setImageResource(R.drawable.home_neiyuan_noselect);
				} else if (v.getId() == R.id.ll_hospital) {
					iv_hospital_neiyuan.setImageResource(R.drawable.hospital_neiyuan_noselect);
				}
				break;
		}
		// Returning false leaves the event unconsumed, so the click handlers registered through
		// @OnClick still run after the pressed image swap.
		return false;
	}

	// Viewpager对应的adapter
	public class ViewPagerAdapter extends PagerAdapter {

		private List<View> viewList;

		public ViewPagerAdapter(Context context, List<View> viewList) {
			this.viewList = viewList;
		}

		public int getCount() {
			return viewList.size();
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds to the outer viewPager field instead of container; here they are the same
			// pager.
			viewPager.addView(viewList.get(position));
			return viewList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			viewPager.removeView(viewList.get(position));
		}

	}
	private String getCityIdByCityName(String cityName){
		String currentCityId="";
		Set<Map.Entry<String, String>> entrySet = cityDataMap.entrySet();
		Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
		// Scans every entry and keeps the last match, so when several ids share a name the result
		// follows HashMap iteration order; with no match the result is "".
		while(iterator.hasNext()){
			Map.Entry<String, String> next = iterator.next();
			if(cityName.equals(next.getValue())){
				currentCityId=next.getKey();
			}
		}
		return currentCityId;
	}
	private void showProgressDialog(Context context) {
		if(progressDialog==null){
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// The custom layout is set after show(), once the dialog window has been created.
		progressDialog.setContentView(R.layout.progress_layout);
	}
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	/**
	 * 检测版本（更新）
	 */
	private void getUpdateVertion(final Context mContext, String appType, String environment){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("app", appType);
		params.put("env", environment);//pro
		Tools.myLog("getNewestVersion  params" + params.toString());
		// The cloud call runs in the background; done() receives either the result map or a
		// non-null AVException.
		AVCloud.setProductionMode(true);
		AVCloud.callFunctionInBackground("getNewestVersion", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object obj, AVException e) {
				if(e==null){
					Tools.myLog("confirmOrder  done right"+obj.toString());
					// obj is cast to Map; when the entity cannot be built it is null and nothing
					// is shown.
					UpdateEntity entity = UpdateEntity.getUpdateEntityFormMap((Map) obj);
					if(entity!=null){
						try {
							String currentVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
							String serviceVersion = entity.getVersion();
							String updateMessage = entity.getDes();
							String apkUrl = entity.getUrl();
							boolean isForceUpdate = entity.isForceUpdate();
							// A dialog is shown only when the server version is strictly newer
							// than the installed versionName.
							if(isNeedUpdate(currentVersion,serviceVersion)){
								showDownloadDialog(apkUrl, isForceUpdate, updateMessage);
							}
						} catch (PackageManager.NameNotFoundException ex) {
							Tools.showErrorDialog(mContext, "提示", ex.getMessage());
						}

					}
				} else {
					Tools.myLog("confirmOrder  done error"+e.getMessage());
					Tools.showErrorDialog(mContext, "提示", e.getMessage());
				}
			}
		});
	}
	/**
	 * 逐段比较版本号，服务器版本高于当前版本时返回 true；段数不同时返回 false
	 */
	private boolean isNeedUpdate(String currentVersion,String serviceVersion){
		boolean isNeedUpdate=false;
		String[] arrCurrent = currentVersion.split("\\.");
		String[] arrServer = serviceVersion.split("\\.");
		if(arrCurrent.length==arrServer.length){
			// Example: current "1.2.3" and server "1.3.0" differ first at index 1, where 3 > 2, so
			// true is returned; equal versions fall through and return false. A non-numeric
			// segment makes Integer.valueOf throw NumberFormatException.
			for(int i=0;i<arrServer.length;i++){
				int intServer = Integer.valueOf(arrServer[i]);
				int intCurrent = Integer.valueOf(arrCurrent[i]);
				if(intServer>intCurrent){
					isNeedUpdate=true;
					return isNeedUpdate;
				}
				if(intServer<intCurrent){
					return false;
				}
			}
		}else{
			return false;
		}
		return isNeedUpdate;
	}
	private AlertDialog downloadDialog;
	AlertDialog downloadProgressDialog;
	TextView tvTitle,tvcancel,tvinstall;
	ProgressBar pbProgress;
	String  apkFilePath;


	private void showDownloadDialog(final String url,final boolean isFocus,String updateInfo){
		String title="";
		if(isFocus){
			title = "强制更新";
		}else{
			title = "可选更新";
		}
		String strLeft="立即更新";
		String strRight="暂不更新";
		String content =updateInfo;

		View.OnClickListener listenerLeft = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(downloadDialog!=null&&downloadDialog.isShowing()){
					downloadDialog.dismiss();
				}
				// An optional update downloads through DownloadService with the URL passed as the
				// "apkUrl" extra; a forced update goes through UpdateManager.
				if(!isFocus){
					Intent intent = new Intent(HomePageActivity.this,DownloadService.class);
					intent.putExtra("apkUrl", url);
					startService(intent);
				}else{
					UpdateManager manager = new UpdateManager(HomePageActivity.this,url);
					manager.checkUpdate();
				}
			}
		};

		View.OnClickListener listenerRight = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(downloadDialog!=null&&downloadDialog.isShowing()){
					downloadDialog.dismiss();
				}
				// Declining a forced update exits the whole app.
				if(isFocus){
					UserAppApplication.exit();
				}
			}
		};
		downloadDialog=Tools.showCustomAlertDialog(this,title,content,strLeft,strRight,listenerLeft,listenerRight);
	}
	public void createDownloadProgressDialog(){
		downloadProgressDialog = new AlertDialog.Builder(HomePageActivity.this).create();
		downloadProgressDialog.setCancelable(false);
		// The dialog has to be shown before its window content is set and the child views are
		// looked up from it.
		downloadProgressDialog.show();
		downloadProgressDialog.getWindow().setContentView(R.layout.activity_download_progress_layout);
		tvTitle = (TextView) downloadProgressDialog.getWindow().findViewById(R.id.tv_download_current_progress);
		pbProgress = (ProgressBar) downloadProgressDialog.getWindow().findViewById(R.id.pb_progress);
		tvcancel = (TextView) downloadProgressDialog.getWindow().findViewById(R.id.tv_download_cancel);
		tvinstall=(TextView) downloadProgressDialog.getWindow().findViewById(R.id.tv_download_install);
		tvcancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(downloadProgressDialog != null){
					downloadProgressDialog.dismiss();
					UserAppApplication.exit();
				}
			}
		});

		tvinstall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Installs from apkFilePath, which must hold the downloaded file path before this
				// button is tapped.
				installApk(apkFilePath);
			}
		});
	}
	private void installApk(String apkPath){
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Makes the APK file world-readable so the package installer can open it; start() launches
		// chmod without waiting for it to finish.
		String[] command = { "chmod", "644", apkPath };
		ProcessBuilder builder = new ProcessBuilder(command);
		try {
			builder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		File file = new File(apkPath);
		// ACTION_VIEW with the APK MIME type hands the file URI to the system package installer.
		i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(i);
	}
}
