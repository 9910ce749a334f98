/*
 * Robolectric tests of StoreActivity against the store feed that StandInServer answers. The
 * default list shows the north stores, and each region button swaps in its own stores and is the
 * only one lit. An empty feed body is logged as errorCode:-1 and leaves no stores. An entry
 * lacking its part ends parsing but keeps the stores before it. open builds the activity and waits
 * for rows; shown checks the button backgrounds and renders the adapter as county/part pairs.
 */
package com.renvarex.fliper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvarex.fliper.data.StoreInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class StoreActivityTest extends ServerTest {
	private static final int[] BUTTONS = { R.id.button_north, R.id.button_center, R.id.button_south,
			R.id.button_east, R.id.button_abroad };
	/**
	 * The exact path the activity's feed request uses, so server.override on it replaces the feed.
	 */
	private static final String SHEET = "/feeds/list/YOUR_SPREADSHEET_KEY/od6/public/values";
	private StoreActivity activity;

	private ListAdapter open() throws Exception {
		activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listview_store);
		waitFor(() -> list.getChildCount() > 0); // rows come once the task has refreshed the list
		return list.getAdapter();
	}

	/** The stores shown, "store/county/part" each, comma-separated; checks that only button b is lit. */
	private String shown(ListAdapter adapter, int b) {
		// Button b must have the button_selected background, and every other region button
		// background_with_shadow3.
		for (int id : BUTTONS)
			assertEquals(id == b ? R.drawable.button_selected : R.drawable.background_with_shadow3,
					shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId());
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			StoreInfo store = (StoreInfo) adapter.getItem(i);
			// Only county and part are joined, e.g. "台北市/北部,新北市/北部" for two rows.
			s.append(i > 0 ? "," : "").append(store.getCounty()).append('/').append(store.getPart());
		}
		return s.toString();
	}

	@Test
	public void showsNorthStoresAndEachRegionButtonItsOwn() throws Exception {
		ListAdapter adapter = open();
		assertEquals("台北市/北部,新北市/北部,新竹市/北部", shown(adapter, R.id.button_north));
		String[] regions = { "台中市/中部", "台南市/南部,高雄市/南部", "花蓮縣/東部", "香港/海外",
				"台北市/北部,新北市/北部,新竹市/北部" };
		// The order ends on north again, so returning to the first region must bring back its
		// three stores.
		int[] order = { R.id.button_center, R.id.button_south, R.id.button_east, R.id.button_abroad,
				R.id.button_north };
		for (int i = 0; i < order.length; i++) {
			Button button = (Button) activity.findViewById(order[i]);
			button.performClick();
			assertEquals(button.getText() + "", regions[i], shown(adapter, order[i]));
		}
	}

	@Test
	public void emptyFeedEndsAsAJsonErrorWithNoStores() throws Exception {
		// With an empty body the server answers 200 and sends no bytes.
		server.override(SHEET, 200, "");
		activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		// An empty feed never adds rows, so the test waits for the activity's error log instead.
		waitFor(() -> ShadowLog.getLogsForTag("StoreActivity").stream().anyMatch(l -> l.msg.equals("errorCode:-1")));
		assertEquals("", shown(((ListView) activity.findViewById(R.id.listview_store)).getAdapter(), R.id.button_north));
	}

	@Test
	public void entryMissingATagStopsParsingButKeepsEarlierStores() throws Exception {
		String entry = "{\"gsx$store\":{\"$t\":\"%s\"},\"gsx$address\":{\"$t\":\"a\"},\"gsx$tel\":{\"$t\":\"t\"},"
				+ "\"gsx$county\":{\"$t\":\"%s\"}%s}";
		// Three entries: s1 and s3 have part 北部, but s2 has none. Only c1/北部 is listed, so the
		// well-formed s3 after s2 is dropped.
		String body = "{\"feed\":{\"entry\":[" + String.format(entry, "s1", "c1", ",\"gsx$part\":{\"$t\":\"北部\"}")
				+ "," + String.format(entry, "s2", "c2", "")
				+ "," + String.format(entry, "s3", "c3", ",\"gsx$part\":{\"$t\":\"北部\"}") + "]}}";
		server.override(SHEET, 200, body);
		assertEquals("c1/北部", shown(open(), R.id.button_north));
	}
}
