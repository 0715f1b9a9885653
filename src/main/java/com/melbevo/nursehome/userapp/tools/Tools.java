package com.melbevo.nursehome.userapp.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.entity.ServiceLevelEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

/**
 * 工具类: dialogs and toasts, input checks, formatting, the app's preferences, the opened cities
 * and the system parameters cached from the backend, and bitmap helpers.
 */
public class Tools {

	private static final String TAG = "nurseuser";

	/** The one preferences file of the app's own keys (current city, pushFlag, login times...). */
	private static final String SP_NAME = "userapp";
	private static final String KEY_FIRST_OPEN_APP = "isFirstOpenApp";

	/** Preferences file and key under which getSysParamsToStore keeps the system parameters. */
	public static final String preferenceName = "systemParam";
	public static final String keySystemParam = "sysParams";

	/** Names of the opened cities, in the server's order. */
	public static ArrayList<String> cityListSta = new ArrayList<String>();
	/** cityId → cityName. */
	public static HashMap<String, String> cityMapSta = new HashMap<String, String>();
	/** cityId → (districtId → districtName). */
	public static HashMap<String, HashMap<String, String>> cityId2AllDistrictSta = new HashMap<String, HashMap<String, String>>();
	/** cityId → district names. */
	public static HashMap<String, ArrayList<String>> cityId2AllDistrictNameSta = new HashMap<String, ArrayList<String>>();

	public static void myLog(String msg) {
		Log.d(TAG, "" + msg);
	}

	public static void showToastWithLongTime(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void showToastWithShotTime(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A message with one "确定" button that closes it. Nothing is shown for a screen that is gone.
	 */
	public static void showErrorDialog(Context context, String title, String msg) {
		// No dialog is shown for a missing context, or for an activity that is finishing, so no
		// window is added to it.
		if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
			return;
		}
		final AlertDialog dialog = showDialog(context, R.layout.alert_common_dialog_layout, true, title, msg);
		TextView tvConfirm = (TextView) dialog.getWindow().findViewById(R.id.tv_confirm);
		TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.tv_cancel);
		tvConfirm.setText("确定");
		// With a null listener, dismissOr gives one that only closes the dialog.
		tvConfirm.setOnClickListener(dismissOr(dialog, null));
		tvCancel.setVisibility(View.GONE);
	}

	/**
	 * A dialog with a left and a right button; the right one is hidden when its text is empty.
	 * The back key does not close it: the buttons do, through the listeners (a null listener just
	 * closes it). Links in content can be clicked.
	 */
	public static AlertDialog showCustomAlertDialog(Context context, String title, CharSequence content, String leftText,
			String rightText, View.OnClickListener leftListener, View.OnClickListener rightListener) {
		final AlertDialog dialog = showDialog(context, R.layout.alert_common_dialog_layout, false, title, content);
		TextView tvLeft = (TextView) dialog.getWindow().findViewById(R.id.tv_confirm);
		TextView tvRight = (TextView) dialog.getWindow().findViewById(R.id.tv_cancel);
		tvLeft.setText(leftText);
		tvLeft.setOnClickListener(dismissOr(dialog, leftListener));
		if (isStringNull(rightText)) {
			tvRight.setVisibility(View.GONE);
		} else {
			tvRight.setText(rightText);
			tvRight.setOnClickListener(dismissOr(dialog, rightListener));
		}
		return dialog;
	}

