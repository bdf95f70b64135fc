/*
 * Lists the media of one tab page, either files saved on the phone or files listed from the DVR,
 * grouped under date headers in a RecyclerView, with paging, a time filter and a multi-select edit
 * mode. Data arrives through MediaDataAccess callbacks built on uiHandler. It is held in
 * mediaItems (paging only) and in the adapter's allItems, and groupMediaByDate regroups it into
 * visibleItems, which the view holders draw. Local broadcasts switch the layout, enter or leave
 * checking mode and start the first load once the page is active; delete, lock, unlock and
 * download run as cancellable batches behind a dialog. onCreate must set pageConfig, the date
 * formats and dataAccess before onCreateView builds the views and starts loading, because most
 * methods read them without checks.
 */
package app.media.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.medialist.PlayPhotoActivity;
import com.quarero.app.common.medialist.PlayVideoActivity;
import com.quarero.app.common.medialist.PlayVideoWithAMapActivity;
import com.quarero.app.common.medialist.PlayVideoWithGMapActivity;
import com.quarero.app.common.medialist.TimeFilterActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.views.aspectration.AspectRatioImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ui.dialog.LoadingDialog;
import ui.dialog.MessageDialog;
import ui.dialog.ProgressDialog;
import app.event.EventType;
import app.event.log.EventLogger;
import app.permission.PermissionHelper;
import app.dr.util.LangUtil;
import app.dr.util.MediaUtils;
import app.dr.util.ToastHelper;
import app.camera.wifi.ConnectLauncher;
import app.core.activity.DrHelper;
import app.core.receiver.StateChangeNotifier;
import app.media.config.MediaCategory;
import app.media.config.MediaConfig;
import app.media.config.MediaState;
import app.media.config.MediaTab;
import media.download.CancelHandle;
import media.download.MediaCallback;
import media.download.MediaDataAccess;
import app.media.gps.PoiInfo;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment is its own MediaItemListener, so the adapter's click and long-click handlers call
 * back into onItemClick and onItemLongClick here, and it is the click listener for the action and
 * filter panel buttons.
 */
public class MediaListFragment extends Fragment implements MediaItemListener, View.OnClickListener {

    // 常量与资源默认值
    public static int dvrHintRes = R.string.please_download_from_dvr;
    /**
     * noDataRes and noDataRightNowRes point at the same string, but the loaders use
     * noDataRightNowRes on load errors and noDataRes on empty results, so each case can be
     * retargeted on its own.
     */
    public static int noDataRes = R.string.no_data_right_now;
    public static int noDataRightNowRes = R.string.no_data_right_now;
    public static int loadingRes = R.string.loading_wait;
    public static int noFilterDataRes = R.string.no_data_filter;

    /**
     * Filled by loadStringResources in onCreate. They also act as markers in footerItem.name:
     * loadRemoteMedia and the scroll listener compare with != and ==, which test reference
     * identity, so footerItem.name must be assigned from these very fields for those checks to
     * match.
     */
    public static String nowLoadingText;
    public static String tapToLoadMoreText;
    public static String loadFailedText;

    /**
     * Passed to PermissionHelper together with REQ_LOCATION before a map player opens; the same
     * request code is matched in onRequestPermissionsResult.
     */
    public static final String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION"};

    /**
     * REQ_LAST_PLAY and the literal 2 used by openPhoto both return LAST_NAME to onActivityResult,
     * REQ_TIME_PICK returns the picked range, and REQ_LOCATION is a permission request code rather
     * than an activity result code.
     */
    private static final int REQ_LAST_PLAY = 1;
    private static final int REQ_TIME_PICK = 123;
    private static final int REQ_LOCATION = 102;

    /**
     * formatDate of the moment onCreate ran; bind compares header labels with it to show the today
     * string, and it is not recomputed while the fragment lives.
     */
    public String todayKey;
    /**
     * One Date reused by formatDate, formatTime, formatTimeKey and applyTimeRange; each call sets
     * its time and formats it immediately, so the calls have to stay on one thread.
     */
    public Date scratchDate;
    /**
     * Shown with a message by showEmptyMessage and hidden once content arrives; its click handler
     * in onCreateView reloads or opens the connect screen.
     */
    public View emptyView;
    public TextView emptyMessageView;
    /**
     * Both registered in onCreateView and unregistered in onDestroyView, so they follow the view's
     * life rather than the fragment's.
     */
    public BroadcastReceiver actionReceiver;
    public BroadcastReceiver groupChangedReceiver;
    /**
     * Pull distance in pixels computed in onCreateView; checking mode and the time filter raise
     * the distance and disable the layout, and exitCheckingMode and clearTimeFilter restore this
     * value.
     */
    public int swipeTriggerDistance;
    /**
     * Video or photo folder from MediaConfig; MediaUtils uses it to test whether a DVR item is
     * already downloaded and to build local paths for playback and thumbnails.
     */
    public String folderPath;
    /**
     * Reset to false when a batch starts and set to true by the cancel button, the state notifier
     * or onDestroy; onDone reads it to choose between canceled and failed toasts.
     */
    public boolean operationCanceled;
    public MediaDataAccess dataAccess;
    public StaggeredGridLayoutManager layoutManager;
    /**
     * Registered in onCreate and released in onDestroy, so layout switches still reach the
     * fragment while its view is torn down and rebuilt.
     */
    public BroadcastReceiver layoutSwitchReceiver;
    /**
     * Offsets sent with each page request in paging mode; countByCamera recomputes them from
     * mediaItems.
     */
    public int frontCount;
    public int otherCount;
    /**
     * Null while no time filter is applied; the loaders, removeItems and the empty-view click all
     * check it.
     */
    public TimeRange timeRange;
    /**
     * First visible adapter position saved before a player opens; markLastPlayed scrolls back to
     * it once and resets it to 0.
     */
    public int scrollPosition;

    // 对话框与列表状态
    public LoadingDialog progressDialog;
    /**
     * Non-null while a POI lookup runs, which makes startParseThread ignore further taps; the
     * worker clears it when it finishes.
     */
    public Thread parseThread;

    /**
     * File name reported back by a player; markLastPlayed highlights the item with this name. A
     * pull-to-refresh or the first automatic load clears it.
     */
    public String lastPlayedName;
    /**
     * Cancel handle of the batch in progress, set in onBatch and cleared on user cancel; onDestroy
     * cancels whatever is still held here.
     */
    public CancelHandle operationHandle;
    public Activity activity;
    /**
     * Tab index and sub-page index from the arguments; argIndex also keys MediaUtils.checkedStates
     * and the group-changed broadcast.
     */
    public int argIndex;
    public int argSubIndex;
    /**
     * Key such as "REMOTE:PAGE:1:0", built in onCreate and marked selected in MediaState after the
     * first successful full DVR load.
     */
    public String pageKey;
    public MediaTab mediaTab;
    public MediaCategory pageConfig;
    /**
     * Created in onCreateView on the main thread; it is given to every MediaCallback and
     * dispatcher and delays the pending playback after a permission grant.
     */
    public Handler uiHandler;
    /**
     * Makes loadInitialPage run at most once per fragment instance.
     */
    public boolean autoLoadDone;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public View actionPanel;
    public Button deleteButton;
    public Button lockButton;
    public Button unlockButton;
    public Button downloadButton;
    public View extPanel;
    public ImageButton filterButton;
    public TextView filterText;
    public ImageButton filterCloseButton;
    public ImageButton layoutButton;
    public MediaAdapter adapter;
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;
    public SimpleDateFormat isoDateFormat;
    public SimpleDateFormat filterFormat;
    /**
     * Copied from MediaListActivity in onCreate and refreshLayout; it chooses the item layout in
     * getItemViewType and the span count.
     */
    public boolean gridLayout = true;
    /**
     * Used only in paging mode; holds every item loaded over all pages so far, and the adapter is
     * rebuilt from it after each page.
     */
    public List<MediaItem> mediaItems = new ArrayList<>();
    /**
     * Read from the callback in onCreate; stays -1 until then, and any value of zero or below
     * disables paging.
     */
    public int pageSize = -1;
    public boolean pagingEnabled = false;
    /**
     * The single footer row object shared by all pages; its name is both the footer text and the
     * loading-state marker compared in loadRemoteMedia and the scroll listener.
     */
    public MediaItem footerItem = MediaItem.newFooterItem();
    /**
     * Last all-checked state broadcast by updateAllCheckedState, so a broadcast goes out only when
     * the state flips.
     */
    public boolean checkingAllDone = false;

    // 等待定位权限后播放的文件
    public MediaItem pendingItem = null;

    /**
     * The two indexes travel in the arguments Bundle so that onCreate can read them back,
     * including when the system recreates the fragment.
     */
    public static MediaListFragment newInstance(int idx, int subIdx) {
        MediaListFragment fragment = new MediaListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_IDX", idx);
        bundle.putInt("ARG_SUB_IDX", subIdx);
        fragment.setArguments(bundle);
        return fragment;
    }

    // —— 页面激活与加载 ——————————————————————————————
    public boolean isPageActive() {
        // A missing entry counts as inactive. This gate keeps hidden tabs from auto-loading and
        // from reacting to checking broadcasts meant for the tab on screen.
        Boolean active = MediaUtils.checkedStates.get(argIndex);
        return active == null ? false : active.booleanValue();
    }


    /**
     * Called from onCreateView and from the group-changed receiver; a page that is not active when
     * its view is built waits for the group change that names its index, and the autoLoadDone flag
     * stops a second automatic load.
     */
    public final void loadInitialPage() {
        if (isPageActive() && !autoLoadDone) {
            autoLoadDone = true;
            lastPlayedName = null;
            refreshMedia(false);
        }
    }

    /**
     * Cached pages read the downloaded files on the phone; other pages ask the DVR, and
     * fromUserGesture tells the paging loader to restart from the first page.
     */
    public final void refreshMedia(boolean fromUserGesture) {
        if (pageConfig.cached) {
            loadLocalMedia();
        } else {
            loadRemoteMedia(fromUserGesture);
        }
    }

