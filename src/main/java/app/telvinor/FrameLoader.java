/*
 * Extracts one video frame with FFmpeg into a JPEG in the app cache and shows it in an ImageView.
 * load() parses the path and the optional w, h and time query values into a Request, and
 * buildCachePath derives the file name from path, size and time. getFrame does this synchronously
 * for background threads. The asynchronous path posts its outcome through handler to
 * showCachedImage or reportError. The view's R.id.telvinor_id tag holds the Request it is waiting
 * for, so a stale result does not replace the image of a newer request.
 */
package app.telvinor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.quarero.dr.novatek.wh.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.dr.util.StringHasher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FrameLoader {

    // request properties

    public long timeMs;
    public String cachePath; // generated cache path.
    public HostContext host;
    public int width;
    public int height;
    public String logTag = "Telvinor";
    public int placeholder = 0;
    public ImageView target;
    public Listener listener;
    /**
     * Must be set before any asynchronous extraction, since both asynchronous result paths post
     * through it.
     */
    public Handler handler;

    /**
     * Created by load(). buildCachePath, buildFfmpegArgs and isTagMatched all read it, so load
     * must be called first.
     */
    public Request request;

    public FrameLoader(HostContext host) {
        this.host = host;
    }

    // 支持传入 Context
    public static FrameLoader fromContext(Context context) {
        return new FrameLoader(new HostContext(context));
    }

    // 支持传入 Activity
    public static FrameLoader fromActivity(Activity activity) {
        return new FrameLoader(new HostContext(activity));
    }

    // 支持传入 Fragment
    public static FrameLoader fromFragment(Fragment fragment) {
        return new FrameLoader(new HostContext(fragment));
    }


    // 确保缓存目录存在
    public static String ensureCacheDir(Context context) {
        if (context == null) {
            return null;
        }
        File dir = new File(context.getCacheDir()
                .getAbsolutePath() + "/telvinor_cache/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 绑定当前请求到 View
     */
    public static void setRequestTag(ImageView view, Request request) {
        if (view != null) {
            // Keyed by R.id.telvinor_id so the view's plain tag stays free. Passing null unbinds the
            // view.
            view.setTag(R.id.telvinor_id, request);
        }
    }

    /**
     * Rebuilds the path from the current settings and returns it only if a non-empty file already
     * exists there; it never starts an extraction.
     */
    public String getCachePath() {
        buildCachePath();
        if (isCacheValid()) {
            return cachePath;
        }
        return null;
    }

    // 设置输出尺寸
    public FrameLoader setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    // 设置时间戳（毫秒）
    public FrameLoader setTimeMs(long timeMs) {
        this.timeMs = timeMs;
        return this;
    }

    // 生成缓存文件路径（用于校验和复用）
    public final void buildCachePath() {

        String content = request.path + "_" + width + "_" + height + "_" + timeMs;
        // When the host is no longer alive, cachePath keeps its previous value, which is null on a
        // fresh loader.
        if (host.isHostAlive()) this.cachePath =
                ensureCacheDir(host.context) + "/" + StringHasher.hash(content) + ".jpg";
        Log.d(logTag, "buildCachePath->cache:" + cachePath);
    }

    public final boolean isCacheValid() {
        if (cachePath == null) {
            return false;
        }
        File file = new File(cachePath);
        // A zero-length file counts as missing, so an empty output is never reused.
        return file.exists() && file.length() > 0;
    }

    // 构造 FFmpeg 参数
    public final String[] buildFfmpegArgs(String url, String output) {
        List<String> cmd = new ArrayList<>();

        // The seek is placed before -i and given in seconds: timeMs 5000 becomes "5.0", and 0 or a
        // negative value adds no seek.
        if (timeMs > 0) {
            cmd.add("-ss");
            cmd.add(String.valueOf(timeMs / 1000F));
        }
        if (url.toLowerCase().endsWith(".ts")) {
            cmd.add("-f");
            cmd.add("mpegts");
        }
        cmd.add("-i");
        cmd.add(url);
        cmd.add("-vframes");
        cmd.add("1");
        cmd.add("-vf");
        // The 320 default applies only when both sizes are unset. With width 160 and height 0, the
        // filter is "scale=160:0".
        if (width <= 0 && height <= 0) {
            cmd.add("scale=320:-1"); // 默认宽 320，高度按比例
        } else {
            cmd.add("scale=" + width + ":" + height);
        }
        cmd.add(output);
        cmd.add("-y");


        String[] arr = new String[cmd.size()];
        cmd.toArray(arr);
        Log.d(logTag, "CMD:" + Arrays.toString(arr));

        return arr;
    }

    /**
     * 提取视频帧
     *
     * @param wait 是否异步，true 同步 等待完成再返回 false 异步，在ffmpeg回调中自己加载结果
     * @return 是否提取成功，只有 wait 为true 才有效
     */
    public final boolean extractFrame(boolean wait) {

        // A one-slot array lets the anonymous listener write the outcome, and null means still
        // pending. In asynchronous mode it starts as true, so the method returns true right after
        // FFmpeg is started.
        final Boolean[] result = new Boolean[]{wait ? null : true};
        final String[] args = buildFfmpegArgs(request.path, cachePath);

        // Holds the execution id while FFmpeg runs, and onFinish resets it to -1. If the start
        // failed, it is -1 straight away.
        request.sessionId = FfmpegExecutor.execute(args, new FfmpegListener() {
            @Override
            public void onStart() {
                Log.d(logTag, "onStart CMD:" + Arrays.toString(args));
            }

            @Override
            public void onProgress(String msgs) {
                Log.d(logTag, "ffmpeg onProgress:" + msgs);
            }

            @Override
            public void onFinish() {
                request.sessionId = -1L;
                Log.d(logTag, "onFinish CMD:" + Arrays.toString(args));
                if (wait) { // 同步模式，需要通知结果，失败也通知
                    synchronized (result) {
                        result.notifyAll();
                    }
                }
            }

            @Override
            public void onSuccess(String message) {
                Log.d(logTag, "ffmpeg onSuccess!");
                if (wait) { // 同步模式，记录结果
                    result[0] = true;
                } else { //  异步模式，真正加载图片
                    showCachedImageAsync();
                }
            }

            @Override
            public void onFailure(String message) {
                Log.d(logTag, "ffmpeg onFailure!");
                if (wait) { // 同步模式，通知前提，需要先设置结果，通知外部
                    result[0] = false;
                } else { //  异步模式，回调报错
                    reportErrorAsync(message);
                }
            }
        });
        if (wait) {
            try {
                // Waiting in one-second slices lets the loop see a result even without notifyAll,
                // as when starting fails and only onFailure sets result[0].
                while (result[0] == null) {
                    synchronized (result) {
                        result.wait(1000); // 1 秒轮询一次
                    }
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            //只要 result 变量是 null，就 会一直被困在这个 while 循环上死等。
        }
        return result[0] != null && result[0];
    }

    /**
     * 使用时，在后台线程中调用此方法，同步生成帧
     *
     * @return 缓存帧文件路径，失败返回 null
     */
    public String getFrame() {
        // The cached file is checked first, then a synchronous extraction runs, then the file is
        // checked again. An FFmpeg success that leaves an empty file therefore still returns null.
        buildCachePath();
        if (cachePath == null) {
            return null;
        }
        if (isCacheValid()) {
            return cachePath;
        }
        if (extractFrame(true)) {
            if (isCacheValid()) {
                return cachePath;
            }
        }
        return null;
    }

    /**
     * @param view 检查传递的 ImageView 是否与当前的 tag 匹配
     * @return true 匹配成功，否则返回 false
     */
    public boolean isTagMatched(ImageView view) {
        if (view != null) {
            Object o = view.getTag(R.id.telvinor_id);
            if (o != null) {
                // Request does not override equals, so only the same request instance matches. A
                // view rebound to a newer load() no longer matches.
                return o.equals(this.request);
            }
        }
        return false;
    }

    public FrameLoader load(String u) {
        try {
            Uri uri = Uri.parse(u);
            String path = u;
            if (u.toLowerCase().startsWith("https://")) { // https 也要去掉查询
                path = uri.buildUpon().clearQuery().build().toString();
            } else if (!u.toLowerCase().startsWith("http://")) {
                path = uri.getPath();
            }

            // Query values override earlier setSize or setTimeMs calls, and calls made after load
            // override them again.
            String w = uri.getQueryParameter("w");
            String h = uri.getQueryParameter("h");
            String time = uri.getQueryParameter("time");
            if (!TextUtils.isEmpty(w)) {
                this.width = Integer.parseInt(w);
            }
            if (!TextUtils.isEmpty(h)) {
                this.height = Integer.parseInt(h);
            }
            if (!TextUtils.isEmpty(time)) {
                timeMs = Long.parseLong(time);
            }
            u = path;
        } catch (Exception e) {
            Log.d(logTag, "load error:" + e.getMessage());
        }
        this.request = new Request(host, u);
        return this;
    }


    public static class Request {
        public String path;
        public long sessionId; // FFmpeg 执行 ID，执行结束后为 -1

        public Request(HostContext host, String path) {
            this.path = path;
        }

        @Override
        public String toString() {
            return "TelvinorFFmpeg, tag:" + path;
        }

    }


    // 回调接口
    public static abstract class Listener {
        public abstract void onSuccess(String imagePath, boolean isFromCache);

        public abstract void onError(String error);
    }

    /**
     * Only a view still bound to this request is unbound and reset to the placeholder; the
     * listener is told about the error either way.
     */
    public final void reportError(String error) {

        if (isTagMatched(target)) {
            target.setTag(R.id.telvinor_id, null);
            target.setImageResource(placeholder);
            Log.d(logTag, "onError:" + request);
        } else {
            Log.d(logTag, "onError but Tag not matched:" + request);
        }
        if (listener != null) {
            listener.onError(error);
        }
    }

    public final void reportErrorAsync(String error) {
        // 通过 handler 投递执行
        postToHandler(new Runnable() {
            @Override
            public void run() {
                if (host.isHostAlive()) {
                    reportError(error);
                }
            }
        });
    }

    public final void postToHandler(Runnable task) {
        handler.post(task);
    }

    /**
     * The tag is cleared before loading. Disk caching is off because the JPEG already is the
     * cache. listener.onSuccess is still called when the view was rebound or the file is missing.
     */
    public final void showCachedImage(boolean fromCache) {
        File cacheFile = new File(cachePath);
        if (isTagMatched(target)) {
            setRequestTag(target, null);
            if (cacheFile.exists()) {
                try {
                    Log.d(logTag, "onSuccess:" + request);
                    Glide.with(host.context)
                            .load(cachePath)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .error(placeholder)
                            .dontAnimate()
                            .into(target);
                } catch (Exception e) {
                    Log.d(logTag, "onSuccess bug Glide error:" + request);
                    e.printStackTrace();
                    target.setImageResource(placeholder);
                }
            } else {
                Log.d(logTag, "onSuccess but cache file not exists:" + cachePath);
                target.setImageResource(placeholder);
            }

        } else {
            Log.d(logTag, "onSuccess but Tag not matched:" + request);
        }

        if (listener != null) {
            listener.onSuccess(cachePath, fromCache);
        }
    }

    public final void showCachedImageAsync() {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                // If the host has gone, neither the view nor the listener is touched.
                if (host.isHostAlive()) {
                    showCachedImage(false);
                }
            }
        });
    }
}
