/*
 * Shows a three-page swipeable tutorial. The adapter inflates one page per position with its own
 * tutorial drawable, and the page-change listener keeps the RadioGroup indicator on the matching
 * button. The back button and the back key both finish the screen with a slide transition.
 */
package com.renvarex.fliper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.renvarex.fliper.data.Constants;

public class GuidngViewPagerActivity extends Activity{
	
	final static String TAG = "GuidngViewPagerActivity";
    private ViewPager mViewPagerView;
    private RadioGroup radioGroup;
    private Button mBackButton;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Constants.dprint(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        mBackButton = (Button) findViewById(R.id.about_back_btn);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);  
		mViewPagerView = (ViewPager) findViewById(R.id.guide_viewpager);	
		mViewPagerView.setAdapter(new GuidingViewPagerAdapter(this));
		mViewPagerView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {		
			@Override
			public void onPageSelected(int pos) {				
				// Positions 0 to 2 match getCount; any other position would leave the checked
				// button unchanged.
				switch (pos) {
				case 0:
					radioGroup.check(R.id.radioButton);
					break;
				case 1:
					radioGroup.check(R.id.radioButton2);
					break;

				case 2:
					radioGroup.check(R.id.radioButton3);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
    }
			
	@Override
    public void onBackPressed() {
        Constants.dprint(TAG, "onBackPressed");
        finish();            
        overridePendingTransition(R.animator.left_in, R.animator.right_out);
    }
	
	
	private class GuidingViewPagerAdapter extends PagerAdapter {
		private Context mContext = null;

		public GuidingViewPagerAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// This count must stay in step with the drawable switch in instantiateItem and the
			// radio buttons checked in onPageSelected.
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so comparing identity is
			// enough.
			return (view == object);
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			
			RelativeLayout mRelativeLayout;			
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new page is inflated on every call. It is inflated with a null root and then added
			// with MATCH_PARENT, so it fills the pager.
			mRelativeLayout = (RelativeLayout) mInflater.inflate(R.layout.guide_page, null);
			Log.d(TAG, "instantiateItem,"+position );
			ImageView mImageView = (ImageView) mRelativeLayout.findViewById(R.id.tutorial_image);
			switch (position) {
				case 0:
					mImageView.setImageResource(R.drawable.tutorial_01);				
					break;
				case 1:
					mImageView.setImageResource(R.drawable.tutorial_02);
					break;
				// Covers position 2, the last page.
				default:
					mImageView.setImageResource(R.drawable.tutorial_03);				
					break;			
			}	
			container.addView(mRelativeLayout, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);			
			return mRelativeLayout;	 
			}
		

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// object is the same view instantiateItem added, so removing it here undoes that add.
			container.removeView((View) object);
		}

	}	
    
}
