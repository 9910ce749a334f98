/*
 * Exercises the article reader end to end. openArticle launches the main list, waits for the first
 * page, taps a row and opens the pager from the intent the list started; each test then drives
 * that pager. The fields it sets are shared by the helper methods and the assertions. list is the
 * live list held by the DataManager singleton, so waits on its size observe loads landing in the
 * app. The tests cover page content, body caching, swiping and returning the index to the list,
 * loading more at the last page, analytics hits read from the log, video tags, share buttons, the
 * chooser and the copy-link target.
 */
package com.renvarex.fliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.MotionEvent;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.renvarex.fliper.data.Article;
import com.renvarex.fliper.data.DataManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ArticlePagerTest extends ServerTest {
	/**
	 * Set by openArticle; every test that reads these calls it first.
	 */
	private MainActivity main;
	private Intent opened;
	private ViewPagerActivity pager;
	/**
	 * The same ArrayList object the app appends to, not a copy.
	 */
	private ArrayList<Article> list;

	/** Opens the list and taps the row of the article at this index. */
	private void openArticle(int index) throws Exception {
		main = launchMain();
		list = DataManager.getInstance().getArticlesList();
		// The home feed's first page holds ten articles; a row tapped before they land would hit
		// the wrong position.
		waitFor(() -> list.size() == 10);
		ListView rows = ((PullToRefreshListView) main.findViewById(R.id.listview_main)).getRefreshableView();
		// Position 0 is the pull-to-refresh header, so index 2 is tapped at position 3.
		shadowOf(rows).performItemClick(index + 1);
		// peek leaves the intent queued for openPager, and opened is kept so the pager's result
		// can be delivered back to the list later.
		opened = shadowOf(main).peekNextStartedActivityForResult().intent;
		pager = openPager(main);
	}

	private String body(View page) throws Exception {
		WebView web = (WebView) page.findViewById(R.id.webview_detail);
		// The body is loaded asynchronously, so the WebView has no data until the load finishes.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void readsSwipesAndReturnsToTheListAtTheArticle() throws Exception {
		openArticle(2);
		Article article = list.get(2);
		// The pager opens on the tapped article, index 2.
		assertEquals(2, pages(pager).getCurrentItem());
		View page = page(pager, article.getTitle());
		assertEquals(article.getDate(), ((TextView) page.findViewById(R.id.textview_detail_date)).getText().toString());
		ImageView cover = (ImageView) page.findViewById(R.id.image_detail);
		ImageView avatar = (ImageView) page.findViewById(R.id.image_detail_avatar);
		waitFor(() -> cover.getDrawable() != null && avatar.getDrawable() != null);
		String body = body(page);
		assertTrue(body, body.contains("</p><p>"));
		// Bodies are cached as <article id>.html under disk_cache_dir in the cache directory, and
		// the file holds exactly the HTML given to the WebView, read as UTF-8.
		File cached = new File(pager.getCacheDir(), "disk_cache_dir/" + article.getId() + ".html");
		assertEquals(body, new String(Files.readAllBytes(cached.toPath()), "UTF-8"));

		// Swiping to page 3 also moves DataManager's current index, which is what the result below
		// reports.
		pages(pager).setCurrentItem(3);
		assertEquals(3, DataManager.getInstance().getCurrentArticleIndex());
		pager.onBackPressed();
		assertTrue(pager.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
		Intent result = shadowOf(pager).getResultIntent();
		assertEquals(3, result.getIntExtra("articleIndex", -1));
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, result);
		ListView rows = ((PullToRefreshListView) main.findViewById(R.id.listview_main)).getRefreshableView();
		// The list selects index 3 plus the header row, so position 4.
		assertEquals(4, rows.getSelectedItemPosition());
	}

	@Test
	public void pullAtTheLastPageAppendsTheNextArticles() throws Exception {
		// Index 9 is the last article of the first page.
		openArticle(9);
		pull(pager.findViewById(R.id.pull_refresh_viewpager), true, true);
		waitFor(() -> list.size() > 10);
		// Six more arrive, so ids run down by one from 1216 at index 0 to 1201 at index 15.
		assertEquals(16, list.size());
		for (int i = 0; i < 16; i++)
			assertEquals(1216 - i, list.get(i).getId());
		// The pager's adapter follows the shared list, so the new articles become pages too.
		assertEquals(16, pages(pager).getAdapter().getCount());
	}

	/** The analytics hits logged by the Google Analytics stand-in. */
	private static String hits() {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
			sb.append(item.msg).append('\n');
		return sb.toString();
	}

	@Test
	public void pullingThePageDownClosesIt() throws Exception {
		openArticle(1);
		// Pulling the article page itself finishes the pager with the index of the page it was on,
		// 1.
		pull(page(pager, list.get(1).getTitle()), false, false);
		waitFor(() -> pager.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
		assertEquals(1, shadowOf(pager).getResultIntent().getIntExtra("articleIndex", -1));
		// The hit's event action names the close-by-pull gesture.
		assertTrue(hits().contains("&ea=向上滑動關閉文章"));
	}

	@Test
	public void trackerMadeAtStartReceivesScreenEvents() throws Exception {
		openArticle(0);
		// The menu button on the main screen is tracked too, with the label Menu.
		main.findViewById(R.id.menu_btn).performClick();
		assertTrue(hits().contains("&el=Menu"));

		View page = page(pager, list.get(0).getTitle());
		body(page);
		// Clears the hits from opening the page so the touch below is the only source of a title
		// label.
		ShadowLog.clear();
		View scroll = ((PullToRefreshScrollView) page).getRefreshableView();
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		scroll.dispatchTouchEvent(touch);
		assertTrue(hits().contains("&el=" + list.get(0).getTitle()));
		// A second touch on the same page, before the neighbour page is checked.
		scroll.dispatchTouchEvent(touch);
		View next = page(pager, list.get(1).getTitle()); // the neighbour page keeps its own flags
		body(next);
		ShadowLog.clear();
		((PullToRefreshScrollView) next).getRefreshableView().dispatchTouchEvent(touch);
		assertTrue(hits().contains("&el=" + list.get(1).getTitle()));

		ShadowLog.clear();
		// Tapping the avatar logs the article title and starts AuthorActivity with listType 0 for
		// the main list.
		page.findViewById(R.id.image_detail_avatar).performClick();
		assertTrue(hits().contains("&el=" + list.get(0).getTitle()));
		Intent author = shadowOf(pager).getNextStartedActivity();
		assertEquals(AuthorActivity.class.getName(), author.getComponent().getClassName());
		assertEquals(0, author.getIntExtra("listType", -1));
	}

	@Test
	public void bodyIsReadFromCacheAndVideoTagsBecomeFrames() throws Exception {
		openArticle(0);
		// A file written under article 2's cache name before its page loads is what that page
		// shows, without a request.
		File cached = new File(pager.getCacheDir(), "disk_cache_dir/" + list.get(2).getId() + ".html");
		Files.write(cached.toPath(), "<p>cached</p>".getBytes("UTF-8"));
		// Article 3's response is overridden to carry one YouTube tag and one Vimeo tag in its
		// content.
		server.override("/api/article/" + list.get(3).getId(), 200, "{\"content\":\"<p>[youtube]"
				+ "https://www.youtube.com/watch?v=abc#t=30[/youtube][vimeo]http://vimeo.com/42[/vimeo]</p>\"}");
		pages(pager).setCurrentItem(2);
		// The cached body gains a trailing newline, so <p>cached</p> comes back as <p>cached</p>
		// followed by \n.
		assertEquals("<p>cached</p>\n", body(page(pager, list.get(2).getTitle())));
		String body = body(page(pager, list.get(3).getTitle()));
		// watch?v=abc#t=30 becomes embed/abc?start=30, and vimeo.com/42 becomes
		// player.vimeo.com/video/42.
		assertTrue(body.contains("<iframe src='https://www.youtube.com/embed/abc?start=30' frameborder"));
		assertTrue(body.contains("<iframe src='http://player.vimeo.com/video/42' frameborder"));
	}

	@Test
	public void shareButtonsAskForMissingAppsAndSendToInstalledOnes() throws Exception {
		openArticle(0);
		// buttons[i] pairs with messages[i], the install prompt expected while that app is absent.
		int[] buttons = { R.id.button_fb, R.id.button_fbmessenger, R.id.button_line, R.id.button_twitter };
		int[] messages = { R.string.install_Fb_APP, R.string.install_FBMessenger_APP,
				R.string.install_Line_APP, R.string.install_Twitter_APP };
		// No app is installed yet, so every button shows its own install dialog.
		for (int i = 0; i < buttons.length; i++) {
			pager.findViewById(buttons[i]).performClick();
			assertEquals(pager.getString(messages[i]),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}

		String text = "快來看FLiPER的好文章! " + list.get(0).getTitle() + " - " + list.get(0).getUrl();
		// packages[i] pairs with buttons[i + 1], so the first button takes no part in this loop.
		String[] packages = { "com.facebook.orca", "jp.naver.line.android", "com.twitter.android" };
		for (int i = 0; i < packages.length; i++) {
			PackageInfo info = new PackageInfo();
			info.packageName = packages[i];
			shadowOf(pager.getPackageManager()).installPackage(info);
			pager.findViewById(buttons[i + 1]).performClick();
			Intent sent = shadowOf(pager).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
			// The send intent may name its target by component or by package only, so either is
			// accepted.
			assertEquals(packages[i], sent.getComponent() != null
					? sent.getComponent().getPackageName() : sent.getPackage());
		}
	}

	@Test
	public void shareChooserHoldsAllowedAppsAndCopyLinkGetsOnlyTheUrl() throws Exception {
		openArticle(0);
		// Both apps register an ACTION_SEND text/plain activity, yet only one of them is expected
		// in the chooser.
		for (String app : new String[] { "jp.naver.line.android", "com.example.notes" }) {
			ComponentName share = new ComponentName(app, app + ".Share");
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("text/plain");
			shadowOf(pager.getPackageManager()).addActivityIfNotPresent(share);
			shadowOf(pager.getPackageManager()).addIntentFilterForActivity(share, filter);
		}
		pager.findViewById(R.id.button_share).performClick();
		Intent chooser = shadowOf(pager).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Map<String, String> texts = new HashMap<String, String>();
		Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser's main intent and its initial intents are keyed by package, so two intents
		// for one package would count once.
		texts.put(first.getPackage(), first.getStringExtra(Intent.EXTRA_TEXT));
		for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
			texts.put(((Intent) p).getPackage(), ((Intent) p).getStringExtra(Intent.EXTRA_TEXT));
		// Two entries: the app's own copy-link target and the allowed app; the other registered
		// app is left out.
		assertEquals(2, texts.size());
		// The app's own target gets the bare URL, while the other app gets the full share sentence
		// ending in title and URL.
		assertEquals(list.get(0).getUrl(), texts.get("com.renvarex.fliper"));
		assertTrue(texts.get("jp.naver.line.android").endsWith(list.get(0).getTitle() + " - " + list.get(0).getUrl()));
	}

	@Test
	public void copyLinkTargetPutsTheTextOnTheClipboard() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.renvarex.fliper")
				.putExtra(Intent.EXTRA_TEXT, "http://magazine.example/a/");
		// The app's package answers ACTION_SEND text/plain, and the manifest resolves it to
		// SendToClipboard.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
		assertEquals(SendToClipboard.class.getName(), target.activityInfo.name);
		SendToClipboard copy = Robolectric.buildActivity(SendToClipboard.class, send).setup().get();
		ClipboardManager clipboard = (ClipboardManager) copy.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://magazine.example/a/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(copy.getString(R.string.text_CopyLink), ShadowToast.getTextOfLatestToast());
		// The copy activity finishes itself once the clip and the toast are done.
		assertTrue(copy.isFinishing());
	}
}
