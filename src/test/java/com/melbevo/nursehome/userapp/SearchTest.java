package com.melbevo.nursehome.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.server.Server;
import com.melbevo.nursehome.userapp.nurse.NursePeihuPersonalInfoActivity;
import com.melbevo.nursehome.userapp.search.SearchActivity;
import com.melbevo.nursehome.userapp.tools.Tools;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/** J7: search carers by name on both tabs, suggestions, history. */
public class SearchTest extends JobTesting {

    private static SearchActivity open() {
        return start(SearchActivity.class, SearchActivity.createIntent(RuntimeEnvironment.getApplication()));
    }

    /** Types into the search box and waits for the suggestions. */
    private static void type(SearchActivity a, String text) {
        ((EditText) a.findViewById(R.id.editSearch)).setText(text);
        // Suggestions arrive after a delay; 800 ms of main-looper time lets them in. The
        // late-suggestions test depends on search() running before this wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    /** Presses the keyboard's search key. */
    private static void search(SearchActivity a) {
        EditText box = (EditText) a.findViewById(R.id.editSearch);
        // The shadow's current focus is set too, so code that asks the activity for its focused
        // view finds the box.
        box.requestFocus();
        shadowOf(a).setCurrentFocus(box);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** The texts of the history (or suggestion) rows. */
    private static String rows(SearchActivity a) {
        ListView list = (ListView) a.findViewById(R.id.listview_history);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only String items count as rows; with none, the result is "".
            if (list.getAdapter().getItem(i) instanceof String) {
                sb.append(sb.length() > 0 ? " " : "").append(list.getAdapter().getItem(i));
            }
        }
        return sb.toString();
    }

    @Test
    public void searchesByNameOnBothTabsAndKeepsAHistory() {
        // The saved city must survive clearing the history; the last assertion checks it.
        CarerListTest.saveCity("420500");
        logIn("13800000002", "secret2");
        SearchActivity a = open();
        assertTrue(texts(a).contains("暂无历史搜索记录"));

        type(a, "王");
        assertEquals("王秀英", rows(a));
        search(a);
        assertEquals("王秀英", CarerListTest.names(a, R.id.xlistview_search));

        a.findViewById(R.id.ll_search_hospital).performClick();
        idle();
        // The same query on the hospital tab finds no one and shows the empty text.
        assertEquals("", CarerListTest.names(a, R.id.xlistview_search));
        assertTrue(texts(a).contains("未搜索到符合条件的护工"));

        type(a, "孙");
        search(a);
        assertEquals("孙丽", CarerListTest.names(a, R.id.xlistview_search));
        ((ListView) a.findViewById(R.id.xlistview_search)).performItemClick(null, 1, 0);
        assertEquals(NursePeihuPersonalInfoActivity.class.getName(), next(a).getComponent().getClassName());

        type(a, "");
        // History lists the newest query first.
        assertEquals("孙 王", rows(a));
        ListView history = (ListView) a.findViewById(R.id.listview_history);
        history.getAdapter().getView(0, null, history).findViewById(R.id.iv_delete).performClick();
        assertEquals("王", rows(a));
        // Each stored entry is prefixed with '#', so one entry left is "#王".
        assertEquals("#王", Tools.getSP(a).getString("search_historys", null));

        a.findViewById(R.id.btn_clear).performClick();
        assertEquals("", rows(a));
        assertTrue(texts(a).contains("暂无历史搜索记录"));
        // Clearing removes the key itself, not just its value, and leaves other preferences such
        // as the city.
        assertEquals(null, Tools.getSP(a).getString("search_historys", null));
        assertEquals("420500", Tools.getSP(a).getString("currentCityId", null));
    }

    @Test
    public void aNewQueryStartsAtPageOneAndReplacesTheList() throws Exception {
        // Seven matches at six a page: the first search shows 6, the footer loads the 7th.
        for (int k = 1; k <= 6; k++) { // with 张建国, seven 张: two pages of six
            HashMap<String, Object> n = new HashMap<String, Object>();
            n.put("trueName", "张" + k);
            n.put("nurseType", 0);
            n.put("location", "420111");
            n.put("birthday", "1970-01-01");
            n.put("hospitalIds", new ArrayList<String>());
            Server.save("Nurse", null, n);
        }
        SearchActivity a = open();
        type(a, "张");
        search(a);
        assertEquals(6, CarerListTest.names(a, R.id.xlistview_search).split(" ").length);
        a.findViewById(R.id.xlistview_footer_content).performClick();
        idle();
        assertEquals(7, CarerListTest.names(a, R.id.xlistview_search).split(" ").length);
        // A new query drops the old list and starts at page one.
        type(a, "刘");
        search(a);
        assertEquals("刘芳", CarerListTest.names(a, R.id.xlistview_search));
        // Tapping the footer on the last page must not append anything.
        a.findViewById(R.id.xlistview_footer_content).performClick(); // the last page: nothing is sent
        idle();
        type(a, "张");
        search(a);
        // 6, not 7: page one again, not added to the old list.
        assertEquals(6, CarerListTest.names(a, R.id.xlistview_search).split(" ").length);
    }

    @Test
    public void lateSuggestionsDoNotCoverASearch_andAClearedBoxShowsOnlyTheHistory() {
        SearchActivity a = open();
        ((EditText) a.findViewById(R.id.editSearch)).setText("王");
        // The search runs before the delayed suggestions; when they come, the results list must
        // stay in front of the history.
        search(a); // before the suggestions are due
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.VISIBLE, a.findViewById(R.id.xlistview_search).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.listview_history).getVisibility());
        type(a, "");
        assertEquals("王", rows(a));
        assertEquals(View.GONE, a.findViewById(R.id.xlistview_search).getVisibility());
        type(a, "无此人");
        search(a);
        // A cleared box after a search with no result hides the empty text again.
        type(a, "");
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void emptyInputOrNoResultSavesNothing() {
        SearchActivity a = open();
        // Empty input is refused with a toast; a search with no result stores no history.
        search(a);
        assertEquals("输入为空", ShadowToast.getTextOfLatestToast());
        type(a, "无此人");
        search(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty).getVisibility());
        assertEquals("未搜索到符合条件的护工", ((TextView) a.findViewById(R.id.tv_empty)).getText());
        assertEquals("", Tools.getSP(a).getString("search_historys", ""));
    }
}
