/*
 * Drives the shopping cart, the service-address list and the hospital contact screen through
 * Robolectric, with cart lines saved straight into the local database before each screen opens.
 * Each cart test stores lines with line(), opens ShoppingCartActivity for a nurse type, then
 * clicks tabs, rows and buttons. It reads the bottom-bar figures, tab badges and row texts, and
 * follows the intent the activity starts next. The address and hospital tests log in, optionally
 * call the identity cloud function, submit from the cart, and feed the resulting intent to the
 * next screen. Server-side state is set up through AVCloud function calls.
 */
package com.melbevo.nursehome.userapp;

import static com.melbevo.nursehome.userapp.BookingTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.entity.ShoppingEntity;
import com.melbevo.nursehome.userapp.me.PersonalInfoActivity;
import com.melbevo.nursehome.userapp.me.UserAddressListActivity;
import com.melbevo.nursehome.userapp.tools.DBUtils;
import com.melbevo.nursehome.userapp.yuyue.ContactInformationActivity;
import com.melbevo.nursehome.userapp.yuyue.HospitalContactActivity;
import com.melbevo.nursehome.userapp.yuyue.OrderConfirmActivity;
import com.melbevo.nursehome.userapp.yuyue.ShoppingCartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;

/** J13 cart, J14 service address in the cart flow, J15 hospital contact. */
public class CartTest extends JobTesting {

