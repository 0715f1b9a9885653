/*
 * Shows one nurse's detail page: a header with avatar, name, service level and star rating, and
 * two tabs, basic info and service schedule, whose fragments share one container. onCreate takes
 * the NurseProfileEntity from the Intent, fills the header from it and then calls the
 * "getNurseById" cloud function. The reply replaces the entity, retitles the page and installs the
 * basic-info fragment. Tab clicks recolour the tab bar, toggle the cart button, and show one
 * fragment while hiding the other, finding them by class-name tags. Each onStart recounts the
 * local shopping cart into a badge on the action bar's right icon.
 */
package com.melbevo.nursehome.userapp.nurse;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseFragmentActivity;
import com.melbevo.nursehome.userapp.entity.NurseProfileEntity;
import com.melbevo.nursehome.userapp.tools.AsynImageLoader;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.ActionBarView;
import com.melbevo.nursehome.userapp.yuyue.ShoppingCartActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.HashMap;
import java.util.Map;

/**
 * 护工个人信息详情页，进入该页面时须通过{@link NursePersonalInfoActivity#createIntent(Context, NurseProfileEntity)}
 * 方法传入必须的NurseProfile对象，否则无法在该页面输出护工信息
 * 
 * @see NursePersonalInfoActivity#createIntent(Context, NurseProfileEntity)
 */
@ContentView(R.layout.activity_nurse_personal_info)
public class NursePersonalInfoActivity extends BaseFragmentActivity implements AsynImageLoader.ImageCallback {

	/**
	 * Extra key written by createIntent and read by getExtra.
	 */
	private final static String EXTRA_NURSE_Profile = "nurseProfile";

	@ViewInject(R.id.actionbar)
	ActionBarView actionbarView;

	@ViewInject(R.id.tv_personal_info)
	private TextView tvPersonalInfo;

	@ViewInject(R.id.tv_service_schedule)
	private TextView tvServiceSchedule;

	@ViewInject(R.id.nurse_personinfo_line1)
	private View vLine1;

	@ViewInject(R.id.nurse_personinfo_line2)
	private View vLine2;

	@ViewInject(R.id.nurse_personinfo_ratingBar)
	private RatingBar ratingBar;

	@ViewInject(R.id.iv_avatar)
	private ImageView ivAvatar;

	@ViewInject(R.id.tv_nurse_name)
	private TextView tvNurseName;

	@ViewInject(R.id.tv_nurse_service_level)
	private TextView tvNurseServiceLevel;

	@ViewInject(R.id.ll_main)
	private View llMain;

	/**
	 * Both fragments are tagged with their class simple names, and onClick re-reads these fields
	 * from the FragmentManager by those tags on each tab click.
	 */
	NurseBaseInfoFragment nurseInfoFragment;
	NurseScheduleFragment scheduleFragment;
	/**
	 * Created on the first showProgressDialog call and reused after that.
	 */
	private ProgressDialog progressDialog;

	private NurseProfileEntity nurseProfileEntity;
	private String nurseId;

	private void showProgressDialog(Context context) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.show();
		// The layout is set after show, so progress_layout replaces the dialog's own content.
		progressDialog.setContentView(R.layout.progress_layout);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 创建启动护工信息的页面Intent
	 */
	public static Intent createIntent(Context context, NurseProfileEntity nurseProfileEnity) {
		Intent intent = new Intent(context, NursePersonalInfoActivity.class);
		intent.putExtra(EXTRA_NURSE_Profile, nurseProfileEnity);
		return intent;
	}

