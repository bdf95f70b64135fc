/*
 * Downloads one URL into a file over HTTP with OkHttp, and resumes a partial file when one already
 * exists. setup stores the url, file and listener and must run before start. start enqueues an
 * asynchronous call whose callback writes the body to the file and reports through
 * DownloadListener. cancel aborts the call and clears it, and isIdle reports whether a call is
 * held; these three synchronize on the instance. Every path through the enqueued callback ends
 * with listener.onStop, which callers can use as a single completion signal.
 */
package media.download;

import android.text.TextUtils;
import android.util.Log;

import app.dr.util.CommonUtil;
import app.dr.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Downloader {

    /**
     * Built once per instance with 60-second connect, write and read timeouts, so each Downloader
     * has its own client.
     */
    public final OkHttpClient client;
    public String url;
    public File file;
    public DownloadListener listener;
    /**
     * The call is set by start and cleared only by cancel, and isIdle reports exactly this.
     */
    public Call call;

    public Downloader() {
        Log.d("Downloader", "Downloader->Download()");
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)//设置读取超时时间
                .build();
    }

    public synchronized boolean isIdle() {
        return call == null;
    }

    /**
     * The fields are assigned before validation, so after an IllegalArgumentException the instance
     * still holds the incomplete values. It throws when url is empty, file is null or listener is
     * null.
     */
    public void setup(String url, File file, DownloadListener listener) {
        Log.d("Downloader", "Downloader->setup, url:" + url + ", file:" + file);
        this.url = url;
        this.file = file;
        this.listener = listener;
        if (TextUtils.isEmpty(url) || file == null || listener == null) {
            throw new IllegalArgumentException("Download information is not complete.");
        }
    }

    /**
     * Always returns true, because the outcome arrives later through the listener on an OkHttp
     * thread. setup must have run first, since file and listener are dereferenced.
     */
    public synchronized boolean start() {
        Log.d("Downloader", "Downloader->start, url:" + url + ", file:" + file);
        Request request;
        // An existing file is treated as a partial download. For example, a 1000-byte file sends
        // "Range: bytes=1000-" so the server can return only the remaining bytes.
        if (file.exists()) {
            Log.d("Downloader", "Downloader->start, url:" + url + ", file:" + file + "Cache file found, try to use cache:" + file.getAbsolutePath() + ", cacheLen:" + file.length());
            request = new Request.Builder().tag(url)
                    .url(url)
                    .header("Range", "bytes=" + (file.length()) + "-") // 断点续传要用到的，指示下载的区间
                    .build();
        } else {
            Log.d("Downloader", "Downloader->start, url:" + url + ", file:" + file + "Cache not found");
            request = new Request.Builder().tag(url).url(url).build();
        }
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d("Downloader", "Downloader->onFailure,exception:" + e.getMessage());
                listener.onError("Download Failed:" + (e.getMessage()));
                listener.onStop();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // onStart is sent for every response, including 404 and other rejected codes,
                // before the status is examined.
                listener.onStart();
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    int code = response.code();
                    Log.d("Downloader", "Downloader->onResponse, code:" + code);
                    long cacheLen;
                    // 200 means a full body, so the file is truncated and progress starts at 0.
                    // 206 means the server honoured the Range, so bytes are appended after the
                    // existing length.
                    if (code == 200) {
                        cacheLen = 0L;
                        fos = new FileOutputStream(file, false);
                    } else if (code == 206) {
                        cacheLen = file.length();
                        fos = new FileOutputStream(file, true);
                    } else if (code == 404) {
                        listener.onError("Download Failed: File not exists on DVR");
                        return;
                    } else {
                        listener.onError("DVR Return Error: Code is " + code);
                        return;
                    }
                    ResponseBody body = response.body();
                    // The total counts the bytes already on disk. For example, 1000 cached bytes
                    // plus a 4000-byte 206 body gives a total of 5000, and progress reports 1000
                    // plus the bytes copied.
                    long total = cacheLen + body.contentLength();
                    is = body.byteStream();
                    Log.d("Downloader", "Downloader->contentLength, cacheLen:" + cacheLen + ", total:" + total);
                    StreamUtil.copyWithProgress(is, fos, new StreamUtil.ProgressListener() {
                        @Override
                        public void onProgress(long progress) {
                            listener.onProgress(cacheLen + progress, total);
                        }
                    });
                    listener.onComplete(url, file);
                } catch (IOException e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                    if (TextUtils.isEmpty(msg)) {
                        listener.onError("Download Failed: Unknown");
                    } else if (msg.contains("No space")) {
                        listener.onError("Download Failed: No space");
                    } else {
                        listener.onError("Download Failed:" + msg);
                    }
                    Log.d("Downloader", "Downloader->IOException,exception:" + e.getMessage());
                } finally {
                    CommonUtil.closeQuietly(fos);
                    CommonUtil.closeQuietly(is);
                    response.close();
                    listener.onStop();
                    Log.d("Downloader", "Downloader->IOException,finally---------------Done!");
                }
            }
        });
        return true;
    }

    /**
     * Can be called before start or repeatedly. Because it clears call, isIdle returns true from
     * here on even while the callback is still unwinding.
     */
    public synchronized void cancel() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        call = null;
    }

    /**
     * Sequence for a response: onStart, zero or more onProgress, then onComplete or onError, then
     * onStop. Before any response the sequence is just onError then onStop. Calls arrive on an
     * OkHttp thread.
     */
    public interface DownloadListener {

        void onStart();

        void onProgress(long progress, long total);

        void onComplete(String url, File file);

        void onError(String msg);

        void onStop();
    }
}
