/*
 * Shows a swipeable full-screen gallery of the media items stored in MediaState, with a popup menu
 * per photo to download, delete, share or open it. onCreate reads the item list, selected index,
 * local flag and photo path, then gives that same list object to PhotoPagerAdapter. Page changes
 * update currentItem and the title, and updateTitle recomputes isDownloaded, which decides the
 * menu entries. Download and delete go through MediaDataAccess with anonymous dispatchers that get
 * the activity's handler, show a progress or message dialog, set needRefresh and make the pager
 * rebuild its pages. On back, the result intent returns needRefresh and the name of the last photo
 * shown.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dr.media.ui.list.popup.PopupMenuAdapter;
import app.dr.media.ui.list.popup.PopupMenuItem;
import app.media.config.MediaConfig;
import app.media.config.MediaState;
import media.download.CancelHandle;
import media.download.MediaDataAccess;
import app.core.activity.BaseActivity;
import ui.dialog.MessageDialog;
import ui.dialog.ProgressDialog;
import app.event.EventType;
import app.event.log.EventLogger;
import app.dr.util.DateUtil;
import app.dr.util.HomePauseHelper;
import app.dr.util.MediaUtils;
import app.dr.util.ToastHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.views.HViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ViewPager.OnPageChangeListener so that onPageSelected keeps currentPosition and
 * currentItem in step with the visible page; the scroll callbacks are left empty.
 */
