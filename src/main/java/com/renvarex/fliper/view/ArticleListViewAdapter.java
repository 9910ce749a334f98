/*
 * Feeds a list view with article rows, each showing a cover image loaded by Picasso, a title and
 * an excerpt. Callers replace the whole article list with setList, which triggers a redraw. They
 * can make every row clickable or not at once through setIsEnable. Rows are recycled: a row is
 * inflated, sized and given a ViewHolder only when no old view is passed in, and later calls reuse
 * that holder.
 */
package com.renvarex.fliper.view;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.renvarex.fliper.R;
import com.renvarex.fliper.data.Article;
import com.renvarex.fliper.data.DataManager;

import java.util.ArrayList;

public class ArticleListViewAdapter extends BaseAdapter {
	
	static final String TAG="ArticleListViewAdapter";
	// 定义Context 
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Article> mList;
	private DataManager mDataManager;
	/**
	 * One flag covers all rows, because isEnabled ignores the position it is given.
	 */
	private boolean isEnable;
	
	public ArticleListViewAdapter(Context context, ArrayList<Article> items) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = items;
		mDataManager = DataManager.getInstance();
		isEnable = true;
	}
	
	public void setList(ArrayList<Article> items){
		mList = items;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Searches linearly by id and returns 0 both when the first row matches and when no row does,
	 * so callers cannot tell those two cases apart.
	 */
	public int getPosition(Article article){
		for(int i = 0; i < getCount(); i++){
			if(article.getId() == mList.get(i).getId()){
				return i;
			}
		}
		return 0;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Article getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Article article;
		View rowView = convertView;
		
		article = mList.get(position);
		
		if(article != null){
			// Only freshly inflated rows get their image sized and a holder attached, while
			// recycled rows keep both from their first pass.
			if (rowView == null) {
				
				rowView = mInflater.inflate(R.layout.main_item_layout, null);
				ViewHolder viewHolder = new ViewHolder();
				
				viewHolder.image = (ImageView) rowView.findViewById(R.id.imageview_main_item);
				
				viewHolder.title = (TextView) rowView.findViewById(R.id.textview_main_item_title);
				viewHolder.excerpt= (TextView) rowView.findViewById(R.id.textview_main_item_excerpt);
			
				// Scale the cover image to the screen width
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.image.getLayoutParams();
				WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
			
				params.width = display.getWidth();
				// The height follows the width, so a 1080-pixel-wide display gives (int)(1080 *
				// 0.606) = 654.
				params.height = (int) (params.width * 0.606);
				viewHolder.image.setLayoutParams(params);
			    
				rowView.setTag(viewHolder);
			}else{				
				Log.d(TAG, "rowView!=null");
			}
			final ViewHolder holder = (ViewHolder) rowView.getTag();
			
			// The cover is loaded into the holder's image view, so a recycled row is given the new
			// article's cover.
			Picasso.with(mContext).load(article.getCover()).into(holder.image);
			
			holder.title.setText(article.getTitle());
			holder.excerpt.setText(article.getExcerpt());
		}else{
			Log.e(TAG, "article==null");
		}
		
		return rowView;
	}
	
	public void setIsEnable(boolean bool){
		isEnable = bool;
	}
	
	@Override
	public boolean isEnabled(int pos) {
		return isEnable;
	}

	/**
	 * SidebarAdapter also uses this holder and fills only image and title.
	 */
	static class ViewHolder {
		public ImageView image;
		public TextView title;
		public TextView excerpt;
	}
}
