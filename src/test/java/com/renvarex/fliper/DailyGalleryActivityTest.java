/*
 * Opens DailyGalleryActivity against the server and reads back what it shows: the HTML given to
 * its WebView, the title text and the cover image. open waits for the body, since it loads
 * asynchronously.
 */
package com.renvarex.fliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DailyGalleryActivityTest extends ServerTest {
	private DailyGalleryActivity activity;

	private WebView open() throws Exception {
		activity = Robolectric.buildActivity(DailyGalleryActivity.class).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.webview_detail);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return web;
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.textview_detail_title)).getText().toString();
	}

	@Test
	public void showsDailyPostTitleCoverAndBody() throws Exception {
		WebView web = open();
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p><img src=\"http://magazine.example/wp-content/uploads/daily-tamsui-sunset.png\""));
		assertTrue(html, html.contains("<p>傍晚六點，淡水河面被染成一片金黃。渡船緩緩靠岸，觀音山的輪廓慢慢暗了下來。</p>"));
		assertEquals("每日一圖：淡水河畔的夕照", title());
		ImageView cover = (ImageView) activity.findViewById(R.id.image_detail);
		waitFor(() -> cover.getDrawable() != null);
	}

	@Test
	public void failedDailyRequestShowsErrorText() throws Exception {
		server.override("/api/flipermag/get_daily_gallery_post/", 500, "{}");
		WebView web = open();
		// On an HTTP 500, the error text replaces the body and the title shows the literal string
		// null.
		assertEquals("網路讀取資料出現錯誤", shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertEquals("null", title());
	}
}