    /**
     * Loads downloaded files of the page's media kind through dataAccess; the callback fills the
     * adapter and picks the empty message.
     */
    public final void loadLocalMedia() {
        dataAccess.loadLocalFiles(pageConfig.video, new MediaCallback(uiHandler) {
            @Override
            public void onStart() { hideRefreshing(); }
            @Override
            public void onError(String message) { showEmptyMessage(noDataRightNowRes); }
            @Override
            public void onSuccess(List<MediaItem> items) {
                // Each success replaces the whole list, reapplies any active time filter and marks
                // the last played file again, so a reload keeps the user's filter and highlight.
                int count = items.size();
                if (count > 0) {
                    hideEmptyView();
                    adapter.clearAll();
                    adapter.addItems(items);
                    if (timeRange != null) applyTimeRange(timeRange.start, timeRange.end);
                    markLastPlayed();
                } else {
                    adapter.clearAll();
                    // When nothing was found, an active filter is cleared first; otherwise the
                    // filter's no-data message would stay instead of the page's own empty message.
                    if (timeRange != null) clearTimeFilter();
                    // Only refreshMedia calls this loader, and only for cached pages, so the
                    // cached branch and dvrHintRes are the ones used here.
                    if (MediaListFragment.this.pageConfig.cached) {
                        showEmptyMessage(dvrHintRes);
                    } else {
                        showEmptyMessage(noDataRes);
                    }
                }
            }
            @Override
            public void onStop() {
                showRefreshing();
                adapter.clearAll();
                showEmptyMessage(loadingRes);
            }
        });
    }

    /**
     *  分页模式下重新加载或加载下一页，否则整体加载远端列表。
     */
    public final void loadRemoteMedia(boolean fromUserGesture) {
        // In paging mode a user gesture starts over from the first page, and any other call asks
        // for the next page after the items already loaded.
        if (pagingEnabled) {
            if (fromUserGesture) {
                // Offsets go back to zero and both the adapter and mediaItems are emptied, so the
                // first page is requested from the start and nothing from the old list survives.
                frontCount = 0;
                otherCount = 0;
                adapter.clearAll();
                mediaItems.clear();
                showEmptyMessage(loadingRes);
                // The callback's pause flag is cleared before every request; the pause broadcast
                // in actionReceiver sets it while the list is paused.
                DrHelper.getCallback().setPaused(false);
                loadNextPage();
            } else if (nowLoadingText != footerItem.name) {
                // The footer shows the loading text and becomes the in-flight marker before the
                // request starts.
                footerItem.name = nowLoadingText;
                adapter.notifyDataSetChanged();
                DrHelper.getCallback().setPaused(false);
                loadNextPage();
            }
        } else {
            DrHelper.getCallback().setPaused(false);
            loadRemoteAll();
        }
    }

    /**
     *  一次性加载 DVR 上的媒体文件。
     */
    public final void loadRemoteAll() {
        // Without paging the whole DVR list of this tab type comes in one reply and replaces the
        // adapter content.
        dataAccess.loadRemoteInfo(mediaTab.type, new MediaCallback(uiHandler) {
            @Override
            public void onStop() { hideRefreshing(); }
            @Override
            public void onError(String message) { showEmptyMessage(noDataRightNowRes); }
            @Override
            public void onSuccess(List<MediaItem> items) {
                // The first successful load of this page records pageKey in MediaState; later
                // loads find it already marked and leave it.
                if (!MediaState.isSelected(pageKey)) {
                    MediaState.markSelected(pageKey);
                }
                int count = items.size();
                if (count > 0) {
                    hideEmptyView();
                    adapter.clearAll();
                    adapter.addItems(items);
                    if (timeRange != null) applyTimeRange(timeRange.start, timeRange.end);
                    markLastPlayed();
                } else {
                    adapter.clearAll();
                    if (timeRange != null) clearTimeFilter();
                    if (MediaListFragment.this.pageConfig.cached) {
                        showEmptyMessage(dvrHintRes);
                    } else {
                        showEmptyMessage(noDataRes);
                    }
                }
            }
            @Override
            public void onStart() {
                showRefreshing();
                adapter.clearAll();
                showEmptyMessage(loadingRes);
            }
        });
    }

    /**
     *  按已加载的数量分页加载 DVR 上的媒体文件。
     */
    public final void loadNextPage() {
        // frontCount and otherCount are the loaded totals split by camId (see
        // countByCamera). They serve as the offsets for the next page, and pageSize is the
        // size asked for.
        dataAccess.loadRemoteList(mediaTab.type, frontCount, otherCount, pageSize, new MediaCallback(uiHandler) {
            @Override
            public void onStart() {
                hideRefreshing();
            }

            @Override
            public void onError(String message) {
                // A failed page after earlier pages keeps the loaded items and turns the footer
                // into a retry prompt; tapping it calls loadRemoteMedia(false), which runs because
                // loadFailedText differs from nowLoadingText.
                if (mediaItems.size() > 0) {
                    adapter.showFooter(loadFailedText);
                } else {
                    adapter.removeFooter();
                    showEmptyMessage(noDataRightNowRes);
                }
            }

            @Override
            public void onSuccess(List<MediaItem> items) {
                // A new page is appended to mediaItems, the per-camera offsets are recounted, and
                // the adapter is rebuilt from every item loaded so far, since addItems groups only
                // the list it receives.
                if (items.size() > 0) {
                    mediaItems.addAll(items);
                    countByCamera();
                    hideEmptyView();
                    adapter.clearAll();
                    adapter.addItems(mediaItems);
                    if (timeRange != null) applyTimeRange(timeRange.start, timeRange.end);
                    markLastPlayed();

                    // 不足一页时说明已全部加载
                    if (items.size() < DrHelper.getCallback().getPageSize()) {
                        // A short page ends the list: with a page size of 20, a reply of 13 items
                        // removes the footer, while a full 20 shows the tap-to-load-more footer
                        // that the scroll listener also reacts to.
                        adapter.removeFooter();
                    } else {
                        adapter.showFooter(tapToLoadMoreText);
                    }
                } else {
                    // An empty page removes the footer; the empty message shows only when no
                    // earlier page brought any items.
                    adapter.removeFooter();
                    if (mediaItems.size() > 0) {
                        hideEmptyView();
                    } else {
                        showEmptyMessage(noDataRes);
                    }
                }
            }

            @Override
            public void onStop() {
                showRefreshing();
            }
        });
    }

    /** 统计前摄与其他摄像头的文件数。*/
    public final void countByCamera() {
        // For example, mediaItems with camIds 8, 8 and 2 give frontCount 2 and otherCount 1, and
        // the next page request passes those two offsets.
        frontCount = 0;
        otherCount = 0;
        for (MediaItem item : mediaItems) {

            // camId 8 is the value bind() shows with front_icon. Every other value, unknown ones
            // included, counts toward otherCount.
            if (item.camId == 8) {
                frontCount += 1;
            } else {
                otherCount += 1;
            }
        }
    }

    /**
     * Called from onCreate so the static texts follow the current locale before any footer is
     * shown.
     */
    public final void loadStringResources() {
        nowLoadingText = getString(R.string.now_loading);
        tapToLoadMoreText = getString(R.string.tap_to_load_more);
        loadFailedText = getString(R.string.load_failed_retry);
    }

    // —— 上次播放与滚动定位 ————————————————————————————————
    public final void markLastPlayed() {
        // Runs only when a player reported a file name; each non-header row gets isLastPlayed set
        // or cleared by name match, so the old highlight moves to the new file.
        if (!TextUtils.isEmpty(lastPlayedName)) {
            List<MediaItem> items = adapter.getVisibleItems();
            for (int i = 0; i < items.size(); i++) {
                MediaItem item = items.get(i);
                if (!item.header) {
                    item.isLastPlayed = item.name.equals(lastPlayedName);
                }
            }
            adapter.notifyDataSetChanged();
            // The saved scroll position is applied once and then reset, so later refreshes keep
            // the user's own scroll; a saved position of 0 is skipped because it is already the
            // top.
            if (scrollPosition > 0) {
                layoutManager.scrollToPosition(scrollPosition);
                scrollPosition = 0;
            }
        }
    }

    /**
     * Used by the empty-view click so a tap during a pull-to-refresh does not start a second load.
     */
    public final boolean isSwipeRefreshing() {
        return swipeRefresh.isRefreshing();
    }


    // —— 选择与编辑模式 ————————————————————————————————
    public final void toggleSelectAll() {
        // A second tap on select-all undoes the first; afterwards the all-checked broadcast, the
        // button states and the title count are brought in line with the new selection.
        if (adapter.isAllChecked()) {
            adapter.clearChecked();
        } else {
            adapter.checkAll();
        }
        updateAllCheckedState();
        updateActionPanel();
        broadcastCheckedCount();
    }

    public final void enterCheckingMode() {

        // A pull distance no finger can reach, plus disabling the layout, keeps a refresh from
        // wiping the list while items are being selected.
        swipeRefresh.setDistanceToTriggerSync(99999999);
        swipeRefresh.setEnabled(false);
        adapter.enableChecking();
        updateActionPanel();
        updateExtPanel();
    }

    public final void exitCheckingMode() {
        // checkingAllDone is reset so that the next time every item is checked,
        // updateAllCheckedState sees a change and broadcasts again.
        swipeRefresh.setDistanceToTriggerSync(swipeTriggerDistance);
        swipeRefresh.setEnabled(true);
        checkingAllDone = false;
        adapter.disableChecking();
        updateActionPanel();
        updateExtPanel();
    }

    public final void logCategoryStat() {
        // Logs only on cached pages; tab types 0 to 3 each map to one event, and any other type
        // logs nothing.
        if (!pageConfig.cached) {
            return;
        }
        switch (mediaTab.type) {
            case 0:
                EventLogger.log(EventType.T_E_WIFI_TACHOGRAPH_GENERAL);
                break;
            case 1:
                EventLogger.log(EventType.T_E_WIFI_TACHOGRAPH_URGENT);
                break;
            case 2:
                EventLogger.log(EventType.T_E_WIFI_TACHOGRAPH_PARK);
                break;
            case 3:
                EventLogger.log(EventType.T_E_WIFI_TACHOGRAPH_PHOTO);
                break;
        }
    }

