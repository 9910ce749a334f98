/*
 * Robolectric checks on four screens that need no server. Each screen's back button and back key
 * must finish it. The settings list must show one version row. The guide's radio dots must follow
 * the pager, and its pages must carry the three tutorial images. A click on the login button must
 * end in an error dialog. Every test builds its activity through open, whose setup creates,
 * starts, resumes and shows it. Nothing is shared between tests.
 */
package com.renvarex.fliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens that load nothing: About, Setting, Guide and Login. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	@Test
	public void backButtonAndBackKeyCloseEachScreen() {
		// Each row pairs a screen with the id of its back button. The guide screen's button has
		// its own id, about_back_btn.
		Object[][] screens = { { AboutActivity.class, R.id.back_btn }, { SettingActivity.class, R.id.back_btn },
				{ GuidngViewPagerActivity.class, R.id.about_back_btn }, { LoginActivity.class, R.id.back_btn } };
		for (Object[] screen : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
			Activity activity = open(type);
			activity.findViewById((Integer) screen[1]).performClick();
			assertTrue(type.getName(), activity.isFinishing());
			// A second, fresh activity is built for the key check, since the first one is already
			// finishing after the click.
			activity = open(type);
			// Both the down and up events are sent because, by default, an Activity acts on back
			// only when a tracked press is released.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(type.getName(), activity.isFinishing());
		}
	}

	@Test
	public void settingListsVersionNameUnderItsLabel() {
		ListView list = (ListView) open(SettingActivity.class).findViewById(R.id.listview_setting);
		assertEquals(1, list.getAdapter().getCount());
		// Child 0 is the single row that the count above allows, and it exists because setup
		// already laid the list out.
		View row = list.getChildAt(0);
		assertEquals("1.0", ((TextView) row.findViewById(R.id.text_setting_versionname)).getText().toString());
		assertEquals("版本", ((TextView) row.findViewById(R.id.text_setting_version)).getText().toString());
	}

	@Test
	public void guideRadioButtonsFollowThePage() {
		Activity activity = open(GuidngViewPagerActivity.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_viewpager);
		RadioGroup radios = (RadioGroup) activity.findViewById(R.id.radiogroup);
		assertEquals(3, pager.getAdapter().getCount());
		// The pager opens on page 0, so the first dot starts checked.
		assertEquals(R.id.radioButton, radios.getCheckedRadioButtonId());
		// Moving to pages 1, 2, then back to 0 must check radioButton2, radioButton3, then
		// radioButton again; the two arrays are read in step.
		int[] expected = { R.id.radioButton2, R.id.radioButton3, R.id.radioButton };
		int[] pages = { 1, 2, 0 };
		for (int i = 0; i < pages.length; i++) {
			pager.setCurrentItem(pages[i]);
			assertEquals(expected[i], radios.getCheckedRadioButtonId());
		}
		View dot = activity.findViewById(R.id.radioButton3);
		// A down at time 0 and an up at time 10, both at (1,1), make a tap on the third dot.
		dot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		dot.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		// Idling runs whatever work the tap posted before the dot is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.id.radioButton, radios.getCheckedRadioButtonId()); // a tap leaves the dot on the page
		pager.setCurrentItem(1); // all three pages are held now
		Set<Integer> images = new HashSet<Integer>();
		// The pager's children are the pages it holds, not in page order, so their images are
		// compared as a set.
		for (int i = 0; i < pager.getChildCount(); i++)
			images.add(shadowOf(((ImageView) pager.getChildAt(i).findViewById(R.id.tutorial_image))
					.getDrawable()).getCreatedFromResId());
		assertEquals(new HashSet<Integer>(Arrays.asList(R.drawable.tutorial_01, R.drawable.tutorial_02,
				R.drawable.tutorial_03)), images);
	}

	@Test
	public void loginButtonShowsAndReportsItsErrorInADialog() {
		Activity activity = open(LoginActivity.class);
		View button = activity.findViewById(R.id.login_button);
		assertTrue(button.isShown());
		button.performClick();
		// Robolectric keeps the last AlertDialog shown. Its message is the exception's toString:
		// class name, colon, message.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("com.facebook.FacebookException: Facebook login is not available",
				shadowOf(dialog).getMessage().toString());
	}
}
