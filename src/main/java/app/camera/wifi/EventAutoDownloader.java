/*
 * Runs a one-shot chain: show a loading dialog, wait for DrHelper's connect callback, fetch the
 * event video list, then download it with a progress dialog. The constructor starts the chain
 * through prepareAutoDownload, and each stage hands off to the next only on success. Each failure
 * or end path shows a toast and asks the hosting ConnectingActivity to finish on its UI thread,
 * and all but the download outcome callbacks also dismiss the loading dialog. The loading dialog
 * field is shared by showDialog and dismissDialog, which both do their work through runOnUiThread.
 */
package app.camera.wifi;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.core.activity.DrHelper;
import app.event.EventType;
import app.event.log.EventLogger;
import app.dr.util.ToastUtils;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import media.download.CancelHandle;
import media.download.MediaCallback;
import media.download.MediaDataAccess;
import ui.dialog.LoadingDialog;
import ui.dialog.ProgressDialog;

import java.util.List;

/**
 * 连接后自动下载紧急视频
 */
public class EventAutoDownloader {
    /**
     * Bound to the looper of the constructing thread and passed to both media callbacks.
     */
    public Handler handler;
    public ConnectingActivity activity;
    /**
     * Loading dialog shown while connecting and listing, created lazily in showDialog and then
     * reused; it is separate from the per-download ProgressDialog.
     */
    public LoadingDialog progressDialog;

    /**
     * Must run on a thread with a looper because new Handler() needs one; construction immediately
     * shows the dialog and registers the connect callback.
     */
    public EventAutoDownloader(ConnectingActivity activity) {
        this.activity = activity;
        this.handler = new Handler();

        prepareAutoDownload();
    }

    /**
     * A null or empty list ends the flow with a toast instead of starting a download; otherwise
     * the whole list goes to MediaDataAccess with a dispatcher that drives the progress dialog.
     */
    public final void downloadEventVideos(final List<MediaItem> data) {
        if (null == data || data.size() == 0) {
            showToast("没有急视频");
            this.dismissDialog();
            activity.finishOnUiThread();
            return;
        }

        final MediaDataAccess dataAccess = MediaDataAccess.getInstance();
        if (null == dataAccess) {
            Log.d("EventAutoDownloader", "MediaDataAccess is gone!");
            this.dismissDialog();
            activity.finishOnUiThread();
            return;
        }

        // One-element array so the anonymous close listener can set it and onDone can read it,
        // since captured locals must be effectively final.
        final boolean[] cancelled = {false};
        final MediaDataAccess.MediaDispatcher downloadCallback = new MediaDataAccess.MediaDispatcher(this.handler) {
            public ProgressDialog downloadDialog;

            // Closes both dialogs; the try also absorbs a null download dialog when no batch was
            // ever started.
            @Override
            public void onFinish() {
                dismissDialog();
                try {
                    downloadDialog.dismiss();
                } catch (Exception ignored) {
                }
            }

            // Builds a fresh non-cancelable progress dialog whose close button is the only way to
            // cancel: it sets the flag, cancels the handle and changes the message while the
            // download winds down.
            @Override
            public void onBatch(final List<MediaItem> batch, final CancelHandle handle) {
                downloadDialog = new ProgressDialog(activity, "正在下载...");
                downloadDialog.setCancelable(false);
                downloadDialog.setCloseListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled[0] = true;
                        handle.cancel();
                        downloadDialog.setMessage("正在取消...");

                        // EventLog
                        EventLogger.log(EventType.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
                    }
                });
                downloadDialog.setProgress(0);
                downloadDialog.show();
            }

            // Position comes from indexOf plus one, so the third of five items shows 3/5; progress
            // restarts at zero for each file.
            @Override
            public void onItem(final MediaItem item, final List<MediaItem> all) {
                downloadDialog.setMessage("正在下载文件：" + (all.indexOf(item) + 1) + "/" + all.size());
                downloadDialog.setProgress(0);
            }

            @Override
            public void onProgress(long size, long total) {
                // Percent of the current file, computed in float before truncation: 512 of 2048
                // bytes gives 25.
                downloadDialog.setProgress((int) (size * 100F / total));
            }

            @Override
            public void onComplete(List<MediaItem> downloadeds) {
                showToast("紧急视频下载完成");
                activity.finishOnUiThread();
            }

            // The toast uses the cancel text whenever the user cancelled, otherwise the
            // downloader's message; the activity finishes either way.
            @Override
            public void onDone(List<MediaItem> downloadeds, final List<MediaItem> failedItems, final String msg) {
                if (failedItems.size() == 0) {
                    if (cancelled[0]) {
                        showToast("下载已取消");
                    } else {
                        showToast(msg);
                    }
                } else {
                    if (cancelled[0]) {
                        showToast("下载已取消");
                    } else {
                        showToast(msg);
                    }
                }
                activity.finishOnUiThread();
            }
        };

        dataAccess.downloadItems(data, true, downloadCallback);
    }

    /**
     * Callable from any thread because the work is posted to the UI thread; it does nothing when
     * the dialog was never created or is hidden, and exceptions from dismiss are swallowed.
     */
    public final void dismissDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Second stage: asks DrHelper's callback for the event video list; an error ends the flow, and
     * success feeds the list into downloadEventVideos.
     */
    public final void loadRemoteVideos() {
        final MediaCallback dataCallback = new MediaCallback(this.handler) {
            @Override
            public void onError(String msg) {
                showToast("无法获取紧急视频");
                dismissDialog();
                activity.finishOnUiThread();
            }

            @Override
            public void onSuccess(List<MediaItem> data) {
                Log.d("EventAutoDownloader", "loadRemote::onActionSucceed:" + data);
                EventAutoDownloader.this.downloadEventVideos(data);
            }
        };

        DrHelper.getCallback().loadEventVideos(dataCallback);
    }

    /**
     * First stage: onMessage is the failure path, with a fallback toast when the message is empty,
     * and onFinished moves on to loading the list.
     */
    public final void prepareAutoDownload() {
        showDialog();

        DrHelper.ConnectCallback prepareCallback = new DrHelper.ConnectCallback() {
            @Override
            public void onMessage(String message) {
                Log.d("EventAutoDownloadActivity", "prepareAutoDownload onFailure:" + message);
                if (TextUtils.isEmpty(message)) {
                    showToast("无法自动下载紧急视频");
                } else {
                    showToast(message);
                }
                dismissDialog();
                activity.finishOnUiThread();
            }

            @Override
            public void onFinished() {
                Log.d("EventAutoDownloadActivity", "prepareAutoDownload onSuccess");
                EventAutoDownloader.this.loadRemoteVideos();
            }
        };

        DrHelper.getCallback().registerConnectCallback(prepareCallback);
    }

    /**
     * Skips a finishing activity so no dialog is attached to a closing window; the single
     * LoadingDialog is dismissed and shown again on each call.
     */
    public final void showDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                if (null == progressDialog) {
                    progressDialog = new LoadingDialog(activity);
                }
                progressDialog.dismiss();
                progressDialog.show();
            }
        });
    }

    public void showToast(String msg) {
        ToastUtils.postShowToastText(msg);
    }

}
