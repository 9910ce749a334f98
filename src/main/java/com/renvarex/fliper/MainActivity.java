/*
 * Runs the main article list screen: a pull-to-refresh list backed by the shared article list from
 * the DataManager singleton, a sliding sidebar of categories and utility entries, and a search
 * button. All loading goes through GetDataTask, which marks the screen busy, fetches a page for
 * the current category in the background, and merges the result into the shared list before
 * re-enabling the UI. The isLoading flag blocks new refreshes, article clicks and category changes
 * while a load runs. The viewDestroyed flag stops a finished or cancelled task from touching views
 * after onDestroy. Taps and loads also send analytics events through the DataManager.
 */
package com.renvarex.fliper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.renvarex.fliper.data.Article;
import com.renvarex.fliper.data.ArticlesResult;
import com.renvarex.fliper.data.Constants;
import com.renvarex.fliper.data.DataManager;
import com.renvarex.fliper.view.ArticleListViewAdapter;
import com.renvarex.fliper.view.SidebarAdapter;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    private DataManager mDataManager;
    /**
     * The same list object is handed to the list adapter, so writes made in onPostExecute show up
     * once end() calls notifyDataSetChanged.
     */
    private ArrayList<Article> mDataManagerArticlesListPtr;

    private PullToRefreshListView mMainListView;
    private SidebarAdapter mSidebarListAdapter;
    private ArticleListViewAdapter mMainListAdapter;
    private SlidingMenu menu;

    private Button searchBtn;
    private Button menuBtn;
    private ListView mSidebarListView;
    private TextView mCurrentCategoryTextView;
    private RelativeLayout mProgressLayout;
    /**
     * At most one task is kept here; every new load first cancels the previous one through
     * cancelAsyncTask.
     */
    private GetDataTask asyncTask;

    /**
     * Set true in onPreExecute and cleared in end(), so it covers the whole span from start to
     * merge or cancel.
     */
    private boolean isLoading;
    /**
     * Set in onDestroy so a task finishing later skips every view update.
     */
    private boolean viewDestroyed;
    Intent intent;
    private String[] sidebarTexts;
    private int mDeviceWidthPixels = 0;
    private int mDeviceHeightPixels = 0;

    // google analytics init
    private int s_queryTimes = 0;
    /**
     * These three fields hold the category, action and label of the next analytics event. They are
     * shared by every click handler and by the background task, so each sender must set the values
     * it needs before sending.
     */
    private String GAICategoryStr = null;
    private String GAIActionStr = null;
    private String GAILabelStr = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Constants.dprint(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        setDisplayMetrics();
        // Runs before any list work, so each new instance of this screen starts with an empty
        // disk_cache_dir.
        clearDiskCacheDir();

        mDataManager = DataManager.getInstance();
        mDataManager.setGoogleTracker(GoogleAnalytics.getInstance(this)
                .newTracker(getString(R.string.ga_trackingId)));
        // Each creation of this screen starts on the initial category, whatever was selected
        // before, so another category's articles are cleared and onResume loads the first page.
        mDataManager.setCurrentCategoryIndex(mDataManager
                .getInitCategoryIndex());
        DataManager.clearArticles();
        // Read after clearArticles so the pointer is taken from the freshly reset store. onResume
        // sees size 0 and starts the first load.
        mDataManagerArticlesListPtr = mDataManager.getArticlesList();

        menu = new SlidingMenu(this);
        // set how a slidingmenu event can be triggered
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindScrollScale(0.0f);
        menu.setShadowDrawable(null);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeEnabled(false);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        menu.setMenu(R.layout.sidebar);

        mCurrentCategoryTextView = (TextView) findViewById(R.id.text_current_category);

        mProgressLayout = (RelativeLayout) findViewById(R.id.layout_progressbar);
        
        // load the animation
        final ImageView animImageView = (ImageView) findViewById(R.id.ivAnimation);
        animImageView
                .setBackgroundResource(R.drawable.fliper_loading_animation);
        // Posting defers start() until the view is attached and its background drawable is ready
        // to animate.
        animImageView.post(new Runnable() {
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) animImageView
                        .getBackground();
                frameAnimation.start();
            }
        });

        mMainListView = (PullToRefreshListView) findViewById(R.id.listview_main);
        // BOTH enables pull-down, which reloads what is shown, and pull-up, which appends the next
        // page.
        mMainListView.setMode(PullToRefreshBase.Mode.BOTH);

        mMainListAdapter = new ArticleListViewAdapter(this,
                mDataManagerArticlesListPtr);
        mMainListView.setAdapter(mMainListAdapter);
        mMainListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        Log.d(TAG, "in onPullDownToRefresh()");
                        // While a load runs, pulls are ignored instead of queued.
                        if (!isLoading) {
                            cancelAsyncTask();
                            asyncTask = new GetDataTask();
                            asyncTask.execute(new String[] { "Down" });
                        }

                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        Log.d(TAG, "in onPullUpToRefresh()");
                        if (!isLoading) {
                            cancelAsyncTask();
                            asyncTask = new GetDataTask();
                            asyncTask.execute(new String[] { "Up" });
                        }
                    }
                });

        mMainListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        if (!isLoading) {
                            Log.d(TAG,
                                    "mTestArctilesList.itemClick position="
                                            + position
                                            + " id="
                                            + (mDataManagerArticlesListPtr
                                                    .get(position - 1) == null ? "null"
                                                    : mDataManagerArticlesListPtr
                                                            .get(position - 1)
                                                            .getId()));
                            // List positions run one ahead of article indices: position p maps to
                            // article p-1. onActivityResult reverses this by selecting page+1.
                            mDataManager.setCurrentArticleIndex(position - 1);

                            GAICategoryStr = "文章列表瀏覽率";
                            GAIActionStr = "點擊文章連結";
                            // The label is the sidebar text at the current category index, so
                            // category indices must stay within the sidebarList array.
                            GAILabelStr = sidebarTexts[mDataManager
                                    .getCurrentCategoryIndex()];
                            mDataManager.sendGoogleTracker(GAICategoryStr,
                                    GAIActionStr, GAILabelStr);

                            intent = new Intent();

                            intent.setClass(MainActivity.this,
                                    ViewPagerActivity.class);
                            intent.putExtra("articleIndex", position - 1);
                            intent.putExtra("listType", Constants.LIST_TYPE_MAIN);

                            // Request code 1 tells onActivityResult to scroll back to the article
                            // index the viewer returns.
                            MainActivity.this.startActivityForResult(intent, 1);

                            overridePendingTransition(R.animator.right_in,
                                    R.animator.left_out);
                        }
                    }
                });

        menuBtn = (Button) findViewById(R.id.menu_btn);
        menuBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menu.showMenu();

                // google analytics
                GAICategoryStr = "主選單使用率";
                GAIActionStr = "點擊主選單內按鈕";
                GAILabelStr = "Menu";
                mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr,
                        GAILabelStr);
            }
        });

        searchBtn = (Button) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // google analytics
                GAICategoryStr = "主選單使用率";
                GAIActionStr = "點擊主選單內按鈕";
                GAILabelStr = "Search";
                mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr,
                        GAILabelStr);

                intent = new Intent();

                intent.setClass(MainActivity.this, SearchableActivity.class);

                MainActivity.this.startActivityForResult(intent, 1);

                overridePendingTransition(R.animator.right_in,
                        R.animator.left_out);
            }
        });

        // The sidebar positions used below (0, 9, 10–13) index into this resource array, so its
        // order must match.
        sidebarTexts = getResources().getStringArray(R.array.sidebarList);
        mSidebarListView = (ListView) findViewById(R.id.list_sidebar);
        mSidebarListAdapter = new SidebarAdapter(this, sidebarTexts);
        mSidebarListView.setAdapter(mSidebarListAdapter);
        mSidebarListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        Log.d(TAG, "mSidebarListView.itemClick position="
                                + position + " text="
                                + sidebarTexts[position]);

                        menu.showContent();

                        // Positions 0 and 9 only close the menu: no load, no screen and no
                        // analytics event.
                        if (position != 0 && position != 9) {
                            if (!isLoading) {
                                GAICategoryStr = "主選單使用率";
                                GAIActionStr = "點擊主選單內按鈕";

                                // A true return from the adapter means the position is handled as
                                // a category. A false return sends it to the switch of extra
                                // screens.
                                if (mSidebarListAdapter.setSelected(position)) {
                                    // Re-selecting the current category does nothing. In that case
                                    // GAILabelStr keeps whatever value it last held when the event
                                    // is sent below.
                                    if (position != mDataManager
                                            .getCurrentCategoryIndex()) {
                                        mDataManager
                                                .setCurrentCategoryIndex(position);
                                        GAILabelStr = sidebarTexts[mDataManager
                                                .getCurrentCategoryIndex()];
                                        cancelAsyncTask();
                                        asyncTask = new GetDataTask();
                                        // "Renew" loads the first 10 articles from offset 0, which
                                        // makes the task clear the old category's articles before
                                        // writing.
                                        asyncTask
                                                .execute(new String[] { "Renew" });
                                        // Selection 1 is the first article under the
                                        // position-offset rule used for clicks.
                                        mMainListView.getRefreshableView()
                                                .setSelection(1);
                                        mSidebarListAdapter
                                                .notifyDataSetChanged();

                                        // The category caption is hidden for the initial category
                                        // and shown for any other.
                                        if (position == mDataManager
                                                .getInitCategoryIndex())
                                            mCurrentCategoryTextView
                                                    .setVisibility(View.GONE);
                                        else
                                            mCurrentCategoryTextView
                                                    .setVisibility(View.VISIBLE);
                                        mCurrentCategoryTextView
                                                .setText("category: "
                                                        + sidebarTexts[position]);
                                    }
                                } else {
                                    // Positions 10 to 13 open contact email, about, settings and
                                    // the guide. Any other non-category position leaves
                                    // GAILabelStr unchanged.
                                    switch (position) {
                                    case 10:
                                        GAILabelStr = "Contact";
                                        Intent emailIntent = new Intent(
                                                Intent.ACTION_SENDTO,
                                                Uri.fromParts("mailto",
                                                        "service@mail.example",
                                                        null));
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                                "[FliperMAG Android APP]");
                                        emailIntent.putExtra(Intent.EXTRA_TEXT,
                                                "我有個問題...");
                                        startActivity(Intent
                                                .createChooser(emailIntent,
                                                        "Send email..."));
                                        break;
                                    case 11:
                                        GAILabelStr = "About";
                                        Intent aboutIntent = new Intent();
                                        aboutIntent.setClass(MainActivity.this,
                                                AboutActivity.class);
                                        MainActivity.this.startActivity(aboutIntent);
                                        overridePendingTransition(
                                                R.animator.right_in,
                                                R.animator.left_out);
                                        break;
                                    case 12:
                                        GAILabelStr = "Setting";
                                        Intent settingIntent = new Intent();
                                        settingIntent.setClass(MainActivity.this,
                                                SettingActivity.class);
                                        MainActivity.this.startActivity(settingIntent);
                                        overridePendingTransition(
                                                R.animator.right_in,
                                                R.animator.left_out);
                                        break;
                                    case 13:
                                        GAILabelStr = "Guiding";
                                        Intent guidingIntent = new Intent();
                                        guidingIntent
                                                .setClass(
                                                        MainActivity.this,
                                                        GuidngViewPagerActivity.class);
                                        MainActivity.this
                                                .startActivity(guidingIntent);
                                        overridePendingTransition(
                                                R.animator.right_in,
                                                R.animator.left_out);
                                    // Case 13 has no break and falls into default, which only
                                    // breaks, so the result is the same.
                                    default:
                                        break;
                                    }
                                }
                                // Runs for every handled position, after whichever branch set the
                                // label.
                                mDataManager.sendGoogleTracker(GAICategoryStr,
                                        GAIActionStr, GAILabelStr);
                            }
                        }
                    }
                });

        // Resets the load state after all listeners are installed. onResume then decides whether
        // to start the first load.
        viewDestroyed = false;
        isLoading = false;
        asyncTask = null;
    }

    @Override
    protected void onResume() {
        Constants.dprint(TAG, "onResume()");
        // Loads only when the list is empty, so returning from another screen keeps the loaded
        // articles and scroll position. With size 0, "Up" gives offset 0, so the task also clears
        // the store.
        if (mDataManagerArticlesListPtr.size() == 0) {
            cancelAsyncTask();
            asyncTask = new GetDataTask();
            asyncTask.execute(new String[] { "Up" });
        }
        
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Constants.dprint(TAG, "onDestroy()");
        super.onDestroy();
        // Set before cancelling so the onCancelled callback that follows skips end() and leaves
        // the views alone.
        viewDestroyed = true;
        cancelAsyncTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Make sure this is the result we expect - check the requestCode
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                // The returned article index defaults to 0 when the extra is missing. The
                // selection is page+1 because list positions run one ahead of article indices.
                int page = data.getExtras().getInt("articleIndex", 0);
                Log.d(TAG, "onActivityResult=" + page);
                mMainListView.getRefreshableView().setSelection(page + 1);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Read once in onCreate; the getters below return 0 until then and never update after a
     * configuration change.
     */
    private void setDisplayMetrics() {
        DisplayMetrics dm;
        dm = this.getResources().getDisplayMetrics();
        mDeviceWidthPixels = dm.widthPixels;
        mDeviceHeightPixels = dm.heightPixels;
    }

    public int getDisplayWidth() {
        return mDeviceWidthPixels;
    }

    public int getDisplayHeight() {
        return mDeviceHeightPixels;
    }

    /**
     * Deletes children depth-first before their parent, because File.delete does not remove a
     * directory that still has entries.
     */
    private void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    // empties the disk cache directory, creating it if needed
    private void clearDiskCacheDir() {
        // The cache location is a fixed subdirectory of the app's cache dir. The directory itself
        // is kept and only its contents are removed.
        String cacheFileNameString = getCacheDir() + "/disk_cache_dir/";
        File file = new File(cacheFileNameString);
        try {
            // A plain file at this path would block mkdir, so it is removed first.
            if (file.isFile()) {
                file.delete();
            }
            // mkdir returns false without error if the directory already exists, so the
            // isDirectory check below decides what happens next.
            file.mkdir();
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    DeleteRecursive(child);
                }
                return;
            }
        } catch (Exception e) {
            // Any exception during cleanup is reported as a toast and a stack trace; creation of
            // the screen continues.
            Toast.makeText(this, file.getPath() + " could not be created",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /******************* Data query *******************/
    private class GetDataTask extends AsyncTask<String, Void, ArticlesResult> {
        /**
         * Set in doInBackground when the request starts at offset 0. onPostExecute then clears the
         * store before writing, so a reload replaces the list instead of merging into it.
         */
        private boolean clear;

        @Override
        protected void onPreExecute() {
            Constants.dprint(TAG, "onPreExecute");
            super.onPreExecute();
            // Runs on the UI thread before the background work, closing the gate that pulls and
            // clicks check.
            isLoading = true;
            mProgressLayout.setVisibility(View.VISIBLE);
            mMainListAdapter.setIsEnable(false);
            mMainListView.setScrollContainer(false);
            clear = false;
        }

        @Override
        protected ArticlesResult doInBackground(String... params) {
            Constants.dprint(TAG, "doInBackground");

            // Counts every query from this screen instance. Query 1, the initial load, sends no
            // event. Queries 2, 3 and 4 each send one with their own action string. From query 5
            // onward nothing is sent.
            s_queryTimes++;

            // google analytics
            GAICategoryStr = "文章列表瀏覽率";
            GAILabelStr = sidebarTexts[mDataManager.getCurrentCategoryIndex()];
            switch (s_queryTimes) {
            case 2:
                GAIActionStr = "第一次讀取更多文章";

                break;
            case 3:
                GAIActionStr = "第二次讀取更多文章";

                break;
            case 4:
                GAIActionStr = "第三次讀取更多文章";

                break;
            default:
                break;
            }
            if (s_queryTimes > 1 && s_queryTimes < 5) {
                mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr,
                        GAILabelStr);
            }

            String direct = params[0];
            int index = mDataManager.getCurrentCategoryIndex();
            int num, offset;
            // "Down" reloads as many articles as are shown, starting at 0. For example, with 30
            // loaded it asks for 30 at offset 0.
            if (direct.equals("Down")) {
                num = mDataManagerArticlesListPtr.size();
                offset = 0;
            } else if (direct.equals("Up")) {
                num = 10;
                offset = mDataManagerArticlesListPtr.size();
            } else if (direct.equals("Renew")) {
                num = 10;
                offset = 0;
            } else {
                Log.e(TAG, "error direct:" + direct);
                // An unknown direction returns null, which onPostExecute reports in the network
                // error dialog.
                return null;
            }

            // Any request from offset 0 replaces the list. This covers "Down", "Renew" and "Up" on
            // an empty list.
            if (offset == 0) {
                clear = true;
            }

            return mDataManager.loadArticlesData(index, num, offset);
        }

        @Override
        protected void onCancelled() {
            Constants.dprint(TAG, "onCancelled");
            super.onCancelled();
            // After onDestroy the views must not be touched, so end() is skipped.
            if (!viewDestroyed) {
                end();
            }
        }

        @Override
        protected void onPostExecute(ArticlesResult result) {
            Constants.dprint(TAG, "onPostExecute");
            super.onPostExecute(result);
            try {
                if (!viewDestroyed) {
                    // Both null and non-success results leave the list untouched and only show a
                    // dialog.
                    if (result == null) {
                        Log.e(TAG, "result == null");
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage("result == null, 請檢查網路連線")
                                .setPositiveButton(R.string.ok_button, null)
                                .show();

                    } else if (result.status() != Constants.SUCCESS) {
                        Log.e(TAG, "result!=0," + result.status());
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage(
                                        "error: " + result.status()
                                                + ", 請檢查網路連線")
                                .setPositiveButton(R.string.ok_button, null)
                                .show();
                    } else {
                        // The first target index is the result's offset minus its num. For
                        // example, offset()=40 with num()=10 gives base 30, so article i goes to
                        // index 30+i.
                        int base = result.offset() - result.num();
                        int total = result.getArticles().size();

                        // Clearing happens only here, once the new data has arrived, so a failed
                        // reload keeps the previous articles on screen.
                        if (clear) {
                            DataManager.clearArticles();
                        }
                        for (int i = 0; i < total; i++) {
                            final Article apt = result.getArticles().get(i);
                            int indx = base + i;
                            // Indices already in the list are overwritten in place. Others are
                            // inserted at indx, which must not exceed the list's current size.
                            if (indx < mDataManagerArticlesListPtr.size()) {
                                try {
                                    mDataManagerArticlesListPtr.set(indx, apt);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                mDataManagerArticlesListPtr.add(indx, apt);
                            }
                        }
                    }
                    // Runs after a dialog as well as after a merge, so the busy state is always
                    // cleared once a result arrives.
                    end();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Undoes every change made in onPreExecute and refreshes the list. It is shared by the
         * completion path and the cancellation path.
         */
        private void end() {
            mMainListView.onRefreshComplete();
            mMainListAdapter.notifyDataSetChanged();

            mMainListAdapter.setIsEnable(true);
            mMainListView.setScrollContainer(true);
            mProgressLayout.setVisibility(View.GONE);
            isLoading = false;
        }

    }

    /**
     * cancel(true) may interrupt the running background work. AsyncTask then calls onCancelled
     * instead of onPostExecute, so the cancelled task's result is never merged.
     */
    private void cancelAsyncTask() {
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
    }
}