	/**
	 * The chosen tab gets actionbar_color on its underline and text and the other tab gets the
	 * gray colours; any other id changes nothing.
	 */
	private void switchTab(int id) {
		switch (id) {
		case R.id.ll_nurse_personinfo_noline:
			vLine2.setBackgroundColor(getResources().getColor(R.color.gray_color_0));
			vLine1.setBackgroundColor(getResources().getColor(R.color.actionbar_color));
			tvPersonalInfo.setTextColor(getResources().getColor(R.color.actionbar_color));
			tvServiceSchedule.setTextColor(getResources().getColor(R.color.gray_color_1));
			updateActionBar(id);
			break;
		case R.id.ll_service_schedule_noline:
			vLine2.setBackgroundColor(getResources().getColor(R.color.actionbar_color));
			vLine1.setBackgroundColor(getResources().getColor(R.color.gray_color_0));
			tvPersonalInfo.setTextColor(getResources().getColor(R.color.gray_color_1));
			tvServiceSchedule.setTextColor(getResources().getColor(R.color.actionbar_color));
			updateActionBar(id);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// At this point the entity is still null, so the title is the default text until the fetch
		// reply calls initActionBar again.
		initActionBar();

		if (getExtra()) {
			initView();
			getNurseInfoById(nurseId);
		} else {
			Tools.showToastWithShotTime(this, "参数传递有误，无法继续进行");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs every time the activity becomes visible again, so the badge counts the cart
		// again on each return to this page; the header, the fetch and the tab shown stay.
		initBadgeView();
	}

	private void initView() {

		AsynImageLoader asynImageLoader = new AsynImageLoader();
		// This activity is the ImageCallback, so the loaded avatar comes back through loadImage.
		asynImageLoader.loadImageAsyn(nurseProfileEntity.getAvatar(), this);
		tvNurseName.setText(nurseProfileEntity.getTrueName());
		tvNurseServiceLevel.setText(nurseProfileEntity.getServiceLevelStr());
		// Scales the evaluate score to five stars and truncates: 80 gives 0.8 * 5 = 4.0, that is 4
		// stars, while 90 gives 4.5, which the int cast cuts to 4, so half stars never show.
		int rating = (int) ((nurseProfileEntity.getEvaluateScore() / 100.0f) * 5);
		ratingBar.setRating(rating);
	}

	private boolean getExtra() {
		Intent intent = getIntent();
		if (intent != null) {
			nurseProfileEntity = (NurseProfileEntity) intent.getSerializableExtra(EXTRA_NURSE_Profile);
			// A missing nurse id makes onCreate show the error toast instead of loading anything.
			nurseId = nurseProfileEntity.getId();
			// True only when the passed entity carries an id, which getNurseInfoById needs as its
			// "nurseId" parameter.
			return nurseId != null;
		}
		return false;
	}

	/**
	 * 通过护工ID获取护工详细信息，结果回调中填入页面
	 */
	private void getNurseInfoById(final String nurseId) {

		// The dialog stays up until the callback dismisses it, whether the call succeeds or fails.
		showProgressDialog(this);
		Map<String, Object> params = new HashMap<String, Object>();// 调用getNurseById的参数
		params.put("nurseId", nurseId);
		Tools.myLog("...getNurseById req:" + params.toString());
		AVCloud.callFunctionInBackground("getNurseById", params, new FunctionCallback<Object>() {
			public void done(Object info, AVException cloudException) {
				dismissProgressDialog();
				if (cloudException == null) {
					Tools.myLog("获取护工详情结果：" + info.toString());
					if (nurseProfileEntity == null) {
						nurseProfileEntity = new NurseProfileEntity();
					}
					@SuppressWarnings("unchecked")
					HashMap<String, Object> hashMap = (HashMap<String, Object>) info;
					// The server's map replaces the entity from the Intent, so the title, the
					// fragments and the cart button all use the fetched data from here on.
					nurseProfileEntity = NurseProfileEntity.getNurseInfoEntityFromMap(hashMap);
					// Called again so the title now shows the fetched nurse's name.
					initActionBar();
					initNursePersonalInfoFragment();
				} else {
					Tools.myLog("获取护工详情结果：" + cloudException.getMessage());
					Tools.showErrorDialog(NursePersonalInfoActivity.this, "提示", cloudException.getMessage());
				}
			}
		});
	}

	private void initNursePersonalInfoFragment() {
		// The reply may come after the user has left the page: once it is destroyed there is nothing
		// to show the fragment in, and after its state was saved the change is still allowed.
		if (getSupportFragmentManager().isDestroyed()) {
			return;
		}
		nurseInfoFragment = NurseBaseInfoFragment.createFragment(nurseProfileEntity);
		// The tag matches the lookup in onClick, so a later click on the info tab reuses this
		// instance instead of adding another.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.nurse_personinfo_contain, nurseInfoFragment, NurseBaseInfoFragment.class.getSimpleName())
				.commitAllowingStateLoss();
	}

	private void initActionBar() {
		actionbarView.setLeftView("", getResources().getDrawable(R.drawable.back_click_selector));
		actionbarView.setCenterView(nurseProfileEntity == null ? "护工详情" : nurseProfileEntity.getTrueName(), null);
		actionbarView.getLayoutRight().setVisibility(View.INVISIBLE);
	}

	@OnClick({ R.id.left_layout, R.id.right_layout, R.id.ll_nurse_personinfo_noline, R.id.ll_service_schedule_noline })
	public void onClick(View view) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		switch (view.getId()) {
		case R.id.left_layout:
			finish();
			break;
		case R.id.right_layout:
			// The cart opens with the current nurse's type as its argument.
			startActivity(ShoppingCartActivity.createIntent(this, nurseProfileEntity.getNurseType()));
			break;
		case R.id.ll_nurse_personinfo_noline: {
			switchTab(R.id.ll_nurse_personinfo_noline);
			String baseInfoFragmentTag = NurseBaseInfoFragment.class.getSimpleName();
			nurseInfoFragment = (NurseBaseInfoFragment) fragmentManager.findFragmentByTag(baseInfoFragmentTag);
			// Added only when no fragment with this tag exists yet; later clicks just show the
			// existing instance, which keeps its views.
			if (nurseInfoFragment == null) {
				nurseInfoFragment = NurseBaseInfoFragment.createFragment(nurseProfileEntity);
				ft.add(R.id.nurse_personinfo_contain, nurseInfoFragment, baseInfoFragmentTag);
			}
			if (scheduleFragment != null) {
				ft.hide(scheduleFragment);
			}
			ft.show(nurseInfoFragment);
			ft.commit();
			break;
		}
		case R.id.ll_service_schedule_noline: {
			switchTab(R.id.ll_service_schedule_noline);
			String scheduleFragmentTag = NurseScheduleFragment.class.getSimpleName();
			scheduleFragment = (NurseScheduleFragment) fragmentManager.findFragmentByTag(scheduleFragmentTag);
			if (scheduleFragment == null) {
				// Built lazily, only the first time the schedule tab is chosen.
				scheduleFragment = NurseScheduleFragment.createFragment(nurseProfileEntity);
				ft.add(R.id.nurse_personinfo_contain, scheduleFragment, NurseScheduleFragment.class.getSimpleName());
			}
			if (nurseInfoFragment != null) {
				ft.hide(nurseInfoFragment);
			}
			ft.show(scheduleFragment);
			ft.commit();
			break;
		}
		}
	}

	/**
	 * Only the schedule tab shows the cart icon on the right; the info tab hides it, and the call
	 * does nothing while actionbarView is null.
	 */
	private void updateActionBar(int id) {
		if (actionbarView != null) {
			switch (id) {
			case R.id.ll_nurse_personinfo_noline:
				actionbarView.getLayoutRight().setVisibility(View.INVISIBLE);
				break;
			case R.id.ll_service_schedule_noline:
				actionbarView.getLayoutRight().setVisibility(View.VISIBLE);
				Drawable rightDraw = getResources().getDrawable(R.drawable.icon_shopping_cart);
				actionbarView.setRightView("", rightDraw);
				break;
			default:
				break;
			}
		}
	}

	public ActionBarView getActionbarView() {
		return actionbarView;
	}

	public void setActionbarView(ActionBarView actionbarView) {
		this.actionbarView = actionbarView;
	}

	@Override
	public void loadImage(String path, Bitmap bitmap) {

		// With no avatar the default picture is shown; otherwise the bitmap is cropped round
		// before display.
		if (bitmap == null) {// 没有头像图片
			ivAvatar.setImageResource(R.drawable.user_photo_nologin_pic);
		} else {
			bitmap = Tools.toRoundBitmap(bitmap);
			ivAvatar.setImageBitmap(bitmap);
		}
		// The background is built from the bitmap variable, which holds the rounded image when one
		// loaded and null otherwise.
		llMain.setBackgroundDrawable(Tools.BoxBlurFilter(bitmap));
	}

	BadgeView badge;
	long shoppingCartItemCount = 0;

	/**
	 * Reads the count from the local database on each call, and the badge is created once on the
	 * right icon and reused. A count of 3 shows "3", while 0 hides the badge.
	 */
	private void initBadgeView() {
		shoppingCartItemCount = DBUtils.getAllCartItemsCount(this);

		ImageView rightView = (ImageView) actionbarView.findViewById(R.id.img_right);
		// Padding is in pixels and pushes the icon down to leave room for the badge at its top
		// right.
		rightView.setPadding(0, 20, 0, 0);
		if (badge == null) {
			badge = new BadgeView(this, rightView);
		}
		badge.setText(shoppingCartItemCount + "");
		badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		badge.setBadgeMargin(0, 0);
		if (shoppingCartItemCount > 0) {
			badge.show();
		} else {
			badge.hide();
		}
	}
}
