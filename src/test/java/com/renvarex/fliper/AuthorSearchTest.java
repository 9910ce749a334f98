/*
 * Reaches the author page the way a user does: from the main list or from a search, it opens the
 * article pager and taps the avatar, then builds AuthorActivity from the intent the pager started.
 * Search is driven by typing into the search box and firing its editor action. The last three
 * tests call DataManager directly to pin the paging flag and the choice of list behind the author
 * load. All the screens share the DataManager singleton's lists, which the assertions read in
 * place.
 */
package com.renvarex.fliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvarex.fliper.data.Article;
import com.renvarex.fliper.data.Author;
import com.renvarex.fliper.data.Constants;
import com.renvarex.fliper.data.DataManager;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 (author page) and 10 (search), and the DataManager rules they rest on. */
public class AuthorSearchTest extends ServerTest {
	/**
	 * The toast expected when a search has no further page.
	 */
	private static final String LAST_PAGE = "已經到最後一頁了";

	/** Waits for the image, then checks it is the stand-in's one-colour picture of that file. */
	private static void assertImage(String file, ImageView image) throws Exception {
		waitFor(() -> image.getDrawable() != null);
		// OR with 0xff000000 forces the alpha byte to 0xff, so the expected pixel is the path
		// string's hash code made opaque.
		int colour = 0xff000000 | ("/wp-content/uploads/" + file).hashCode();
		assertEquals(colour, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));
	}

	/** Taps the avatar on the pager's page of that title and opens the author page it starts. */
	private static AuthorActivity openAuthor(Activity from, String title, String avatar) throws Exception {
		ViewPagerActivity pager = openPager(from);
		View page = page(pager, title);
		ImageView image = (ImageView) page.findViewById(R.id.image_detail_avatar);
		// The avatar must already be drawn before it is tapped.
		assertImage(avatar, image);
		image.performClick();
		Intent intent = shadowOf(pager).getNextStartedActivity();
		// The author screen is built from the started intent; its picture and about text load
		// asynchronously afterwards.
		AuthorActivity author = Robolectric.buildActivity(AuthorActivity.class, intent).setup().get();
		assertImage(avatar, (ImageView) author.findViewById(R.id.image_author));
		TextView about = (TextView) author.findViewById(R.id.text_author_about);
		waitFor(() -> about.getText().length() > 0);
		return author;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void search(SearchableActivity screen, String keyword) {
		EditText box = (EditText) screen.findViewById(R.id.search_edittext);
		box.setText(keyword);
		// Fires the same path as the keyboard's search key; typing alone starts nothing.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void avatarOpensAuthorPageFromListAndFromSearch() throws Exception {
		MainActivity main = launchMain();
		waitFor(() -> DataManager.getInstance().getArticlesList().size() == 10);
		shadowOf(((PullToRefreshListView) main.findViewById(R.id.listview_main)).getRefreshableView())
				.performItemClick(4);
		AuthorActivity author = openAuthor(main, "在地品牌的服裝設計", "avatar-mei.png");
		assertEquals("林小美", text(author, R.id.text_author_title));
		assertTrue(text(author, R.id.text_author_about).startsWith("資深文化編輯"));
		ArrayList<Article> list = DataManager.getInstance().getAuthorArticlesList();
		// This author's six articles, ids falling by three from 1216 to 1201.
		int[] ids = { 1216, 1213, 1210, 1207, 1204, 1201 };
		assertEquals(ids.length, list.size());
		for (int i = 0; i < ids.length; i++)
			assertEquals(ids[i], list.get(i).getId());

		ListView rows = (ListView) author.findViewById(R.id.listview_author);
		// The author list has no header row, so position 3 opens page 3.
		shadowOf(rows).performItemClick(3);
		Intent intent = shadowOf(author).peekNextStartedActivityForResult().intent;
		// listType 1 names the author list.
		assertEquals(1, intent.getIntExtra("listType", -1));
		ViewPagerActivity pager = openPager(author);
		assertEquals(6, pages(pager).getAdapter().getCount());
		assertEquals(3, pages(pager).getCurrentItem());
		pages(pager).setCurrentItem(4);
		pager.findViewById(R.id.article_back_btn).performClick();
		// The result is handed back by hand because Robolectric does not route it between the two
		// activities.
		shadowOf(author).receiveResult(intent, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
		assertEquals(4, rows.getSelectedItemPosition());

		// From search: the only match is 1202 by 陳偉, whose avatar comes from get_user_avatar.
		main.findViewById(R.id.search_btn).performClick();
		// get, not peek, removes the intent so it is not seen again.
		Intent searchIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		SearchableActivity screen = Robolectric.buildActivity(SearchableActivity.class, searchIntent).setup().get();
		search(screen, "咖啡");
		waitFor(() -> DataManager.getInstance().getSearchArticlesList().size() == 1);
		shadowOf(((PullToRefreshListView) screen.findViewById(R.id.listview_main)).getRefreshableView())
				.performItemClick(1);
		author = openAuthor(screen, "書店 & 咖啡：獨立書店的第二人生", "avatar-wei.png");
		assertEquals("陳偉", text(author, R.id.text_author_title));
		assertTrue(text(author, R.id.text_author_about).startsWith("科技與藝術雙棲"));
		// The second author has five articles.
		assertEquals(5, DataManager.getInstance().getAuthorArticlesList().size());
	}

	@Test
	public void searchPagesToTheEndAndItsPagerLoadsTheNextPage() throws Exception {
		MainActivity main = launchMain();
		main.findViewById(R.id.search_btn).performClick();
		ActivityController<SearchableActivity> controller = Robolectric.buildActivity(SearchableActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		SearchableActivity screen = controller.get();
		PullToRefreshListView view = (PullToRefreshListView) screen.findViewById(R.id.listview_main);
		ListView rows = view.getRefreshableView();
		ArrayList<Article> results = DataManager.getInstance().getSearchArticlesList();
		search(screen, "設計");
		waitFor(() -> results.size() == 10);
		// A full first page of ten leaves loading more from the end enabled.
		assertEquals(Mode.PULL_FROM_END, view.getMode());
		assertEquals(1216, ((Article) rows.getItemAtPosition(1)).getId());

		// count - 2 is the last article row, just above the footer.
		rows.setSelection(rows.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		pull(view, false, true);
		// The second page brings two more, 1202 and 1201, for twelve in all; being the last page,
		// it disables the mode and shows the last-page toast.
		waitFor(() -> results.size() == 12);
		assertEquals(1201, results.get(11).getId());
		assertEquals(Mode.DISABLED, view.getMode());
		assertEquals(LAST_PAGE, ShadowToast.getTextOfLatestToast());
		View footer = rows.getAdapter().getView(rows.getCount() - 1, null, rows);
		// The footer's first child is hidden, so no loading row remains at the end.
		assertEquals(View.GONE, ((ViewGroup) footer).getChildAt(0).getVisibility()); // no loading row

		// A keyword with no match empties the results and shows the last-page toast a second time.
		search(screen, "zzzq");
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(2, rows.getCount()); // the pull header and footer only
		assertEquals(LAST_PAGE, ShadowToast.getTextOfLatestToast());

		search(screen, "設計");
		waitFor(() -> results.size() == 10);
		// This list has a header, so position 10 is index 9, the last article of the page.
		shadowOf(rows).performItemClick(10);
		Intent intent = shadowOf(screen).peekNextStartedActivityForResult().intent;
		ViewPagerActivity pager = openPager(screen);
		assertEquals(9, pages(pager).getCurrentItem());
		pull(pager.findViewById(R.id.pull_refresh_viewpager), true, true);
		waitFor(() -> pages(pager).getAdapter().getCount() == 12);
		// Pulling at the last page in the pager loads the second page, giving twelve pages; index
		// 10 is 1202.
		assertEquals(1202, results.get(10).getId());
		pages(pager).setCurrentItem(11);
		pager.onBackPressed();
		shadowOf(screen).receiveResult(intent, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
		// Index 11 returns as position 12, after the header.
		assertEquals(12, rows.getSelectedItemPosition());

		screen.findViewById(R.id.back_btn).performClick();
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
		// Destroying the search screen clears the shared results list.
		assertTrue(results.isEmpty());
	}

	@Test
	public void newSearchDropsTheLoadStillRunning() throws Exception {
		SearchableActivity screen = Robolectric.buildActivity(SearchableActivity.class).setup().get();
		ArrayList<Article> results = DataManager.getInstance().getSearchArticlesList();
		search(screen, "設計");
		// The second search starts while the first is still loading; only its single result, 1202,
		// is left when the progress bar hides.
		search(screen, "咖啡");
		View progress = screen.findViewById(R.id.layout_progressbar);
		waitFor(() -> progress.getVisibility() == View.GONE);
		assertEquals(1, results.size());
		assertEquals(1202, results.get(0).getId());
	}

	@Test
	public void searchPageFollowsHeldCountAndLastPageEndsIt() throws Exception {
		DataManager data = DataManager.getInstance();
		// The first page is added to the held list, and the next call pages on from that held
		// count.
		data.getSearchArticlesList().addAll(data.loadSearchArticlesData("設計").getArticles());
		assertFalse(data.getSearchingToEnd());
		ArrayList<Article> second = data.loadSearchArticlesData("設計").getArticles();
		assertEquals(1202, second.get(0).getId());
		// That call returns the last two, starting at 1202, and sets the flag that the search has
		// reached its end.
		assertEquals(2, second.size());
		assertTrue(data.getSearchingToEnd());

		// An HTTP 500 gives the status error and clears the end flag.
		server.override("/api/flipermag/get_search_results/", 500, "{}");
		assertEquals(Constants.ERROR_LOAD_DATA_HTTP_STATUS, data.loadSearchArticlesData("設計").status());
		assertFalse(data.getSearchingToEnd());
	}

	/**
	 * An article carrying only its author's id.
	 */
	private static Article byAuthor(int id) {
		Article article = new Article();
		article.setAuthor(new Author());
		article.getAuthor().setAuthorId(id);
		return article;
	}

	@Test
	public void authorComesFromTheListTheListTypeNames() {
		DataManager data = DataManager.getInstance();
		data.getArticlesList().add(byAuthor(101));
		data.getArticlesList().add(byAuthor(102));
		data.setCurrentArticleIndex(1);
		data.getSearchArticlesList().add(byAuthor(101));
		data.getSearchArticlesList().add(byAuthor(103));
		data.setCurrentSearchArticleIndex(1);
		// The main and author types both take the main list's current article, 102, and the search
		// type takes the search list's current article, 103.
		int[] expected = { 102, 102, 103 };
		int[] types = { Constants.LIST_TYPE_MAIN, Constants.LIST_TYPE_AUTHOR, Constants.LIST_TYPE_SEARCH };
		for (int i = 0; i < types.length; i++) {
			Article first = data.loadAuthorArticlesData(types[i]).getArticles().get(0);
			assertEquals(expected[i], first.getAuthor().getAuthorId());
		}
	}
}