	/**
	 * Asks to confirm the cancelling of an order: "确定取消" calls confirmListener (which closes the
	 * dialog itself), the other button closes it. Links in content can be clicked.
	 */
	public static AlertDialog showCancelOrderDialog(Context context, String title, CharSequence content,
			View.OnClickListener confirmListener) {
		final AlertDialog dialog = showDialog(context, R.layout.alert_cancel_order_dialog_layout, true, title, content);
		TextView tvConfirm = (TextView) dialog.getWindow().findViewById(R.id.tv_confirm);
		TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.tv_cancel);
		tvConfirm.setOnClickListener(dismissOr(dialog, confirmListener));
		tvCancel.setOnClickListener(dismissOr(dialog, null));
		return dialog;
	}

	/** Shows a dialog of this layout with its title and content (links in the content can be clicked). */
	private static AlertDialog showDialog(Context context, int layoutId, boolean cancelable, String title,
			CharSequence content) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		// show() comes first. An AlertDialog sets up its own content when first shown, which would
		// replace a layout set earlier.
		dialog.show();
		dialog.setCancelable(cancelable);
		dialog.getWindow().setContentView(layoutId);
		((TextView) dialog.getWindow().findViewById(R.id.tv_titile)).setText(title);
		TextView tvContent = (TextView) dialog.getWindow().findViewById(R.id.tv_content);
		tvContent.setText(content);
		tvContent.setMovementMethod(LinkMovementMethod.getInstance());
		return dialog;
	}

	/**
	 * A given listener replaces the closing one entirely, so it must dismiss the dialog itself.
	 */
	private static View.OnClickListener dismissOr(final AlertDialog dialog, final View.OnClickListener listener) {
		if (listener != null) {
			return listener;
		}
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
	}

	/**
	 * True for null, empty or blank text.
	 */
	public static boolean isStringNull(String str) {
		// Text of only spaces counts as empty because of the trim.
		return str == null || str.trim().length() == 0;
	}

	public static SharedPreferences getSP(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 6 to 16 letters or digits.
	 */
	public static boolean isPwdLegal(String pwd) {
		return pwd != null && pwd.matches("[A-Za-z0-9]{6,16}");
	}

	/**
	 * 11 digits: 1, then 3, 5 or 8, then 9 digits.
	 */
	public static boolean isMobileNO(String mobiles) {
		// matches() needs the whole string to match, so 12 digits or a leading "+86" fail.
		return mobiles != null && mobiles.matches("[1][358]\\d{9}");
	}

	public static boolean isEmail(String email) {
		return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * A 15-digit or 18-character identity card number (the last may be X).
	 */
	public static boolean isIdCard(String idCard) {
		return idCard != null && idCard.matches("\\d{15}|\\d{17}[0-9Xx]");
	}

	/**
	 * An SMS verification code: 6 digits.
	 */
	public static boolean isTrue2VerificationCode(String code) {
		return code != null && code.matches("\\d{6}");
	}

	/**
	 * Parses the backend's ISO-8601 UTC time, e.g. 2015-06-01T08:30:00.000Z; null when it is not
	 * one.
	 */
	public static Date paseISOTimeStrToDate(String isoTime) {
		if (isoTime == null) {
			return null;
		}
		// A new format is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// The 'Z' is a literal in the pattern, so the zone must be set here. Without it the text
		// would be read as device-local time.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(isoTime);
		} catch (ParseException e) {
			myLog("paseISOTimeStrToDate: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The time 15 minutes after date (the end of the pay window), as yyyy-MM-dd HH:mm.
	 */
	public static String get15MinuteLaterTime(Date date) {
		if (date == null) {
			return "";
		}
		// 15 × 60 × 1000 = 900000 ms. The result is formatted in the device's time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(date.getTime() + 15 * 60 * 1000));
	}

	/**
	 * {width, height} of the screen in pixels.
	 */
	public static int[] getDisplay(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * 13812345678 → 138****5678; other text is returned as it is.
	 */
	public static String formatMobile(String mobile) {
		if (mobile == null || mobile.length() != 11) {
			return mobile;
		}
		return mobile.substring(0, 3) + "****" + mobile.substring(7);
	}

	/**
	 * zhangsan@qq.com → z***@qq.com; other text is returned as it is.
	 */
	public static String formatEmailString(String email) {
		// An index below 1 covers both "no @" and "@ as the first character", where there is
		// nothing to mask.
		if (email == null || email.indexOf("@") < 1) {
			return email;
		}
		// Everything from the first "@" on is kept.
		return email.charAt(0) + "***" + email.substring(email.indexOf("@"));
	}

	/**
	 * Makes a ListView inside a ScrollView as high as all its rows and dividers.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// Rows are measured at the list's own width (the screen's before its first layout), so that
		// shrinking columns wrap as they will on screen.
		int width = listView.getWidth() > 0 ? listView.getWidth()
				: listView.getResources().getDisplayMetrics().widthPixels;
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// An UNSPECIFIED height lets each row report its full natural height.
			item.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n − 1 dividers. For example, 3 rows of 100 px with 2 px dividers give 304.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/**
	 * Binds this device's installation to user and marks it online, so pushes for the user reach
	 * it.
	 */
	public static void pushMsg(Context context, AVUser user) {
		AVInstallation installation = AVInstallation.getCurrentInstallation();
		installation.put("user", user);
		installation.put("online", true);
		// The installation is saved in the background; put() alone changes only the local object.
		installation.saveInBackground();
	}

	/**
	 * 停止消息推送 for this device (backend function stopPushNotification); the answer is only
	 * logged.
	 */
	public static void stopPushNotification() {
		AVCloud.callFunctionInBackground("stopPushNotification", null, new FunctionCallback<Object>() {
			@Override
			public void done(Object obj, AVException e) {
				if (e == null) {
					myLog("stopPushNotification...obj=" + obj);
				} else {
					myLog("stopPushNotification...e.getMessage()=" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Age in whole years on today's date; 0 for a null birthday.
	 */
	public static int getAgeFromBirth(Date birthday) {
		if (birthday == null) {
			return 0;
		}
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// If the birthday is not yet reached this year, one year is taken off. Someone born in
		// December, on a June day 15 years later, is 15 − 1 = 14.
		if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		// A birthday in the future gives 0, not a negative age.
		return Math.max(0, age);
	}

	/**
	 * Whole days from start's local midnight to end's, rounded so that a daylight-saving change
	 * loses no day.
	 */
	public static int getDaysBetween(Date start, Date end) {
		Calendar c = Calendar.getInstance();
		c.setTime(start);
		// set() leaves the milliseconds as they were. That difference, and the 23- or 25-hour day
		// at a clock change, are absorbed by the rounding below.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long first = c.getTimeInMillis();
		c.setTime(end);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// A day of 23 h gives 23/24 ≈ 0.96, which rounds to 1. The result is negative when end is
		// before start.
		return (int) Math.round((c.getTimeInMillis() - first) / (24 * 60 * 60 * 1000d));
	}

	/**
	 * The time as yyyy-MM-dd HH:mm; empty for 0 (no earlier log-in).
	 */
	public static String getLastLoginTimeStr(long millis) {
		if (millis <= 0) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	/**
	 * The id of the opened city that holds districtId; "" when none does.
	 */
	public static String getCityIdByDistrictId(String districtId) {
		// Only cities whose districts have already arrived are searched, and the first match wins.
		for (Entry<String, HashMap<String, String>> entry : cityId2AllDistrictSta.entrySet()) {
			if (entry.getValue().containsKey(districtId)) {
				return entry.getKey();
			}
		}
		return "";
	}

	public static boolean isFirstOpenApp(Context context) {
		// When nothing has been stored yet, this counts as the first open.
		return getSP(context).getBoolean(KEY_FIRST_OPEN_APP, true);
	}

	public static void setIsFisrtOpenApp(Context context, boolean isFirst) {
		// commit() writes synchronously, so a read right after sees the new value.
		getSP(context).edit().putBoolean(KEY_FIRST_OPEN_APP, isFirst).commit();
	}

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Loads the opened cities (backend getOpenedCity) into cityListSta and cityMapSta, then the
	 * districts of each (getDistrictByCity) into cityId2AllDistrictSta and
	 * cityId2AllDistrictNameSta. The tables are filled in place: screens hold them by reference.
	 */
	public static void getOpenedCity() {
		AVCloud.callFunctionInBackground("getOpenedCity", null, new FunctionCallback<Object>() {
			@SuppressWarnings("unchecked")
			@Override
			public void done(Object obj, AVException e) {
				if (e != null || obj == null) {
					myLog("getOpenedCity...e=" + (e == null ? null : e.getMessage()));
					return;
				}
				// The tables are cleared only after a good answer, so on an error the previous
				// cities stay. They are refilled in place, not replaced, because screens hold
				// these same objects.
				cityListSta.clear();
				cityMapSta.clear();
				// The answer must be a list of maps; any other shape throws here, inside the
				// callback.
				for (Map<String, Object> city : (List<Map<String, Object>>) obj) {
					// Appending "" turns a missing value into the text "null" instead of throwing.
					String cityId = city.get("cityId") + "";
					String cityName = city.get("cityName") + "";
					cityListSta.add(cityName);
					cityMapSta.put(cityId, cityName);
					// One request is made per city. The district tables fill in later, in whatever
					// order the answers come.
					getDistrictByCity(cityId);
				}
			}
		});
	}

	private static void getDistrictByCity(final String cityId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cityId", cityId);
		AVCloud.callFunctionInBackground("getDistrictByCity", params, new FunctionCallback<Object>() {
			@SuppressWarnings("unchecked")
			@Override
			public void done(Object obj, AVException e) {
				if (e != null || obj == null) {
					myLog("getDistrictByCity...e=" + (e == null ? null : e.getMessage()));
					return;
				}
				// The new tables are built completely and then put in one step, so a reader sees
				// either a city's old table or its full new one.
				HashMap<String, String> districtMap = new HashMap<String, String>();
				ArrayList<String> districtNames = new ArrayList<String>();
				for (Map<String, Object> district : (List<Map<String, Object>>) obj) {
					String districtName = district.get("districtName") + "";
					districtMap.put(district.get("districtId") + "", districtName);
					districtNames.add(districtName);
				}
				cityId2AllDistrictSta.put(cityId, districtMap);
				cityId2AllDistrictNameSta.put(cityId, districtNames);
			}
		});
	}

	/**
	 * Fetches the system parameters (backend getSysParams) and keeps them as JSON in preferences
	 * file prefName under key.
	 */
	public static void getSysParamsToStore(final Context context, final String prefName, final String key) {
		AVCloud.callFunctionInBackground("getSysParams", null, new FunctionCallback<Object>() {
			@SuppressWarnings("rawtypes")
			@Override
			public void done(Object obj, AVException e) {
				if (e == null && obj instanceof Map) {
					String json = new JSONObject((Map) obj).toString();
					// Stored as text, because preferences cannot hold a map.
					context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(key, json).commit();
				} else {
					myLog("getSysParams...e=" + (e == null ? obj : e.getMessage()));
				}
			}
		});
	}

	/**
	 * The system parameters stored by getSysParamsToStore (whole numbers as Integer, lists as
	 * lists, objects as maps); an empty map before any were stored.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> readSysParam(Context context, String prefName, String key) {
		String json = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, null);
		if (json != null) {
			try {
				// The stored text is parsed again on every call; every getter below goes through
				// here.
				return (Map<String, Object>) fromJson(new JSONObject(json));
			} catch (JSONException e) {
				myLog("readSysParam: " + e.getMessage());
			}
		}
		return new HashMap<String, Object>();
	}

	private static Object fromJson(Object json) throws JSONException {
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, fromJson(object.get(key)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJson(array.get(i)));
			}
			return list;
		}
		// JSONObject.NULL becomes null, so callers test only for null.
		return json == JSONObject.NULL ? null : json;
	}

	private static Object getSysParam(Context context, String name) {
		return readSysParam(context, preferenceName, keySystemParam).get(name);
	}

	/**
	 * The home-care levels of the system parameters (lv), sorted by level; null when there are
	 * none.
	 */
	@SuppressWarnings("unchecked")
	public static List<ServiceLevelEntity> getServiceLevel(Context context) {
		Object lv = getSysParam(context, "lv");
		if (!(lv instanceof List)) {
			return null;
		}
		List<ServiceLevelEntity> levels = new ArrayList<ServiceLevelEntity>();
		for (Map<String, Object> map : (List<Map<String, Object>>) lv) {
			ServiceLevelEntity entity = new ServiceLevelEntity();
			// Every level entry needs level, feeDay and feeNight. A missing one becomes the text
			// "null" and the parse throws NumberFormatException.
			entity.setLevelInt(Integer.valueOf("" + map.get("level")));
			entity.setLevelStr(String.valueOf(map.get("des")));
			entity.setDayUnitFee(Float.valueOf("" + map.get("feeDay")));
			entity.setNightUnitFee(Float.valueOf("" + map.get("feeNight")));
			levels.add(entity);
		}
		Collections.sort(levels);
		return levels;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getServiceLevelMap(Context context, String level) {
		Object lv = getSysParam(context, "lv");
		if (lv instanceof List) {
			for (Map<String, Object> map : (List<Map<String, Object>>) lv) {
				// Levels are compared as text, so "1" matches a stored 1 but "01" does not.
				if (String.valueOf(map.get("level")).equals(level)) {
					return map;
				}
			}
		}
		return null;
	}

	/**
	 * The hourly fee of a home-care level for type "day" or "night"; "0" for an unknown level.
	 */
	public static String getServiceUnitFeeByType(Context context, String level, String type) {
		Map<String, Object> map = getServiceLevelMap(context, level);
		// Any type other than "night", including null, gets the day fee.
		Object fee = map == null ? null : map.get("night".equals(type) ? "feeNight" : "feeDay");
		return fee == null ? "0" : fee.toString();
	}

	/**
	 * The name (des) of a home-care level; "" for an unknown level.
	 */
	public static String getServiceLevelNameByType(Context context, String level) {
		Map<String, Object> map = getServiceLevelMap(context, level);
		return map == null || map.get("des") == null ? "" : map.get("des").toString();
	}

	/**
	 * Hours before the service starts within which cancelling costs the liquidated damages; -1
	 * when unknown.
	 */
	public static int getChargeHours(Context context) {
		Object hours = getSysParam(context, "chargeHours");
		// A value stored as text, such as "24", is not a Number and gives -1.
		return hours instanceof Number ? ((Number) hours).intValue() : -1;
	}

	/**
	 * The liquidated damages as a percentage text, e.g. "20%"; "" when unknown.
	 */
	public static String getLiquidatedDamagesPercent(Context context) {
		Object percent = getSysParam(context, "liquidatedDamagesPercent");
		return percent == null ? "" : percent.toString();
	}

	/**
	 * The customer-service phone number; "" when unknown.
	 */
	public static String getAssistTel(Context context) {
		Object tel = getSysParam(context, "assistTel");
		return tel == null ? "" : tel.toString();
	}

	/**
	 * Reads the image at url (http, https or file); a query after a file path is ignored. Null when
	 * it cannot be read. Call it off the main thread.
	 */
	public static Bitmap returnBitMap(String url) {
		InputStream is = null;
		try {
			URL imageUrl = new URL(url);
			is = "file".equals(imageUrl.getProtocol()) ? new FileInputStream(imageUrl.getPath()) : imageUrl.openStream();
			// decodeStream gives null for data that is not an image, and that null is returned as
			// it is.
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			myLog("returnBitMap " + url + ": " + e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// nothing to do
				}
			}
		}
	}

	/**
	 * The largest centred circle of bitmap, transparent outside; null for null.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The circle is drawn first as a mask. SRC_IN then keeps the bitmap only where the circle
		// is.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// This is a centre crop. For 300×200, size is 200, left is 50 and top is 0.
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * A strongly blurred copy of bitmap (a box blur over a small copy) for a background; null for
	 * null.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable BoxBlurFilter(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The copy is an eighth of the size, at least 1 px per side; for example, 800×600 gives
		// 100×75. This makes the blur stronger and cheaper.
		int width = Math.max(1, bitmap.getWidth() / 8);
		int height = Math.max(1, bitmap.getHeight() / 8);
		Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
		int[] pixels = new int[width * height];
		small.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] blurred = new int[pixels.length];
		int radius = 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int a = 0, r = 0, g = 0, b = 0, count = 0;
				for (int dy = -radius; dy <= radius; dy++) {
					for (int dx = -radius; dx <= radius; dx++) {
						// Neighbours past the edge repeat the edge pixel, so every pixel averages
						// exactly 5×5 = 25 samples.
						int px = Math.min(width - 1, Math.max(0, x + dx));
						int py = Math.min(height - 1, Math.max(0, y + dy));
						int c = pixels[py * width + px];
						// >>> keeps the alpha from being sign-extended when it is 128 or more.
						a += c >>> 24;
						r += (c >> 16) & 0xff;
						g += (c >> 8) & 0xff;
						b += c & 0xff;
						count++;
					}
				}
				blurred[y * width + x] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
			}
		}
		Bitmap output = Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888);
		return new BitmapDrawable(output);
	}
}
