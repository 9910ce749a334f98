package com.renvarex.fliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvarex.fliper.data.Article;
import com.renvarex.fliper.data.DataManager;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends ServerTest {

	private MainActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void launcherOpensHomeListWithSidebar() throws Exception {
		MainActivity activity = launch();
		assertNotNull(activity.findViewById(R.id.listview_main));
		ListView sidebar = (ListView) activity.findViewById(R.id.list_sidebar);
		assertEquals(14, sidebar.getAdapter().getCount());

		ArrayList<Article> list = DataManager.getInstance().getArticlesList();
		waitFor(() -> list.size() == 10);
		assertEquals(View.GONE, activity.findViewById(R.id.layout_progressbar).getVisibility());
		ListView rows = ((PullToRefreshListView) activity.findViewById(R.id.listview_main)).getRefreshableView();
		assertEquals(list.get(0).getTitle(), ((Article) rows.getItemAtPosition(1)).getTitle());
	}
}
