/*
 * Runs DownloadImageTask on a fresh ImageView and waits for its drawable. The first load goes over
 * the network and fills both the file cache and DataManager's memory cache. The second load runs
 * with the server stopped and the singleton destroyed, so it must be served from the file.
 */
package com.renvarex.fliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.renvarex.fliper.data.DataManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** In the start's graphics mode, where reading the file cache needs java.io opened. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadImageTaskTest extends ServerTest {
	private static final String URL = "http://magazine.example/wp-content/uploads/daily-tamsui-sunset.png";

	private ImageView load(Context context, boolean toBitmap) throws Exception {
		ImageView view = new ImageView(context);
		new DownloadImageTask(context, view, "sunset", toBitmap, true).execute(URL);
		waitFor(() -> view.getDrawable() != null);
		return view;
	}

	@Test
	public void downloadsIntoViewWithBothCachesThenReadsTheFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ImageView view = load(context, true);
		// The file is named by the key plus .png in the cache directory.
		assertTrue(new File(context.getCacheDir(), "sunset.png").length() > 0);
		// An identity check: the view shows the very Bitmap held in the memory cache under the
		// key.
		assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap()
				== DataManager.getInstance().getBitmapFromMemCache("sunset"));

		stopServerNow();
		DataManager.destroyInstance();
		// destroyInstance drops the memory cache, and the server is down, so the 64-pixel-wide
		// image can only come from the file.
		assertEquals(64, ((BitmapDrawable) load(context, false).getDrawable()).getBitmap().getWidth());
	}
}
