/*
 * Lists stores by name, telephone and address. setPartList is the only way in for the store list,
 * and it does not notify the list view, so callers refresh it themselves. Rows are recycled, but
 * their text views are looked up again on every call.
 */
package com.renvarex.fliper.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvarex.fliper.R;
import com.renvarex.fliper.data.StoreInfo;

import java.util.ArrayList;

public class StoreAdapter extends BaseAdapter {
	
	private ArrayList<StoreInfo> mList;
	private LayoutInflater mInflater;
	
	public StoreAdapter(LayoutInflater inflater){
		mInflater = inflater;
	}
	
	/**
	 * mList stays null until this is called, and getCount reads its size, so it must run before
	 * the list view asks for rows.
	 */
	public void setPartList(ArrayList<StoreInfo> list){
		mList = list;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public StoreInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if(rowView == null){
					
			rowView = mInflater.inflate(R.layout.store_item, null);
		}
		TextView tagName = (TextView) rowView.findViewById(R.id.text_store_displayname);
		TextView tagTel = (TextView) rowView.findViewById(R.id.text_store_tel);
		TextView tagAddress = (TextView) rowView.findViewById(R.id.text_store_address);
		
		tagName.setText(mList.get(position).getStore());
		tagTel.setText(mList.get(position).getTel());
		tagAddress.setText(mList.get(position).getAddress());
				 
		return rowView;
	}
}
