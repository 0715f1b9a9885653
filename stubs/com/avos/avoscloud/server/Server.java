/*
 * Stand-in for the app's cloud backend (LeanCloud storage plus the app's own cloud functions),
 * a server that cannot be had here. It runs in process: a store of records seeded from seed.json
 * at first use and kept for the life of the process, the cloud functions the app calls
 * (AVCloud.callFunctionInBackground), the user, SMS-code and file operations behind the SDK
 * classes of com.avos.avoscloud, and the push broadcast sent when an order changes state.
 * The methods named ...ForTest are for tests only.
 */
package com.avos.avoscloud.server;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.avos.avoscloud.AVException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public final class Server {

    /** The broadcast action of a push; MyCustomReceiver is registered for it. */
    public static final String PUSH_ACTION = "com.melbevo.nursehome.userapp.action.PUSH";
    private static final String TAG = "CloudServer";
    private static final long DAY = 24L * 3600 * 1000;
    private static final int SCHEDULE_WEEKS = 8;

    private static Context context;
    private static HashMap<String, LinkedHashMap<String, HashMap<String, Object>>> tables;
    private static HashMap<String, Object> config;
    private static final HashMap<String, String> smsCodes = new HashMap<String, String>();
    private static String sessionUserId;
    private static String installationId;
    private static int modCount;
    private static final Random random = new Random();

    private Server() {
    }

    // ------------------------------------------------------------------ state and seed

    public static synchronized void init(Context appContext) {
        if (appContext != null) {
            context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        }
        store();
    }

    /** Restores the seed, forgets every user, order, file and SMS code, and logs out (tests only). */
    public static synchronized void resetForTest() {
        tables = null;
        store();
    }

    /** The SMS code pending for a phone number, or null (tests only). */
    public static synchronized String smsCodeFor(String phone) {
        return smsCodes.get(phone);
    }

    /** Makes getNewestVersion announce another version (tests only). */
    @SuppressWarnings("unchecked")
    public static synchronized void setNewestVersionForTest(String version, boolean forceUpdate, String url) {
        store();
        HashMap<String, Object> v = (HashMap<String, Object>) config.get("version");
        v.put("version", version);
        v.put("forceUpdate", forceUpdate);
        v.put("url", url);
        v.put("des", "新版本 " + version);
    }

    /** Gives one home-care level of a city other day and night fees (tests only). */
    @SuppressWarnings("unchecked")
    public static synchronized void setLevelFeesForTest(String cityId, int level, int feeDay, int feeNight) {
        store();
        for (Object o : (List<?>) ((Map<?, ?>) ((Map<?, ?>) config.get("fees")).get(cityId)).get("lv")) {
            if (num(((Map<?, ?>) o).get("level")) == level) {
                ((Map<String, Object>) o).put("feeDay", feeDay);
                ((Map<String, Object>) o).put("feeNight", feeNight);
            }
        }
    }

    /**
     * Does the backend's own later step on an order: 10 a carer is assigned (lines without a
     * carer get one), 4 the service starts, 5 it is finished; any state may be given. Pushes the
     * change (tests only).
     */
    public static synchronized void moveOrderForTest(String orderId, int orderStatus) {
        HashMap<String, Object> order = table("Order").get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("no order " + orderId);
        }
        if (orderStatus == 10) {
            for (HashMap<String, Object> line : linesOf(order)) {
                if (line.get("nurseId") == null && num(line.get("status")) == 0) {
                    HashMap<String, Object> nurse = findCarerFor(order, line);
                    if (nurse != null) {
                        line.put("nurseId", nurse.get("objectId"));
                    }
                }
            }
        }
        setOrderState(order, orderStatus, num(order.get("status")));
    }

    private static void store() {
        if (tables != null) {
            return;
        }
        HashMap<String, Object> seed;
        try {
            seed = (HashMap<String, Object>) toJava(new JSONObject(readSeed()));
        } catch (JSONException e) {
            throw new IllegalStateException("seed.json", e);
        }
        tables = new HashMap<String, LinkedHashMap<String, HashMap<String, Object>>>();
        for (Object o : (List<?>) seed.remove("nurses")) {
            HashMap<String, Object> nurse = (HashMap<String, Object>) o;
            nurse.put("objectId", nurse.remove("id"));
            table("Nurse").put((String) nurse.get("objectId"), nurse);
        }
        config = seed;
        smsCodes.clear();
        sessionUserId = null;
        installationId = newId();
        modCount++;
    }

    private static String readSeed() {
        InputStream in = Server.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json is not on the classpath");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    private static Object toJava(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            HashMap<String, Object> m = new HashMap<String, Object>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, toJava(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            ArrayList<Object> l = new ArrayList<Object>();
            for (int i = 0; i < a.length(); i++) {
                l.add(toJava(a.get(i)));
            }
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    private static LinkedHashMap<String, HashMap<String, Object>> table(String name) {
        LinkedHashMap<String, HashMap<String, Object>> t = tables.get(name);
        if (t == null) {
            t = new LinkedHashMap<String, HashMap<String, Object>>();
            tables.put(name, t);
        }
        return t;
    }

    private static HashMap<String, Object> newRecord(String table, String id) {
        HashMap<String, Object> r = new HashMap<String, Object>();
        r.put("objectId", id != null ? id : newId());
        r.put("createdAt", new Date());
        r.put("updatedAt", new Date());
        table(table).put((String) r.get("objectId"), r);
        modCount++;
        return r;
    }

    private static void touch(HashMap<String, Object> r) {
        r.put("updatedAt", new Date());
        modCount++;
    }

    private static String newId() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ storage for the SDK classes

    public static synchronized int modCount() {
        return modCount;
    }

    public static synchronized String sessionUserId() {
        store();
        return sessionUserId;
    }

    public static synchronized String installationId() {
        store();
        return installationId;
    }

    public static synchronized void logOut() {
        sessionUserId = null;
        modCount++;
    }

    public static HashMap<String, Object> pointer(String className, String objectId) {
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("__type", "Pointer");
        p.put("className", className);
        p.put("objectId", objectId);
        return p;
    }

    /** The class a stored pointer names, or null when the value is no pointer. */
    public static String pointerClass(Object v) {
        if (v instanceof Map && "Pointer".equals(((Map<?, ?>) v).get("__type"))) {
            return (String) ((Map<?, ?>) v).get("className");
        }
        return null;
    }

    public static String pointerId(Object v) {
        return pointerClass(v) != null ? (String) ((Map<?, ?>) v).get("objectId") : null;
    }

    public static synchronized HashMap<String, Object> fetch(String className, String objectId) throws AVException {
        store();
        HashMap<String, Object> r = objectId == null ? null : table(className).get(objectId);
        if (r == null) {
            throw new AVException(101, "对象不存在");
        }
        return copyOut(className, r);
    }

    /**
     * Returns every record of the class with no cap, where a LeanCloud query returns at most 100
     * results unless a limit is set.
     */
    public static synchronized ArrayList<HashMap<String, Object>> find(String className) {
        store();
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> r : table(className).values()) {
            list.add(copyOut(className, r));
        }
        return list;
    }

    /** Saves the changed keys of an object (creating it when new) and returns the stored record. */
    public static synchronized HashMap<String, Object> save(String className, String objectId,
            Map<String, Object> changes) throws AVException {
        store();
        if (className == null) {
            throw new AVException(104, "缺少类名");
        }
        HashMap<String, Object> r = objectId == null ? null : table(className).get(objectId);
        if ("_User".equals(className)) {
            saveUser(r, changes);
        } else {
            if (r == null) {
                r = newRecord(className, objectId);
            }
            for (Map.Entry<String, Object> e : changes.entrySet()) {
                if (!isSystemKey(e.getKey())) {
                    r.put(e.getKey(), e.getValue());
                }
            }
            touch(r);
        }
        return copyOut(className, r);
    }

    private static boolean isSystemKey(String key) {
        return "objectId".equals(key) || "createdAt".equals(key) || "updatedAt".equals(key);
    }

    private static HashMap<String, Object> copyOut(String className, HashMap<String, Object> r) {
        HashMap<String, Object> c = new HashMap<String, Object>(r);
        if ("_User".equals(className)) {
            c.remove("password");
            c.remove("authData");
        }
        return c;
    }

    private static void saveUser(HashMap<String, Object> u, Map<String, Object> changes) throws AVException {
        if (u == null || !u.get("objectId").equals(sessionUserId)) {
            throw new AVException(206, "请先登录");
        }
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if ("username".equals(k)) {
                if (v == null || v.toString().isEmpty()) {
                    throw new AVException(200, "用户名不能为空");
                }
                if (other("username", v, u) != null) {
                    throw new AVException(202, "用户名已被占用");
                }
            } else if ("mobilePhoneNumber".equals(k) && v != null && !v.equals(u.get(k))) {
                if (other(k, v, u) != null) {
                    throw new AVException(214, "该手机号已被其他用户使用");
                }
            } else if ("email".equals(k) && v != null && !v.equals(u.get(k)) && other(k, v, u) != null) {
                throw new AVException(203, "该邮箱已被其他用户使用");
            }
        }
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (isSystemKey(k) || "password".equals(k) || "authData".equals(k)
                    || "mobilePhoneVerified".equals(k) || "emailVerified".equals(k)) {
                continue;
            }
            boolean changed = v == null ? u.get(k) != null : !v.equals(u.get(k));
            u.put(k, v);
            if (changed && "mobilePhoneNumber".equals(k)) {
                u.put("mobilePhoneVerified", false);
                if (v != null) {
                    issueSms((String) v, "绑定手机");
                }
            } else if (changed && "email".equals(k)) {
                u.put("emailVerified", false);
                if (v != null) {
                    Log.i(TAG, "邮件发送至 " + v + "：请点击链接验证您的邮箱");
                }
            }
        }
        touch(u);
    }

    /** Another user whose key holds that value, or null. */
    private static HashMap<String, Object> other(String key, Object value, HashMap<String, Object> self) {
        for (HashMap<String, Object> u : table("_User").values()) {
            if (u != self && value != null && value.equals(u.get(key))) {
                return u;
            }
        }
        return null;
    }

    private static HashMap<String, Object> userBy(String key, Object value) {
        return value == null || value.toString().isEmpty() ? null : other(key, value, null);
    }

    public static synchronized HashMap<String, Object> saveFile(String name, byte[] bytes) throws AVException {
        store();
        File dir = context != null ? new File(context.getFilesDir(), "avfiles")
                : new File(System.getProperty("java.io.tmpdir"), "avfiles");
        String id = newId();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        File file = new File(dir, id + (dot >= 0 ? name.substring(dot) : ""));
        try {
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
        } catch (IOException e) {
            throw new AVException(602, "文件保存失败");
        }
        HashMap<String, Object> r = newRecord("_File", id);
        r.put("name", name);
        r.put("size", bytes.length);
        r.put("url", "file://" + file.getAbsolutePath());
        return copyOut("_File", r);
    }

    // ------------------------------------------------------------------ users and SMS codes

    /** Logs in by "username" or "mobilePhoneNumber" and a password. */
    public static synchronized HashMap<String, Object> logIn(String key, String value, String password)
            throws AVException {
        store();
        HashMap<String, Object> u = userBy(key, value);
        if (u == null) {
            throw new AVException(211, "Could not find user.");
        }
        if (password == null || !password.equals(u.get("password"))) {
            throw new AVException(210, "The username and password mismatch.");
        }
        sessionUserId = (String) u.get("objectId");
        modCount++;
        return copyOut("_User", u);
    }

    /** Logs in the user holding that platform's auth data, creating one when nobody holds it. */
    @SuppressWarnings("unchecked")
    public static synchronized HashMap<String, Object> logInWithAuthData(String platform,
            HashMap<String, Object> authData) throws AVException {
        store();
        HashMap<String, Object> u = userWithAuth(platform, (String) authData.get("uid"));
        if (u == null) {
            u = newUser(platform + "_" + newId().substring(0, 8));
            u.put("authData", new HashMap<String, Object>());
        }
        ((HashMap<String, Object>) u.get("authData")).put(platform, authData);
        sessionUserId = (String) u.get("objectId");
        touch(u);
        return copyOut("_User", u);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void associateAuthData(String userId, String platform,
            HashMap<String, Object> authData) throws AVException {
        HashMap<String, Object> u = currentUser();
        if (!u.get("objectId").equals(userId)) {
            throw new AVException(206, "请先登录");
        }
        HashMap<String, Object> holder = userWithAuth(platform, (String) authData.get("uid"));
        if (holder != null && holder != u) {
            throw new AVException(137, "该账号已绑定其他用户");
        }
        if (!(u.get("authData") instanceof HashMap)) {
            u.put("authData", new HashMap<String, Object>());
        }
        ((HashMap<String, Object>) u.get("authData")).put(platform, authData);
        touch(u);
    }

    private static HashMap<String, Object> userWithAuth(String platform, String uid) {
        for (HashMap<String, Object> u : table("_User").values()) {
            Object auth = u.get("authData") instanceof Map ? ((Map<?, ?>) u.get("authData")).get(platform) : null;
            if (uid != null && auth instanceof Map && uid.equals(((Map<?, ?>) auth).get("uid"))) {
                return u;
            }
        }
        return null;
    }

    private static HashMap<String, Object> newUser(String username) {
        HashMap<String, Object> u = newRecord("_User", null);
        u.put("username", username);
        u.put("mobilePhoneVerified", false);
        u.put("emailVerified", false);
        u.put("notifyEnabled", true);
        return u;
    }

    private static HashMap<String, Object> currentUser() throws AVException {
        store();
        HashMap<String, Object> u = sessionUserId == null ? null : table("_User").get(sessionUserId);
        if (u == null) {
            throw new AVException(206, "请先登录");
        }
        return u;
    }

    /**
     * The code is only written to the log, not sent as an SMS, and it never expires: it stays
     * valid until taken or replaced by the next code for that phone, where LeanCloud's codes
     * expire.
     */
    private static String issueSms(String phone, String purpose) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        Log.i("SMS", "发送至 " + phone + "：【护工之家】您的" + purpose + "验证码是" + code + "，请勿告诉他人。");
        return code;
    }

    private static boolean takeSms(String phone, String code) {
        if (phone != null && code != null && code.equals(smsCodes.get(phone))) {
            smsCodes.remove(phone);
            return true;
        }
        return false;
    }

    /** The phone number whose pending code this is, or null. */
    private static String phoneOfCode(String code) {
        for (Map.Entry<String, String> e : smsCodes.entrySet()) {
            if (e.getValue().equals(code)) {
                return e.getKey();
            }
        }
        return null;
    }

    public static synchronized void verifySmsCode(String phone, String code) throws AVException {
        store();
        if (!takeSms(phone, code)) {
            throw new AVException(603, "验证码错误或已过期");
        }
    }

    public static synchronized void requestMobilePhoneVerify(String phone) throws AVException {
        store();
        HashMap<String, Object> u = userBy("mobilePhoneNumber", phone);
        if (u == null) {
            throw new AVException(213, "该手机号没有对应的用户");
        }
        if (Boolean.TRUE.equals(u.get("mobilePhoneVerified"))) {
            throw new AVException(215, "该手机号已经验证过了");
        }
        issueSms(phone, "绑定手机");
    }

    public static synchronized void verifyMobilePhone(String code) throws AVException {
        store();
        String phone = phoneOfCode(code);
        HashMap<String, Object> u = userBy("mobilePhoneNumber", phone);
        if (u == null || !takeSms(phone, code)) {
            throw new AVException(603, "验证码错误或已过期");
        }
        u.put("mobilePhoneVerified", true);
        touch(u);
    }

    public static synchronized void requestPasswordResetBySms(String phone) throws AVException {
        store();
        HashMap<String, Object> u = userBy("mobilePhoneNumber", phone);
        if (u == null || !Boolean.TRUE.equals(u.get("mobilePhoneVerified"))) {
            throw new AVException(213, "该手机号没有验证过，不能用来找回密码");
        }
        issueSms(phone, "重置密码");
    }

    public static synchronized void resetPasswordBySms(String code, String password) throws AVException {
        store();
        String phone = phoneOfCode(code);
        HashMap<String, Object> u = userBy("mobilePhoneNumber", phone);
        if (u == null || !takeSms(phone, code)) {
            throw new AVException(603, "验证码错误或已过期");
        }
        u.put("password", password);
        touch(u);
    }

    public static synchronized void requestPasswordResetByEmail(String email) throws AVException {
        store();
        if (userBy("email", email) == null) {
            throw new AVException(205, "该邮箱没有对应的用户");
        }
        // LeanCloud mails a password-reset link here; this stub only logs the message and sends
        // nothing.
        Log.i(TAG, "邮件发送至 " + email + "：请点击链接重置您的密码");
    }

    public static synchronized void updatePassword(String userId, String oldPassword, String password)
            throws AVException {
        HashMap<String, Object> u = currentUser();
        if (!u.get("objectId").equals(userId)) {
            throw new AVException(206, "请先登录");
        }
        if (oldPassword == null || !oldPassword.equals(u.get("password"))) {
            throw new AVException(210, "原密码错误");
        }
        u.put("password", password);
        touch(u);
    }

    // ------------------------------------------------------------------ cloud functions

    public static synchronized Object call(String name, Map<String, ?> p) throws AVException {
        store();
        switch (name) {
            case "getOpenedCity": return openedCities();
            case "getDistrictByCity": return districts(s(p, "cityId"));
            case "getCityName": return cityName(s(p, "id"), i(p, "style", 1));
            case "getHospitalListByCity": return hospitals(s(p, "cityId"));
            case "getFeeUnitByCity": return fees(s(p, "cityId"));
            case "getSysParams": return sysParams();
            case "getCalendar": return calendar(i(p, "weekCount", SCHEDULE_WEEKS));
            case "getValidPayMethod": return copyList(config.get("payMethods"));
            case "getPageUrls": return new HashMap<String, Object>((Map<String, Object>) config.get("pageUrls"));
            case "getNewestVersion": return new HashMap<String, Object>((Map<String, Object>) config.get("version"));
            case "getNurseListByLocation": return nurseList(p, i(p, "nurseType", 0));
            case "getOneNurseListByLocation": return nurseList(p, 1);
            case "getNurseBySearch": return searchNurses(p);
            case "getSuggestNurse": return suggestNurses(s(p, "nursename"), i(p, "type", 0));
            case "getNurseById": return nurseRow(nurse(s(p, "nurseId")), favourites(), true);
            case "getNurseScheduleList": return schedule(nurse(s(p, "nurseId")));
            case "faveNurse": return fave(s(p, "nurseId"), p.get("nurseType"));
            case "unfaveNurse": return unfave(s(p, "nurseId"));
            case "getFavedNurses": return favedNurses(i(p, "nurseType", 0));
            case "getProcodeFee": return procodeFee(s(p, "procode"), i(p, "orderFee", 0));
            case "newOrder": return newOrder(p);
            case "getOrderListByUser": return orderList(i(p, "topage", 1), i(p, "pagesize", 10));
            case "getOrderListCount": return paidTotal();
            case "getOrderById": return orderDetail(order(s(p, "orderId")));
            case "cancelOrder": return cancelOrder(order(s(p, "orderId")));
            case "cancelOrderDetail": return cancelOrderDetail(s(p, "orderDetailId"));
            case "getAlipayParams": return alipayParams(order(s(p, "orderNo")), s(p, "orderItemName"));
            case "getWXPayParams": return wxPayParams(order(s(p, "orderNo")));
            case "confirmOrder": return confirmOrder(order(s(p, "orderId")));
            case "getEvaluateListByOrderId": return evaluateList(order(s(p, "orderId")));
            case "evaluateNurse": return evaluate(s(p, "dutyId"), s(p, "nurseId"), i(p, "score", 0), s(p, "remark"));
            case "isMobileExist": return userBy("mobilePhoneNumber", s(p, "mobile")) != null;
            case "sendSmsCode": return sendSmsCode(s(p, "mobile"));
            case "verifySmsCode": verifySmsCode(s(p, "mobile"), s(p, "smsCode")); return "验证成功";
            case "signUpOrlogInWithMobilePhone": return signUpOrLogIn(p);
            case "updatePassword": return setPassword(s(p, "password"));
            case "checkUserInfo": return checkUserInfo();
            case "identifyUser": return identify(s(p, "IdCard"), s(p, "realName"));
            case "verifyUserEmail": return verifyEmail();
            case "uploadUserAvatar": return uploadAvatar(s(p, "avFileId"));
            case "getUserAddress": return addresses();
            case "addUserAddress": return saveAddress(null, p);
            case "updateUserAddress": return saveAddress(s(p, "addressId"), p);
            case "checkSnsBindStatus": return userWithAuth(s(p, "platform"), s(p, "id")) != null;
            case "stopPushNotification": return stopPush();
            default: throw new AVException(141, "云函数不存在：" + name);
        }
    }

    // ---- places and fees

    @SuppressWarnings("unchecked")
    private static List<HashMap<String, Object>> cities() {
        return (List<HashMap<String, Object>>) (List<?>) config.get("cities");
    }

    private static HashMap<String, Object> city(String id) {
        if (id == null || id.length() < 4) {
            return null;
        }
        for (HashMap<String, Object> c : cities()) {
            if (((String) c.get("cityId")).startsWith(id.substring(0, 4))) {
                return c;
            }
        }
        return null;
    }

    private static ArrayList<HashMap<String, Object>> openedCities() {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> c : cities()) {
            list.add(map("cityId", c.get("cityId"), "cityName", c.get("cityName")));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<HashMap<String, Object>> districts(String cityId) {
        HashMap<String, Object> c = city(cityId);
        return c == null ? new ArrayList<HashMap<String, Object>>() : copyList(c.get("districts"));
    }

    private static String districtName(String id) {
        for (HashMap<String, Object> d : districts(id)) {
            if (d.get("districtId").equals(id)) {
                return (String) d.get("districtName");
            }
        }
        return "";
    }

    private static String cityName(String id, int style) throws AVException {
        HashMap<String, Object> c = city(id);
        if (c == null) {
            throw new AVException(141, "该城市暂未开通服务");
        }
        String province = (String) ((Map<?, ?>) config.get("province")).get("name");
        return style == 2 ? province + c.get("cityName") : (String) c.get("cityName");
    }

    @SuppressWarnings("unchecked")
    private static List<HashMap<String, Object>> allHospitals() {
        return (List<HashMap<String, Object>>) (List<?>) config.get("hospitals");
    }

    private static ArrayList<HashMap<String, Object>> hospitals(String cityId) {
        HashMap<String, Object> c = city(cityId);
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> h : allHospitals()) {
            if (c != null && c.get("cityId").equals(h.get("cityId"))) {
                list.add(map("id", h.get("id"), "alias", h.get("alias")));
            }
        }
        return list;
    }

    private static String hospitalName(String id) {
        for (HashMap<String, Object> h : allHospitals()) {
            if (h.get("id").equals(id)) {
                return (String) h.get("alias");
            }
        }
        return "";
    }

    private static HashMap<String, Object> fees(String cityId) {
        HashMap<String, Object> c = city(cityId);
        Map<?, ?> f = c == null ? null : (Map<?, ?>) ((Map<?, ?>) config.get("fees")).get(c.get("cityId"));
        return map("lv", f == null ? new ArrayList<Object>() : copyList(f.get("lv")),
                "sv", f == null ? new ArrayList<Object>() : copyList(f.get("sv")));
    }

    /** The name of a service level in a city's fee list (home care 1..5, bedside 11..13). */
    private static String levelName(String cityId, int level) {
        HashMap<String, Object> f = fees(city(cityId) != null ? cityId : (String) sysConfig().get("feeCityId"));
        for (String key : new String[] {"lv", "sv"}) {
            for (Object o : (List<?>) f.get(key)) {
                if (num(((Map<?, ?>) o).get("level")) == level) {
                    return (String) ((Map<?, ?>) o).get("des");
                }
            }
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> sysConfig() {
        return (HashMap<String, Object>) config.get("sysParams");
    }

    private static HashMap<String, Object> sysParams() {
        HashMap<String, Object> p = new HashMap<String, Object>(sysConfig());
        p.put("lv", fees((String) p.remove("feeCityId")).get("lv"));
        return p;
    }

    /** Weeks from today: the first up to its Sunday, then Monday to Sunday; local midnights. */
    private static ArrayList<Date[]> weeks(int count) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        ArrayList<Date[]> list = new ArrayList<Date[]>();
        for (int w = 0; w < count; w++) {
            Date start = cal.getTime();
            while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            list.add(new Date[] {start, cal.getTime()});
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return list;
    }

    private static HashMap<String, Object> calendar(int weekCount) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        int n = 0;
        for (Date[] w : weeks(weekCount)) {
            n++;
            list.add(map("start", iso(w[0]), "end", iso(w[1]), "days", days(w[0], w[1]) + 1,
                    "name", "第" + n + "周", "week", n));
        }
        return map("calendar", list);
    }

    // ---- carers

    private static HashMap<String, Object> nurse(String id) throws AVException {
        HashMap<String, Object> n = id == null ? null : table("Nurse").get(id);
        if (n == null) {
            throw new AVException(141, "护工不存在");
        }
        return n;
    }

    /** The current user's favourite carer ids; empty when nobody is logged in. */
    private static Set<String> favourites() {
        Set<String> ids = new HashSet<String>();
        for (HashMap<String, Object> f : table("Favourite").values()) {
            if (f.get("user").equals(sessionUserId)) {
                ids.add((String) f.get("nurseId"));
            }
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static List<String> hospitalIds(HashMap<String, Object> n) {
        return (List<String>) (List<?>) n.get("hospitalIds");
    }

    private static HashMap<String, Object> nurseRow(HashMap<String, Object> n, Set<String> favs, boolean full) {
        String location = (String) n.get("location");
        HashMap<String, Object> c = city(location);
        StringBuilder names = new StringBuilder();
        for (String h : hospitalIds(n)) {
            names.append(names.length() > 0 ? "," : "").append(hospitalName(h));
        }
        Date birthday = date((String) n.get("birthday"), "yyyy-MM-dd");
        HashMap<String, Object> r = map("id", n.get("objectId"), "trueName", n.get("trueName"),
                "birthday", iso(birthday), "age", age(birthday), "idCard", n.get("idCard"),
                "serviceLevel", num(n.get("serviceLevel")), "levelName", levelName(location, num(n.get("serviceLevel"))),
                "workYear", num(n.get("workYear")), "evaluateScore", num(n.get("evaluateScore")),
                "avatar", config.get("avatarBase") + "" + n.get("objectId") + ".png",
                "gender", num(n.get("gender")) == 1 ? "男" : "女", "fav", favs.contains(n.get("objectId")) ? 1 : 0,
                "locationName", (c == null ? "" : c.get("cityName")) + districtName(location),
                "street", n.get("street"), "hospitalNames", names.toString(),
                "hospitalIds", join(hospitalIds(n)), "nurseType", num(n.get("nurseType")));
        if (full) {
            r.put("location", location);
            r.put("locationString", ((Map<?, ?>) config.get("province")).get("name") + "" + r.get("locationName"));
            r.put("skills", join((List<?>) n.get("skills")));
            for (String k : new String[] {"birthPlace", "nation", "introduce", "bankName", "bankNo", "AuthenticateList"}) {
                r.put(k, n.get(k));
            }
            for (String k : new String[] {"biyeScore", "xueli", "certResult"}) {
                r.put(k, num(n.get(k)));
            }
        }
        return r;
    }

    private static HashMap<String, Object> nurseList(Map<String, ?> p, int type) {
        String cityId = s(p, "cityId");
        String districtId = s(p, "districtId");
        String hospitalId = s(p, "hospitalId");
        Set<String> favs = favourites();
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> n : table("Nurse").values()) {
            String location = (String) n.get("location");
            if (num(n.get("nurseType")) == type
                    && (empty(cityId) || city(cityId) != null && city(cityId) == city(location))
                    && (empty(districtId) || districtId.equals(location))
                    && (empty(hospitalId) || hospitalIds(n).contains(hospitalId))
                    && (p.get("gender") == null || i(p, "gender", 0) == num(n.get("gender")))
                    && (p.get("serviceLevel") == null || i(p, "serviceLevel", 0) == num(n.get("serviceLevel")))) {
                rows.add(nurseRow(n, favs, false));
            }
        }
        return page(rows, i(p, "toPageNumber", 1), i(p, "pagesize", 10));
    }

    private static ArrayList<HashMap<String, Object>> nursesNamed(String text, int type) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> n : table("Nurse").values()) {
            if (num(n.get("nurseType")) == type && text != null && ((String) n.get("trueName")).contains(text.trim())) {
                list.add(n);
            }
        }
        return list;
    }

    private static HashMap<String, Object> searchNurses(Map<String, ?> p) {
        Set<String> favs = favourites();
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> n : nursesNamed(s(p, "nursename"), i(p, "type", 0))) {
            rows.add(nurseRow(n, favs, false));
        }
        return page(rows, i(p, "toPageNumber", 1), i(p, "pageSize", 10));
    }

    private static ArrayList<HashMap<String, Object>> suggestNurses(String text, int type) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> n : nursesNamed(text, type)) {
            list.add(map("name", n.get("trueName"), "id", n.get("objectId")));
        }
        return list;
    }

    private static HashMap<String, Object> schedule(HashMap<String, Object> nurse) {
        ArrayList<HashMap<String, Object>> shifts = new ArrayList<HashMap<String, Object>>();
        int n = 0;
        for (Date[] w : weeks(SCHEDULE_WEEKS)) {
            n++;
            shifts.add(map("isAvailable", isFree((String) nurse.get("objectId"), w[0], w[1], null),
                    "days", days(w[0], w[1]) + 1, "name", "第" + n + "周", "week", n,
                    "start", format(w[0], "yyyy-MM-dd"), "end", format(w[1], "yyyy-MM-dd")));
        }
        HashMap<String, Object> r = map("shifts", shifts);
        for (String k : new String[] {"daymin", "daymax", "nightmin", "nightmax"}) {
            r.put(k, sysConfig().get(k));
        }
        return r;
    }

    /** True when no open order line holds the carer on any day from first to last (inclusive). */
    private static boolean isFree(String nurseId, Date first, Date last, HashMap<String, Object> except) {
        for (HashMap<String, Object> line : table("OrderDetail").values()) {
            if (line != except && nurseId.equals(line.get("nurseId")) && num(line.get("status")) == 0
                    && isOpen(table("Order").get(line.get("order")))
                    && !((Date) line.get("startDate")).after(last) && !lastDay(line).before(first)) {
                return false;
            }
        }
        return true;
    }

    /** A line's last day of service: bedside lines end the day before their end date. */
    private static Date lastDay(HashMap<String, Object> line) {
        Date end = (Date) line.get("endDate");
        return num(line.get("nurseType")) == 1 ? new Date(end.getTime() - DAY) : end;
    }

    private static String fave(String nurseId, Object type) throws AVException {
        HashMap<String, Object> u = currentUser();
        HashMap<String, Object> n = nurse(nurseId);
        if (!favourites().contains(nurseId)) {
            HashMap<String, Object> f = newRecord("Favourite", null);
            f.put("user", u.get("objectId"));
            f.put("nurseId", nurseId);
            f.put("nurseType", type instanceof Number ? ((Number) type).intValue() : num(n.get("nurseType")));
        }
        return "收藏成功";
    }

    private static String unfave(String nurseId) throws AVException {
        currentUser();
        for (Iterator<HashMap<String, Object>> it = table("Favourite").values().iterator(); it.hasNext(); ) {
            HashMap<String, Object> f = it.next();
            if (f.get("user").equals(sessionUserId) && f.get("nurseId").equals(nurseId)) {
                it.remove();
                modCount++;
            }
        }
        return "已取消收藏";
    }

    private static ArrayList<HashMap<String, Object>> favedNurses(int type) throws AVException {
        currentUser();
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> f : table("Favourite").values()) {
            HashMap<String, Object> n = table("Nurse").get(f.get("nurseId"));
            if (f.get("user").equals(sessionUserId) && num(f.get("nurseType")) == type && n != null) {
                HashMap<String, Object> r = nurseRow(n, favourites(), true);
                r.put("nurseId", r.get("id"));
                r.put("name", r.get("trueName"));
                list.add(r);
            }
        }
        return list;
    }

    // ---- orders

    private static Integer procodeFee(String code, int orderFee) throws AVException {
        for (Object o : (List<?>) config.get("proCodes")) {
            Map<?, ?> c = (Map<?, ?>) o;
            if (c.get("code").equals(code)) {
                if (orderFee < num(c.get("minFee"))) {
                    throw new AVException(141, "订单满" + c.get("minFee") + "元才能使用该优惠码");
                }
                return Math.min(num(c.get("discount")), orderFee);
            }
        }
        throw new AVException(141, "优惠码无效");
    }

    private static HashMap<String, Object> newOrder(Map<String, ?> p) throws AVException {
        HashMap<String, Object> u = currentUser();
        int type = i(p, "orderType", 0);
        List<?> detail;
        try {
            Object d = p.get("detail");
            detail = d instanceof List ? (List<?>) d : d == null ? null : (List<?>) toJava(d);
        } catch (JSONException e) {
            detail = null;
        }
        if (detail == null || detail.isEmpty()) {
            throw new AVException(141, "订单中没有服务");
        }
        ArrayList<HashMap<String, Object>> lines = new ArrayList<HashMap<String, Object>>();
        int feeOrigin = 0;
        for (Object o : detail) {
            Map<String, ?> d = o instanceof JSONObject ? jsonMap(o) : (Map<String, ?>) o;
            Date start = date(s(d, "startDate"), "yyyy/MM/dd");
            Date end = date(s(d, "endDate"), "yyyy/MM/dd");
            if (start == null || end == null || end.before(start)) {
                throw new AVException(141, "服务日期不正确");
            }
            int fee = (int) Math.round(Double.parseDouble(s(d, "fee") == null ? "0" : s(d, "fee")));
            int startTime = i(d, "startTime", 0);
            int endTime = i(d, "endTime", 0);
            HashMap<String, Object> line = map("nurseId", empty(s(d, "nurseId")) ? null : s(d, "nurseId"), "nurseDistrictId", s(d, "nurseDistrictId"),
                    "nurseHospitalsId", s(d, "nurseHospitalsId"), "startDate", start, "endDate", end,
                    "startTime", startTime, "endTime", endTime, "serviceLevel", i(d, "serviceLevel", 0),
                    "feeUnit", fee, "status", 0, "nurseType", type, "reviewType", 0, "score", 0, "remark", "");
            if (line.get("nurseId") != null) {
                HashMap<String, Object> n = nurse((String) line.get("nurseId"));
                if (!isFree((String) n.get("objectId"), start, lastDay(line), null)) {
                    throw new AVException(141, "护工" + n.get("trueName") + "在所选时间已有预约");
                }
            }
            int days = days(start, end) + (type == 1 ? 0 : 1);
            feeOrigin += type == 1 ? days * fee : days * (endTime - startTime) * fee;
            lines.add(line);
        }
        String proCode = s(p, "proCode");
        int discount = empty(proCode) ? 0 : procodeFee(proCode, feeOrigin);
        HashMap<String, Object> order = newRecord("Order", null);
        order.putAll(map("user", u.get("objectId"), "orderType", type, "remarks", s(p, "remarks"),
                "proCode", proCode, "districtId", s(p, "districtId"), "contactName", s(p, "addrPeople"),
                "street", s(p, "addrStreet"), "contactPhone", s(p, "addrPhone"),
                "emergePhone", s(p, "addrEmergePhone"), "feeOrigin", feeOrigin, "discount", discount,
                "fee", feeOrigin - discount, "orderStatus", 1, "status", 0));
        for (HashMap<String, Object> line : lines) {
            HashMap<String, Object> r = newRecord("OrderDetail", null);
            r.putAll(line);
            r.put("order", order.get("objectId"));
        }
        return map("orderId", order.get("objectId"), "fee", order.get("fee"));
    }

    private static HashMap<String, Object> order(String id) throws AVException {
        HashMap<String, Object> u = currentUser();
        HashMap<String, Object> o = id == null ? null : table("Order").get(id);
        if (o == null || !u.get("objectId").equals(o.get("user"))) {
            throw new AVException(141, "订单不存在");
        }
        return o;
    }

    private static ArrayList<HashMap<String, Object>> linesOf(HashMap<String, Object> order) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> line : table("OrderDetail").values()) {
            if (order.get("objectId").equals(line.get("order"))) {
                list.add(line);
            }
        }
        return list;
    }

    private static boolean isOpen(HashMap<String, Object> order) {
        int s = order == null ? 0 : num(order.get("orderStatus"));
        return s == 1 || s == 3 || s == 10 || s == 4;
    }

    private static String stateName(int orderStatus) {
        switch (orderStatus) {
            case 1: return "待付款";
            case 2: return "已取消";
            case 3: return "已付款";
            case 4: return "服务中";
            case 5: case 8: case 9: return "已完成";
            case 6: return "已关闭";
            case 7: return "已退款";
            case 10: return "已分配护工";
            default: return "";
        }
    }

    private static String orderTypeName(HashMap<String, Object> order) {
        return num(order.get("orderType")) == 1 ? "床边陪护" : "居家养老";
    }

    private static HashMap<String, Object> orderList(int pageNo, int size) throws AVException {
        HashMap<String, Object> u = currentUser();
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> o : table("Order").values()) {
            if (u.get("objectId").equals(o.get("user"))) {
                rows.add(map("id", o.get("objectId"), "fee", o.get("fee"), "orderStatus", o.get("orderStatus"),
                        "orderString", stateName(num(o.get("orderStatus"))), "orderType", orderTypeName(o),
                        "status", o.get("status"), "createdAt", iso((Date) o.get("createdAt"))));
            }
        }
        Collections.reverse(rows);
        return page(rows, pageNo, size);
    }

    private static Integer paidTotal() throws AVException {
        HashMap<String, Object> u = currentUser();
        int total = 0;
        for (HashMap<String, Object> o : table("Order").values()) {
            if (u.get("objectId").equals(o.get("user")) && num(o.get("status")) == 1) {
                total += num(o.get("fee"));
            }
        }
        return total;
    }

    private static HashMap<String, Object> orderDetail(HashMap<String, Object> o) {
        ArrayList<HashMap<String, Object>> details = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> line : linesOf(o)) {
            HashMap<String, Object> n = line.get("nurseId") == null ? null : table("Nurse").get(line.get("nurseId"));
            int type = num(line.get("nurseType"));
            details.add(map("id", line.get("objectId"), "nurseId", line.get("nurseId"),
                    "workType", type == 1 ? "全天" : num(line.get("startTime")) >= num(sysConfig().get("nightmin")) ? "夜班" : "白班",
                    "orderType", n == null ? "直接预约" : "点名预约",
                    "startTime", line.get("startTime"), "endTime", line.get("endTime"),
                    "startDate", iso((Date) line.get("startDate")), "endDate", iso((Date) line.get("endDate")),
                    "serviceLevel", line.get("serviceLevel"),
                    "levelName", levelName((String) line.get("nurseDistrictId"), num(line.get("serviceLevel"))),
                    "trueName", n == null ? null : n.get("trueName"), "feeUnit", line.get("feeUnit"),
                    "status", line.get("status")));
        }
        return map("id", o.get("objectId"), "orderType", orderTypeName(o), "status", o.get("status"),
                "orderStatus", o.get("orderStatus"), "orderString", stateName(num(o.get("orderStatus"))),
                "discount", o.get("discount"), "fee", o.get("fee"), "feeOrigin", o.get("feeOrigin"),
                "createdAt", iso((Date) o.get("createdAt")), "contactName", o.get("contactName"),
                "street", o.get("street"), "contactPhone", o.get("contactPhone"), "remarks", o.get("remarks"),
                "proCode", o.get("proCode"), "details", details);
    }

    /** Closes an order: an unpaid one is cancelled, a paid one refunded; its open lines end. */
    private static void close(HashMap<String, Object> o) {
        boolean paid = num(o.get("status")) == 1;
        for (HashMap<String, Object> line : linesOf(o)) {
            line.put("status", 1);
        }
        setOrderState(o, paid ? 7 : 2, paid ? 3 : 2);
    }

    private static String cancelOrder(HashMap<String, Object> o) throws AVException {
        int state = num(o.get("orderStatus"));
        if (state == 4) {
            throw new AVException(141, "服务已经开始，请联系客服取消");
        }
        if (!isOpen(o)) {
            throw new AVException(141, "订单已结束，不能取消");
        }
        close(o);
        return "订单已取消";
    }

    private static String cancelOrderDetail(String lineId) throws AVException {
        HashMap<String, Object> line = lineId == null ? null : table("OrderDetail").get(lineId);
        HashMap<String, Object> o = order(line == null ? null : (String) line.get("order"));
        if (num(line.get("status")) != 0 || !isOpen(o)) {
            throw new AVException(141, "该服务已经取消或结束");
        }
        line.put("status", 1);
        touch(line);
        for (HashMap<String, Object> l : linesOf(o)) {
            if (num(l.get("status")) == 0) {
                return "已取消该项服务";
            }
        }
        close(o);
        return "已取消该项服务，订单已关闭";
    }

    private static String unpaid(HashMap<String, Object> o) throws AVException {
        if (num(o.get("orderStatus")) != 1) {
            throw new AVException(141, "订单已支付或已关闭");
        }
        return (String) o.get("objectId");
    }

    private static String alipayParams(HashMap<String, Object> o, String itemName) throws AVException {
        Map<?, ?> a = (Map<?, ?>) config.get("alipay");
        String info = "partner=\"" + a.get("partner") + "\"&seller_id=\"" + a.get("seller")
                + "\"&out_trade_no=\"" + unpaid(o) + "\"&subject=\"" + itemName + "\"&body=\"" + itemName
                + "\"&total_fee=\"" + String.format(Locale.US, "%.2f", (double) num(o.get("fee")))
                + "\"&notify_url=\"http://localhost/alipay/notify\"&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"15m\"";
        return info + "&sign=\"" + md5(info + a.get("key")) + "\"&sign_type=\"MD5\"";
    }

    private static HashMap<String, Object> wxPayParams(HashMap<String, Object> o) throws AVException {
        Map<?, ?> w = (Map<?, ?>) config.get("wxpay");
        HashMap<String, Object> r = map("appid", w.get("appid"), "partnerid", w.get("partnerid"),
                "prepayid", "wx" + unpaid(o), "package", "Sign=WXPay", "noncestr", newId(),
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String text = "appid=" + r.get("appid") + "&noncestr=" + r.get("noncestr") + "&package=" + r.get("package")
                + "&partnerid=" + r.get("partnerid") + "&prepayid=" + r.get("prepayid")
                + "&timestamp=" + r.get("timestamp") + "&key=" + w.get("key");
        r.put("sign", md5(text).toUpperCase(Locale.US));
        return r;
    }

    private static String confirmOrder(HashMap<String, Object> o) throws AVException {
        if (num(o.get("orderStatus")) == 1) {
            setOrderState(o, 3, 1);
            return "支付成功，订单已确认";
        }
        if (num(o.get("status")) == 1) {
            return "订单已支付";
        }
        throw new AVException(141, "订单已关闭");
    }

    private static ArrayList<HashMap<String, Object>> evaluateList(HashMap<String, Object> o) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> line : linesOf(o)) {
            HashMap<String, Object> n = line.get("nurseId") == null ? null : table("Nurse").get(line.get("nurseId"));
            if (n != null) {
                list.add(map("id", n.get("objectId"), "gid", line.get("objectId"),
                        "startDateReal", iso((Date) line.get("startDate")), "endDateReal", iso(lastDay(line)),
                        "trueName", n.get("trueName"), "avatar", config.get("avatarBase") + "" + n.get("objectId") + ".png",
                        "serviceLevel", n.get("serviceLevel"), "startTime", line.get("startTime"),
                        "endTime", line.get("endTime"), "score", line.get("score"), "remark", line.get("remark"),
                        "reviewType", line.get("reviewType")));
            }
        }
        return list;
    }

    private static String evaluate(String lineId, String nurseId, int score, String remark) throws AVException {
        HashMap<String, Object> line = lineId == null ? null : table("OrderDetail").get(lineId);
        order(line == null ? null : (String) line.get("order"));
        if (nurseId == null || !nurseId.equals(line.get("nurseId"))) {
            throw new AVException(141, "该护工没有为这项服务工作");
        }
        if (num(line.get("reviewType")) != 0) {
            throw new AVException(141, "您已经评价过了");
        }
        if (score < 1 || score > 5) {
            throw new AVException(141, "请选择1到5星");
        }
        line.putAll(map("score", score, "remark", remark == null ? "" : remark, "reviewType", 1));
        touch(line);
        HashMap<String, Object> n = nurse(nurseId);
        int count = num(n.get("evaluateCount"));
        n.put("evaluateScore", Math.round((num(n.get("evaluateScore")) * count + score * 20f) / (count + 1)));
        n.put("evaluateCount", count + 1);
        touch(n);
        return "评价成功";
    }

    private static HashMap<String, Object> findCarerFor(HashMap<String, Object> order, HashMap<String, Object> line) {
        HashMap<String, Object> match = null;
        for (HashMap<String, Object> n : table("Nurse").values()) {
            boolean place = num(order.get("orderType")) == 1
                    ? hospitalIds(n).contains(order.get("districtId"))
                    : city((String) line.get("nurseDistrictId")) != null
                            && city((String) line.get("nurseDistrictId")) == city((String) n.get("location"));
            if (num(n.get("nurseType")) == num(order.get("orderType")) && place
                    && isFree((String) n.get("objectId"), (Date) line.get("startDate"), lastDay(line), line)) {
                if (num(n.get("serviceLevel")) == num(line.get("serviceLevel"))) {
                    return n;
                }
                match = match == null ? n : match;
            }
        }
        return match;
    }

    private static void setOrderState(HashMap<String, Object> o, int orderStatus, int status) {
        o.put("orderStatus", orderStatus);
        o.put("status", status);
        touch(o);
        push((String) o.get("user"), "您的" + orderTypeName(o) + "订单" + o.get("objectId") + "状态已更新："
                + stateName(orderStatus), (String) o.get("objectId"));
    }

    /** Sends the push broadcast to the user's installations that have push on. */
    private static void push(String userId, String alert, String orderId) {
        for (HashMap<String, Object> inst : table("_Installation").values()) {
            boolean mine = false;
            for (Map.Entry<String, Object> e : inst.entrySet()) {
                mine |= userId.equals(pointerId(e.getValue()))
                        || e.getKey().toLowerCase(Locale.US).startsWith("user") && userId.equals(e.getValue());
            }
            if (!mine || !Boolean.TRUE.equals(inst.get("online"))) {
                continue;
            }
            Log.i(TAG, "推送至 " + inst.get("installationId") + "：" + alert);
            if (context != null) {
                Intent intent = new Intent(PUSH_ACTION);
                intent.setPackage(context.getPackageName());
                intent.putExtra("com.avos.avoscloud.Channel", "user_" + userId);
                intent.putExtra("com.avos.avoscloud.Data",
                        new JSONObject(map("action", PUSH_ACTION, "alert", alert, "orderId", orderId)).toString());
                context.sendBroadcast(intent);
            }
        }
    }

    // ---- account

    private static String sendSmsCode(String phone) throws AVException {
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new AVException(127, "手机号码格式不正确");
        }
        issueSms(phone, "");
        return "已发送";
    }

    private static String signUpOrLogIn(Map<String, ?> p) throws AVException {
        String phone = s(p, "mobilePhoneNumber");
        if (!takeSms(phone, s(p, "smsCode"))) {
            throw new AVException(603, "验证码错误或已过期");
        }
        HashMap<String, Object> u = userBy("mobilePhoneNumber", phone);
        if (u == null) {
            String username = empty(s(p, "username")) ? phone : s(p, "username");
            if (userBy("username", username) != null) {
                throw new AVException(202, "用户名已被占用");
            }
            u = newUser(username);
            u.put("mobilePhoneNumber", phone);
            u.put("mobilePhoneVerified", true);
            u.put("password", s(p, "password"));
            if (!empty(s(p, "email"))) {
                u.put("email", s(p, "email"));
            }
            u.put("profileUser", pointer("CustomerProfile", (String) newRecord("CustomerProfile", null).get("objectId")));
        }
        sessionUserId = (String) u.get("objectId");
        touch(u);
        return sessionUserId;
    }

    private static String setPassword(String password) throws AVException {
        if (empty(password)) {
            throw new AVException(141, "密码不能为空");
        }
        HashMap<String, Object> u = currentUser();
        u.put("password", password);
        touch(u);
        return "密码修改成功";
    }

    /** The current user's profile record, created when missing. */
    private static HashMap<String, Object> profile() throws AVException {
        HashMap<String, Object> u = currentUser();
        HashMap<String, Object> prof = table("CustomerProfile").get(pointerId(u.get("profileUser")));
        if (prof == null) {
            prof = newRecord("CustomerProfile", null);
            u.put("profileUser", pointer("CustomerProfile", (String) prof.get("objectId")));
            touch(u);
        }
        return prof;
    }

    private static HashMap<String, Object> checkUserInfo() throws AVException {
        HashMap<String, Object> u = currentUser();
        return map("email", Boolean.TRUE.equals(u.get("emailVerified")), "identify", !empty((String) profile().get("IdCard")),
                "phone", Boolean.TRUE.equals(u.get("mobilePhoneVerified")));
    }

    private static String identify(String idCard, String realName) throws AVException {
        HashMap<String, Object> prof = profile();
        if (!empty((String) prof.get("IdCard"))) {
            throw new AVException(141, "您已经认证过了");
        }
        if (empty(idCard) || empty(realName)) {
            throw new AVException(141, "请填写身份证号和真实姓名");
        }
        prof.put("IdCard", idCard);
        prof.put("realName", realName);
        touch(prof);
        return "认证成功";
    }

    private static String verifyEmail() throws AVException {
        HashMap<String, Object> u = currentUser();
        if (empty((String) u.get("email"))) {
            throw new AVException(141, "请先绑定邮箱");
        }
        Log.i(TAG, "邮件发送至 " + u.get("email") + "：请点击链接验证您的邮箱");
        return "验证邮件已发送至" + u.get("email");
    }

    private static String uploadAvatar(String fileId) throws AVException {
        HashMap<String, Object> prof = profile();
        if (fileId == null || table("_File").get(fileId) == null) {
            throw new AVException(141, "文件不存在");
        }
        prof.put("avatar", pointer("_File", fileId));
        touch(prof);
        return "头像已更新";
    }

    private static ArrayList<HashMap<String, Object>> addresses() throws AVException {
        HashMap<String, Object> u = currentUser();
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> a : table("UserAddress").values()) {
            if (u.get("objectId").equals(a.get("user"))) {
                list.add(map("id", a.get("objectId"), "contactName", a.get("contactName"),
                        "contactPhone", a.get("contactPhone"), "street", a.get("street"), "district", a.get("district"),
                        "emergePhone", a.get("emergePhone")));
            }
        }
        return list;
    }

    private static String saveAddress(String id, Map<String, ?> p) throws AVException {
        HashMap<String, Object> u = currentUser();
        HashMap<String, Object> a;
        if (id == null) {
            a = newRecord("UserAddress", null);
            a.put("user", u.get("objectId"));
        } else {
            a = table("UserAddress").get(id);
            if (a == null || !u.get("objectId").equals(a.get("user"))) {
                throw new AVException(141, "地址不存在");
            }
        }
        for (String k : new String[] {"district", "street", "contactName", "contactPhone", "emergePhone"}) {
            a.put(k, s(p, k));
        }
        touch(a);
        return (String) a.get("objectId");
    }

    private static String stopPush() {
        HashMap<String, Object> inst = table("_Installation").get(installationId);
        if (inst != null) {
            inst.put("online", false);
            touch(inst);
        }
        return "已停止推送";
    }

    // ------------------------------------------------------------------ helpers

    private static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        for (int k = 0; k < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<HashMap<String, Object>> copyList(Object list) {
        ArrayList<HashMap<String, Object>> copy = new ArrayList<HashMap<String, Object>>();
        for (Object o : (List<?>) list) {
            copy.add(new HashMap<String, Object>((Map<String, Object>) o));
        }
        return copy;
    }

    private static Map<String, ?> jsonMap(Object json) {
        try {
            return (Map<String, ?>) toJava(json);
        } catch (JSONException e) {
            return new HashMap<String, Object>();
        }
    }

    private static HashMap<String, Object> page(ArrayList<HashMap<String, Object>> rows, int pageNo, int size) {
        size = size > 0 ? size : 10;
        pageNo = Math.max(pageNo, 1);
        int from = Math.min((pageNo - 1) * size, rows.size());
        return map("pagecount", (rows.size() + size - 1) / size, "pageindex", pageNo,
                "result", new ArrayList<HashMap<String, Object>>(rows.subList(from, Math.min(from + size, rows.size()))));
    }

    private static String s(Map<String, ?> p, String key) {
        Object v = p.get(key);
        return v == null ? null : v.toString();
    }

    private static int i(Map<String, ?> p, String key, int def) {
        Object v = p.get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            return v == null ? def : (int) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int num(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String join(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            sb.append(sb.length() > 0 ? "," : "").append(o);
        }
        return sb.toString();
    }

    private static String iso(Date d) {
        if (d == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String format(Date d, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }

    private static Date date(String text, String pattern) {
        try {
            return text == null ? null : new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Whole days from one local midnight to another. */
    private static int days(Date from, Date to) {
        return (int) Math.round((to.getTime() - from.getTime()) / (double) DAY);
    }

    private static int age(Date birthday) {
        Calendar now = Calendar.getInstance();
        Calendar b = Calendar.getInstance();
        b.setTime(birthday);
        int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        return now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR) ? age - 1 : age;
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
