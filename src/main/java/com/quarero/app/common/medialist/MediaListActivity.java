/*
 * Media gallery screen that pages through MediaGroupFragment tabs taken from MediaConfig, with a
 * tab strip, and switches between a normal layout and a checking (selection) layout. Most changes
 * arrive as local broadcasts: checkingReceiver turns checking actions into layout and text
 * updates, stateReceiver closes the screen when DrHelper's callback reports a lost or failed
 * connection, and pauseReceiver closes it on a home pause when the callback asks for that.
 * onCreate finishes at once without a MediaConfig instance. Otherwise it clears temp files once
 * per flag, builds the pager, selects the requested tab, registers the receivers and starts the
 * ImageLoader executor, which finish shuts down.
 */
package com.quarero.app.common.medialist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.views.HViewPager;
import com.quarero.lib.views.PagerSlidingTabStrip;

import app.core.activity.BaseActivity;
import app.core.activity.DrHelper;
import app.media.config.MediaConfig;
import app.media.config.MediaState;
import app.media.config.MediaTabs;
import app.media.ui.ImageLoader;
import app.media.ui.MediaGroupFragment;
import app.event.EventType;
import app.event.log.EventLogger;
import app.dr.util.HomePauseHelper;
import app.dr.util.MediaUtils;

public class MediaListActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Set by the scroll-state callback onPageScrollStateChanged. Checking mode may start only while this is true.
     */
    public boolean pageIdle = true;

    /**
     * Shows the gallery name, or the "msg" text of checking-item broadcasts while items are being
     * checked.
     */
    public TextView titleView;

    public MediaConfig mediaSource;

    public TextView checkAllButton;
    public View cancelButton;
    public View checkingButton;
    public View backButton;
    public HViewPager pager;
    public PagerSlidingTabStrip tabStrip;
    public BroadcastReceiver checkingReceiver;
    public View tabUnderline;

    public HomePauseHelper homePauseHelper;

    /**
     * True from showCheckingLayout until showNormalLayout. While it is true, onBackPressed leaves
     * checking mode instead of the screen.
     */
    public boolean inCheckingMode = false;

    /**
     * Deletes temp files under both the video and the photo path, so mediaSource must already be
     * set.
     */
    public final void clearMediaCache() {
        MediaUtils.deleteTempFiles(mediaSource.getVideoPath());
        MediaUtils.deleteTempFiles(mediaSource.getPhotoPath());
    }

    /**
     * Nulls the field after unregistering, so a second call, or a call before registering, does
     * nothing.
     */
    public final void unregisterStateReceiver() {
        if (stateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    public BroadcastReceiver stateReceiver;

    /**
     * Returns early when a receiver is already registered, so repeated calls never add a second
     * one.
     */
    public final void registerStateReceiver() {
        if (stateReceiver != null) {
            return;
        }
        // 注册广播
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every STATE_CHANGED broadcast runs this check, but the screen closes only when
                // the callback reports a disconnect or a failed connection.
                if (DrHelper.getCallback().isDisconnected() || DrHelper.getCallback().isConnectionFailed()) {
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter("DrHelper.STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, filter);
    }

    public BroadcastReceiver pauseReceiver;

    public final void unregisterPauseReceiver() {
        if (pauseReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pauseReceiver);
            pauseReceiver = null;
        }
    }


    public final void registerPauseReceiver() {
        if (pauseReceiver == null) {
            pauseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // homePauseHelper is disabled before finishing. The isFinishing check skips a
                    // second finish when the activity is already closing.
                    if (DrHelper.getCallback().shouldExitOnHomePause()) {
                        homePauseHelper.setEnabled(false);
                        if (isFinishing()) {
                            return;
                        }
                        finish();
                    }
                }
            };

            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(pauseReceiver,
                            new IntentFilter("com.quarero.lib.dr.res.utils.ACTION_PAUSE_BY_HOME"));
        }
    }

    /**
     * The layout choice is stored under "grid" in the private "layout" preferences and means grid
     * when unset.
     */
    public boolean isGridLayout() {
        return getSharedPreferences("layout", MODE_PRIVATE).getBoolean("grid", true);
    }

    /**
     * Example: with nothing stored it reads true and stores false. apply() writes to disk later
     * but updates the in-memory preferences at once, so receivers of the synchronous broadcast
     * that read isGridLayout already see the new value.
     */
    public void toggleLayout() {
        SharedPreferences sp = getSharedPreferences("layout", MODE_PRIVATE);
        boolean grid = sp.getBoolean("grid", true);
        grid = !grid;
        sp.edit().putBoolean("grid", grid).apply();
        LocalBroadcastManager.getInstance(this)
                .sendBroadcastSync(new Intent("com.quarero.app.common.dr.medialist.ACTION_SWITCH_LAYOUT"));
    }

    public final void initMediaCacheOnce() {
        // The cache is cleared only if no earlier creation cleared it; the flag then stays set, so
        // later creations skip the clear.
        if (!MediaState.isCacheCleared()) {
            MediaState.setCacheCleared(true);
            clearMediaCache();
        }
    }


    public void clickBack(View view) {
        onBackPressed();
    }

    /**
     * The layout is not changed here; showCheckingLayout runs later from checkingReceiver on
     * ACTION_ENTER_CHECKING.
     */
    public void clickChecking(View v) {
        MediaUtils.notifyEnterChecking(this);

        // 文件选择开始
        EventLogger.onEvent(EventType.T_E_WIFI_TACHOGRAPH_SELECT);
    }

    /**
     * The button text is not changed here; checkingReceiver changes it on ACTION_CHECKING_ALL_DONE
     * or ACTION_CHECKING_ALL_CANCEL.
     */
    public void clickCheckingAll(View v) {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("MediaUtils.ACTION_CHECKING_ALL"));

        // 文件选择 全选
        EventLogger.onEvent(EventType.T_E_WIFI_TACHOGRAPH_SELECT_ALL);
    }

    /**
     * Goes through onBackPressed, so in checking mode it leaves checking mode rather than the
     * screen.
     */
    public void clickCheckingCancel(View v) {
        onBackPressed();
        // 文件选择 取消
        EventLogger.onEvent(EventType.T_E_WIFI_TACHOGRAPH_SELECT_CANCEL);
    }

    public MediaPagerAdapter pagerAdapter;


    /**
     * One page per tab of mediaSource, each a MediaGroupFragment built from its position. tabs is
     * read when the adapter is constructed, so mediaSource must already be set.
     */
    public class MediaPagerAdapter extends FragmentPagerAdapter {
        public MediaTabs tabs = getMediaSource(MediaListActivity.this).getTabs();

        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.getTabCount();
        }

        @Override
        public Fragment getItem(int i) {
            return MediaGroupFragment.newInstance(i);
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return tabs.getTab(i).title;
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // pageIdle stays false while a page is dragged or settling, which blocks
        // showCheckingLayout until the pager stops.
        pageIdle = state == ViewPager.SCROLL_STATE_IDLE;
    }

    /**
     * Marks only index as the checked group: it clears every tab index below getCount, sets index
     * to true, then sends GROUP_CHANGED_ACTION with "idx" synchronously, so receivers run before
     * this returns. With three tabs and index 1 the states become false, true, false.
     */
    public final void selectGroup(int index) {

        int size = pagerAdapter.getCount();
        for (int i = 0; i < size; i++) {
            MediaUtils.checkedStates.put(i, false);
        }
        MediaUtils.checkedStates.put(index, true);

        // send broadcast
        Intent intent = new Intent("MediaUtils.GROUP_CHANGED_ACTION");
        intent.putExtra("idx", index);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcastSync(intent);


    }

    @Override
    public void onPageSelected(int position) {


        selectGroup(position);
    }

    /**
     * Shuts the image executor down on every finish, including the early one in onCreate and those
     * made by the receivers.
     */
    @Override
    public void finish() {
        ImageLoader.shutdownExecutor();
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to 0, which opens the photo tab below.
        int pageIndex = intent.getIntExtra("goto_page", 0);
        mediaSource = MediaConfig.getInstance();
        if (mediaSource == null) {
            this.finish();
            return;
        }
        // remoteMode is set from the "local_mode" extra, default true. When it is true, the screen
        // uses the gallery_local title and logs WIFI_LOCAL_IMG.
        mediaSource.setRemoteMode(intent.getBooleanExtra("local_mode", true));

        if (mediaSource.remoteMode) {
            EventLogger.onEvent(EventType.WIFI_LOCAL_IMG);
        }

        initMediaCacheOnce();

        // homePauseHelper stays null when the early return above is taken, hence the null checks in
        // onPause, onResume and onBackPressed.
        homePauseHelper = HomePauseHelper.of(this);

        setContentView(R.layout.activity_media_list);

        titleView = findViewById(R.id.tvMediaTitle);
        titleView.setText(
                getString(mediaSource.remoteMode ? R.string.gallery_local
                        : R.string.gallery_dvr));

        pager = findViewById(R.id.view_pager);

        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        // A limit equal to the tab count keeps every tab's fragment created and alive, so
        // switching tabs does not rebuild them.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setAdapter(pagerAdapter);


        tabStrip = findViewById(R.id.media_top_tab);
        tabUnderline = findViewById(R.id.media_top_tab_underline);
        backButton = findViewById(R.id.btn_back);
        checkingButton = findViewById(R.id.btn_checking);
        checkAllButton = findViewById(R.id.btn_checking_all);
        cancelButton = findViewById(R.id.btn_checking_cancel);


        // The screen starts in the normal layout, with select-all and cancel hidden.
        checkAllButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(this);
        checkingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each action is first mapped to a code (enter 0, item 1, exit 2, all done 3, all
                // cancel 4), and the code then picks the update; -1 falls to default and does
                // nothing. Example: ACTION_ON_CHECKING_ITEM gives 1, and the title shows the
                // intent's "msg" text.
                int status = -1;
                switch (intent.getAction()) {
                    case "MediaUtils.ACTION_ENTER_CHECKING":
                        status = 0;
                        break;
                    case "MediaUtils.ACTION_EXIT_CHECKING":
                        status = 2;
                        break;
                    case "MediaUtils.ACTION_ON_CHECKING_ITEM":
                        status = 1;
                        break;
                    case "MediaUtils.ACTION_CHECKING_ALL_DONE":
                        status = 3;
                        break;
                    case "MediaUtils.ACTION_CHECKING_ALL_CANCEL":
                        status = 4;
                        break;
                }
                switch (status) {
                    case 0:
                        //enter checking
                        enterCheckingLayout(MediaListActivity.this);
                        break;
                    case 1:
                        //update title text
                        String text = intent.getStringExtra("msg");
                        getTitleView(MediaListActivity.this).setText(text);
                        break;
                    case 2:
                        //exit checking
                        getTitleView(MediaListActivity.this)
                                .setText(
                                        getMediaSource(MediaListActivity.this).remoteMode
                                                ? getString(R.string.gallery_local)
                                                : getString(R.string.gallery_dvr));
                        getCheckAllButton(MediaListActivity.this).setText(R.string.media_list_select_all);
                        restoreNormalLayout(MediaListActivity.this);
                        break;
                    case 3:
                        getCheckAllButton(MediaListActivity.this).setText(R.string.media_list_unselect_all);
                        break;
                    case 4:
                        getCheckAllButton(MediaListActivity.this).setText(R.string.media_list_select_all);
                        break;
                    default:
                        break;
                }

            }
        };

        final IntentFilter checkingFilter = new IntentFilter();
        checkingFilter.addAction("MediaUtils.ACTION_ENTER_CHECKING");
        checkingFilter.addAction("MediaUtils.ACTION_EXIT_CHECKING");
        checkingFilter.addAction("MediaUtils.ACTION_ON_CHECKING_ITEM");
        checkingFilter.addAction("MediaUtils.ACTION_CHECKING_ALL_DONE");
        checkingFilter.addAction("MediaUtils.ACTION_CHECKING_ALL_CANCEL");
        checkingFilter.setPriority(0);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(checkingReceiver, checkingFilter);

        // goto_page 0 opens the photo tab and 1 the video tab, both through MediaConfig tab ids.
        // Any other value leaves the pager on its first page without calling selectGroup.
        switch (pageIndex) {
            case 0:
                pageIndex = mediaSource.getPhotoTabId();
                pager.setCurrentItem(pageIndex);
                selectGroup(pageIndex);
                break;
            case 1:
                pageIndex = mediaSource.getVideoTabId();
                pager.setCurrentItem(mediaSource.getVideoTabId());
                selectGroup(pageIndex);
                break;
            default:
                break;
        }

        registerStateReceiver();
        registerPauseReceiver();
        // Started last, after the views and receivers are set up; finish shuts it down again.
        ImageLoader.initExecutor(DrHelper.getCallback().getImageLoaderConfig());
    }

    /**
     * These static forwarders let checkingReceiver read and update the given activity's views and
     * source.
     */
    public static void enterCheckingLayout(MediaListActivity activity) {
        activity.showCheckingLayout();
    }

    public static TextView getTitleView(MediaListActivity activity) {
        return activity.titleView;
    }

    public static TextView getCheckAllButton(MediaListActivity activity) {
        return activity.checkAllButton;
    }

    public static MediaConfig getMediaSource(MediaListActivity activity) {
        return activity.mediaSource;
    }

    public static void restoreNormalLayout(MediaListActivity activity) {
        activity.showNormalLayout();
    }

    public final void showCheckingLayout() {
        // If the pager is moving, it calls MediaUtils.notifyExitChecking instead of entering, and
        // leaves the layout and inCheckingMode unchanged.
        if (!pageIdle) {
            //if page is not idle,cancel this operation
            MediaUtils.notifyExitChecking(this);
            return;
        }
        inCheckingMode = true;

        // Swiping stays off while checking; showNormalLayout turns it back on.
        pager.setScrollable(false);

        tabStrip.setVisibility(View.GONE);
        tabUnderline.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);

        // Select-all appears only in remote mode or when the callback reports support;
        // showNormalLayout hides it again in every case.
        if (mediaSource.remoteMode ||
                DrHelper.getCallback().isSelectAllSupported()) {
            checkAllButton.setVisibility(View.VISIBLE);
        }

        checkingButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    public final void showNormalLayout() {

        pager.setScrollable(true);

        tabStrip.setVisibility(View.VISIBLE);
        tabUnderline.setVisibility(View.VISIBLE);

        checkAllButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);

        cancelButton.setVisibility(View.GONE);
        checkingButton.setVisibility(View.VISIBLE);

        inCheckingMode = false;
    }

    @Override
    public void onBackPressed() {
        // In checking mode back only requests an exit and the screen stays. Otherwise
        // homePauseHelper is disabled before the screen leaves, as pauseReceiver also does before
        // finishing.
        if (inCheckingMode) {
            MediaUtils.notifyExitChecking(this);
        } else {
            if (homePauseHelper != null) {
                homePauseHelper.setEnabled(false);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each unregister nulls its field, so no receiver is unregistered twice.
        if (checkingReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(checkingReceiver);
            checkingReceiver = null;
        }

        unregisterStateReceiver();
        unregisterPauseReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The page-end log pairs with the page-start log in onResume, and the ON_PAUSE broadcast
        // pairs with ON_RESUME there.
        EventLogger.onPageEnd(mediaSource.remoteMode ?
                EventType.T_P_WIFI_LOACAL_ALBUM_PAGE
                : EventType.T_P_WIFI_TACHOGRAPH_ALBUM_PAGE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "MediaUtils.ACTION_MEDIA_LIST_ON_PAUSE"));
        if (homePauseHelper != null) {
            // Called on every pause; onResume enables the helper again.
            homePauseHelper.onHomePressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Wifi状态 车载/本地文件列表界面

        EventLogger.onPageStart(mediaSource.remoteMode ?
                EventType.T_P_WIFI_LOACAL_ALBUM_PAGE
                : EventType.T_P_WIFI_TACHOGRAPH_ALBUM_PAGE);

        // Tells other listeners that the list is in the front again, matching the ON_PAUSE
        // broadcast sent in onPause.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "MediaUtils.ACTION_MEDIA_LIST_ON_RESUME"));
        if (homePauseHelper != null) {
            homePauseHelper.setEnabled(true);
        }
    }
}
