/*
 * Checks the favourite heart on the home-care and bedside list rows and the favourites screen
 * reached from the me screen. Hearts clicked on the two list screens are saved for the logged-in
 * user and must survive rebuilding a row. They appear under the matching tab of
 * MyCollectionActivity and can be removed there, which the list screens then show. Without a
 * login, a heart click opens the login screen, and the favourites screen fails its load cleanly.
 */
package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.melbevo.nursehome.userapp.login.LoginActivity;
import com.melbevo.nursehome.userapp.login.LoginLevel2Activity;
import com.melbevo.nursehome.userapp.me.MyCollectionActivity;
import com.melbevo.nursehome.userapp.nurse.NursePeihuPersonalInfoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J10: the heart on list rows, and me → 我的收藏. */
public class FavouriteTest extends JobTesting {

    /** The heart on the list row at this position (the header is position 0). */
    private static CheckBox heart(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // ListView children cover only the visible rows, so the position is shifted by the first
        // visible one; row 1 is the first item below the header.
        return (CheckBox) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.checkBox1);
    }

    private static <T extends Activity> T open(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    @Test
    public void aHeartStaysWhenItsRowIsBuiltAgain() {
        CarerListTest.saveCity("420100");
        logIn("13800000004", "secret4");
        // Runs the same check on both list screens.
        for (Activity a : new Activity[] { open(MainActivity.class), open(MainActivity2.class) }) {
            heart(a, R.id.main_fragment_list, 1).performClick();
            idle();
            ListView list = (ListView) a.findViewById(R.id.main_fragment_list);
            // A row rebuilt from the adapter with no convertView must still be checked, so the
            // heart state has to come from the adapter's data rather than from the old view.
            View row = list.getAdapter().getView(1, null, list); // scrolled away and back
            assertTrue(((CheckBox) row.findViewById(R.id.checkBox1)).isChecked());
        }
    }

    @Test
    public void heartsOnListRowsFillMyCollectionWhereTheyCanBeRemoved() {
        CarerListTest.saveCity("420100");
        MainActivity home = open(MainActivity.class);
        heart(home, R.id.main_fragment_list, 1).performClick();
        // Without a login, the heart opens the login screen and stays unchecked.
        assertEquals(LoginLevel2Activity.class.getName(), next(home).getComponent().getClassName());
        assertFalse(heart(home, R.id.main_fragment_list, 1).isChecked());

        logIn("13800000004", "secret4");
        heart(home, R.id.main_fragment_list, 1).performClick();
        idle();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertTrue(heart(home, R.id.main_fragment_list, 1).isChecked());
        MainActivity2 bedside = open(MainActivity2.class);
        heart(bedside, R.id.main_fragment_list, 1).performClick();
        idle();
        assertTrue(heart(bedside, R.id.main_fragment_list, 1).isChecked());

        LoginActivity me = open(LoginActivity.class);
        me.findViewById(R.id.ll_my_collection).performClick();
        Intent intent = next(me);
        assertEquals(MyCollectionActivity.class.getName(), intent.getComponent().getClassName());
        MyCollectionActivity<?> mine = start(MyCollectionActivity.class, intent);
        // Each tab of the favourites screen lists only the favourite saved from its own list
        // screen.
        assertEquals("王秀英", CarerListTest.names(mine, R.id.my_collection_listview));
        mine.findViewById(R.id.ll_hospital_nurse).performClick();
        idle();
        assertEquals("周淑珍", CarerListTest.names(mine, R.id.my_collection_listview));
        ((ListView) mine.findViewById(R.id.my_collection_listview)).performItemClick(null, 1, 0);
        assertEquals(NursePeihuPersonalInfoActivity.class.getName(), next(mine).getComponent().getClassName());

        // Removing the hospital-tab favourite empties that tab even after switching away and back,
        // while the home-care favourite is still checked on the home-care list until it is
        // unchecked there.
        heart(mine, R.id.my_collection_listview, 1).performClick();
        idle();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.my_collection_empty).getVisibility());
        mine.findViewById(R.id.ll_home_nurse).performClick();
        mine.findViewById(R.id.ll_hospital_nurse).performClick();
        idle();
        assertEquals("", CarerListTest.names(mine, R.id.my_collection_listview));

        home = open(MainActivity.class);
        assertTrue(heart(home, R.id.main_fragment_list, 1).isChecked());
        heart(home, R.id.main_fragment_list, 1).performClick();
        idle();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertFalse(heart(home, R.id.main_fragment_list, 1).isChecked());
    }

    @Test
    public void aFailedLoadOfMyCollectionEndsTheSpinner() {
        // With no one logged in, the load is refused; the toast shows, the loading view is hidden
        // and the empty view takes its place.
        MyCollectionActivity<?> mine = open(MyCollectionActivity.class); // the server refuses: no one logged in
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mine.findViewById(R.id.my_collection_paged_loading).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.my_collection_empty).getVisibility());
    }
}
