/*
 * Draws a sidebar menu from a string array in which positions 0 and 9 are section headers and the
 * rows between and after them are category or setting entries with icons. Header rows get no icon
 * and centred white-on-black text. Other rows show an icon, and the one selected category row gets
 * a gold background with its active icon. setSelected moves the highlight only within positions 1
 * to 8, and it does not refresh the list, so the new highlight appears on the next redraw.
 */
package com.renvarex.fliper.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvarex.fliper.R;

public class SidebarAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private String[] mSidebarList;
	/**
	 * Indexed by position, with 1–8 for categories and 10–13 for settings, while 0 and 9 stay
	 * unset because they are headers.
	 */
	private int[] categoryImage = new int[14];
	/**
	 * Only category positions 1–8 have an active icon, which matches the range setSelected
	 * accepts.
	 */
	private int[] categoryActiveImage = new int[9];
	/**
	 * categoryIndex and settingIndex mark the two header rows, and mSelected starts on the first
	 * category.
	 */
	private int categoryIndex = 0;
	private int settingIndex = 9;
	private int mSelected = 1;
	
	public SidebarAdapter(Context context, String[] objects) {
		categoryImage[1] = R.drawable.icon_category_all;
		categoryImage[2] = R.drawable.icon_category_culture;
		categoryImage[3] =	R.drawable.icon_category_design;
		categoryImage[4] =	R.drawable.icon_category_art;
		categoryImage[5] =	R.drawable.icon_category_photography;
		categoryImage[6] = R.drawable.icon_category_science_tech;
		categoryImage[7] = R.drawable.icon_category_fashion;
		categoryImage[8] = R.drawable.icon_category_life;
		categoryImage[10] = R.drawable.icon_setting_contact;
		categoryImage[11] = R.drawable.icon_setting_about;
		categoryImage[12] = R.drawable.icon_setting_setting;
		categoryImage[13] = R.drawable.icon_setting_guide;
		
		categoryActiveImage[1] = R.drawable.icon_active_category_all;
		categoryActiveImage[2]=	R.drawable.icon_active_category_culture;
		categoryActiveImage[3]=	R.drawable.icon_active_category_design;
		categoryActiveImage[4]=	R.drawable.icon_active_category_art;
		categoryActiveImage[5]= R.drawable.icon_active_category_photography;
		categoryActiveImage[6]=	R.drawable.icon_active_category_science_tech;
		categoryActiveImage[7]=	R.drawable.icon_active_category_fashion;
		categoryActiveImage[8]=	R.drawable.icon_active_category_life;
		
		mSidebarList = objects;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mSidebarList.length;
	}

	@Override
	public String getItem(int position) {
		return mSidebarList[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if(rowView == null){
			rowView = mInflater.inflate(R.layout.sidebar_item, null);
			
			ArticleListViewAdapter.ViewHolder viewHolder = new ArticleListViewAdapter.ViewHolder();
			
			viewHolder.image = (ImageView) rowView.findViewById(R.id.imageview_sidebar_item);
			viewHolder.title = (TextView) rowView.findViewById(R.id.textview_sidebar_item);
			
			rowView.setTag(viewHolder);
		}
		ArticleListViewAdapter.ViewHolder holder = (ArticleListViewAdapter.ViewHolder) rowView.getTag();
		
		// Section headers have no icon and are drawn white on black
		if(position==categoryIndex||position==settingIndex){
			holder.image.setVisibility(View.GONE);
			holder.title.setTextColor(Color.WHITE);
			holder.title.setBackgroundColor(Color.BLACK);
			holder.title.setGravity(Gravity.CENTER);
		}else{
			// Every style is set again here, because a recycled view may last have been a header
			// or the highlighted row.
			holder.image.setVisibility(View.VISIBLE);
			holder.title.setTextColor(Color.BLACK);
			holder.title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// With mSelected at 1, for example, position 3 draws categoryImage[3] on white while
			// position 1 draws categoryActiveImage[1] on gold.
			if(position!=mSelected){
				holder.image.setBackgroundColor(Color.WHITE);
				holder.title.setBackgroundColor(Color.WHITE);
				holder.image.setImageResource(categoryImage[position]);
			}else{
				holder.image.setBackgroundColor(Color.rgb(219, 191, 120));
				holder.title.setBackgroundColor(Color.rgb(219, 191, 120));
				holder.image.setImageResource(categoryActiveImage[position]);
			}
		}
		holder.title.setText(mSidebarList[position]);
		
		return rowView;
	}
	
	public boolean setSelected(int position){
		// Only 0 < position < 9 changes the selection, so 0, 9 and 12 all return false and leave
		// it as it was.
		if(position > categoryIndex && position<settingIndex){
			mSelected = position;
			return true;
		}else
			return false;
	}
}
