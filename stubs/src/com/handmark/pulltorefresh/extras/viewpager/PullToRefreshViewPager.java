/*
 * Stand-in for the pull-to-refresh library's ViewPager extra, which no registry serves: a
 * PullToRefreshBase over a ViewPager that is ready to pull at its first and its last page.
 */
package com.handmark.pulltorefresh.extras.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class PullToRefreshViewPager extends PullToRefreshBase<ViewPager> {

	public PullToRefreshViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.HORIZONTAL;
	}

	@Override
	protected ViewPager createRefreshableView(Context context, AttributeSet attrs) {
		ViewPager viewPager = new ViewPager(context);
		// This gets a generated id, where the library's ViewPager extra sets a fixed resource id.
		viewPager.setId(View.generateViewId());
		return viewPager;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getCurrentItem() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		PagerAdapter adapter = getRefreshableView().getAdapter();
		return adapter != null && getRefreshableView().getCurrentItem() == adapter.getCount() - 1;
	}
}