    // —— 时间筛选 ————————————————————————————————
    public final void openTimeFilter() {
        // The home-pause helper of the host activity is disabled before leaving for the picker, as
        // on every path in this class that starts another screen.
        Activity activity = this.activity;
        if (activity instanceof MediaListActivity) {
            ((MediaListActivity) activity).homePauseHelper.setEnabled(false);
        }

        ArrayList<String> timeHeaders = new ArrayList<>();
        // groupMediaByDate sorts the adapter's allItems in place as a side effect, then only its
        // header rows are used to collect the days that have files.
        List<MediaItem> items = groupMediaByDate(adapter.getAllItems());
        for (MediaItem item : items) {
            if (item.header) {
                // Each header becomes the millisecond string of its day's midnight, the list of
                // days the picker offers.
                timeHeaders.add(formatTimeKey(item.time));
            }
        }

        Intent intent = new Intent(getContext(), TimeFilterActivity.class);
        intent.putStringArrayListExtra("times", timeHeaders);
        // The current range is passed so the picker can show it; the picked range comes back in
        // onActivityResult under REQ_TIME_PICK.
        if (timeRange != null) {
            intent.putExtra("start", timeRange.start);
            intent.putExtra("end", timeRange.end);
        }
        startActivityForResult(intent, REQ_TIME_PICK);
    }

