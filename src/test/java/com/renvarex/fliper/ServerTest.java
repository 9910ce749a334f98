/*
 * Base class for Robolectric tests that need a local HTTP and HTTPS server. Before each test a
 * StandInServer is started. After each test the server is stopped and the DataManager instance
 * destroyed, so neither server nor loaded data carries into the next test. Subclasses get helpers
 * for driving screens: building activities from intents they start or are launched with, finding
 * article pages by title, dragging pull-to-refresh views, and pumping the main looper until
 * background work shows up.
 */
package com.renvarex.fliper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;

import com.renvarex.fliper.data.DataManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Runs each test against the stand-in servers, with a fresh DataManager. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	/**
	 * Null outside a test and after stopServerNow. Subclasses call override on it to change
	 * answers.
	 */
	protected StandInServer server;

	@Before
	public void startServer() {
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		stopServerNow();
		DataManager.destroyInstance();
	}

	protected void stopServerNow() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** Opens the launcher activity found through the manifest, as Android does. */
	protected static MainActivity launchMain() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Building from the launch intent gives onCreate the same intent a launcher would send.
		return (MainActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** One article of the category and author answers, as the magazine API writes it. */
	protected static String articleJson(int id, String cover) {
		// The author is always id 101 and tags are empty. cover goes in as is, so it must hold no
		// double quote.
		return "{\"id\":" + id + ",\"title\":\"t\",\"url\":\"u\",\"excerpt\":\"e\",\"cover\":\"" + cover
				+ "\",\"date\":\"d\",\"tags\":\"\",\"author\":{\"id\":101,\"username\":\"n\","
				+ "\"display_name\":\"n\",\"avatar\":\"http://magazine.example/a.png\",\"url\":\"u\"}}";
	}

	/** Opens the article screen that this activity started last. */
	protected static ViewPagerActivity openPager(Activity from) {
		// Throws a NullPointerException if the activity started nothing for a result, since the
		// shadow then returns null.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
	}

	/** The ViewPager of an article screen. */
	protected static ViewPager pages(ViewPagerActivity pager) {
		return ((PullToRefreshViewPager) pager.findViewById(R.id.pull_refresh_viewpager)).getRefreshableView();
	}

	/** The page of an article screen that shows this title. */
	protected static View page(ViewPagerActivity pager, String title) {
		ViewPager pages = pages(pager);
		// Only pages the ViewPager holds as children right now are searched. A title whose page is
		// not yet created gives the AssertionError.
		for (int i = 0; i < pages.getChildCount(); i++) {
			TextView text = (TextView) pages.getChildAt(i).findViewById(R.id.textview_detail_title);
			if (title.equals(text.getText().toString()))
				return pages.getChildAt(i);
		}
		throw new AssertionError("no page for " + title);
	}

	/** Drags across a pull-to-refresh view from its start (down or right) or from its end. */
	protected static void pull(View view, boolean horizontal, boolean fromEnd) {
		// Example: for a horizontal pull from the end of a view 400 wide, x starts at 395. It
		// moves by -40 ten times to end at -5, while y stays at the middle.
		float x = horizontal ? (fromEnd ? view.getWidth() - 5 : 5) : view.getWidth() / 2f;
		float y = horizontal ? view.getHeight() / 2f : (fromEnd ? view.getHeight() - 5 : 5);
		float step = fromEnd ? -40 : 40;
		// Each move comes 20 ms after the last, and the up comes at 220 ms, after the tenth move
		// at 200.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			if (horizontal) x += step;
			else y += step;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Runs the main looper, its clock moving, until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round moves the looper's clock 50 ms and sleeps 10 ms of real time so other threads
		// can deliver. At most 200 rounds give 10 s of looper time.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		// Checked once more because the loop ends after its last idle without testing again.
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
