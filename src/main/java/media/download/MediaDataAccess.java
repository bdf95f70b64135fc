/*
 * Runs media operations on local files and on a remote device reached through DrHelper's callback:
 * batch delete, download, lock and unlock, plus local and remote listing. Each batch method
 * returns a CancelHandle at once and handles its items one by one on a new thread. It reports
 * through a MediaDispatcher in the order onBatch, onItem for each item, then onDone or onComplete,
 * then onFinish. Downloads block that thread inside downloadFile until the Downloader's onStop
 * wakes it. Remote listing chains two queries and merges their items into one list for the
 * caller's MediaCallback.
 */
package media.download;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.app.common.medialist.beans.MediaItem;

import app.media.config.MediaConfig;
import app.core.activity.DrHelper;
import app.dr.util.DateUtil;
import app.dr.util.MediaUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class MediaDataAccess {

    /**
     * Static singleton that each call to create replaces; getInstance returns null until create
     * has run.
     */
    public static MediaDataAccess instance;
    public Context context;

    public static MediaDataAccess create(Context context) {
        instance = new MediaDataAccess(context);
        return instance;
    }

    public MediaDataAccess(Context context) {
        this.context = context;
    }

    public static MediaDataAccess getInstance() {
        return instance;
    }

    public int deleteRemoteFile(String path, int type) {
        return DrHelper.getCallback().deleteRemoteFile(path, type);
    }

    /**
     * Returns immediately. The handle lets the caller stop the loop, but cancelled is checked only
     * between items, so the item in progress still finishes. local selects file deletion by
     * item.url; otherwise the item is deleted remotely with the given type.
     */
    public CancelHandle removeItems(final int type, final boolean local, final List<MediaItem> items, MediaDispatcher dispatcher) {
        final CancelHandle handle = new CancelHandle();
        // Dispatched before the thread starts, so onBatch receives the handle ahead of any onItem.
        MediaDispatcher.startBatch(dispatcher, items, handle);
        new Thread() {
            @Override
            public void run() {
                int itemSize = items.size();
                List<MediaItem> successList = new ArrayList<MediaItem>();
                List<MediaItem> failList = new ArrayList<MediaItem>();
                for (int i = 0; i < itemSize; i++) {
                    MediaItem item = items.get(i);
                    // Checked before notifyItem, so an item skipped by cancellation is never
                    // announced.
                    if (handle.cancelled) {
                        break;
                    }
                    MediaDispatcher.notifyItem(dispatcher, item, items);
                    // A result of -1 goes to failList and 1 goes to successList. Any other value
                    // lands in neither list, yet still blocks onComplete, because that needs
                    // successList to match items in size.
                    int rs = -1;
                    if (local) {
                        rs = deleteFile(item.url);
                    } else {
                        String remotePath = item.remotePath;
                        // When remote mode is on and the remote path contains a space, the request
                        // path is rebuilt from item.url with its spaces encoded and "?del=1"
                        // appended.
                        if (DrHelper.getCallback().isRemoteEnabled() && item.remotePath.contains(" ")) {
                            remotePath = DateUtil.encodeSpaces(item.url) + "?del=1";
                        }
                        rs = deleteRemoteFile(remotePath, type);
                    }
                    if (rs == -1) {
                        failList.add(item);
                    } else if (rs == 1) {
                        successList.add(item);
                    }
                }
                // onComplete runs only when the batch was not cancelled and every item succeeded.
                // For example, 3 items with one failure give onDone with 1 failed and 2 succeeded.
                // onFinish follows in either case.
                if (handle.cancelled || successList.size() != items.size()) {
                    MediaDispatcher.notifyDone(dispatcher, failList, successList, null);
                } else {
                    MediaDispatcher.postComplete(dispatcher, successList);
                }
                MediaDispatcher.notifyFinish(dispatcher);
            }
        }.start();
        return handle;
    }

    /**
     * Rejects names containing a slash or backslash, and the names "." and "..", so a name cannot
     * place the target outside basePath. A null name returns true.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null) return true;
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals("..") && !name.equals(".");
    }

    /**
     * Returns 1 when the path is null or the file does not exist, so missing files count as
     * deleted. It returns -1 only when delete fails.
     */
    public int deleteFile(String url) {
        if (url == null) return 1;
        File file = new File(url);
        if (file.exists()) {
            return file.delete() ? 1 : -1;
        }
        return 1;
    }

    /**
     * Blocks the calling thread until the download ends. It returns null on success or when the
     * target already exists, and an error message otherwise. event selects the video path rather
     * than the photo path.
     */
    public String downloadFile(MediaItem item, Downloader downloader, final MediaDispatcher dispatcher, boolean event) {
        MediaConfig config = MediaConfig.getInstance();
        if (config == null) return "错误: MediaConfig is gone!";
        // The one-element arrays let the anonymous listener pass results back to this method, and
        // result also serves as the lock and wait object.
        final String[] result = new String[1];
        final boolean[] stopped = new boolean[1];
        String basePath = event ? config.getVideoPath() : config.getPhotoPath();
        if (!isPlainFileName(item.name)) {
            return "Invalid file name";
        }
        // The final path comes from MediaUtils.getFilePath. A file already there counts as success
        // and nothing is downloaded.
        final File target = new File(MediaUtils.getFilePath(basePath, item));
        if (target.exists()) {
            return null;
        }
        if (TextUtils.isEmpty(item.url)) {
            return "Unknonw Error";
        }
        // Data lands in basePath + name + ".tmp" and is renamed only on completion. scanFiles
        // skips .tmp files, so partial downloads stay out of listings, and a later attempt resumes
        // them through the Range request.
        File tmp = new File(basePath + item.name + ".tmp");
        downloader.setup(item.url, tmp, new Downloader.DownloadListener() {

            // Stays null until an event sets it. onStart presets a generic error, so a response
            // that ends without onComplete clearing it still returns a failure.
            String error = null;

            @Override
            public void onStart() {
                error = "Unknonw Error";
            }

            @Override
            public void onProgress(long progress, long total) {
                // Progress is dropped once cancel has cleared the call, so no updates reach the
                // dispatcher after cancellation.
                if (!downloader.isIdle()) {
                    MediaDispatcher.notifyProgress(dispatcher, progress, total);
                }
            }

            @Override
            public void onComplete(String url, File file) {
                // Success is recorded only if the rename to the final path works, and the media
                // scanner is then told about the new file.
                if (file.renameTo(target)) {
                    error = null;
                    MediaUtils.scanFile(context, target);
                } else {
                    error = "缓存文件失败";
                }
            }

            @Override
            public void onError(String msg) {
                Log.d("MediaDataAccess", "MediaDataAccess->downloadFile->onError:" + msg);
                error = msg;
            }

            @Override
            public void onStop() {
                result[0] = error;
                synchronized (result) {
                    stopped[0] = true;
                    result.notifyAll();
                }

            }
        });
        synchronized (result) {
            // Started while holding the lock, and stopped is set under it, so an onStop that
            // runs before wait (or a wake-up without one) does not leave this thread waiting.
            downloader.start();
            try {
                while (!stopped[0]) {
                    result.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // onStop wrote result[0] before taking the lock that set stopped, so this thread, which
        // held the same lock, sees the value.
        return result[0];
    }

    /**
     * Same batch flow as removeItems, with a new Downloader for each item attached to the handle,
     * so cancel also aborts the transfer in progress. eMsg keeps the most recent error and is
     * passed to onDone.
     */
    public CancelHandle downloadItems(final List<MediaItem> items, final boolean event, final MediaDispatcher dispatcher) {
        final CancelHandle handle = new CancelHandle();
        MediaDispatcher.startBatch(dispatcher, items, handle);
        new Thread() {
            @Override
            public void run() {
                int itemSize = items.size();
                List<MediaItem> successList = new ArrayList<MediaItem>();
                List<MediaItem> failList = new ArrayList<MediaItem>();
                String eMsg = null;
                for (int i = 0; i < itemSize; i++) {
                    MediaItem item = items.get(i);
                    if (handle.cancelled) {
                        break;
                    }
                    MediaDispatcher.notifyItem(dispatcher, item, items);
                    Downloader downloader = new Downloader();
                    handle.setDownloader(downloader);
                    Log.d("MediaDataAccess", "Before downloadFile:" + item);
                    String rs = downloadFile(item, downloader, dispatcher, event);
                    Log.d("MediaDataAccess", "After downloadFile:" + item + " rs:" + rs);
                    if (rs == null) {
                        successList.add(item);
                    } else {
                        failList.add(item);
                        eMsg = rs;
                        // A "No space" error ends the whole batch, and the items after it appear
                        // in neither list.
                        if (rs.contains("No space")) break;
                    }
                }
                if (handle.cancelled || successList.size() != items.size()) {
                    MediaDispatcher.notifyDone(dispatcher, failList, successList, eMsg);
                } else {
                    MediaDispatcher.postComplete(dispatcher, successList);
                }
                MediaDispatcher.notifyFinish(dispatcher);
            }
        }.start();
        return handle;
    }

    /**
     * Scans synchronously on the caller's thread and posts, in order, onStop, then onSuccess with
     * the scanned items, then onStart. A missing config posts only onError.
     */
    public void loadLocalFiles(boolean event, final MediaCallback callback) {
        MediaConfig config = MediaConfig.getInstance();
        if (config == null) {
            callback.postError("MediaConfig is gone!");
            return;
        }
        callback.postStop();
        String basePath = event ? config.getVideoPath() : config.getPhotoPath();
        Log.d("MediaDataAccess", "MediaDataAccess->loadLocalFiles: basePath:" + basePath);
        final List<MediaItem> items = new ArrayList<MediaItem>();
        scanFiles(items, basePath);
        callback.postSuccess(items);
        callback.postStart();
    }

    /**
     * Collects items from each directory, skipping ".tmp" partial downloads and files for which
     * MediaItem.fromLocal returns null. A directory that listFiles cannot read gives null and is
     * skipped.
     */
    public final void scanFiles(List<MediaItem> items, String... pathArray) {
        for (String path : pathArray) {
            File basePath = new File(path);
            File[] files = basePath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return !name.endsWith(".tmp");
                }
            });
            if (files != null) {
                for (File file : files) {
                    MediaItem item = MediaItem.fromLocal(file);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
        }
    }

    /**
     * Makes two queries. The first (second argument 0) starts at offset, and its onStart launches
     * the second (argument 1) for the given page. Items from both build up in one list, which the
     * second query hands to callback.onSuccess. Only the first query's onStop is forwarded.
     */
    public void loadRemoteList(final int type, final int offset, final int page, final int pageSize, final MediaCallback callback) {
        final List<MediaItem> items = new ArrayList<MediaItem>();
        // The one-element array lets the anonymous callback record a first-stage error.
        // fetchRemotePage receives the value it holds at the moment onStart runs.
        final boolean[] failed = new boolean[]{false};
        DrHelper.getCallback().queryRemoteList(type, 0, offset, pageSize, new MediaCallback(callback.getHandler()) {
            @Override
            public void onStart() {
                fetchRemotePage(MediaDataAccess.this, items, failed[0], type, page, pageSize, callback);
            }

            @Override
            public void onError(String msg) {
                failed[0] = true;
            }

            @Override
            public void onSuccess(List<MediaItem> list) {
                // An empty list leaves items unchanged.
                if (list.size() > 0) {
                    items.addAll(list);
                }
            }

            @Override
            public void onStop() {
                callback.onStop();
            }

        });
    }

    public static void fetchRemotePage(MediaDataAccess da, final List<MediaItem> items, final boolean firstFailed, final int type, final int page, final int pageSize, final MediaCallback callback) {
        da.requestRemotePage(items, firstFailed, type, page, pageSize, callback);
    }

    /**
     * The inner callback is built on the caller's handler, and it calls the caller's on methods
     * directly rather than its post methods.
     */
    public final void requestRemotePage(final List<MediaItem> items, final boolean firstFailed, final int type, final int page, final int pageSize, final MediaCallback callback) {
        DrHelper.getCallback().queryRemoteList(type, 1, page, pageSize, new MediaCallback(callback.getHandler()) {

            @Override
            public void onError(String msg) {
                // The caller sees onError only when the first stage had also failed.
                if (firstFailed) {
                    callback.onError(msg);
                } else {
                    // The first stage succeeded, so its items are still handed over.
                    callback.onSuccess(items);
                }
            }

            @Override
            public void onSuccess(List<MediaItem> list) {
                if (list.size() > 0) {
                    items.addAll(list);
                }
                // Delivers the items of both stages together. For example, 5 from the first query
                // and 10 from this one give a 15-item list.
                callback.onSuccess(items);
            }

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onStop() {
            }
        });
    }

    public void loadRemoteInfo(int type, final MediaCallback callback) {
        DrHelper.getCallback().queryRemoteInfo(type, callback);
    }

    /**
     * Batch listener whose post methods run each event on the handler's thread, or directly on the
     * worker thread when handler is null. The static notify helpers only forward to those post
     * methods, and overriding onProgress is optional.
     */
    public static abstract class MediaDispatcher {

        public Handler handler;

        public MediaDispatcher(Handler handler) {
            this.handler = handler;
        }

        public static void startBatch(MediaDispatcher dispatcher, final List<MediaItem> items, final CancelHandle handle) {
            dispatcher.postBatch(items, handle);
        }

        public static void notifyItem(MediaDispatcher dispatcher, final MediaItem item, final List<MediaItem> items) {
            dispatcher.postItem(item, items);
        }

        public static void notifyProgress(MediaDispatcher dispatcher, final long progress, final long total) {
            dispatcher.postProgress(progress, total);
        }

        public static void notifyFinish(MediaDispatcher dispatcher) {
            dispatcher.postFinish();
        }

        public static void notifyDone(MediaDispatcher dispatcher, final List<MediaItem> failList, final List<MediaItem> successList, final String eMsg) {
            dispatcher.postDone(failList, successList, eMsg);
        }

        public static void postComplete(MediaDispatcher dispatcher, final List<MediaItem> successList) {
            dispatcher.postComplete(successList);
        }

        public final void postProgress(final long progress, final long total) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onProgress(progress, total);
                    }
                });
            } else {
                onProgress(progress, total);
            }
        }

        public final void postBatch(final List<MediaItem> items, final CancelHandle handle) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBatch(items, handle);
                    }
                });
            } else {
                onBatch(items, handle);
            }
        }

        public final void postItem(final MediaItem item, final List<MediaItem> items) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onItem(item, items);
                    }
                });
            } else {
                onItem(item, items);
            }
        }

        public final void postComplete(final List<MediaItem> successList) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplete(successList);
                    }
                });
            } else {
                onComplete(successList);
            }
        }

        public final void postDone(final List<MediaItem> failList, final List<MediaItem> successList, final String eMsg) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDone(failList, successList, eMsg);
                    }
                });
            } else {
                onDone(failList, successList, eMsg);
            }
        }

        public final void postFinish() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinish();
                    }
                });
            } else {
                onFinish();
            }
        }

        public abstract void onBatch(final List<MediaItem> items, final CancelHandle handle);

        public abstract void onComplete(final List<MediaItem> successList);

        public void onProgress(long progress, long total) {
        }

        public abstract void onFinish();

        public abstract void onDone(final List<MediaItem> failList, final List<MediaItem> successList, final String eMsg);

        public abstract void onItem(final MediaItem item, final List<MediaItem> items);
    }

    /**
     * Same flow as removeItems, classifying each item by unlockFile(item.remotePath).
     */
    public CancelHandle unlockItems(final int sourceType, final List<MediaItem> items, MediaDispatcher dispatcher) {
        final CancelHandle handle = new CancelHandle();
        MediaDispatcher.startBatch(dispatcher, items, handle);
        new Thread() {
            @Override
            public void run() {
                int itemSize = items.size();
                List<MediaItem> successList = new ArrayList<MediaItem>();
                List<MediaItem> failList = new ArrayList<MediaItem>();
                for (int i = 0; i < itemSize; i++) {
                    MediaItem item = items.get(i);
                    if (handle.cancelled) {
                        break;
                    }
                    MediaDispatcher.notifyItem(dispatcher, item, items);
                    // The item's remotePath is the only value passed on here.
                    int rs = unlockFile(item.remotePath);
                    if (rs == -1) {
                        failList.add(item);
                    } else if (rs == 1) {
                        successList.add(item);
                    }
                }
                if (handle.cancelled || successList.size() != items.size()) {
                    MediaDispatcher.notifyDone(dispatcher, failList, successList, null);
                } else {
                    MediaDispatcher.postComplete(dispatcher, successList);
                }
                MediaDispatcher.notifyFinish(dispatcher);
            }
        }.start();
        return handle;
    }

    public int unlockFile(String remotePath) {
        return -1;
    }

    /**
     * Same flow as removeItems, classifying each item by lockFile(item.name).
     */
    public CancelHandle lockItems(final List<MediaItem> items, MediaDispatcher dispatcher) {
        final CancelHandle handle = new CancelHandle();
        MediaDispatcher.startBatch(dispatcher, items, handle);
        new Thread() {
            @Override
            public void run() {
                int itemSize = items.size();
                List<MediaItem> successList = new ArrayList<MediaItem>();
                List<MediaItem> failList = new ArrayList<MediaItem>();
                for (int i = 0; i < itemSize; i++) {
                    MediaItem item = items.get(i);
                    if (handle.cancelled) {
                        break;
                    }
                    MediaDispatcher.notifyItem(dispatcher, item, items);
                    // Items here are identified by name, unlike unlock, which uses remotePath.
                    int rs = lockFile(item.name);
                    if (rs == -1) {
                        failList.add(item);
                    } else if (rs == 1) {
                        successList.add(item);
                    }
                }
                // Uses the same completion rule as the other batches: onComplete only when the
                // batch was not cancelled and all items succeeded, otherwise onDone, then
                // onFinish.
                if (handle.cancelled || successList.size() != items.size()) {
                    MediaDispatcher.notifyDone(dispatcher, failList, successList, null);
                } else {
                    MediaDispatcher.postComplete(dispatcher, successList);
                }
                MediaDispatcher.notifyFinish(dispatcher);
            }
        }.start();
        return handle;
    }

    public int lockFile(String name) {
        return -1;
    }
}
