/*
 * Drives MainActivity's home list through its launcher intent. It covers the first page, loading
 * more, reloading, the sidebar's categories and action rows, and the error dialog when the server
 * is down. launch refreshes both fields, so list is always the DataManager list the current
 * activity fills.
 */
package com.renvarex.fliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvarex.fliper.data.Article;
import com.renvarex.fliper.data.DataManager;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends ServerTest {
	private MainActivity activity;
	private ArrayList<Article> list;

	private void launch() {
		activity = launchMain();
		list = DataManager.getInstance().getArticlesList();
	}

	private void launchAndLoad() throws Exception {
		launch();
		waitFor(() -> list.size() == 10);
	}

	private PullToRefreshListView listView() {
		return (PullToRefreshListView) activity.findViewById(R.id.listview_main);
	}

	/** Scrolls to a list position: 1 is the first article, count - 2 the last. */
	private void scrollTo(int position) {
		listView().getRefreshableView().setSelection(position);
		// Idling 100 ms of looper time lets the scroll and layout settle before a pull.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	@Test
	public void launcherOpensHomeListWithSidebar() throws Exception {
		launchAndLoad();
		ListView sidebar = (ListView) activity.findViewById(R.id.list_sidebar);
		// The sidebar holds fourteen rows.
		assertEquals(14, sidebar.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_progressbar).getVisibility());
		ListView rows = listView().getRefreshableView();
		// Position 1 holds the newest article, 1216, and index 9 holds 1216 - 9 = 1207.
		assertEquals(1216, ((Article) rows.getItemAtPosition(1)).getId());
		assertEquals(1207, list.get(9).getId());
	}

	@Test
	public void pullUpAppendsNextPageAndPullDownReloads() throws Exception {
		launchAndLoad();
		scrollTo(listView().getRefreshableView().getCount() - 2);
		pull(listView(), false, true);
		// The next page adds six, so ids run down from 1216 to 1201.
		waitFor(() -> list.size() == 16);
		for (int i = 0; i < 16; i++)
			assertEquals(1216 - i, list.get(i).getId());

		Article first = list.get(0);
		scrollTo(1);
		pull(listView(), false, false);
		// A reload puts new Article objects in place, so the identity check sees it land even
		// though the ids stay the same.
		waitFor(() -> list.get(0) != first);
		assertEquals(16, list.size());
		assertEquals(1216, list.get(0).getId());
	}

	@Test
	public void pageOverlappingTheListReplacesInPlace() throws Exception {
		launchAndLoad();
		// A reply with num 1 at offset 10 lands on index 9, which is already filled, so that entry
		// is replaced and the size stays 10.
		server.override("/api/category/home/", 200, "{\"num\":1,\"offset\":10,\"articles\":["
				+ articleJson(77, "http://magazine.example/c.png") + "]}");
		scrollTo(listView().getRefreshableView().getCount() - 2);
		pull(listView(), false, true);
		waitFor(() -> list.get(9).getId() == 77);
		assertEquals(10, list.size());
	}

	@Test
	public void sidebarCategoryReloadsListAndShowsItsName() throws Exception {
		launchAndLoad();
		ListView sidebar = (ListView) activity.findViewById(R.id.list_sidebar);
		activity.findViewById(R.id.menu_btn).performClick();
		assertTrue(sidebar.isShown());
		// Row 2 is a category of three articles starting at 1203; choosing it closes the sidebar
		// and shows the category label.
		shadowOf(sidebar).performItemClick(2);
		assertFalse(sidebar.isShown());
		waitFor(() -> list.size() == 3);
		assertEquals(1203, list.get(0).getId());
		TextView label = (TextView) activity.findViewById(R.id.text_current_category);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("category: 文化", label.getText().toString());

		// Row 1 returns to the home list and hides the label.
		shadowOf(sidebar).performItemClick(1);
		waitFor(() -> list.size() == 10);
		assertEquals(View.GONE, label.getVisibility());

		shadowOf(sidebar).performItemClick(2);
		waitFor(() -> list.size() == 3);
		launch(); // created again, as on rotation: back on the home list
		waitFor(() -> list.size() == 10);
		assertEquals(1216, list.get(0).getId());
	}

	@Test
	public void sidebarActionRowsOpenContactAboutSettingGuide() throws Exception {
		launchAndLoad();
		ListView sidebar = (ListView) activity.findViewById(R.id.list_sidebar);
		// Row 10 opens a mail chooser, and rows 11 to 13 open About, Setting and the guide pager
		// in that order.
		shadowOf(sidebar).performItemClick(10);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("service@mail.example", mail.getData().getSchemeSpecificPart());
		assertEquals("[FliperMAG Android APP]", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		Class<?>[] screens = { AboutActivity.class, SettingActivity.class, GuidngViewPagerActivity.class };
		for (int row = 11; row <= 13; row++) {
			shadowOf(sidebar).performItemClick(row);
			assertEquals(screens[row - 11].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void serverDownShowsErrorDialogAndUnlocks() throws Exception {
		stopServerNow();
		launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows error code -103 for the failed connection.
		assertEquals("error: -103, 請檢查網路連線", shadowOf(dialog).getMessage().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_progressbar).getVisibility());
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView().getRefreshableView().getAdapter();
		// Row 0 is enabled again, so a failed load does not leave the list locked.
		assertTrue(adapter.getWrappedAdapter().isEnabled(0));
	}
}
