/*
 * Shows a settings screen whose list holds one row: the app's version name beside a version label
 * read from resources. onCreate reads versionName from the package manager and hands it to
 * SettingAdapter; if that lookup fails, the list gets no adapter. The back button finishes the
 * screen with a slide transition.
 */
package com.renvarex.fliper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renvarex.fliper.data.Constants;

public class SettingActivity extends Activity {

	private static final String TAG = "SettingActivity";

	private Button mBackButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Constants.dprint(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);		
		
		LayoutInflater mInflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			ListView mSettingListView = (ListView) findViewById(R.id.listview_setting);
			// The label is resolved here, so the adapter needs only the inflater and two strings.
			SettingAdapter mSettingAdapter = new SettingAdapter(mInflater, version, getResources().getString(R.string.text_version));
			mSettingListView.setAdapter(mSettingAdapter);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Backs the list with a one-element array, so getCount returns 1 and only position 0 is drawn.
	 */
	private class SettingAdapter extends BaseAdapter {

		private LayoutInflater mInflate;
		private String[] mStringList;
		private String mVersionText;

		public SettingAdapter(LayoutInflater inflate, String version, String versionText) {
			mInflate = inflate;
			mStringList = new String[] { 
					version
			};
			mVersionText = versionText;
		}
		
		/**
		 * Every row is disabled, so the list shows the version without reacting to taps.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public int getCount() {
			return mStringList.length;
		}

		@Override
		public Object getItem(int position) {
			return mStringList[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; only a missing row is inflated.
			if (convertView == null) {
				convertView = mInflate.inflate(
						R.layout.setting_item_layout, null);
			}

			TextView versionName = (TextView) convertView
					.findViewById(R.id.text_setting_versionname);
			TextView versionLabel = (TextView) convertView
					.findViewById(R.id.text_setting_version);

			// Row 0 pairs the version name with the resource label.
			if (position == 0) {
				versionName.setText(mStringList[position]);
				versionLabel.setText(mVersionText);
			} else {
				versionName.setText(mStringList[position]);
				versionLabel.setText(mStringList[position]);
			}

			return convertView;
		}
	}
	
	@Override
    public void onBackPressed() {
		Constants.dprint(TAG, "onBackPressed");
		finish();
        // Exits with the left_in/right_out pair instead of the default transition.
        overridePendingTransition(R.animator.left_in, R.animator.right_out);
    }
}