public class PlayPhotoActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    
    /**
     * Built in onCreate over the same list object as items, so a removal through either reference
     * changes both.
     */
    public PhotoPagerAdapter adapter;
    
    /**
     * Comes from MediaState; onPageSelected and delete completion index into it with pager
     * positions.
     */
    public List<MediaItem> items;
    
    public HViewPager viewPager;
    
    public TextView nameView;
    
    public View topBar;
    
    /**
     * Photo on the visible page; set in onCreate, onPageSelected and after a delete, and read by
     * every menu action.
     */
    public MediaItem currentItem;
    
    /**
     * Starts at 0 and changes only on page selection or after a delete; onCreate does not set it
     * to the requested index.
     */
    public int currentPosition = 0;
    
    /**
     * Recomputed by updateTitle; buildMenuItems reads it to choose between download and share
     * entries.
     */
    public boolean isDownloaded;
    
    /**
     * Set true after a successful download or delete and sent back to the caller as NEED_REFRESH.
     */
    public boolean needRefresh;
    
    /**
     * When true, item.url is used directly as a file path and every item counts as downloaded.
     */
    public boolean isLocal;
    
    /**
     * Photo directory from MediaConfig; MediaUtils combines it with an item to find the downloaded
     * copy of a remote photo.
     */
    public String basePath;
    
    public HomePauseHelper homePauseHelper;
    
    public LayoutInflater inflater;
    
    public MediaConfig mediaSource;
    
    /**
     * Created in onCreate, so it is bound to the main thread's looper, and handed to each
     * MediaDispatcher.
     */
    public Handler handler;
    
    /**
     * Same object as this, kept so inner classes and Glide calls can reach the activity.
     */
    public Activity activity;
    
    /**
     * Reset to false before each download or delete and set true by the dialog's cancel button, so
     * onDone can tell a user cancel from a failure with nothing succeeded.
     */
    public boolean cancelled = false;
    
    @Override
    public void onBackPressed() {
        // NEED_REFRESH tells the caller whether to reload its list; LAST_NAME carries the name of
        // the photo shown last.
        Intent intent = new Intent();
        intent.putExtra("NEED_REFRESH", this.needRefresh);
        intent.putExtra("LAST_NAME", this.currentItem.name);
        this.setResult(Activity.RESULT_OK, intent);
        // Detaching the adapter makes the pager remove its page views before the activity
        // finishes.
        this.viewPager.setAdapter(null);
        // The helper is disabled on leaving, enabled again in onResume, and told about the pause
        // in onPause. homePauseHelper stays null when onCreate returned early.
        if (this.homePauseHelper != null) {
            this.homePauseHelper.setEnabled(false);
        }
        this.finish();
    }
    
    public void clickBack(View view) {
        this.onBackPressed();
    }
    
    /**
     * Opens a modal popup anchored to the tapped view with the entries from buildMenuItems; the
     * listener switches on the row id rather than the row position. Any exception while building
     * or showing the popup is caught and only printed.
     */
    public void clickMore(View view) {
        try {
            final ListPopupWindow popupMenu = new ListPopupWindow(this);
            popupMenu.setAnchorView(view);
            popupMenu.setDropDownGravity(Gravity.END);
            // 146 dp goes through dpToPx, e.g. 292 px at density 2.0.
            popupMenu.setContentWidth(dpToPx(146));
            popupMenu.setModal(true);
            popupMenu.setAdapter(new PopupMenuAdapter(this.buildMenuItems()));
            popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ids as set in buildMenuItems: 0 release, 1 download, 2 delete, 3 share
                    switch ((int) id) {
                        case 0:
                            releaseImage();
                            popupMenu.dismiss();
                            break;
                        case 2:
                            onDeleteSelected();
                            popupMenu.dismiss();
                            break;
                        case 1:
                            onDownloadSelected();
                            popupMenu.dismiss();
                            break;
                        case 3:
                            shareImage();
                            popupMenu.dismiss();
                            break;
                    }
                }
            });
            popupMenu.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
            popupMenu.show();
            // The list view exists only once the popup is shown, so the scroll bar can be turned
            // off only after show().
            popupMenu.getListView().setVerticalScrollBarEnabled(false);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        this.inflater = LayoutInflater.from(this);
        this.handler = new Handler();
        this.mediaSource = MediaConfig.getInstance();
        // Without a config, onCreate returns before homePauseHelper and the views are set. This is why
        // onPause and onResume check homePauseHelper for null.
        if (this.mediaSource == null) {
            this.finish();
            return;
        }
        // The list, local flag and selected index are whatever the calling screen stored in
        // MediaState before starting this activity.
        this.items = MediaState.getMediaItems();
        this.isLocal = MediaState.isLocal();
        this.basePath = this.mediaSource.getPhotoPath();
        final int requestedIndex = MediaState.getSelectedIndex();
        // A missing or empty list closes the screen and shows a no-photo toast instead of an empty
        // pager.
        if (this.items == null || this.items.size() == 0) {
            this.finish();
            ToastHelper.createFromResId(this, R.string.no_photo, Toast.LENGTH_SHORT).show();
            return;
        }
        
        this.homePauseHelper = HomePauseHelper.of(this);
        
        // The layout is set on a black background so letterboxed photos sit on black.
        this.setContentViewWithColor(R.layout.activity_media_play_photo, Color.BLACK);
        this.nameView = this.findViewById(R.id.tvPhotoName);
        
        this.topBar = this.findViewById(R.id.photo_view_top_bar);
        this.viewPager = this.findViewById(R.id.photo_view_pager);
        this.adapter = new PhotoPagerAdapter(this.items);
        this.viewPager.setAdapter(this.adapter);
        // currentItem and the title are set before the jump to requestedIndex, and the page
        // listener is added only afterwards, so this first jump does not go through
        // onPageSelected.
        this.currentItem = this.items.get(requestedIndex);
        this.updateTitle();
        this.viewPager.setCurrentItem(requestedIndex);
        this.viewPager.addOnPageChangeListener(this);
    }
    
    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }
    
    @Override
    public void onPageScrollStateChanged(final int state) {
    }
    
    @Override
    public void onPageSelected(final int position) {
        // Position indexes items directly, because the adapter pages over that same list.
        this.currentPosition = position;
        this.currentItem = this.items.get(position);
        this.updateTitle();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (this.homePauseHelper != null) {
            this.homePauseHelper.onHomePressed();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (this.homePauseHelper != null) {
            this.homePauseHelper.setEnabled(true);
        }
    }
    
    /**
     * Builds fresh entries each time the popup opens: a photo not yet downloaded offers download
     * and delete, a downloaded one offers share, plus delete when allowed.
     */
    public final List<PopupMenuItem> buildMenuItems() {
        final List<PopupMenuItem> menu = new ArrayList<>();
        // isDownloaded comes from updateTitle, so the menu reflects the photo shown when the popup
        // opens. Local photos always count as downloaded. Delete appears for them only while
        // MediaState.isDeletable() is true.
        if (this.isDownloaded) {
            if (MediaState.isDeletable()) {
                menu.add(new PopupMenuItem(2, this.getString(R.string.item_delete)));
            }
            menu.add(new PopupMenuItem(3, this.getString(R.string.item_share)));
        } else {
            menu.add(new PopupMenuItem(1, this.getString(R.string.item_download)));
            menu.add(new PopupMenuItem(2, this.getString(R.string.item_delete)));
        }
        return menu;
    }
    
    /**
     * Multiplies by screen density and adds 0.5 before the int cast to round to the nearest pixel;
     * e.g. 146 dp at density 2.75 gives 401.5 + 0.5 = 402.
     */
    public final int dpToPx(final int dp) {
        final float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    
    /**
     * Downloads only the photo on screen by wrapping it in a one-element list; progress and
     * outcome come back through the dispatcher callbacks below.
     */
    public final void downloadCurrent() {
        final List<MediaItem> items = new ArrayList<>();
        items.add(this.currentItem);
        cancelled = false;
        MediaDataAccess.getInstance().downloadItems(items, false, new MediaDataAccess.MediaDispatcher(handler) {
            // Created in onBatch; onItem, onProgress and onFinish all use the dialog that onBatch
            // built.
            public ProgressDialog progressDialog;
            
            @Override
            public void onBatch(List<MediaItem> result, final CancelHandle cancelHandle) {
                progressDialog = new ProgressDialog(activity, getString(R.string.downloading_files));
                progressDialog.setCancelable(false);
                progressDialog.setCloseListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled = true;
                        cancelHandle.cancel();
                        // The dialog stays open showing a canceling message until onFinish
                        // dismisses it.
                        progressDialog.setMessage(R.string.canceling);
                        EventLogger.log(EventType.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
                    }
                });
                progressDialog.setProgress(0);
                progressDialog.show();
            }
            
            @Override
            public void onDone(List<MediaItem> failed, List<MediaItem> succeeded, String message) {
                if (succeeded.size() == 0) {
                    if (cancelled) {
                        showToast(getString(R.string.download_canceled));
                    }
                    else {
                        showToast(message);
                    }
                    PlayPhotoActivity.this.updateTitle();
                }
                else {
                    onComplete(succeeded);
                }
            }
            
            @Override
            public void onComplete(List<MediaItem> result) {
                needRefresh = true;
                showToast(getString(R.string.download_succeed));
                adapter.notifyDataSetChanged();
                PlayPhotoActivity.this.updateTitle();
            }
            
            @Override
            public void onFinish() {
                // Once the activity is finishing, the dialog is left as it is.
                if (isFinishing()) {
                    return;
                }
                progressDialog.dismiss();
            }
            
            @Override
            public void onItem(MediaItem item, List<MediaItem> result) {
                // The counter is 1-based; e.g. the second of three items gives 2 and 3 to the
                // format string. Progress restarts at 0 for each new item.
                progressDialog.setMessage(getString(R.string.downloading_files_,
                                                    result.indexOf(item) + 1, result.size()));
                progressDialog.setProgress(0);
            }
            
            @Override
            public void onProgress(long amount, long total) {
                // Float arithmetic gives a percentage; e.g. 512 of 2048 bytes gives 25.
                progressDialog.setProgress((int) (amount * 100f / total));
            }
            
        });
    }
    
    /**
     * Short toast built through ToastHelper from the activity field, so it also works from the
     * dispatchers' inner classes.
     */
    public void showToast(String msg) {
        ToastHelper.createFromText(activity, msg, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 删除item
     */
    public final void deleteCurrent() {
        // Deletes only the photo on screen; deleteItems is final so onComplete can remove the same
        // item from the adapter and the list.
        final List<MediaItem> deleteItems = new ArrayList<>();
        deleteItems.add(currentItem);
        cancelled = false;
        // isLocal is passed along, so the data layer gets the same local or remote choice that
        // showDeleteDialog described to the user.
        MediaDataAccess.getInstance().removeItems(3, isLocal, deleteItems,
                                                  new MediaDataAccess.MediaDispatcher(handler) {
                                                      // Built in onBatch; messageView is its message text,
                                                      // which the cancel button and onItem rewrite.
                                                      public MessageDialog dialog;
                                                      
                                                      public TextView messageView;
                                                      
                                                      @Override
                                                      public void onBatch(List<MediaItem> result,
                                                                          final CancelHandle cancelHandle) {
                                                          MessageDialog.Builder builder = new MessageDialog.Builder(activity);
                                                          builder.setMessage(R.string.deleting_files);
                                                          // The dialog's single confirm button is labelled
                                                          // cancel; it sets cancelled before stopping the
                                                          // deletion so onDone reports a cancel rather than a
                                                          // failure.
                                                          builder.setConfirmButton(R.string.cancel,
                                                                      new DialogInterface.OnClickListener() {
                                                                          @Override
                                                                          public void onClick(DialogInterface dialog,
                                                                                              int which) {
                                                                              cancelled = true;
                                                                              cancelHandle.cancel();
                                                                              messageView.setText(R.string.canceling);
                                                                          }
                                                                      });
                                                          this.dialog = builder.build();
                                                          messageView = this.dialog.getMessageText();
                                                          this.dialog.show();
                                                      }
                                                      
                                                      @Override
                                                      public void onFinish() {
                                                          // Once the activity is finishing, the dialog is left
                                                          // as it is.
                                                          if (isFinishing()) {
                                                              return;
                                                          }
                                                          this.dialog.dismiss();
                                                      }
                                                      
                                                      @Override
                                                      public void onItem(MediaItem item, List<MediaItem> result) {
                                                          messageView.setText(R.string.deleting_files);
                                                      }
                                                      
                                                      @Override
                                                      public void onDone(List<MediaItem> failed, List<MediaItem> succeeded,
                                                                         String message) {
                                                          // With an empty succeeded list, the toast depends on
                                                          // whether the user cancelled. Otherwise the list
                                                          // goes to onComplete.
                                                          if (succeeded.size() == 0) {
                                                              if (cancelled) {
                                                                  showToast(getString(R.string.delete_canceled));
                                                              }
                                                              else {
                                                                  showToast(getString(R.string.delete_failed));
                                                              }
                                                          } else {
                                                              onComplete(succeeded);
                                                          }
                                                          PlayPhotoActivity.this.updateTitle();
                                                      }
                                                      
                                                      @Override
                                                      public void onComplete(List<MediaItem> result) {
                                                          needRefresh = true;
                                                          showToast(getString(R.string.delete_succeed));
                                                          adapter.removeItems(deleteItems);
                                                          PlayPhotoActivity.this.items.removeAll(deleteItems);
                                                          if (adapter.getCount() > 0) {
                                                              // The index is read back from the pager after the
                                                              // removal and used to pick the new current photo.
                                                              currentPosition = viewPager.getCurrentItem();
                                                              currentItem = PlayPhotoActivity.this.items.get(currentPosition);
                                                              PlayPhotoActivity.this.updateTitle();
                                                          } else {
                                                              PlayPhotoActivity.this.onBackPressed();
                                                          }
                                                      }
                                                  });
    }
    
    public final void onDeleteSelected() {
        this.showDeleteDialog();
    }
    
    /**
     * Menu handlers: delete asks for confirmation first, download starts at once.
     */
    public final void onDownloadSelected() {
        this.downloadCurrent();
    }
    
    /**
     * Logs the event, then opens the current photo's file through openCurrent.
     */
    public final void releaseImage() {
        EventLogger.log(EventType.WIFI_LOCAL_IMG_RELEASED);
        this.openCurrent();
    }
    
    /**
     * A local photo uses item.url as its path, a remote one its downloaded copy under basePath.
     * The file is shared as a FileProvider content Uri with read permission granted to the chosen
     * app; a missing file only shows a toast.
     */
    public final void shareCurrent() {
        String path;
        if (this.isLocal) {
            path = currentItem.url;
        }
        else {
            path = MediaUtils.getFilePath(basePath, currentItem);
        }
        if (new File(path).exists()) {
            // The authority must match a FileProvider declared in the app manifest, or
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, "com.quarero.dr.novatek.wh",
                                             new File(path));
            // createChooserIntent wraps the send intent in a system chooser, so the user picks the
            // target app each time.
            Intent intent = ShareCompat.IntentBuilder.from(this).setType("image/*").setStream(uri)
                    .createChooserIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.startActivity(intent);
        }
        else {
            this.showToast(this.getString(R.string.file_not_exists));
        }
    }
    
    public final void shareImage() {
        EventLogger.log(EventType.WIFI_LOCAL_IMG_SHARE);
        this.shareCurrent();
    }
    
    /**
     * Asks for confirmation, with a message naming local or remote deletion by isLocal; only the
     * confirm button calls deleteCurrent, and cancel just closes the dialog.
     */
    public final void showDeleteDialog() {
        if (this.currentItem == null) return;
        
        String message;
        if (this.isLocal) {
            message = this.getString(R.string.delete_from_local);
        }
        else {
            message = this.getString(R.string.delete_from_dvr);
        }
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCurrent();
                dialog.dismiss();
            }
        });
        builder.build().show();
    }
    
    /**
     * Uses the same path rule as shareCurrent, then passes the path to DateUtil.shareToSns if the
     * file exists, or shows a toast if it does not.
     */
    public void openCurrent() {
        String path;
        if (this.isLocal) {
            path = currentItem.url;
        }
        else {
            path = MediaUtils.getFilePath(basePath, currentItem);
        }
        if (new File(path).exists()) {
            DateUtil.shareToSns(this, path, false);
        } else {
            this.showToast(this.getString(R.string.file_not_exists));
        }
    }
    
    /**
     * Runs on each photo tap; GONE instead of INVISIBLE lets the photo take the freed space while
     * the bar is hidden.
     */
    public final void toggleTopBar() {
        final boolean displayed = this.topBar.getVisibility() == View.VISIBLE;
        this.topBar.setVisibility((displayed ? View.GONE : View.VISIBLE));
    }
    
    /**
     * Shows the photo name and sets isDownloaded: always true for local items, and for remote ones
     * true only when MediaUtils finds the file under basePath. A null currentItem leaves both
     * unchanged.
     */
    public final void updateTitle() {
        if (this.currentItem == null) return;
        this.nameView.setText(this.currentItem.name);
        if (isLocal) {
            this.isDownloaded = true;
        } else {
            this.isDownloaded = MediaUtils.fileExists(this.currentItem,
                                                      this.basePath);
        }
    }
    
    /**
     * Pager adapter with one inflated PhotoView page per item; instantiateItem returns the page
     * view itself as the page's key object.
     */
    public class PhotoPagerAdapter extends PagerAdapter {
        public List<MediaItem> items;
        
        public PhotoPagerAdapter(final List<MediaItem> items) {
            // Keeps the list reference it is given; onCreate passes the activity's own items.
            this.items = items;
        }
        
        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // The object is the page view that instantiateItem added to the container.
            container.removeView((View) object);
        }
        
        @Override
        public int getCount() {
            return this.items.size();
        }
        
        /**
         * Local photos load straight from item.url. Remote photos show the thumbnail first, then
         * the full image from the downloaded file if present, or else from item.url with a loading
         * view and placeholder.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final MediaItem item = this.items.get(position);
            // Debug log of each page as it is created.
            Log.d("PlayPhotoActivity.java", "instantiateItem:" + item);
            final View containerView = PlayPhotoActivity.this.inflater.inflate(
                                                                                       R.layout.photo_view_item, container, false);
            final PhotoView photoView = containerView.findViewById(R.id.photo_view);
            final View loadingView = containerView.findViewById(R.id.loading_view);
            photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
                @Override
                public void onPhotoTap(ImageView view, float x, float y) {
                    PlayPhotoActivity.this.toggleTopBar();
                }
            });
            if (PlayPhotoActivity.this.isLocal) {
                Glide.with(PlayPhotoActivity.this.activity)
                        .load(item.url)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(photoView);
            } else {
                // The thumbnail is cached on disk only in decoded form and shown while the full
                // request loads.
                RequestBuilder<Drawable> thumbnailRequest = Glide
                        .with(PlayPhotoActivity.this.activity).load(item.thumbnail)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                if (MediaUtils.fileExists(item, PlayPhotoActivity.this.basePath)) {
                    final String path = MediaUtils.getFilePath(PlayPhotoActivity.this.basePath, item);
                    RequestBuilder<Drawable> fullRequest = Glide
                            .with(PlayPhotoActivity.this.activity).load(path);
                    fullRequest.thumbnail(thumbnailRequest);
                    fullRequest.into(photoView);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    // The tag records which URL this page is waiting for; both listener callbacks
                    // hide the loading view only when the finished request's model equals it.
                    loadingView.setTag(item.url);
                    RequestBuilder<Drawable> fullRequest = Glide
                            .with(PlayPhotoActivity.this.activity).load(item.url)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.default_pic);
                    fullRequest.thumbnail(thumbnailRequest);
                    fullRequest.listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                         Target<Drawable> target, DataSource dataSource,
                                         boolean isFirstResource) {
                            if (model != null
                                    && model.equals(loadingView.getTag())
                                    ) {
                                loadingView.setVisibility(View.GONE);
                            }
                            // Returning false lets Glide go on and set the loaded drawable on the
                            // PhotoView itself.
                            return false;
                        }
                        
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (model != null
                                    && model.equals(loadingView.getTag())
                                    ) {
                                loadingView.setVisibility(View.GONE);
                            }
                            // Returning false lets Glide apply its usual failure handling to the
                            // target.
                            return false;
                        }
                    });
                    fullRequest.into(photoView);
                }
            }
            // ViewPager expects the page to be added to the container before instantiateItem
            // returns.
            container.addView(containerView);
            return containerView;
        }
        
        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // Identity check works because instantiateItem returns the page view as the key
            // object.
            return view == object;
        }
        
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all live pages,
            // which is how download and delete results reach the screen.
            return POSITION_NONE;
        }
        
        /**
         * removeAll drops every element equal to one in deleteItems, then notifies the pager so it
         * rebuilds its pages.
         */
        public void removeItems(List<MediaItem> deleteItems) {
            items.removeAll(deleteItems);
            notifyDataSetChanged();
        }
    }
}
