/*
 * Shows the "me" screen. It has a logged-in or logged-out panel, the user's avatar and name, a
 * shopping-cart badge, and menu entries that send users without a fetched profile to the login
 * screen. On start it fetches the current user with its profile and downloads the avatar on a
 * worker thread, then hands the result to the handler, which updates the views on the main thread.
 * Tapping the avatar runs a chain of steps: camera or gallery, then the system crop activity, then
 * saving to external storage, uploading the file, calling a cloud function, and refetching the
 * user. The count flag and the shared bitmap and avFile fields carry state between these
 * asynchronous steps.
 */
package com.melbevo.nursehome.userapp.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.HomePageActivity;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.me.MoreSettingActivity;
import com.melbevo.nursehome.userapp.me.MyCollectionActivity;
import com.melbevo.nursehome.userapp.me.PersonalInfoActivity;
import com.melbevo.nursehome.userapp.order.TransactionListActivity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.tools.RoundImageView;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.yuyue.ShoppingCartActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@ContentView(R.layout.activity_login)
@SuppressLint({ "NewApi", "HandlerLeak" })
public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.actionBarTitle)
	private TextView actionBarTitle;

	@ViewInject(R.id.actionBarRight)
	private ImageButton actionBarRight;
	@ViewInject(R.id.no_login_layout)
	private LinearLayout noLoginLayout;
	@ViewInject(R.id.login_layout)
	private LinearLayout loginLayout;
	@ViewInject(R.id.login_name_tv)
	private TextView login_name_tv;

	@ViewInject(R.id.login_parent_view)
	private View parentView;
	@ViewInject(R.id.login_head_pic_iv)
	private RoundImageView headerImage;
	@ViewInject(R.id.login_head_pic_iv_1)
	private ImageView headerImage1;
	// 购物车内容
	@ViewInject(R.id.tv_badge_target)
	private TextView tvBadgeTarget;

	// Set only when the background fetch succeeds, and cleared on the logged-out paths. The menu
	// gates test this field rather than the SDK session, so a logged-in user is still sent to the
	// login screen until the fetch finishes.
	private AVUser currentUser;
	/* 为1时在onStart中重新获取用户信息 */
	private int count = 1;
	// Created while the activity is constructed on the main thread, so messages posted from the
	// download thread and SDK callbacks are handled where views may be changed.
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by the download thread once the bitmap field holds the avatar.
			case USER_IMAGE_DOWNLOAG_SUCCESS:
				setHeadImageAndName();
				break;
			// Posted after the cloud function links the new avatar; refetching reloads the profile
			// and image.
			case UPLOAD_USER_AVATAR:
				getCurrentUser(null);
				break;
			default:
				break;
			}
		}
	};
	BadgeView badge1;

	public static Intent createIntent(Context context) {
		return new Intent(context, LoginActivity.class);
	}

	/* 请求识别码 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int RESULT_REQUEST_CODE = 2;
	private static final int USER_IMAGE_DOWNLOAG_SUCCESS = 3;
	private static final int UPLOAD_USER_AVATAR = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		getExtra();
	}

	private void initActionBar() {
		actionBarRight.setVisibility(View.INVISIBLE);
		actionBarTitle.setText(getString(R.string.me));
	}

	private void getExtra() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The panel follows the SDK's cached session. The profile refetch is skipped while count
		// is 2, which is set on return from the camera, gallery or crop.
		if (AVUser.getCurrentUser() != null) {
			noLoginLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
			if (count == 1) {
				getCurrentUser(null);
			}
		} else {
			// Clearing the field makes every gated menu entry open the login screen.
			currentUser = null;
			noLoginLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
			parentView.setBackgroundColor(Color.TRANSPARENT);
		}
		// Runs on each start, so cart changes made in other screens show on return.
		initBrdgeView();
	}

	/**
	 * 方法名：getCurrentUser <br/>
	 * 功能描述：后台获取用户信息 <br/>
	 */
	private void getCurrentUser(String objectId) {
		// Includes the profileUser pointer so getUserImageUrl can read its avatar file. An error
		// or a null result leaves the screen unchanged.
		AVUser.getCurrentUser().fetchInBackground(
				"profileUser", new GetCallback<AVObject>() {
					@Override
					public void done(AVObject obj, AVException exception) {
						if (exception == null && obj != null) {
							currentUser = (AVUser) obj;
							getUserImageUrl();
						}
					}
				});
	}

	private Bitmap bitmap;

	private void getUserImageUrl() {
		if (currentUser != null) {
			String imageUrl = null;
			// A logged-in user without a profile record is logged out below and asked to log in
			// again.
			AVObject userObj = currentUser.getAVObject("profileUser");
			if (userObj != null) {
				AVFile avFile = userObj.getAVFile("avatar");
				if (avFile != null) {
					// Appends width and height parameters of 80 to the file URL, e.g. ".../x.png"
					// becomes ".../x.png?imageView2/1/w/80/h/80".
					imageUrl = avFile.getUrl()
							+ "?imageView2/1/w/80/h/80";
					getBitmapForUrl(imageUrl);
				} else {
					// 设置默认的
					setHeadImageAndName();
				}
			} else {
				// 数据由问题，让用户退出，重新登录
				AVUser.logOut();
				// Same logged-out layout as the else branch of onStart.
				currentUser = null;
				noLoginLayout.setVisibility(View.VISIBLE);
				loginLayout.setVisibility(View.GONE);
				parentView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * 方法名：getBitmapForUrl <br/>
	 * 
	 * 功能描述：获取网络图片 输入参数：
	 * 
	 * @param url
	 *            返回值说明：无
	 */
	private void getBitmapForUrl(final String url) {

		new Thread() {
			@Override
			public void run() {
				// Loads off the main thread. A null result posts no message, so the header keeps
				// whatever it showed before.
				bitmap = Tools.returnBitMap(url);
				if (bitmap != null) {
					Message msg = mHandler.obtainMessage();
					msg.what = USER_IMAGE_DOWNLOAG_SUCCESS;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	// Requires a logged-in user; it is called after a successful fetch or a crop, which may come
	// back before the fetch.
	private void setHeadImageAndName() {
		// With a bitmap, the round view shows it and a blurred copy fills the header background.
		// Without one, the default image view shows and the background is removed.
		if (bitmap != null) {
			headerImage1.setVisibility(View.GONE);
			headerImage.setVisibility(View.VISIBLE);
			headerImage.setImageBitmap(bitmap);
			parentView.setBackground(Tools.BoxBlurFilter(bitmap));
		} else {
			headerImage.setVisibility(View.GONE);
			headerImage1.setVisibility(View.VISIBLE);
			parentView.setBackground(null);
		}
		// 设置用户名
		String username = AVUser.getCurrentUser().getUsername();
		String mobilePhone = AVUser.getCurrentUser().getMobilePhoneNumber();
		// Long usernames give way to the formatted mobile number. For example, a 30-character
		// username with a phone set shows the phone; with no phone the long username is shown
		// anyway.
		if (username.length() > 24) {
			login_name_tv.setText(TextUtils.isEmpty(mobilePhone) ? username : Tools.formatMobile(mobilePhone));
		} else {
			login_name_tv.setText(username);
		}
	}

	// --------------------- 购物车部分 ----------------------
	long shoppingCartItemCount = 0;

	private long getTotalShoppingItems() {
		return DBUtils.getAllCartItemsCount(this);
	}

	/**
	 * 
	 * 方法名：initBrdgeView 功能描述：初始化标记
	 * 
	 */
	private void initBrdgeView() {
		// The count is read from the local database each time.
		shoppingCartItemCount = getTotalShoppingItems();
		// The badge is built once per activity and reused on later starts.
		if (badge1 == null) {
			// 加载控件 下单
			badge1 = new BadgeView(this, tvBadgeTarget);
			badge1.setBadgePosition(BadgeView.POSITION_CENTER);
		}
		badge1.setText("" + shoppingCartItemCount + "");
		badge1.setBadgeMargin(0, 40);
		// Zero hides the badge, so an empty cart shows no "0".
		if (shoppingCartItemCount > 0) {
			badge1.show();
		} else {
			badge1.hide();
		}
	}

	@OnClick({ R.id.actionBarLeft, R.id.registerBtn, R.id.loginBtn,
			R.id.login_head_pic_iv, R.id.login_head_pic_iv_1,
			R.id.ll_shopping_cart, R.id.ll_deal_record,
			R.id.ll_personal_information, R.id.ll_my_collection,
			R.id.ll_more_setting })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionBarLeft:
			finish();
			break;
		case R.id.registerBtn:// 注册
			toRegister();
			break;
		case R.id.loginBtn:
			toJumpActivity(LoginLevel2Activity.class);
			break;
		case R.id.login_head_pic_iv:
		case R.id.login_head_pic_iv_1:// 设置头像
			showDialog();
			break;
		case R.id.ll_shopping_cart:// 购物车
			// The cart and the transaction history need a fetched user; otherwise the login screen
			// opens instead.
			if (currentUser == null) {
				startActivity(new Intent(getApplicationContext(),
						LoginLevel2Activity.class));
				return;
			} else {
				startActivity(ShoppingCartActivity.createIntent(this, HomePageActivity.NURSE_TYPE_YANGLAO));
			}
			break;
		case R.id.ll_deal_record:// 交易记录
			if (currentUser == null) {
				startActivity(new Intent(getApplicationContext(),
						LoginLevel2Activity.class));
				return;
			} else {
				startActivity(TransactionListActivity.createIntent(this));
			}
			break;
		case R.id.ll_my_collection:// 收藏
			toJumpActivity(MyCollectionActivity.class);
			break;
		case R.id.ll_personal_information:// 个人资料
			toJumpActivity(PersonalInfoActivity.class);
			break;
		// Settings open without a login check.
		case R.id.ll_more_setting: // 设置
			startActivity(new Intent(getApplicationContext(),
					MoreSettingActivity.class));
			break;
		default:
			break;
		}
	}

	// Gate for pages that need a fetched user: opens mClass when currentUser is set, otherwise the
	// login screen.
	public void toJumpActivity(Class mClass) {
		if (currentUser == null) {
			startActivity(new Intent(getApplicationContext(),
					LoginLevel2Activity.class));
		} else {
			startActivity(new Intent(getApplicationContext(), mClass));
		}
	}

	/**
	 * 方法名：toRegister <br/>
	 * 功能描述：注册 <br/>
	 * 输入参数：
	 * 
	 */
	private void toRegister() {
		startActivity(new Intent(getApplicationContext(),
				RegisterActivity2.class));
	}

	/**
	 * 方法名：showDialog <br/>
	 * 功能描述：底部对话框 <br/>
	 * 输入参数：
	 */
	private void showDialog() {
		// The dialog is shown before its buttons get listeners; each button dismisses it after
		// starting its picker.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View v = layoutInflater.inflate(R.layout.avatar_dialog, null);
		builder.setView(v);
		Button avatar_shoot = (Button) v.findViewById(R.id.avatar_shoot);
		Button avatar_gallery = (Button) v.findViewById(R.id.avatar_gallery);
		final Dialog dialog = builder.create();
		dialog.show();
		// 拍照
		avatar_shoot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentFromCapture = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// 判断存储卡是否可以用，可用进行存储
				if (Tools.hasSdcard()) {
					// When storage is available, the camera writes to a file named from
					// imagefile_name and the user's objectId. onActivityResult rebuilds the same
					// path to crop it, so the two paths must stay identical.
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Environment
									.getExternalStorageDirectory()
									+ "/"
									+ getString(R.string.imagefile_name,
											AVUser.getCurrentUser().getObjectId()))));
				}
				startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
				dialog.dismiss();
			}
		});
		// 相册获取
		avatar_gallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentFromGallery = new Intent();
				intentFromGallery.setType("image/*"); // 设置文件类型
				intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
				// The gallery result comes back as a Uri in data.getData(), which onActivityResult
				// passes to the crop step.
				startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 点击取消按钮
		if (resultCode != RESULT_CANCELED) {
			// A cancelled picker or crop does nothing. Any other result sets count to 2, so the
			// next onStart skips the refetch while the new avatar is in progress.
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				count = 2;
				startPhotoZoom(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				count = 2;
				// Without storage the camera was given no output file, so there is nothing to
				// crop.
				if (Tools.hasSdcard()) {
					File tempFile = new File(Environment
							.getExternalStorageDirectory()
							+ "/"
							+ getString(R.string.imagefile_name,
									AVUser.getCurrentUser().getObjectId()));
					startPhotoZoom(Uri.fromFile(tempFile));
				} else {
					Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG)
							.show();
				}

				break;
			case RESULT_REQUEST_CODE:
				count = 2;
				// The crop result carries the bitmap in its extras because startPhotoZoom sets
				// return-data.
				if (data != null) {
					getImageToView(data);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 方法名：startPhotoZoom <br/>
	 * 功能描述：裁剪图片方法实现 <br/>
	 * 输入参数：
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a square 1:1 image of 320 by 320 returned inline; the
		// result arrives under RESULT_REQUEST_CODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * 方法名：getImageToView <br/>
	 * 功能描述：保存裁剪之后的图片数据 <br/>
	 * 输入参数：
	 * 
	 * @param data
	 */
	private <T> void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// The cropped bitmap is shown at once, then written over the storage file the camera
			// used. That file is uploaded under the name objectId followed by "的头像.png".
			bitmap = extras.getParcelable("data");
			if (bitmap != null) {
				setHeadImageAndName();
				// 保存bitmap
				saveBitmap(bitmap, AVUser.getCurrentUser().getObjectId());
				// 更新头像
				try {
					avFile = AVFile.withFile(AVUser.getCurrentUser().getObjectId()
							+ "的头像.png", new File(Environment.getExternalStorageDirectory()
							+ "/" + getString(R.string.imagefile_name, AVUser.getCurrentUser().getObjectId())));
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Only after the upload succeeds is the file's objectId sent to the cloud
				// function. On failure nothing is retried and the local preview stays.
				if (avFile != null) {
					avFile.saveInBackground(new SaveCallback() {
						@Override
						public void done(AVException exception) {
							if (exception == null) {
								uploadUserAvatar(avFile);
							}
						}
					});
				}
			}
		}
	}

	// Kept in a field so the save callback can pass the uploaded file to uploadUserAvatar.
	private AVFile avFile = null;

	/**
	 * 方法名：saveBitmap <br/>
	 * 功能描述：将截取图片保存到sd卡中 <br/>
	 * 输入参数：
	 * 
	 * @param name
	 */
	private void saveBitmap(Bitmap bitmap, String name) {

		// This path must match the one getImageToView uploads from, because the upload reads this
		// file.
		File file = new File(Environment.getExternalStorageDirectory() + "/"
				+ getString(R.string.imagefile_name, name));
		boolean isSuccess = false;
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			// PNG is lossless, so the quality value 70 has no effect on the output.
			isSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 70,
					fileOutputStream);
			if (isSuccess) {
				fileOutputStream.flush();
				fileOutputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 方法名：uploadUserAvatar <br/>
	 * 功能描述：更新头像地址 <br/>
	 * 输入参数：
	 * 
	 * @param avFile
	 */
	private void uploadUserAvatar(AVFile avFile) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The cloud function receives only the uploaded file's objectId, under the key avFileId.
		params.put("avFileId", avFile.getObjectId());
		AVCloud.callFunctionInBackground("uploadUserAvatar", params,
				new FunctionCallback<Object>() {
					@Override
					public void done(Object object, AVException e) {
						if (e == null) {
							// Restores count to 1 so later starts refetch again, then posts to the
							// handler, which refetches the user and shows the new avatar.
							count = 1;
							Message msg = mHandler.obtainMessage();
							msg.what = UPLOAD_USER_AVATAR;
							mHandler.sendMessage(msg);
						}
					}
				});
	}
}
