/*
 * Shows a list of stores grouped into five regions, downloaded once each time the activity is
 * created. onCreate wires the views, reads the region labels and the JSON column keys from
 * resources, and then starts DownloadStoreTask. Its background step reads the feed, and
 * parseStoreJSONString sorts each row into one of five lists by comparing its region cell with the
 * button labels. When the task ends it selects the north button again, which rebinds the adapter
 * and redraws the list. The five region buttons share one click handler that points the adapter at
 * one list and highlights only the pressed button.
 */
package com.renvarex.fliper;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.renvarex.fliper.data.StoreInfo;
import com.renvarex.fliper.view.StoreAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends Activity implements View.OnClickListener {

	private LayoutInflater mInflater;

	private StoreAdapter mStoreAdapter;

	private Button mButtonNorth;
	private Button mButtonCenter;
	private Button mButtonSouth;
	private Button mButtonEast;
	private Button mButtonAbroad;

	private ListView mStoreListView;

	private Button mBackButton;

	/**
	 * The five region lists are created once in onCreate, and the adapter keeps references to
	 * them. Parsing appends to these same instances, so they must never be replaced by new lists.
	 */
	private ArrayList<StoreInfo> mNorthList;
	private ArrayList<StoreInfo> mCenterList;
	private ArrayList<StoreInfo> mSouthList;
	private ArrayList<StoreInfo> mEastList;
	private ArrayList<StoreInfo> mAbroadList;

	/**
	 * The button label strings double as region keys: a row's region cell must equal one of them
	 * exactly for the row to be kept.
	 */
	private String mNorthPart;
	private String mCenterPart;
	private String mSouthPart;
	private String mEastPart;
	private String mAbroadPart;

	/**
	 * The keys of the JSON columns, read from a string array. Indices 0 to 4 are used in order for
	 * store, address, tel, county and region, so the array needs at least five entries.
	 */
	private String[] mStoreTags;
	static final String TAG = "StoreActivity";
	/**
	 * A public Google Sheets list feed, requested as JSON.
	 */
	private static final String STORE_URL = "https://spreadsheets.google.com/feeds/list/YOUR_SPREADSHEET_KEY/od6/public/values?alt=json";
	private static final String FEED = "feed";
	private static final String ENTRY = "entry";
	private static final String ENTRY_NODE = "$t";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store);
		mBackButton = (Button) findViewById(R.id.about_back_btn);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreActivity.this.finish();
				StoreActivity.this.overridePendingTransition(R.animator.left_in, R.animator.right_out);
			}
		});
		// Posted to the parent so that it runs after layout. Before layout getHitRect would return
		// an empty rectangle.
		final View mBackButtonParent = (View) mBackButton.getParent();
		mBackButtonParent.post(new Runnable() {
			@Override
			public void run() {
				Rect r = new Rect();
				mBackButton.getHitRect(r);
				// Grows the touch area by 20 px above and below, 10 px to the left and 25 px to
				// the right. For example, a 100×48 button becomes a 135×88 target.
				r.top = r.top - 20;
				r.bottom = r.bottom + 20;
				r.left = r.left - 10;
				r.right = r.right + 25;
				mBackButtonParent.setTouchDelegate(new TouchDelegate(r, mBackButton));
			}
		});

		mNorthList = new ArrayList<StoreInfo>();
		mCenterList = new ArrayList<StoreInfo>();
		mSouthList = new ArrayList<StoreInfo>();
		mEastList = new ArrayList<StoreInfo>();
		mAbroadList = new ArrayList<StoreInfo>();

		// North is the default list, matching the highlighted north button. Until the download
		// fills it, the list is empty.
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mStoreAdapter = new StoreAdapter(mInflater);
		mStoreAdapter.setPartList(mNorthList);
		mStoreListView = (ListView) findViewById(R.id.listview_store);
		mStoreListView.setAdapter(mStoreAdapter);

		mButtonNorth = (Button) findViewById(R.id.button_north);
		mButtonCenter = (Button) findViewById(R.id.button_center);
		mButtonSouth = (Button) findViewById(R.id.button_south);
		mButtonEast = (Button) findViewById(R.id.button_east);
		mButtonAbroad = (Button) findViewById(R.id.button_abroad);

		mButtonNorth.setBackgroundResource(R.drawable.button_selected);

		mButtonNorth.setOnClickListener(this);
		mButtonCenter.setOnClickListener(this);
		mButtonSouth.setOnClickListener(this);
		mButtonEast.setOnClickListener(this);
		mButtonAbroad.setOnClickListener(this);
		Resources tempResources = getResources();
		// These lookups must come before the task starts, because parsing reads mStoreTags and the
		// label strings.
		mStoreTags = tempResources.getStringArray(R.array.json_store_info);
		mNorthPart = tempResources.getString(R.string.button_north);
		mCenterPart = tempResources.getString(R.string.button_center);
		mSouthPart = tempResources.getString(R.string.button_south);
		mEastPart = tempResources.getString(R.string.button_east);
		mAbroadPart = tempResources.getString(R.string.button_abroad);

		new DownloadStoreTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_north:
				mStoreAdapter.setPartList(mNorthList);
				mStoreAdapter.notifyDataSetChanged();
				mButtonNorth.setBackgroundResource(R.drawable.button_selected);
				mButtonEast.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonCenter.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonSouth.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonAbroad.setBackgroundResource(R.drawable.background_with_shadow3);
				break;
			case R.id.button_center:
				mStoreAdapter.setPartList(mCenterList);
				mStoreAdapter.notifyDataSetChanged();
				mButtonCenter.setBackgroundResource(R.drawable.button_selected);
				mButtonNorth.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonEast.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonSouth.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonAbroad.setBackgroundResource(R.drawable.background_with_shadow3);
				break;
			case R.id.button_south:
				mStoreAdapter.setPartList(mSouthList);
				mStoreAdapter.notifyDataSetChanged();
				mButtonSouth.setBackgroundResource(R.drawable.button_selected);
				mButtonNorth.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonCenter.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonEast.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonAbroad.setBackgroundResource(R.drawable.background_with_shadow3);
				break;
			case R.id.button_east:
				mStoreAdapter.setPartList(mEastList);
				mStoreAdapter.notifyDataSetChanged();
				mButtonEast.setBackgroundResource(R.drawable.button_selected);
				mButtonNorth.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonCenter.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonSouth.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonAbroad.setBackgroundResource(R.drawable.background_with_shadow3);
				break;
			case R.id.button_abroad:
				mStoreAdapter.setPartList(mAbroadList);
				mStoreAdapter.notifyDataSetChanged();
				mButtonAbroad.setBackgroundResource(R.drawable.button_selected);
				mButtonNorth.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonCenter.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonSouth.setBackgroundResource(R.drawable.background_with_shadow3);
				mButtonEast.setBackgroundResource(R.drawable.background_with_shadow3);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Gives the same slide-out animation as the on-screen back button.
		finish();
		overridePendingTransition(R.animator.left_in, R.animator.right_out);
	}

	/**
	 * The result is an error code: 0 for success, -1 for bad JSON, -2 for encoding, -3 for the
	 * URL, -4 for I/O, -5 when closing fails, and 4 when the sleep is interrupted. A later failure
	 * overwrites an earlier one, so an I/O error followed by a failed close reports -5.
	 */
	private class DownloadStoreTask extends AsyncTask<Object, Void, Integer> {
		private int errorcode = 0;
		@Override
		protected Integer doInBackground(Object... params) {
			InputStream is = null;
			BufferedReader reader = null;
			try {
				final URL url = new URL(STORE_URL);
				final URLConnection urlConnection = url.openConnection();
				is = urlConnection.getInputStream();
				reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8")
				);
				// Only the first line is read, so the whole JSON body must arrive on one line. A
				// body split across lines fails to parse and gives -1.
				String jsonString = reader.readLine();
				// This runs on the background thread and fills the region lists there. The adapter
				// only sees the new rows after onPostExecute refreshes it.
				try {
					// An empty body gives no line, and parses as empty text.
					parseStoreJSONString(jsonString == null ? "" : jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
					errorcode = -1;
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				errorcode = -2;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				errorcode = -3;
			} catch (IOException e) {
				e.printStackTrace();
				errorcode = -4;
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}

					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					errorcode = -5;
				}
			}
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				e.printStackTrace();
				errorcode = 4;
			}

			return errorcode;
		}

		@Override
		protected void onPostExecute(Integer errorCode) {
			if (errorCode != 0) Log.e(TAG, "errorCode:" + errorCode);
			super.onPostExecute(errorCode);
			// Runs on the UI thread after parsing. Reusing the north click handler rebinds the
			// adapter, notifies it and resets the highlight to north, even if another button was
			// pressed while loading.
			onClick(mButtonNorth);
		}
	}

	/**
	 * Each feed entry holds one object per column, and that object's "$t" string is the cell
	 * value. If a key is missing, a JSONException stops the loop, but rows added before it stay in
	 * their lists.
	 */
	private void parseStoreJSONString(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		JSONArray jsonArray = jsonObject.getJSONObject(FEED).getJSONArray(ENTRY);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonItem = jsonArray.getJSONObject(i);
			String store = jsonItem.getJSONObject(mStoreTags[0]).getString(ENTRY_NODE);
			String address = jsonItem.getJSONObject(mStoreTags[1]).getString(ENTRY_NODE);
			String tel = jsonItem.getJSONObject(mStoreTags[2]).getString(ENTRY_NODE);
			String county = jsonItem.getJSONObject(mStoreTags[3]).getString(ENTRY_NODE);
			String part = jsonItem.getJSONObject(mStoreTags[4]).getString(ENTRY_NODE);
			StoreInfo storeInfo = new StoreInfo(store, address, tel, county, part);
			// For example, a row whose region cell equals the button_south label goes into
			// mSouthList. A region that matches no label is dropped without an error.
			if (part.equals(mNorthPart)) {
				mNorthList.add(storeInfo);
			} else if (part.equals(mCenterPart)) {
				mCenterList.add(storeInfo);
			} else if (part.equals(mSouthPart)) {
				mSouthList.add(storeInfo);
			} else if (part.equals(mEastPart)) {
				mEastList.add(storeInfo);
			} else if (part.equals(mAbroadPart)) {
				mAbroadList.add(storeInfo);
			}
		}
	}
}
