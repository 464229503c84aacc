/*
 * Drives SearchActivity under Robolectric to check stored search history, hot-word paging,
 * suggestions while typing and the ways a keyword is submitted, then tests SearchHis and
 * HistoryAdapter directly. Static helpers find views by id. open builds the activity with an
 * optional kw extra, search fires the IME search action, rows reads the first text of each
 * laid-out row, and opened pops the next started activity. State carries between activities
 * through what the app stores and through AppConstants.hotWordOffset, which the hot-word test
 * resets first.
 */
package im.weshine.stickers;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import im.weshine.gif.R;
import im.weshine.stickers.bean.*;
import im.weshine.stickers.ui.activity.*;
import im.weshine.stickers.ui.adapter.search.*;
import im.weshine.stickers.util.AppConstants;

public class SearchTest extends AppTestBase {
	/**
	 * Ids of the history, hot-word and suggestion lists, passed to rows and row as the list
	 * argument.
	 */
	private static final int HIS = R.id.recycle_view_history, HOT = R.id.recycle_view_hot, TIPS = R.id.recycle_view_tips;

	/**
	 * A null kw sends the intent with no kw extra at all, which differs from an empty or blank
	 * extra. The settle after setup gives background loading time before callers read views.
	 */
	private ActivityController<SearchActivity> open(String kw) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class,
				kw == null ? i : i.putExtra("kw", kw)).setup();
		settle(200);
		return c;
	}

	private static EditText edit(Activity a) {
		return a.findViewById(R.id.edit_search);
	}

	/**
	 * A null kw keeps whatever text is in the box, so a test can submit an empty box.
	 */
	private static void search(Activity a, String kw) {
		if (kw != null) edit(a).setText(kw);
		edit(a).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * Only rows the RecyclerView has laid out as children are read, so a long list yields just its
	 * visible part; settling first lets pending adapter updates land.
	 */
	private static List<String> rows(Activity a, int list) throws Exception {
		settle(100);
		RecyclerView rv = a.findViewById(list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) row(a, list, i, 0)).getText().toString());
		return out;
	}

	/**
	 * A bare TextView row is returned whatever child is asked for; otherwise child 0 is the text
	 * and child 1 is the view the tests click to delete or open a detail.
	 */
	private static View row(Activity a, int list, int i, int child) {
		View v = ((RecyclerView) a.findViewById(list)).getChildAt(i);
		return v instanceof TextView ? v : ((LinearLayout) v).getChildAt(child);
	}

	/**
	 * Each call consumes one started intent, so a second call sees the next one; it fails unless
	 * that intent targets WebViewActivity.
	 */
	private static String opened(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("keyword");
	}

	@Test
	public void historyKeptAcrossRestartsShowAllDeleteOneClear() throws Exception {
		// Each search runs in a fresh activity that is then destroyed, so the list seen afterwards
		// must come from storage; searching b again moves it to the front instead of duplicating
		// it, giving b, d, c, a.
		for (String k : new String[]{"a", "b", "c", "d", "b"}) {
			ActivityController<SearchActivity> c = open(null);
			search(c.get(), k);
			c.pause().stop().destroy();
		}
		ActivityController<SearchActivity> c = open(null);
		SearchActivity a = c.get();
		TextView control = a.findViewById(R.id.btn_history_control);
		assertEquals(asList("b", "d", "c"), rows(a, HIS));
		assertEquals("显示所有搜索记录", control.getText().toString());
		control.performClick();
		assertEquals(asList("b", "d", "c", "a"), rows(a, HIS));
		assertEquals("清空搜索记录", control.getText().toString());
		// Child 1 of row 1 deletes d; child 0 of row 2 searches a, which moves a to the front of
		// the stored list read after restart: a, b, c.
		row(a, HIS, 1, 1).performClick();
		assertEquals(asList("b", "c", "a"), rows(a, HIS));
		row(a, HIS, 2, 0).performClick();
		assertEquals("a", opened(a));
		c.pause().stop().destroy();
		a = open(null).get();
		control = a.findViewById(R.id.btn_history_control);
		assertEquals(asList("a", "b", "c"), rows(a, HIS));
		// The first click expands the list and the second clears it, after which the control is
		// hidden.
		control.performClick();
		control.performClick();
		assertEquals(0, rows(a, HIS).size());
		assertEquals(View.GONE, control.getVisibility());
	}

	@Test
	public void hotWordsPageByNineWrapAndCarryOffset() throws Exception {
		AppConstants.hotWordOffset = 0;
		SearchActivity a = open(null).get();
		// The first page holds nine words, and the hint joins the page's first three with 、.
		assertTrue(waitFor(() -> rows(a, HOT).size() == 9));
		assertEquals("早安、晚安、猫咪", edit(a).getHint().toString());
		a.findViewById(R.id.btn_refresh).performClick();
		// Refresh moves the offset to the next page, which holds only three words.
		assertTrue(waitFor(() -> rows(a, HOT).equals(asList("摸鱼", "谢谢老板", "狗子"))));
		// A new activity starts from the carried offset, so its hint comes from that short page;
		// refreshing again wraps the offset back to 0.
		SearchActivity b = open(null).get();
		assertTrue(waitFor(() -> "摸鱼、谢谢老板、狗子".equals(String.valueOf(edit(b).getHint()))));
		b.findViewById(R.id.btn_refresh).performClick();
		assertTrue(waitFor(() -> rows(b, HOT).size() == 9));
		assertEquals(0, AppConstants.hotWordOffset);
		row(b, HOT, 1, 0).performClick();
		assertEquals("晚安", opened(b));
	}

	@Test
	public void suggestionsWhileTypingOnlineOnly() throws Exception {
		SearchActivity a = open(null).get();
		// Typing shows the suggestion list and hides the hot and history container.
		edit(a).setText("猫");
		assertTrue(waitFor(() -> a.findViewById(TIPS).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, a.findViewById(R.id.hot_his_container).getVisibility());
		List<String> names = rows(a, TIPS);
		assertEquals("猫咪", names.get(0));
		assertTrue(names.indexOf("熊猫头") > names.indexOf("猫咪日常"));
		// x is passed before y, yet y must be listed first, so setSuggestions does not keep input
		// order.
		SearchSugg x = new SearchSugg(), y = new SearchSugg();
		x.name = "后";
		x.weight = 9;
		y.name = "前";
		((TipsAdapter) ((RecyclerView) a.findViewById(TIPS)).getAdapter()).setSuggestions(new ArrayList<>(asList(x, y)));
		assertEquals(asList("前", "后"), rows(a, TIPS));
		// A text with no matches shows one row that echoes it; child 1 opens a detail URL with the
		// text percent-encoded (% to %25, & to %26, # to %23), and child 0 searches the raw text.
		edit(a).setText("z%&#");
		assertTrue(waitFor(() -> rows(a, TIPS).equals(asList("z%&#"))));
		row(a, TIPS, 0, 1).performClick();
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("url").endsWith("/magic/detail?text=z%25%26%23"));
		row(a, TIPS, 0, 0).performClick();
		assertEquals("z%&#", opened(a));

		SearchActivity b = open(null).get();
		// With no active network, typing leaves the suggestion list hidden.
		shadowOf(b.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		edit(b).setText("猫");
		settle(500);
		assertEquals(View.GONE, b.findViewById(TIPS).getVisibility());
	}

	@Test
	public void searchOpensResultsOrReturnsKeywordRejectsBlank() throws Exception {
		SearchActivity a = open(null).get();
		// Whitespace-only input is rejected with a toast and the box is cleared.
		search(a, "  ");
		assertEquals("搜索关键字不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals("", edit(a).getText().toString());
		// Text typed and then erased leaves an empty box; submitting it searches 早安, the first
		// word of the hint, and finishes the activity.
		edit(a).setText("早安");
		edit(a).setText("");
		settle(500);
		search(a, null);
		assertEquals("早安", opened(a));
		assertTrue(a.isFinishing());

		// With a kw extra, the box is prefilled, and a search returns the new keyword as a
		// RESULT_OK result under kw instead of opening a page; a kw of one space leaves the box
		// empty.
		SearchActivity b = open("猫咪").get();
		assertEquals("猫咪", edit(b).getText().toString());
		search(b, "晚安");
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals("晚安", shadowOf(b).getResultIntent().getStringExtra("kw"));
		assertEquals("", edit(open(" ").get()).getText().toString());
	}

	@Test
	public void searchHisRulesAndHistoryStates() throws Exception {
		// At most three items are kept: c is moved to the front, x is prepended, null is ignored
		// and older entries drop off, giving x, c, a.
		SearchHis<String> h = new SearchHis<>(3, asList("a", "b", "c", "d"));
		h.insertRecent("c");
		h.insertRecent("x");
		h.insertRecent(null);
		assertEquals(asList("x", "c", "a"), h.getItems());
		// An index past the end gives null, and removeItem(3) changes nothing, while removeItem(0)
		// drops x.
		assertNull(h.getItem(3));
		h.removeItem(3);
		h.removeItem(0);
		assertEquals(asList("c", "a"), h.getItems());

		// Three entries give state 2; after show-all and clear, four entries give state 1.
		HistoryAdapter ad = new HistoryAdapter(RuntimeEnvironment.getApplication());
		for (String k : "1,2,3".split(",")) ad.addHistory(k);
		assertEquals(2, ad.getHistoryState());
		ad.showAllHistory();
		ad.clearHistory();
		for (String k : "1,2,3,4".split(",")) ad.addHistory(k);
		assertEquals(1, ad.getHistoryState());
	}
}