    /** Puts one line in the cart as the booking screens save it (bedside ends are exclusive). */
    static OrderDetailEntity line(int nurseType, String location, int fromToday, int days, int start, int end,
            float fee, int level, String nurseId) {
        OrderDetailEntity e = new OrderDetailEntity();
        Calendar c = Calendar.getInstance();
        // Clearing the time of day makes start and end dates whole days, so date labels and day
        // counts do not depend on when the test runs.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        e.setStartDate(c.getTime());
        // Bedside lines (type 1) get an exclusive end and home-care lines an inclusive one: with
        // fromToday 1 and days 2, home care ends tomorrow+1, while bedside with days 3 ends
        // tomorrow+3.
        c.add(Calendar.DAY_OF_MONTH, nurseType == 1 ? days : days - 1);
        e.setEndDate(c.getTime());
        e.setNurseType(nurseType);
        e.setNurseLocation(location);
        e.setStartTime(start);
        e.setEndTime(end);
        e.setFeeUnit(fee);
        e.setServiceLevel(level);
        // A null nurseId makes a direct booking with no carer, hospital or name; any other id
        // makes a named booking tied to hospital H01, which the hospital contact test relies on.
        e.setServiceLevelName(nurseType == 1 ? "初级陪护" : "一级护工");
        e.setWorkType(nurseType == 1 ? null : "白班");
        e.setNurseId(nurseId);
        e.setNurseName(nurseId == null ? null : "王秀英");
        e.setHospitals(nurseId == null ? null : "H01");
        e.setOrderType(nurseId == null ? "直接预约" : "点名预约");
        // Saved through DBUtils so the cart screen finds the line when it loads from the local
        // store.
        DBUtils.saveObj(RuntimeEnvironment.getApplication(), e);
        return e;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The bottom bar's figures (the rows have a tv_total_money of their own). */
    private static String total(Activity a) {
        return ((TextView) a.findViewById(R.id.ll_confirm).findViewById(R.id.tv_total_money)).getText().toString();
    }

    private static String count(Activity a) {
        return ((TextView) a.findViewById(R.id.ll_confirm).findViewById(R.id.tv_selected_count)).getText().toString();
    }

    private static String badge(Activity a, int target) {
        // The badge is taken to be the second child of the tab label's parent; it reads as "" when
        // hidden, which is how an empty tab shows.
        View b = ((ViewGroup) a.findViewById(target).getParent()).getChildAt(1);
        return b.getVisibility() == View.VISIBLE ? ((TextView) b).getText().toString() : "";
    }

    private static ListView list(ShoppingCartActivity a) {
        return (ListView) a.findViewById(R.id.lv_shopping_cart);
    }

    private static View row(ShoppingCartActivity a, int i) {
        // Asks the adapter for a fresh view with no convertView, so the row is built from the
        // adapter's data even if it is not on screen.
        return list(a).getAdapter().getView(i, null, list(a));
    }

    private static String rowText(ShoppingCartActivity a, int i, int id) {
        return ((TextView) row(a, i).findViewById(id)).getText().toString();
    }

    private static ShoppingCartActivity cart(int nurseType) {
        // Opens the cart on the tab for the given nurse type, using the activity's own intent
        // factory.
        return start(ShoppingCartActivity.class, ShoppingCartActivity.createIntent(RuntimeEnvironment.getApplication(), nurseType));
    }

    @Test
    public void cartTabsFiltersSelectionTotalsDeleteAndSubmit() {
        // Home-care totals are days × hours × fee: this line gives 2 × (10 − 8) × 20 = 80 and the
        // next 1 × (12 − 8) × 30 = 120, so 200 for the two. The bedside line is 3 days × 150 =
        // 450.
        line(0, "420100", 1, 2, 8, 10, 20f, 1, null);
        line(0, "420111", 2, 1, 8, 12, 30f, 1, "N01");
        line(1, "420100", 1, 3, 9, 9, 150f, 11, null);
        ShoppingCartActivity a = cart(0);
        assertEquals("2", badge(a, R.id.tv_yanglao));
        assertEquals("1", badge(a, R.id.tv_peihu));
        assertEquals("2", count(a));
        assertEquals("200", total(a));
        // Row 0 is the named line even though it was saved second; the direct one is row 1.
        assertEquals("点名预约", rowText(a, 0, R.id.cb_select));
        assertEquals("一级护工(王秀英)", rowText(a, 0, R.id.tv_nurse_level));
        assertEquals("一级护工(等待分派)", rowText(a, 1, R.id.tv_nurse_level));
        assertEquals("1周 共2天", rowText(a, 1, R.id.tv_total_days));

        // The direct and named filter tabs narrow the total to 80 and 120; the all tab brings both
        // back.
        click(a, R.id.ll_zhijie_cart);
        assertEquals("80", total(a));
        click(a, R.id.ll_dianming_cart);
        assertEquals("120", total(a));
        click(a, R.id.ll_all_cart);
        // Clicking row 0 unselects the named line, leaving only the direct one's 80.
        list(a).performItemClick(list(a).getChildAt(0), 0, 0);
        idle();
        assertEquals("1", count(a));
        assertEquals("80", total(a));
        click(a, R.id.cb_select_all);
        assertEquals("200", total(a));

        // Deleting the named row updates the badge, the total and the database, so only one
        // home-care line remains stored.
        list(a).getChildAt(0).findViewById(R.id.tv_delete).performClick();
        idle();
        assertEquals("1", badge(a, R.id.tv_yanglao));
        assertEquals("80", total(a));
        assertEquals(1, DBUtils.getShoppingCartItemsByType(a, "", 0).size());

        // Switching to the bedside tab totals its single line at 3 × 150 = 450, and submitting a
        // bedside order goes to the hospital contact screen instead of the address list.
        click(a, R.id.ll_nurse_type_peihu);
        assertEquals("床边陪护(等待分派)", rowText(a, 0, R.id.tv_peihu_nurse_name));
        assertEquals("450", total(a));
        click(a, R.id.tv_submit);
        Intent next = next(a);
        assertEquals(HospitalContactActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, ((ShoppingEntity) next.getSerializableExtra("shoppingEntity")).getNurseType());

        // The right header toggles edit mode, shown by its label; the bottom delete then removes
        // every line on the bedside tab.
        click(a, R.id.right_layout);
        assertEquals("完成", text(a, R.id.tv_right));
        click(a, R.id.tv_bottom_delete);
        assertEquals("", badge(a, R.id.tv_peihu));
        assertEquals(0, DBUtils.getShoppingCartItemsByType(a, "", 1).size());
    }

    @Test
    public void cartCountsALineOverNewYear() {
        Calendar c = Calendar.getInstance();
        int fromToday = 1;
        // Counts the days from today to the next 30 December, starting at tomorrow; if today is 30
        // December, that is a year ahead.
        for (c.add(Calendar.DAY_OF_MONTH, 1); c.get(Calendar.MONTH) != Calendar.DECEMBER
                || c.get(Calendar.DAY_OF_MONTH) != 30; c.add(Calendar.DAY_OF_MONTH, 1)) {
            fromToday++;
        }
        line(0, "420100", fromToday, 4, 8, 10, 20f, 1, null); // 30 December to 2 January
        ShoppingCartActivity a = cart(0);
        // The date label spans the year change, and the total is 4 days × 2 hours × 20 = 160.
        assertEquals("12月30日 - 1月2日", rowText(a, 0, R.id.tv_date));
        assertEquals("1周 共4天", rowText(a, 0, R.id.tv_total_days));
        assertEquals("160", total(a));
    }

    @Test
    public void cartSubmitsOneCityOnlyAndClearsInvalidLines() {
        // Gives one line that has already started (yesterday), one line with a different location
        // code and one valid line.
        line(0, "420100", -1, 1, 8, 10, 20f, 1, null);
        line(0, "420500", 1, 1, 8, 10, 18f, 1, null);
        line(0, "420100", 1, 1, 8, 10, 20f, 1, null);
        ShoppingCartActivity a = cart(0);
        // The started line shows as invalid in the last row.
        assertEquals(View.VISIBLE, row(a, 2).findViewById(R.id.tv_order_invalid).getVisibility());
        click(a, R.id.tv_submit);
        assertEquals("每次下单只能选择相同城市的订单", message());
        // With all rows selected, submitting is refused for mixing locations; toggling select-all
        // clears every selection, and submitting then reports that nothing is selected.
        click(a, R.id.cb_select_all);
        assertEquals("0", count(a));
        click(a, R.id.tv_submit);
        assertEquals("未选择交易", message());

        click(a, R.id.right_layout);
        // In edit mode, the bottom clear removes only invalid lines, so two of the three remain in
        // the database.
        click(a, R.id.tv_bottom_clear);
        assertEquals(2, DBUtils.getShoppingCartItemsByType(a, "", 0).size());
        click(a, R.id.right_layout);
        // Selecting row 1 alone picks the remaining line with the first location code, which can
        // be submitted on its own.
        list(a).performItemClick(list(a).getChildAt(1), 1, 1);
        idle();
        click(a, R.id.tv_submit);
        Intent next = next(a);
        assertEquals(UserAddressListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ShoppingCartActivity", next.getStringExtra("mark"));
        assertEquals("420100", ((ShoppingEntity) next.getSerializableExtra("shoppingEntity")).getOrderDetails().get(0).getNurseLocation());
    }

    /**
     * Runs the identity cloud function for the logged-in user with no callback; idle() lets the
     * background call complete before the test goes on.
     */
    static void identify() {
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("IdCard", "420106199001010011");
        p.put("realName", "张三");
        AVCloud.callFunctionInBackground("identifyUser", p, null);
        idle();
    }

    private static ActivityController<UserAddressListActivity> addressList() {
        line(0, "420100", 1, 2, 8, 10, 20f, 1, null);
        ShoppingCartActivity c = cart(0);
        click(c, R.id.tv_submit);
        // Built through a controller rather than start() so that again() can later take the list
        // through a return to the foreground.
        ActivityController<UserAddressListActivity> l =
                Robolectric.buildActivity(UserAddressListActivity.class, next(c)).setup();
        idle();
        return l;
    }

    private static void again(ActivityController<?> c) {
        // A full leave-and-return cycle makes the list reload from the server; idle() lets that
        // load finish.
        c.pause().stop().restart().start().resume();
        idle();
    }

    @Test
    public void serviceAddressAddedEditedAndPickedBehindTheIdentityGate() {
        logIn("13800000021", "abc12345");
        ActivityController<UserAddressListActivity> lc = addressList();
        UserAddressListActivity l = lc.get();
        // A new user has no addresses, so the empty text shows.
        assertEquals(View.VISIBLE, l.findViewById(R.id.empty_text).getVisibility());

        click(l, R.id.actionBarRight_txt);
        ContactInformationActivity add = start(ContactInformationActivity.class, next(l));
        ((Spinner) add.findViewById(R.id.district_spinner)).setSelection(2);
        idle();
        type(add, R.id.oldman_detailed_address_edit, "解放大道1号");
        type(add, R.id.contact_info_name_edit, "李四");
        type(add, R.id.contact_info_phone_edit, "13900000000");
        click(add, R.id.contact_info_next_btn);
        assertTrue(add.isFinishing());

        // After the form finishes, coming back to the list shows the new address, built from city,
        // district and detail.
        again(lc);
        assertTrue(texts(l).contains("武汉市硚口区解放大道1号"));
        // The user has not been identified yet, so the list shows the identity gate dialog, whose
        // confirm opens personal info.
        assertTrue(message().startsWith("为了保障您和护工的安全和权益"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(PersonalInfoActivity.class.getName(), next(l).getComponent().getClassName());

        ListView addresses = (ListView) l.findViewById(R.id.contact_address_list);
        // A long click opens the form for editing, filled with the saved detail, city and
        // district.
        addresses.getOnItemLongClickListener().onItemLongClick(addresses, addresses.getChildAt(0), 0, 0);
        ContactInformationActivity edit = start(ContactInformationActivity.class, next(l));
        assertEquals("解放大道1号", text(edit, R.id.oldman_detailed_address_edit));
        assertEquals("武汉市", ((Spinner) edit.findViewById(R.id.city_spinner)).getSelectedItem());
        assertEquals("硚口区", ((Spinner) edit.findViewById(R.id.district_spinner)).getSelectedItem());
        type(edit, R.id.contact_info_name_edit, "李五");
        click(edit, R.id.contact_info_next_btn);
        assertTrue(edit.isFinishing());

        // Once identified, the list shows name, phone and address on separate lines, and a click
        // carries the chosen address into order confirmation.
        identify();
        again(lc);
        assertTrue(texts(l).contains("李五\n13900000000\n武汉市硚口区解放大道1号"));
        addresses.performItemClick(addresses.getChildAt(0), 0, 0);
        Intent confirm = next(l);
        assertEquals(OrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        ShoppingEntity s = (ShoppingEntity) confirm.getSerializableExtra("shoppingEntity");
        assertEquals("420104", s.getUserAddress().getDistrict());
        assertEquals("武汉市硚口区解放大道1号", s.getUserAddress().getStreet());
    }

    @Test
    public void serviceAddressOfAnotherCityIsRefused() {
        logIn("13800000022", "abc12345");
        identify();
        // Adds, through the cloud function, an address whose district code differs from the cart
        // line's location.
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("district", "420502");
        p.put("street", "宜昌市西陵区东山大道2号");
        p.put("contactName", "王五");
        p.put("contactPhone", "13900000001");
        AVCloud.callFunctionInBackground("addUserAddress", p, null);
        UserAddressListActivity l = addressList().get();
        ListView addresses = (ListView) l.findViewById(R.id.contact_address_list);
        // Picking that address is refused with a city-mismatch message, and nothing is started.
        addresses.performItemClick(addresses.getChildAt(0), 0, 0);
        assertEquals("选择的服务地址与护工所在城市不符，请重新选择", message());
        assertEquals(null, next(l));
    }

    private static HospitalContactActivity hospitalContact(String nurseId) {
        logIn("13800000023", "abc12345");
        identify();
        // Stores a bedside line that is either a direct booking (null) or a named one for the
        // given carer, then submits it from the bedside cart.
        line(1, "420100", 1, 3, 9, 9, 150f, 11, nurseId);
        ShoppingCartActivity c = cart(1);
        click(c, R.id.tv_submit);
        return start(HospitalContactActivity.class, next(c));
    }

    @Test
    public void hospitalContactGivesHospitalAndBedAsTheAddress() {
        HospitalContactActivity h = hospitalContact(null);
        assertEquals("湖北省武汉市", text(h, R.id.tv_contact_province));
        Spinner hospitals = (Spinner) h.findViewById(R.id.sp_hospital);
        // The hospital spinner holds three entries; entry 1 yields id H02, and the street is the
        // hospital name followed by the bed text.
        assertEquals(3, hospitals.getAdapter().getCount());
        hospitals.setSelection(1);
        idle();
        type(h, R.id.et_contact_name, "赵六");
        type(h, R.id.et_contact_mobile, "13900000002");
        type(h, R.id.et_contact_bedno, "5楼12床");
        click(h, R.id.btn_next);
        Intent confirm = next(h);
        assertEquals(OrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        ShoppingEntity s = (ShoppingEntity) confirm.getSerializableExtra("shoppingEntity");
        assertEquals("H02", s.getUserAddress().getHospitalId());
        assertEquals("同济医院5楼12床", s.getUserAddress().getStreet());
        assertEquals("赵六", s.getUserAddress().getContactName());
    }

    @Test
    public void hospitalContactChecksNamedCarerHospitalAndFields() {
        // The named carer is tied to H01, so picking entry 1 is refused first; entry 0 passes the
        // hospital check, and the contact fields are then checked in order.
        HospitalContactActivity h = hospitalContact("N09");
        Spinner hospitals = (Spinner) h.findViewById(R.id.sp_hospital);
        hospitals.setSelection(1);
        idle();
        click(h, R.id.btn_next);
        assertEquals("点名的陪护不在您选择的医院工作", message());
        hospitals.setSelection(0);
        idle();
        click(h, R.id.btn_next);
        assertEquals("联系人不可为空", message());
        type(h, R.id.et_contact_name, "赵六");
        type(h, R.id.et_contact_mobile, "13900000002");
        click(h, R.id.btn_next);
        assertEquals("病人具体楼层床号信息不可为空", message());
        assertEquals(null, next(h));
    }
}