    public void showToastRes(int resId) {
        ToastHelper.createFromResId(activity, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToastText(String text) {
        ToastHelper.createFromText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Google Play services must report SUCCESS; any other status shows a toast and returns false,
     * and openPlayerActivity then falls back to the plain player.
     */
    public final boolean isGoogleMapAvailable() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
            return true;
        } else {
            ToastHelper.createFromResId(getContext(), R.string.google_map_not_working, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * The fragment does not flip gridLayout itself; the activity toggles its state, and the
     * switch-layout broadcast then reaches refreshLayout.
     */
    public final void toggleActivityLayout() {
        Activity act = this.activity;
        if (act instanceof MediaListActivity) {
            ((MediaListActivity) act).toggleLayout();
        }
    }

    // —— UI：底部动作与扩展面板 ————————————————————————————————
    public final void updateActionPanel() {
        // The panel appears only in checking mode; its four buttons turn active, black and with
        // the available icons only when at least one visible item is checked, and gray and
        // disabled otherwise.
        boolean show = adapter.isChecking();
        actionPanel.setVisibility(show ? View.VISIBLE : View.GONE);

        int textColor = Color.parseColor("#B2B2B2");
        if (show && adapter.hasChecked()) {
            textColor = Color.parseColor("#000000");
            deleteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.delete_ava, 0, 0);
            lockButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lock_ava, 0, 0);
            unlockButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unlock_ava, 0, 0);
            downloadButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.download_ava, 0, 0);
            deleteButton.setEnabled(true);
            lockButton.setEnabled(true);
            unlockButton.setEnabled(true);
            downloadButton.setEnabled(true);
        } else {
            deleteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.delete_dis, 0, 0);
            lockButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lock_dis, 0, 0);
            unlockButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unlock_dis, 0, 0);
            downloadButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.download_dis, 0, 0);
            deleteButton.setEnabled(false);
            lockButton.setEnabled(false);
            unlockButton.setEnabled(false);
            downloadButton.setEnabled(false);
        }
        deleteButton.setTextColor(textColor);
        lockButton.setTextColor(textColor);
        unlockButton.setTextColor(textColor);
        downloadButton.setTextColor(textColor);
    }

    public final void updateExtPanel() {
        // The filter and layout panel and the action panel never show together: checking mode
        // hides this one and shows the other.
        extPanel.setVisibility(adapter.isChecking() ? View.GONE : View.VISIBLE);
    }

    public final void updateAllCheckedState() {
        boolean allChecked = false;
        // An empty list counts as not all checked, because isAllChecked returns true when there is
        // nothing to check.
        if (adapter.getVisibleCount() != 0 && adapter.isAllChecked()) {
            allChecked = true;
        }
        // Broadcasts go out only on a change of state, so toggling items inside an already partial
        // selection sends nothing.
        if (checkingAllDone != allChecked) {
            checkingAllDone = allChecked;
            if (allChecked) {
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent("MediaUtils.ACTION_CHECKING_ALL_DONE"));
            } else {
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent("MediaUtils.ACTION_CHECKING_ALL_CANCEL"));
            }
        }
    }

    /**
     * Draws visibleItems, which holds date headers, content rows and at most one footer; adapter
     * positions are indexes into that list. allItems keeps only content items, unfiltered, and is
     * the source each regrouping starts from.
     */
    public class MediaAdapter extends RecyclerView.Adapter<MediaViewHolder> implements View.OnClickListener, View.OnLongClickListener {
        public LayoutInflater inflater;
        public boolean checkingMode = false;
        public RecyclerView recyclerView;
        public MediaItemListener listener;
        public ArrayList<MediaItem> visibleItems, allItems;

        /**
         * Grid and list content use separate layouts and view types, so RecyclerView does not
         * reuse a holder of one layout for the other after a switch.
         */
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_CONTENT_GRID = 1;
        private static final int TYPE_CONTENT_LIST = 2;
        private static final int TYPE_FOOTER = 3;

        public MediaAdapter(Context context, RecyclerView recyclerView, MediaItemListener listener) {
            inflater = LayoutInflater.from(context);
            this.recyclerView = recyclerView;
            this.listener = listener;
            allItems = new ArrayList<>();
            visibleItems = new ArrayList<>();
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            // Content rows send clicks and long clicks to this adapter, which resolves the item
            // and calls the listener; header rows get no listener.
            switch (viewType) {
                case TYPE_HEADER:
                    view = inflater.inflate(R.layout.media_item_header, parent, false);
                    break;
                case TYPE_CONTENT_GRID:
                    view = inflater.inflate(R.layout.media_item_content, parent, false);
                    view.setOnClickListener(this);
                    view.setLongClickable(true);
                    view.setOnLongClickListener(this);
                    break;
                case TYPE_CONTENT_LIST:
                    view = inflater.inflate(R.layout.media_item_content_list, parent, false);
                    view.setOnClickListener(this);
                    view.setLongClickable(true);
                    view.setOnLongClickListener(this);
                    break;
                case TYPE_FOOTER:
                    view = inflater.inflate(R.layout.media_item_footer, parent, false);
                    // The footer's tap asks for the next page or retries a failed one;
                    // loadRemoteMedia itself ignores the tap while a load is running.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadRemoteMedia(false);
                        }
                    });
                    break;
            }
            return new MediaViewHolder(view);
        }


        @Override
        public void onBindViewHolder(MediaViewHolder holder, int pos) {
            MediaItem item = visibleItems.get(pos);
            // 分组头和底部加载项占满整行
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams();
            // Header and footer rows span all columns of the staggered grid, so each day starts on
            // a new row; content rows take a single column.
            switch (getItemViewType(pos)) {                                                     // 判断视图类型
                case TYPE_HEADER:
                case TYPE_FOOTER:
                    lp.setFullSpan(true);
                    break;
                case TYPE_CONTENT_LIST:
                case TYPE_CONTENT_GRID:
                    lp.setFullSpan(false);
                    break;
                default:
                    lp.setFullSpan(false);
                    break;
            }
            holder.itemView.setLayoutParams(lp);
            holder.bind(item, pos);
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        @Override
        public int getItemViewType(int pos) {
            // A NO_POSITION query skips the header and footer checks and falls through to the
            // content type chosen by gridLayout.
            if (pos != RecyclerView.NO_POSITION) {
                if (visibleItems.get(pos).header) {
                    return TYPE_HEADER;
                }

                if (visibleItems.get(pos).footer) {
                    return TYPE_FOOTER;
                }
            }

            return gridLayout ? TYPE_CONTENT_GRID : TYPE_CONTENT_LIST;
        }

        @Override
        public void onClick(View view) {
            // The position can be NO_POSITION while the adapter is being rebuilt; such clicks are
            // dropped instead of indexing visibleItems with -1.
            int pos = recyclerView.getChildAdapterPosition(view);
            if (pos != RecyclerView.NO_POSITION) {
                MediaItem item = visibleItems.get(pos);
                listener.onItemClick(item, pos);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int pos = recyclerView.getChildAdapterPosition(view);
            if (pos != RecyclerView.NO_POSITION) {
                MediaItem item = visibleItems.get(pos);
                listener.onItemLongClick(item, pos);
            }
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }

        /**
         * Turning checking on rebinds every row so the check boxes become visible.
         */
        public void enableChecking() {
            checkingMode = true;
            notifyDataSetChanged();
        }

        public void disableChecking() {
            checkingMode = false;
            // Leaving checking mode unchecks every visible item; clearChecked also triggers the
            // rebind that hides the check boxes.
            MediaListFragment.this.adapter.clearChecked();
        }

        /**
         * Only the passed items are grouped and appended to visibleItems. The loaders call
         * clearAll first, which keeps visibleItems in step with allItems.
         */
        public void addItems(List<MediaItem> items) {
            allItems.addAll(items);
            MediaUtils.sortItems(allItems);
            List<MediaItem> groups = groupMediaByDate(items);
            visibleItems.addAll(groups);
            notifyDataSetChanged();
        }

        /**
         * Removing rebuilds visibleItems from the remaining allItems and reapplies the time
         * filter, so headers of days that became empty disappear.
         */
        public void removeItems(List<MediaItem> items) {
            // Checked before the rebuild, because regrouping drops the footer; it is put back
            // afterwards with its old text.
            boolean footer = containsFooter();
            allItems.removeAll(items);
            List<MediaItem> groups = groupMediaByDate(allItems);
            visibleItems.clear();
            visibleItems.addAll(groups);
            if (timeRange != null) {
                filterByTime(timeRange.start, timeRange.end);
            }
            if (MediaListFragment.this.pagingEnabled) {
                // Removed items also leave mediaItems, so the next page rebuild does not bring
                // them back, and the offsets of the next page are counted again without them.
                MediaListFragment.this.mediaItems.removeAll(items);
                countByCamera();
                if (footer) {
                    showFooter(null);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Both bounds are inclusive: with start 1000 and end 2000, items timed 1000 and 2000 stay
         * and 2001 is dropped. The kept items are then grouped under fresh date headers.
         */
        public void filterByTime(long start, long end) {
            visibleItems.clear();
            List<MediaItem> items = new ArrayList<>();
            for (MediaItem item : allItems) {
                if (item.time >= start && item.time <= end) {
                    items.add(item);
                }
            }
            List<MediaItem> groups = groupMediaByDate(items);
            visibleItems.addAll(groups);
            notifyDataSetChanged();
        }

        public List<MediaItem> getAllItems() {
            return allItems;
        }

        /**
         * Empties both lists; used before reloads so items from a previous load never mix with new
         * ones.
         */
        public void clearAll() {
            visibleItems.clear();
            allItems.clear();
            notifyDataSetChanged();
        }

        /**
         * Headers and the footer are skipped, so the checked flag lands only on real items.
         */
        public void checkAll() {
            for (MediaItem item : visibleItems) {
                if (!item.header && !item.footer) {
                    item.checked = true;
                }
            }
            notifyDataSetChanged();
        }

        public void clearChecked() {
            for (MediaItem item : visibleItems) {
                if (!item.header) {
                    item.checked = false;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Any earlier footer is removed first, so the footer is always the last row and appears
         * only once; a null message keeps the footer's previous text.
         */
        public void showFooter(String message) {
            if (visibleItems.contains(footerItem)) {
                visibleItems.remove(footerItem);
            }
            if (message != null) {
                footerItem.name = message;
            }
            visibleItems.add(footerItem);
            notifyDataSetChanged();
        }

        /**
         * The text is set to the empty string, which differs from every marker text, so the next
         * loadRemoteMedia call is not blocked.
         */
        public void removeFooter() {
            if (visibleItems.contains(footerItem)) {
                visibleItems.remove(footerItem);
            }
            footerItem.name = "";
            notifyDataSetChanged();
        }

        /**
         * Rebuilds the visible rows from every item with no time filter and no footer.
         */
        public void resetVisible() {
            visibleItems.clear();
            List<MediaItem> groups = groupMediaByDate(allItems);
            visibleItems.addAll(groups);
            notifyDataSetChanged();
        }

        /**
         * Only visible rows are scanned, so an item checked earlier but hidden by the current time
         * filter is not part of a batch.
         */
        public List<MediaItem> getCheckedItems() {
            List<MediaItem> checked = new ArrayList<>();
            for (MediaItem item : visibleItems) {
                if (item.checked) {
                    checked.add(item);
                }
            }
            return checked;
        }

        public List<MediaItem> getVisibleItems() {
            return visibleItems;
        }

        public boolean isChecking() {
            return checkingMode;
        }

        public int getVisibleCount() {
            return visibleItems.size();
        }

        public boolean isEmpty() {
            return visibleItems.size() == 0;
        }

        public boolean hasChecked() {
            for (MediaItem item : visibleItems) {
                if (item.checked) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Headers and the footer are ignored; a list with no content rows yields true, which
         * updateAllCheckedState guards against.
         */
        public boolean isAllChecked() {
            boolean allChecked = true;
            for (MediaItem item : visibleItems) {
                if (!item.header && !item.footer && !item.checked) {
                    allChecked = false;
                    break;
                }
            }
            return allChecked;
        }

        public boolean containsFooter() {
            return visibleItems.contains(footerItem);
        }
    }

    /**
     * One holder class serves headers, footers and both content layouts; the views a layout lacks
     * stay null, which is why bind tests some of them.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder {
        public AspectRatioImageView previewImage;
        public ImageView lockIcon, cameraIcon, downloadOkIcon, downloadSuspendIcon;
        public CheckBox checkBox;
        public TextView fileNameView, sizeView, timeView, dateView, durationView;
        public View durationPanel, lastPlayedMark;
        /**
         * Background tint of the last played row in list mode, and the normal background that
         * replaces it on reused rows.
         */
        public int lastPlayedColor;
        public int normalColor;

        public MediaViewHolder(View view) {
            super(view);
            lastPlayedColor = Color.parseColor("#F7F7F7");
            normalColor = Color.parseColor("#FFFFFF");
            fileNameView = view.findViewById(R.id.file_name);
            dateView = view.findViewById(R.id.date);
            timeView = view.findViewById(R.id.time);
            previewImage = view.findViewById(R.id.preview);
            cameraIcon = view.findViewById(R.id.camera_indicator);
            durationPanel = view.findViewById(R.id.duration_panel);
            durationView = view.findViewById(R.id.duration);
            downloadOkIcon = view.findViewById(R.id.download_ok_indicator);
            downloadSuspendIcon = view.findViewById(R.id.download_suspend_indicator);
            lockIcon = view.findViewById(R.id.lock_indicator);
            sizeView = view.findViewById(R.id.size);
            checkBox = view.findViewById(R.id.checkbox);
            lastPlayedMark = view.findViewById(R.id.last_played_mark);
            // Grid thumbnails use a 16:9 frame for video pages and 4:3 for photo pages.
            if (previewImage != null) {
                if (MediaListFragment.this.pageConfig.video) {
                    previewImage.setWidthHeightRatio(16f / 9f);
                } else {
                    previewImage.setWidthHeightRatio(4f / 3f);
                }
            }
        }

        /**
         * Fills a row according to its kind. Content rows get every indicator set or cleared on
         * each bind, because holders are reused for other items.
         */
        public void bind(MediaItem item, int pos) {
            if (item.header) {
                // A header whose label matches todayKey shows the today string instead of the
                // date.
                if (todayKey.equals(item.showTime)) {
                    dateView.setText(R.string.today);
                } else {
                    dateView.setText(item.showTime);
                }
            } else if (item.footer) {
                fileNameView.setText(item.name);
            } else {
                if (fileNameView != null) {
                    fileNameView.setText(item.name);
                }
                if (timeView != null) {
                    timeView.setText(item.showTime);
                }
                sizeView.setText(item.sizeStr);
                durationView.setText("");
                // In the grid, size and duration show only on video pages; the duration text is
                // cleared on every bind.
                if (gridLayout) {
                    if (MediaListFragment.this.pageConfig.video) {
                        sizeView.setVisibility(View.VISIBLE);
                        durationPanel.setVisibility(View.VISIBLE);
                    } else {
                        sizeView.setVisibility(View.GONE);
                        durationPanel.setVisibility(View.GONE);
                    }
                }
                // The grid marks the last played item with a separate view, while the list tints
                // the whole row background.
                if (gridLayout) {
                    lastPlayedMark.setVisibility(item.isLastPlayed ? View.VISIBLE : View.GONE);
                } else {
                    // 判断是否为最后播放，更换背景色。
                    itemView.setBackgroundColor(item.isLastPlayed ? lastPlayedColor : normalColor);
                }

                if (gridLayout && previewImage != null) {
                    loadThumbnail(item, pos);
                }
                // The downloaded and partial-download icons apply only to DVR pages, where the
                // local folder is checked for the finished file and for a temp file.
                boolean downloaded = false;
                boolean suspended = false;
                if (!MediaListFragment.this.pageConfig.cached) {
                    downloaded = MediaUtils.fileExists(item, MediaListFragment.this.folderPath);
                    suspended = MediaUtils.hasTempFile(item, MediaListFragment.this.folderPath);
                }
                downloadOkIcon.setVisibility(downloaded ? View.VISIBLE : View.GONE);
                downloadSuspendIcon.setVisibility(suspended ? View.VISIBLE : View.GONE);
                lockIcon.setVisibility(item.isEvent ? View.VISIBLE : View.GONE);
                // INVISIBLE rather than GONE keeps the row's layout the same in and out of
                // checking mode.
                if (MediaListFragment.this.adapter.isChecking()) {
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.INVISIBLE);
                }
                checkBox.setChecked(item.checked);

                // camIds 2, 4, 6 and 8 pick the back, left, right and front icons; any other value
                // hides the camera icon.
                switch (item.camId) {
                    case 2:
                        cameraIcon.setVisibility(View.VISIBLE);
                        cameraIcon.setImageResource(R.drawable.back_icon);
                        break;
                    case 4:
                        cameraIcon.setVisibility(View.VISIBLE);
                        cameraIcon.setImageResource(R.drawable.left_icon);
                        break;
                    case 6:
                        cameraIcon.setVisibility(View.VISIBLE);
                        cameraIcon.setImageResource(R.drawable.right_icon);
                        break;
                    case 8:
                        cameraIcon.setVisibility(View.VISIBLE);
                        cameraIcon.setImageResource(R.drawable.front_icon);
                        break;
                    default:
                        cameraIcon.setVisibility(View.GONE);
                        break;
                }
            }
        }

        /**
         * Prefers a downloaded local file, so a thumbnail shows without asking the DVR once the
         * file is on the phone.
         */
        public final void loadThumbnail(MediaItem item, int pos) {

            if (previewImage == null) {
                return;
            }
            // A video without a local copy uses the DVR thumbnail when one is given, and otherwise
            // the file's own url.
            boolean fromLocal = MediaUtils.fileExists(item, MediaListFragment.this.folderPath);
            if (MediaListFragment.this.pageConfig.video) {
                if (fromLocal) {
                    String path = MediaUtils.getFilePath(MediaListFragment.this.folderPath, item);
                    ImageLoader.loadImage(MediaListFragment.this, previewImage, path, MediaListFragment.this.uiHandler);
                } else if (!TextUtils.isEmpty(item.thumbnail)) {
                    ImageLoader.loadRemoteImageFor(MediaListFragment.this, previewImage, item.thumbnail, MediaListFragment.this.uiHandler);
                } else {
                    ImageLoader.loadImage(MediaListFragment.this, previewImage, item.url, MediaListFragment.this.uiHandler);
                }

            } else {
                if (fromLocal) {
                    String path = MediaUtils.getFilePath(MediaListFragment.this.folderPath, item);
                    Glide.with(MediaListFragment.this)
                            .load(path)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.default_pic)
                            .error(R.drawable.default_pic_failed)
                            .dontAnimate()
                            .into(previewImage);
                } else {
                    // 小文件直接加载原图
                    String url = item.thumbnail;
                    // A remote photo whose size is below 524288 is loaded from its full url, and a
                    // larger one from its thumbnail.
                    if (item.size < 524288L) {
                        url = item.url;
                    }
                    ImageLoader.loadRemoteImageFor(MediaListFragment.this, previewImage, url, MediaListFragment.this.uiHandler);
                }
            }
        }
    }

    /**
     * A static nested class that holds the fragment in a field; it looks up the POI list of a
     * video off the main thread and hands the result to the UI thread.
     */
    private static class ParseThread extends Thread {
        private final MediaListFragment fragment;
        private final MediaItem item;

        ParseThread(MediaListFragment fragment, MediaItem item) {
            this.fragment = fragment;
            this.item = item;
        }

        @Override
        public void run() {

            // The elapsed time is measured only for the log line written with the result.
            long start = System.currentTimeMillis();
            String path = MediaUtils.getFilePath(fragment.folderPath, item);
            // Runs off the UI thread. findActivePoiList returns null both when there is no list and
            // when no entry is active, and the result runnable plays a plain video in either case.
            List<PoiInfo> poiInfo = fragment.findActivePoiList(path);
            long cost = System.currentTimeMillis() - start;
            // If the fragment has no activity any more, the result is dropped, but parseThread is
            // still cleared so a later tap can start a new lookup.
            Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new ParseResultRunnable(this, poiInfo, cost));
            }
            fragment.parseThread = null;
        }

        /**
         * Runs on the UI thread with the worker's result; it closes the progress dialog and then
         * chooses the map player or the plain player.
         */
        private static class ParseResultRunnable implements Runnable {

            private final ParseThread parseThread;
            private final List<PoiInfo> results;
            private final long elapsedMs;

            ParseResultRunnable(ParseThread parseThread, List<PoiInfo> results, long elapsedMs) {
                this.parseThread = parseThread;
                this.results = results;
                this.elapsedMs = elapsedMs;
            }

            @Override
            public void run() {

                parseThread.fragment.dismissProgressOnUi();
                if (results != null) {
                    // The POI list is stored in MediaState before a player opens, which makes it
                    // available to the player that opens next.
                    MediaState.setTrackPoints(results);
                    Log.d("MediaListFragment.java",
                            "parseTSFile Result:" + results.size() + ", In: " + elapsedMs + " ms");
                    Activity act = parseThread.fragment.activity;
                    if (act instanceof MediaListActivity) {
                        ((MediaListActivity) act).homePauseHelper.setEnabled(false);
                    }
                    // The REQ_LOCATION code given here is the one onRequestPermissionsResult
                    // matches.
                    boolean hasPerm = PermissionHelper.hasPermissions(
                            parseThread.fragment, MediaListFragment.REQ_LOCATION, locationPermissions);
                    if (hasPerm) {
                        parseThread.fragment.openPlayerActivity(parseThread.item);
                    } else {
                        // Without location permission the item waits in pendingItem, and
                        // onRequestPermissionsResult opens it after a grant.
                        parseThread.fragment.pendingItem = parseThread.item;
                    }
                } else {
                    Log.d("MediaListFragment.java", "parseTSFile Result is null!");
                    // A null result, no list or no active entry, goes straight to the plain video
                    // player.
                    parseThread.fragment.playVideo(parseThread.item);
                }
            }
        }
    }

    /**
     * Only one lookup runs at a time: a tap while parseThread is set is ignored, and the progress
     * dialog covers the list until the result arrives.
     */
    public final void startParseThread(MediaItem item) {
        if (parseThread != null) {
            return;
        }
        showProgressDialog();
        parseThread = new ParseThread(this, item);
        parseThread.start();
    }

    @Override
    public void onItemClick(MediaItem item, int pos) {
        if (adapter.isChecking()) {
            // On a DVR page whose callback does not allow multi-checking, every visible item is
            // unchecked before the toggle: with A checked, tapping B leaves only B checked, and
            // tapping A again leaves none.
            if (!pageConfig.cached && !DrHelper.getCallback().isCheckingAllowed()) {
                adapter.clearChecked();
            }
            item.checked = !item.checked;
            adapter.notifyItemChanged(pos);
            updateAllCheckedState();
            updateActionPanel();
            broadcastCheckedCount();
        } else {
            // Outside checking mode the page kind decides the viewer: video pages go through
            // openVideo, photo pages through openPhoto.
            if (pageConfig.video) {
                openVideo(item);
            } else {
                openPhoto(item);
            }
        }
    }

    public final void showProgressDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                // One dialog is created lazily and reused; dismissing before showing keeps a
                // second call from stacking dialogs.
                if (progressDialog == null) {
                    progressDialog = new LoadingDialog(activity);
                }
                progressDialog.dismiss();
                progressDialog.show();
            }
        });
    }

    /**
     * Posted to the activity's UI thread, because ParseResultRunnable and others may call it from
     * a posted task.
     */
    public final void dismissProgressOnUi() {
        activity.runOnUiThread(new DismissProgressRunnable());
    }

    /**
     * The photo viewer gets every item of the page with the tapped one's index, so it can page
     * through the whole list; request code 2 brings LAST_NAME back.
     */
    public void openPhoto(MediaItem item) {
        Activity act = this.activity;
        if (act instanceof MediaListActivity) {
            ((MediaListActivity) act).homePauseHelper.setEnabled(false);
        }
        if (pageConfig.cached) {
            EventLogger.log(EventType.T_E_WIFI_LOCAL_LOOK_PHOTO);
        } else {
            EventLogger.log(EventType.T_E_WIFI_TACHOGRAPH_LOOK_PHOTO);
        }
        // Only the first span's first visible position is saved; markLastPlayed scrolls back there
        // after the viewer returns.
        scrollPosition = layoutManager.findFirstVisibleItemPositions(null)[0];
        List<MediaItem> all = adapter.getAllItems();
        MediaState.setMediaItems(all, all.indexOf(item), pageConfig.cached);
        MediaState.setDeletable(pageConfig.filter.canDelete());
        startActivityForResult(new Intent(this.activity, PlayPhotoActivity.class), 2);
    }

    /**
     * Plain player with the whole page as its playlist. openVideo saves the scroll position before
     * calling here; the fallback in openPlayerActivity does not save it again.
     */
    public final void playVideo(MediaItem item) {
        Activity act = this.activity;
        if (act instanceof MediaListActivity) {
            ((MediaListActivity) act).homePauseHelper.setEnabled(false);
        }
        List<MediaItem> all = adapter.getAllItems();
        MediaState.setMediaItems(all, all.indexOf(item), pageConfig.cached);
        MediaState.setDeletable(pageConfig.filter.canDelete());
        startActivityForResult(new Intent(this.activity, PlayVideoActivity.class), REQ_LAST_PLAY);
    }

    /**
     * Cached files and downloaded DVR files exist locally and get the POI lookup; a DVR file not
     * yet downloaded plays directly from the list.
     */
    public void openVideo(MediaItem item) {
        if (pageConfig.cached) {
            EventLogger.log(EventType.T_E_WIFI_LOCAL_PLAY_VIDEO);
        } else {
            EventLogger.log(EventType.T_E_WIFI_TACHOGRAPH_PLAY_VIDEO);
        }
        scrollPosition = layoutManager.findFirstVisibleItemPositions(null)[0];
        if (pageConfig.cached || MediaUtils.fileExists(item, folderPath)) {
            startParseThread(item);
        } else {
            playVideo(item);
        }
    }

    /**
     * The map player gets a one-item playlist built from the local file, not the whole page.
     */
    public final void openPlayerActivity(MediaItem item) {
        Activity act = this.activity;
        if (act instanceof MediaListActivity) {
            ((MediaListActivity) act).homePauseHelper.setEnabled(false);
        }
        List<MediaItem> list = new ArrayList<>();
        list.add(MediaItem.fromLocal(new File(MediaUtils.getFilePath(folderPath, item))));
        MediaState.setMediaItems(list, 0, true);
        MediaState.setDeletable(pageConfig.filter.canDelete());
        // English uses the Google map player when Play services work and the plain player
        // otherwise; any other language uses the AMap player.
        boolean isEn = LangUtil.isEnglish();
        Intent intent;
        if (!isEn) {
            intent = new Intent(this.activity, PlayVideoWithAMapActivity.class);
        } else if (!isGoogleMapAvailable()) {
            playVideo(item);
            return;
        } else {
            intent = new Intent(this.activity, PlayVideoWithGMapActivity.class);
        }
        startActivityForResult(intent, REQ_LAST_PLAY);
        // Passing 0 for both animations makes the map player open without a transition.
        this.activity.overridePendingTransition(0, 0);
    }

    /**
     * The whole list is returned as soon as one entry is active; a null list, an empty list or a
     * list without active entries all yield null.
     */
    public final List<PoiInfo> findActivePoiList(String path) {
        List<PoiInfo> result = DrHelper.getCallback().getPoiList(path);
        if (result != null) {
            for (PoiInfo info : result) {
                if (info.active) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * The title carries the count of checked visible items, for example tab title T with three
     * checked gives "T(3)"; nothing is sent outside checking mode.
     */
    public final void broadcastCheckedCount() {
        if (adapter.isChecking()) {
            String title = mediaTab.title + "(" + adapter.getCheckedItems().size() + ")";
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent("MediaUtils.ACTION_ON_CHECKING_ITEM").putExtra("msg", title));
        }
    }

    /*****************************************************************************************
     *                                                                                       *
     *                                   编辑模式                                             *
     *                                                                                       *
     *****************************************************************************************/

    @Override
    public void onItemLongClick(MediaItem item, int pos) {
        // A long press in checking mode is ignored; otherwise it asks for checking mode through
        // MediaUtils and flips the pressed item's checked flag.
        if (adapter.isChecking()) return;
        MediaUtils.notifyEnterChecking(getContext());
        item.checked = !item.checked;
        adapter.notifyItemChanged(pos);
    }

    /**
     * cached is captured before the dialog opens, so the confirm button deletes with the same
     * local or DVR choice that the message described.
     */
    public final void showDeleteConfirm() {
        final boolean cached = pageConfig.cached;
        String msg = getString(cached ? R.string.delete_download_files : R.string.delete_dvr_files);
        MessageDialog.Builder builder = new MessageDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteSelected(cached);
            }
        });
        builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.build().show();
    }

    /**
     * @param local 区分本地文件和 DVR 文件
     */
    public final void deleteSelected(boolean local) {
        // Selection is taken when the batch starts; rows checked later are not part of it.
        operationCanceled = false;
        List<MediaItem> selected = adapter.getCheckedItems();

        dataAccess.removeItems(mediaTab.type, local, selected, new MediaDataAccess.MediaDispatcher(uiHandler) {
            private TextView messageText;
            private MessageDialog deleteDialog;
            private StateChangeNotifier bus;

            // Sets up cancelling: the cancel button and the state notifier's runnable both mark
            // the batch canceled, drop operationHandle and cancel the handle.
            @Override
            public void onBatch(List<MediaItem> items, CancelHandle cancelHandle) {
                operationHandle = cancelHandle;
                // The notifier gets a runnable that cancels the batch exactly as the cancel button
                // does; onFinish unregisters it.
                bus = new StateChangeNotifier(activity, new Runnable() {
                    @Override
                    public void run() {
                        operationCanceled = true;
                        operationHandle = null;
                        cancelHandle.cancel();
                    }
                });
                MessageDialog.Builder builder = new MessageDialog.Builder(getContext());
                builder.setMessage(R.string.deleting_files);
                builder.setConfirmButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        operationCanceled = true;
                        operationHandle = null;
                        cancelHandle.cancel();
                        // Only the message changes on cancel; the dialog stays until onFinish
                        // dismisses it.
                        messageText.setText(R.string.canceling);
                    }
                });
                deleteDialog = builder.build();
                messageText = deleteDialog.getMessageText();
                deleteDialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> items) {
                // indexOf(item) + 1 gives a count that starts at 1: the third of five files shows
                // 3 of 5.
                messageText.setText(getString(R.string.deleting_files_, items.indexOf(item) + 1, items.size()));
            }

            @Override
            public void onDone(List<MediaItem> failed, List<MediaItem> succeed, String message) {
                // Deleted items leave the list even when the fragment is detached; the toasts need
                // the fragment attached.
                adapter.removeItems(succeed);
                if (isAdded()) {
                    if (succeed.size() == 0) {
                        if (operationCanceled) {
                            showToastText(getString(R.string.delete_canceled));
                        } else {
                            showToastText(getString(R.string.delete_failed));
                        }
                    } else {
                        // Without failures, or when the user cancelled, only the count is shown.
                        // Otherwise the toast gives succeeded out of failed plus succeeded.
                        if (failed.size() == 0 || operationCanceled) {
                            showToastText(getString(R.string.delete_files_count, succeed.size()));
                        } else {
                            showToastText(getString(R.string.delete_file_detail, succeed.size(), failed.size() + succeed.size()));
                        }
                    }
                }

                // If the deletion emptied the list, the page's empty message appears.
                if (adapter.getVisibleCount() == 0) {
                    if (pageConfig.cached) {
                        showEmptyMessage(dvrHintRes);
                    } else {
                        showEmptyMessage(noDataRes);
                    }
                }
            }

            @Override
            public void onComplete(List<MediaItem> items) {
                // onComplete leaves checking mode, removes the items and shows the success toast.
                MediaUtils.notifyExitChecking(getContext());
                adapter.removeItems(items);
                showToastText(getString(R.string.delete_succeed));
                if (adapter.getVisibleCount() == 0) {
                    if (pageConfig.cached) {
                        showEmptyMessage(dvrHintRes);
                    } else {
                        showEmptyMessage(noDataRes);
                    }
                }
            }

            @Override
            public void onFinish() {
                if (bus != null) {
                    bus.unregister();
                }
                // The notifier is unregistered before the attached check so that it is released
                // even when the fragment has left its activity.
                if (!isAdded()) {
                    return;
                }
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * Confirmation with a main and a sub message; lockSelected runs only after confirm.
     */
    public final void showLockConfirm() {
        MessageDialog.Builder builder = new MessageDialog.Builder(getContext());
        builder.setMessage(R.string.lock_files);
        builder.setSubMessage(R.string.lock_files_des);
        builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                lockSelected();
            }
        });
        builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.build().show();
    }

    /**
     * Locks the checked items; each item that succeeds is taken out of this page's list.
     */
    public final void lockSelected() {
        operationCanceled = false;
        List<MediaItem> selected = adapter.getCheckedItems();
        dataAccess.lockItems(selected, new MediaDataAccess.MediaDispatcher(uiHandler) {
            private TextView messageText;
            private MessageDialog lockDialog;
            private StateChangeNotifier bus;

            @Override
            public void onBatch(List<MediaItem> items, CancelHandle cancelHandle) {
                operationHandle = cancelHandle;
                bus = new StateChangeNotifier(activity, new Runnable() {
                    @Override
                    public void run() {
                        operationCanceled = true;
                        operationHandle = null;
                        cancelHandle.cancel();
                    }
                });
                MessageDialog.Builder builder = new MessageDialog.Builder(getContext());
                builder.setMessage(R.string.locking_files);
                builder.setConfirmButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        operationCanceled = true;
                        operationHandle = null;
                        cancelHandle.cancel();
                        messageText.setText(R.string.canceling);
                    }
                });
                lockDialog = builder.build();
                messageText = lockDialog.getMessageText();
                lockDialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> items) {
                messageText.setText(getString(R.string.locaking_files_, items.indexOf(item) + 1, items.size()));
            }

            @Override
            public void onDone(List<MediaItem> failed, List<MediaItem> succeed, String message) {
                // Locked items leave this list as in a deletion; the toast counts them or tells
                // cancel from failure.
                adapter.removeItems(succeed);
                if (isAdded()) {
                    if (succeed.size() == 0) {
                        if (operationCanceled) {
                            showToastText(getString(R.string.lock_canceled));
                        } else {
                            showToastText(getString(R.string.lock_failed));
                        }
                    } else {
                        showToastText(getString(R.string.lock_files_count, succeed.size()));
                    }
                }
                // Unlike the delete path, the empty message here is always noDataRes, whatever
                // kind of page this is.
                if (adapter.getVisibleCount() == 0) {
                    showEmptyMessage(noDataRes);
                }
            }

            @Override
            public void onComplete(List<MediaItem> items) {
                MediaUtils.notifyExitChecking(getContext());
                adapter.removeItems(items);
                showToastText(getString(R.string.lock_succeed));
                if (adapter.getVisibleCount() == 0) {
                    showEmptyMessage(noDataRes);
                }
            }

            @Override
            public void onFinish() {
                if (bus != null) {
                    bus.unregister();
                }
                if (!isAdded()) {
                    return;
                }
                lockDialog.dismiss();
            }
        });
    }

    public final void showUnlockConfirm() {
        MessageDialog.Builder builder = new MessageDialog.Builder(getContext());
        builder.setMessage(R.string.unlock_files);
        builder.setSubMessage(R.string.unlock_files_des);
        builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                unlockSelected();
            }
        });
        builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.build().show();
    }

    /**
     * Works like lockSelected but calls unlockItems with the tab type and uses the unlock texts;
     * items that succeed leave this list.
     */
    public final void unlockSelected() {
        operationCanceled = false;
        List<MediaItem> selected = adapter.getCheckedItems();
        dataAccess.unlockItems(mediaTab.type, selected, new MediaDataAccess.MediaDispatcher(uiHandler) {
            private TextView messageText;
            private MessageDialog unlockDialog;
            private StateChangeNotifier bus;

            @Override
            public void onBatch(List<MediaItem> items, CancelHandle cancelHandle) {
                operationHandle = cancelHandle;
                bus = new StateChangeNotifier(activity, new Runnable() {
                    @Override
                    public void run() {
                        operationCanceled = true;
                        operationHandle = null;
                        cancelHandle.cancel();
                    }
                });
                MessageDialog.Builder builder = new MessageDialog.Builder(getContext());
                builder.setMessage(R.string.unlocking_files);
                builder.setConfirmButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        operationCanceled = true;
                        operationHandle = null;
                        cancelHandle.cancel();
                        messageText.setText(R.string.canceling);
                    }
                });
                unlockDialog = builder.build();
                messageText = unlockDialog.getMessageText();
                unlockDialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> items) {
                messageText.setText(getString(R.string.unlocking_files_, items.indexOf(item) + 1, items.size()));
            }

            @Override
            public void onDone(List<MediaItem> failed, List<MediaItem> succeed, String message) {
                // Unlocked items are removed from this list and the toast reports how many.
                adapter.removeItems(succeed);
                if (isAdded()) {
                    if (succeed.size() == 0) {
                        if (operationCanceled) {
                            showToastText(getString(R.string.unlock_canceled));
                        } else {
                            showToastText(getString(R.string.unlock_failed));
                        }
                    } else {
                        showToastText(getString(R.string.unlock_count, succeed.size()));
                    }
                }
                if (adapter.getVisibleCount() == 0) {
                    showEmptyMessage(noDataRes);
                }
            }

            @Override
            public void onComplete(List<MediaItem> items) {
                MediaUtils.notifyExitChecking(getContext());
                adapter.removeItems(items);
                showToastText(getString(R.string.unlock_succeed));
                if (adapter.getVisibleCount() == 0) {
                    showEmptyMessage(noDataRes);
                }
            }

            @Override
            public void onFinish() {
                if (bus != null) {
                    bus.unregister();
                }
                if (!isAdded()) {
                    return;
                }
                unlockDialog.dismiss();
            }
        });
    }

    /**
     * Download keeps the items in the list; success only unchecks them, and bind then shows the
     * downloaded icon from the local folder.
     */
    public final void downloadSelected() {
        if (pageConfig.video) {
            EventLogger.log(EventType.WIFI_TACHOGRAPH_VIDEO_DOWNLOAD);
        } else {
            EventLogger.log(EventType.WIFI_TACHOGRAPH_IMG_DOWNLOAD);
        }
        operationCanceled = false;
        List<MediaItem> selected = adapter.getCheckedItems();

        dataAccess.downloadItems(selected, pageConfig.video, new MediaDataAccess.MediaDispatcher(uiHandler) {
            private ProgressDialog downloadDialog;
            private StateChangeNotifier bus;

            @Override
            public void onBatch(List<MediaItem> items, CancelHandle cancelHandle) {
                operationHandle = cancelHandle;
                bus = new StateChangeNotifier(activity, new Runnable() {
                    @Override
                    public void run() {
                        operationCanceled = true;
                        operationHandle = null;
                        cancelHandle.cancel();
                    }
                });
                // A ProgressDialog that back cannot close; only its close listener cancels the
                // batch and logs the cancel event.
                downloadDialog = new ProgressDialog(getContext(), getString(R.string.downloading_files));
                downloadDialog.setCancelable(false);
                downloadDialog.setCloseListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        operationCanceled = true;
                        operationHandle = null;
                        cancelHandle.cancel();
                        downloadDialog.setMessage(R.string.canceling);
                        EventLogger.log(EventType.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
                    }
                });
                // The bar starts at 0, and onItem resets it to 0 for each new file.
                downloadDialog.setProgress(0);
                downloadDialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> items) {
                downloadDialog.setMessage(getString(R.string.downloading_files_, items.indexOf(item) + 1, items.size()));
                downloadDialog.setProgress(0);
            }

            @Override
            public void onProgress(long current, long total) {
                // Percent of the current file: 512 of 2048 gives 25.
                downloadDialog.setProgress((int) (current * 100.0f / total));
            }

            @Override
            public void onDone(List<MediaItem> failed, List<MediaItem> succeed, String message) {
                // Downloaded items are unchecked and all rows rebound, which brings up their
                // downloaded icons.
                Iterator<MediaItem> iter = succeed.iterator();
                while (iter.hasNext()) {
                    iter.next().checked = false;
                }
                adapter.notifyDataSetChanged();
                if (isAdded()) {
                    if (succeed.size() == 0) {
                        if (operationCanceled) {
                            showToastText(getString(R.string.download_canceled));
                        } else {
                            showToastText(message);
                        }
                    } else {
                        // Without cancel, the dispatcher's message and the count toast both show;
                        // after a cancel only the count shows.
                        if (!operationCanceled) {
                            showToastText(message);
                            showToastText(getString(R.string.download_count, succeed.size()));
                        } else {
                            showToastText(getString(R.string.download_count, succeed.size()));
                        }
                    }
                }
            }

            @Override
            public void onComplete(List<MediaItem> items) {
                MediaUtils.notifyExitChecking(getContext());
                adapter.notifyDataSetChanged();
                showToastText(getString(R.string.download_succeed));
            }

            @Override
            public void onFinish() {
                if (bus != null) {
                    bus.unregister();
                }
                if (!isAdded()) {
                    return;
                }
                downloadDialog.dismiss();
            }
        });
    }

    /*****************************************************************************************
     *                                                                                       *
     *                                   时间选择                                             *
     *                                                                                       *
     *****************************************************************************************/

    public final void applyTimeRange(long start, long end) {
        // A filtered view disables pull-to-refresh like checking mode; clearTimeFilter restores
        // it.
        swipeRefresh.setDistanceToTriggerSync(99999999);
        swipeRefresh.setEnabled(false);
        timeRange = new TimeRange(start, end);
        adapter.filterByTime(start, end);
        // The label reuses scratchDate and filterFormat for both ends and joins them with a
        // hyphen.
        this.scratchDate.setTime(start);
        String startLabel = this.filterFormat.format(this.scratchDate);
        this.scratchDate.setTime(end);
        String endLabel = this.filterFormat.format(this.scratchDate);
        this.filterText.setText(startLabel + "-" + endLabel);
        this.filterText.setVisibility(View.VISIBLE);
        this.filterCloseButton.setVisibility(View.VISIBLE);
        // An empty result shows the filter's own no-data message instead of the page's empty
        // message.
        if (adapter.getVisibleCount() > 0) {
            hideEmptyView();
        } else {
            showEmptyMessage(noFilterDataRes);
        }
    }

    /**
     * Also called from initFilterPanel while the view is built, which hides the filter label and
     * button before any data arrives.
     */
    public final void clearTimeFilter() {
        swipeRefresh.setDistanceToTriggerSync(swipeTriggerDistance);
        swipeRefresh.setEnabled(true);
        filterText.setVisibility(View.INVISIBLE);
        filterCloseButton.setVisibility(View.INVISIBLE);
        timeRange = null;
        // Regroups every loaded item without bounds.
        adapter.resetVisible();
        if (adapter.getVisibleCount() > 0) {
            hideEmptyView();
        } else if (pageConfig.cached) {
            showEmptyMessage(dvrHintRes);
        } else {
            showEmptyMessage(noDataRes);
        }
    }

    // 空视图展示/隐藏
    public void showEmptyMessage(int resId) {
        emptyMessageView.setText(resId);
        emptyView.setVisibility(View.VISIBLE);
    }

    public void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Posted to the view so the spinner change runs on its UI thread after the current pass.
     */
    public final void showRefreshing() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    public final void hideRefreshing() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Re-reads the grid flag from the activity, updates the toggle icon and span count, and
     * rebinds so getItemViewType picks the matching layout.
     */
    public final void refreshLayout() {
        if (activity.isFinishing()) {
            return;
        }
        Activity act = activity;
        if (act instanceof MediaListActivity) {
            gridLayout = ((MediaListActivity) act).isGridLayout();
        }
        layoutButton.setImageResource(gridLayout ? R.drawable.media_list_grid : R.drawable.media_list_list);
        layoutManager.setSpanCount(getSpanCount());
        adapter.notifyDataSetChanged();
    }

    /**
     * Grid shows two columns for video and three for photos; list mode has one column.
     */
    public final int getSpanCount() {
        if (gridLayout) {
            if (pageConfig.video) {
                return 2;
            } else {
                return 3;
            }
        } else {
            return 1;
        }
    }

    public final String formatDate(long time) {
        scratchDate.setTime(time);
        return dateFormat.format(scratchDate);
    }

    public String formatTime(long time) {
        scratchDate.setTime(time);
        return timeFormat.format(scratchDate);
    }

    /**
     * A time at 14:30 on some day becomes the milliseconds of 00:00 of that day in the default
     * time zone; if parsing fails, the raw time is returned as a string.
     */
    public final String formatTimeKey(long time) {
        scratchDate.setTime(time);
        String dateStr = isoDateFormat.format(scratchDate);

        try {
            return String.valueOf(isoDateFormat.parse(dateStr).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return String.valueOf(time);
        }
    }

    /**
     * Sorts the passed list in place and inserts a header each time the formatted date differs
     * from the previous item's. Each row gets its header's index as position: two items of one day
     * and one of the next give a header at 0, items at 0, a header at 3 and an item at 3.
     */
    public final List<MediaItem> groupMediaByDate(List<MediaItem> items) {
        ArrayList<MediaItem> result = new ArrayList<>();
        if (items != null) {
            MediaUtils.sortItems(items);
            int itemCount = 0;
            int headerCount = 0;
            int position = 0;
            String lastDate = null;
            for (MediaItem item : items) {
                long time = item.time;
                String date = formatDate(time);
                String displayTime = formatTime(time);
                // Only adjacent items are compared, so one day forms a single group only when the
                // sort has put its items next to each other.
                if (!date.equals(lastDate)) {
                    position = itemCount + headerCount;
                    MediaItem headerItem = new MediaItem();
                    headerItem.time = time;

                    result.add(headerItem.asHeaderItem(date, position));
                    headerCount += 1;
                    lastDate = date;
                }

                result.add(item.asContentItem(displayTime, position));
                itemCount += 1;
            }
        }
        return result;
    }

    /**
     * Reads the page configuration and builds the formats. If MediaConfig or MediaDataAccess is
     * missing, it shows a toast and returns before pageConfig and the formats are set.
     */
    @Override
    @SuppressLint({"SimpleDateFormat"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        loadStringResources();
        Activity act = activity;
        if (act instanceof MediaListActivity) {
            gridLayout = ((MediaListActivity) act).isGridLayout();
        }
        // Registered here instead of in onCreateView so the layout state follows the fragment even
        // while it has no view.
        layoutSwitchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshLayout();
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                layoutSwitchReceiver,
                new IntentFilter("com.quarero.app.common.dr.medialist.ACTION_SWITCH_LAYOUT"));
        MediaConfig config = MediaConfig.getInstance();
        if (config == null) {
            ToastHelper.createFromText(activity, "MediaConfig is gone!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataAccess = MediaDataAccess.getInstance();
        if (dataAccess == null) {
            ToastHelper.createFromText(activity, "MediaDataAccess is gone!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The date format comes from a resource and drives header grouping; the time, ISO and
        // filter formats are fixed patterns.
        dateFormat = new SimpleDateFormat(getString(R.string.media_date_format));
        timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        filterFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        scratchDate = new Date();
        // Computed after dateFormat and scratchDate exist, since formatDate uses both.
        todayKey = formatDate(System.currentTimeMillis());
        Bundle bundle = getArguments();
        argIndex = bundle.getInt("ARG_IDX");
        argSubIndex = bundle.getInt("ARG_SUB_IDX");
        mediaTab = config.getTabs().getTab(argIndex);
        pageConfig = mediaTab.getItem(argSubIndex);
        folderPath = pageConfig.video ? config.getVideoPath() : config.getPhotoPath();
        // pageKey combines storage kind and both indexes, so each sub-page has its own key.
        pageKey = (pageConfig.cached ? "LOCAL" : "REMOTE")
                + ":PAGE:" + argIndex + ":" + argSubIndex;
        pageSize = DrHelper.getCallback().getPageSize();
        // A page size of zero or less turns paging off, and the whole list then loads at once
        // through loadRemoteAll.
        pagingEnabled = pageSize > 0;
        footerItem.name = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views, adapter and receivers, then starts loading; the adapter must exist
        // before initFilterPanel, because clearTimeFilter uses it.
        View view = inflater.inflate(R.layout.fragment_media_list, container, false);
        recyclerView = view.findViewById(R.id.recycleView);
        actionPanel = view.findViewById(R.id.action_panel);
        emptyView = view.findViewById(R.id.empty_view);
        emptyMessageView = view.findViewById(R.id.empty_view_message);
        // A tap on the empty view does nothing during a refresh or with a filter active; cached
        // pages open the connect screen and close this activity, DVR pages reload.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSwipeRefreshing() && timeRange == null) {
                    if (pageConfig.cached) {
                        ConnectLauncher.startConnectActivity(activity);
                        activity.finish();
                    } else {
                        refreshMedia(false);
                    }
                }
            }
        });
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 64 dp turned into pixels: on a screen of density 3.0 the pull distance is 192 pixels.
        swipeTriggerDistance = (int) (dm.density * 64.0f);
        swipeRefresh = view.findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeResources(R.color.list_refresh);
        adapter = new MediaAdapter(activity, recyclerView, this);
        uiHandler = new Handler();
        layoutManager = new StaggeredGridLayoutManager(getSpanCount(), StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // A pull-to-refresh clears the last played highlight and reloads from the first page.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lastPlayedName = null;
                refreshMedia(true);
            }
        });
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                boolean active = isPageActive();
                // Action names are mapped to codes first; unknown actions keep -1 and fall through
                // the second switch.
                int actionType = -1;

                switch (action) {
                    case "MediaUtils.ACTION_ENTER_CHECKING":
                        actionType = 0;
                        break;
                    case "MediaUtils.ACTION_EXIT_CHECKING":
                        actionType = 1;
                        break;
                    case "MediaUtils.ACTION_CHECKING_ALL":
                        actionType = 2;
                        break;
                    case "MediaUtils.ACTION_MEDIA_LIST_ON_PAUSE":
                        actionType = 3;
                        break;
                    case "MediaUtils.ACTION_MEDIA_LIST_ON_RESUME":
                        actionType = 4;
                        break;
                }
                switch (actionType) {
                    case 0:
                        if (active) {
                            // Entering checking mode on an empty page shows the empty hint and
                            // asks to leave checking mode again.
                            if (adapter.isEmpty()) {
                                if (MediaListFragment.this.pageConfig.cached) {
                                    showToastRes(dvrHintRes);
                                } else {
                                    showToastRes(noDataRes);
                                }
                                MediaUtils.notifyExitChecking(getContext());
                            } else {
                                enterCheckingMode();
                                broadcastCheckedCount();
                            }
                        }
                        break;
                    case 1:
                        if (active) {
                            exitCheckingMode();
                        }
                        break;
                    case 2:
                        if (active) {
                            toggleSelectAll();
                        }
                        break;
                    // Pause and resume change the callback's pause flag on every page, active or
                    // not.
                    case 3:
                        DrHelper.getCallback().setPaused(true);
                        break;
                    case 4:
                        DrHelper.getCallback().setPaused(false);
                        break;
                }
            }
        };
        groupChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("MediaUtils.GROUP_CHANGED_ACTION")) {
                    int argIdx = intent.getIntExtra("idx", -1);
                    // The broadcast carries the tab index; a page reacts only when it matches its
                    // own argIndex, then loads once, rebinds and logs the category.
                    if (argIdx != -1 && argIdx == argIndex) {
                        loadInitialPage();
                        adapter.notifyDataSetChanged();
                        logCategoryStat();
                    }
                }
            }
        };
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("MediaUtils.ACTION_ENTER_CHECKING");
        actionFilter.addAction("MediaUtils.ACTION_EXIT_CHECKING");
        actionFilter.addAction("MediaUtils.ACTION_CHECKING_ALL");
        actionFilter.addAction("MediaUtils.ACTION_MEDIA_LIST_ON_PAUSE");
        actionFilter.addAction("MediaUtils.ACTION_MEDIA_LIST_ON_RESUME");
        actionFilter.setPriority(2);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(actionReceiver, actionFilter);
        IntentFilter groupFilter = new IntentFilter("MediaUtils.GROUP_CHANGED_ACTION");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(groupChangedReceiver, groupFilter);
        // initButtons and initFilterPanel read pageConfig and the adapter, so both must already
        // exist.
        initButtons(view);
        initFilterPanel(view);
        setupScrollListener();
        // Set after initFilterPanel, whose clearTimeFilter call has already shown the page's empty
        // message; the loading text replaces it until data arrives.
        showEmptyMessage(loadingRes);
        loadInitialPage();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 2 comes from openPhoto and REQ_LAST_PLAY from
        // both video paths, and both report the last shown file in LAST_NAME.
        if ((requestCode == REQ_LAST_PLAY || requestCode == 2) && resultCode == Activity.RESULT_OK) {
            // The returned name drives the highlight; NEED_REFRESH reloads the list, and otherwise
            // the existing rows are only re-marked.
            lastPlayedName = intent.getStringExtra("LAST_NAME");
            if (intent.getBooleanExtra("NEED_REFRESH", false)) {
                refreshMedia(false);
            } else {
                markLastPlayed();
            }
        } else if (requestCode == REQ_TIME_PICK && resultCode == Activity.RESULT_OK) {
            long start = intent.getLongExtra("start", -1L);
            long end = intent.getLongExtra("end", -1L);
            // The picker returns -1 for both ends to clear the filter; any other pair is applied
            // as inclusive bounds.
            if (start == -1L && end == -1L) {
                clearTimeFilter();
            } else {
                applyTimeRange(start, end);
            }
        }
    }

    /**
     * One handler for the action buttons and the filter panel, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_delete) {
            showDeleteConfirm();
            EventLogger.log(EventType.T_E_WIFI_TACHOGRAPH_DELETE);
        } else if (id == R.id.action_lock) {
            showLockConfirm();
        } else if (id == R.id.action_unlock) {
            showUnlockConfirm();
        } else if (id == R.id.action_download) {
            downloadSelected();
        } else if (id == R.id.media_filter) {
            openTimeFilter();
        } else if (id == R.id.media_filter_close) {
            clearTimeFilter();
        } else if (id == R.id.media_list_layout) {
            toggleActivityLayout();
        }
    }



    /**
     * Receivers registered in onCreateView are removed here; the layout receiver stays until
     * onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(actionReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(groupChangedReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (layoutSwitchReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(layoutSwitchReceiver);
            layoutSwitchReceiver = null;
        }
        // A batch still running when the fragment goes away is canceled and marked canceled; a
        // failure while canceling is only printed.
        try {
            if (operationHandle != null) {
                operationCanceled = true;
                operationHandle.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each action button is shown only when the page's filter allows that action; all four send
     * clicks to onClick.
     */
    public final void initButtons(View view) {
        deleteButton = view.findViewById(R.id.action_delete);
        lockButton = view.findViewById(R.id.action_lock);
        unlockButton = view.findViewById(R.id.action_unlock);
        downloadButton = view.findViewById(R.id.action_download);
        deleteButton.setVisibility(pageConfig.filter.canDelete() ? View.VISIBLE : View.GONE);
        lockButton.setVisibility(pageConfig.filter.canLock() ? View.VISIBLE : View.GONE);
        unlockButton.setVisibility(pageConfig.filter.canUnlock() ? View.VISIBLE : View.GONE);
        downloadButton.setVisibility(pageConfig.filter.canDownload() ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        unlockButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
    }

    public final void initFilterPanel(View view) {
        extPanel = view.findViewById(R.id.ext_panel);
        filterButton = view.findViewById(R.id.media_filter);
        filterText = view.findViewById(R.id.media_filter_text);
        filterCloseButton = view.findViewById(R.id.media_filter_close);
        layoutButton = view.findViewById(R.id.media_list_layout);
        filterButton.setOnClickListener(this);
        filterCloseButton.setOnClickListener(this);
        layoutButton.setOnClickListener(this);
        // Starts with the filter hidden and pull-to-refresh enabled.
        clearTimeFilter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handleResult(this, null, requestCode,
                permissions, grantResults,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode,
                                                   List<String> denied,
                                                   boolean alwaysDenied) {
                        // Only the location request matters here; a permanent denial or a missing
                        // pendingItem ends the flow.
                        if (requestCode != REQ_LOCATION) {
                            return;
                        }
                        if (alwaysDenied || pendingItem == null) {
                            return;
                        }
                        // Playback opens 150 ms after the result, then pendingItem is cleared so a
                        // later grant does not replay it.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 打开待播放的文件
                                openPlayerActivity(pendingItem);
                                pendingItem = null;
                            }
                        }, 150L);
                    }
                }
        );
    }



    /**
     * The auto-load listener is added only in paging mode, because other pages never show a
     * footer.
     */
    public final void setupScrollListener() {
        if (pagingEnabled) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Only a tap-to-load-more footer triggers auto-loading; a loading or
                        // failed footer is skipped, so a failed page needs a tap to retry.
                        if (tapToLoadMoreText != footerItem.name) {
                            return;
                        }
                        // 底部加载项可见时自动加载下一页
                        for (int pos : layoutManager.findLastVisibleItemPositions(null)) {
                            // Each span's last visible position is checked; the first one holding
                            // the footer starts the next page.
                            if (pos != RecyclerView.NO_POSITION
                                    && adapter.getItemViewType(pos) == MediaAdapter.TYPE_FOOTER) {
                                loadRemoteMedia(false);
                                return;
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Inclusive start and end times in milliseconds, as returned by the picker and compared with
     * item.time.
     */
    public class TimeRange {
        // 起始时间
        public long start;
        // 结束时间
        public long end;

        public TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Skips the dismiss when the activity is finishing or the dialog was never created or is
     * already hidden.
     */
    private class DismissProgressRunnable implements Runnable {
        DismissProgressRunnable() {
        }

        @Override
        public void run() {
            if (activity.isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

}
