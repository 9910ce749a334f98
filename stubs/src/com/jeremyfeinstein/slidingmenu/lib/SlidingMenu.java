/*
 * Stand-in for the SlidingMenu library, which no registry serves: a small working sliding menu.
 * attachToActivity moves the activity's content into this view and puts it into the window;
 * setMenu inflates the menu beside the content; showMenu slides the content aside to show the
 * menu, showContent slides it back. Touch modes, scroll scale, shadow and fade are accepted and
 * not drawn: the menu opens and closes by these calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Unlike the library, this has no toggle or isMenuShowing, so callers cannot ask whether the menu
 * is open.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout mAbove;
	private final FrameLayout mBehind;
	private int mBehindOffset;

	public SlidingMenu(Activity activity) {
		super(activity);
		mBehind = new FrameLayout(activity);
		mBehind.setVisibility(View.GONE);
		mAbove = new FrameLayout(activity);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int mode) { }
	public void setBehindScrollScale(float scale) { }
	public void setShadowDrawable(Drawable drawable) { }
	public void setShadowDrawable(int resId) { }
	public void setShadowWidthRes(int resId) { }
	public void setFadeEnabled(boolean enabled) { }
	public void setBehindOffsetRes(int resId) { mBehindOffset = getResources().getDimensionPixelSize(resId); }

	/**
	 * Puts the activity's content views above the menu and this view in their place. Only
	 * SLIDING_CONTENT is offered: the title and status bars stay where they are.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			mAbove.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
	}

	/** The menu takes the width less the behind offset; the content moves aside by as much. */
	public void showMenu() {
		// The width comes from the display rather than this view, so it differs from the library
		// inside a narrower parent.
		int width = getResources().getDisplayMetrics().widthPixels - mBehindOffset;
		mBehind.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(View.VISIBLE);
		// The content jumps aside at once, where the library animates the slide.
		mAbove.setTranslationX(width);
	}

	public void showContent() {
		mBehind.setVisibility(View.GONE);
		// Closes at once, where the library animates the content back.
		mAbove.setTranslationX(0);
	}
}
