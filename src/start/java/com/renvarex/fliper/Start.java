/*
 * Resolves the activity to show, builds it through Robolectric's full lifecycle, and only then
 * reads anything back. The order matters: settle must finish before the screen is read, so that
 * results posted from background threads are already in the views. Text is gathered by walking the
 * decor view's tree. The latest dialog and toast are reported separately because they are not
 * children of the activity window. Drawing the same decor view into an ARGB_8888 bitmap gives the
 * PNG, with real pixels because of the class's NATIVE graphics mode.
 */
package com.renvarex.fliper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app here as a user would, under Robolectric against the stand-in servers.
 * It launches the activity named by -Dstart (MainActivity, through the manifest's launcher entry,
 * by default), lets its background loads finish, prints the screen's visible text and writes a
 * PNG of the window to target/<name>.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTest {

	@Test
	public void run() throws Exception {
		// Any other value names a class in the app package, so -Dstart=AuthorActivity opens
		// com.renvarex.fliper.AuthorActivity.
		String name = System.getProperty("start", "MainActivity");
		Context context = RuntimeEnvironment.getApplication();
		// MainActivity goes through the package manager's launch intent, so its category and flags
		// are the ones a home screen would send; other names get an explicit intent with no
		// extras.
		Intent intent = "MainActivity".equals(name)
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: new Intent().setClassName(context, "com.renvarex.fliper." + name);
		// The class is read back from the intent's component in both branches; an unknown name
		// throws ClassNotFoundException, and a non-Activity class fails asSubclass with
		// ClassCastException.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() drives create, start, post-create, resume and visible, so the decor view is
		// attached and laid out before it is measured or drawn.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		settle();
		View window = controller.get().getWindow().getDecorView();
		System.out.println("==== " + name + " ====");
		System.out.print(visibleText(window));
		// The latest dialog is cast to AlertDialog, so this expects any dialog the app shows to be
		// of that kind.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// A dialog that was already dismissed is still the latest one, so isShowing keeps it from
		// being printed.
		if (dialog != null && dialog.isShowing())
			System.out.println("[dialog] " + shadowOf(dialog).getMessage());
		// Null when no toast was shown during the run.
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		// The path is relative to the working directory, and FileOutputStream throws
		// FileNotFoundException if target does not exist.
		File png = new File("target/" + name + ".png");
		// The size comes from the layout done by setup; a width or height of zero would make
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so Android ignores the quality value of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("==== screen written to " + png.getAbsolutePath());
	}

	/** Runs the main looper, its clock moving, until background loads and images have landed. */
	private static void settle() throws InterruptedException {
		// 40 rounds of 50 ms advance the looper clock by 2 s, and the 25 ms real sleeps give
		// worker threads about 1 s of wall time to finish and post back.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(25);
		}
	}

	/** The text of every shown TextView (buttons and list rows included) and WebView, a line each. */
	private static String visibleText(View view) {
		StringBuilder sb = new StringBuilder();
		// isShown is false when the view or any ancestor is hidden, so a hidden branch contributes
		// nothing and is not descended into.
		if (!view.isShown())
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		// The WebView's text is the last HTML passed to loadDataWithBaseURL. Style blocks are
		// stripped so CSS does not print as text; the pattern has no DOTALL flag, so only a block
		// whose content holds no line break matches.
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null)
			sb.append(Html.fromHtml(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data
					.replaceAll("<style>.*?</style>", ""))).append('\n');
		// Children are visited in index order, depth first, so lines follow the layout's
		// declaration order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				sb.append(visibleText(group.getChildAt(i)));
		}
		return sb.toString();
	}
}
