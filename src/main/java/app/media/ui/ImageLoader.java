/*
 * Loads preview images into list item views from a fragment's pages. loadImage first asks
 * FrameLoader for a cache path and lets Glide show it at once; if there is none, a pool task
 * fetches a frame and posts the result through the handler. loadRemoteImageFor tries Glide's cache
 * only, and on a miss falls back to loadImageSync, which loads the url on the pool and posts the
 * drawable. All paths share the static executor, which initExecutor must create first, and the
 * view tag under preview_tag ties each view to its url so results for a rebound view are dropped.
 */
package app.media.ui;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import app.telvinor.FrameLoader;

import com.quarero.dr.novatek.wh.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ImageLoader {

    /**
     * Null until initExecutor and again after shutdownExecutor. While it is null, loadCachedImage,
     * loadRemoteImage and loadImageSync only log and return.
     */
    public static ExecutorService executor;

    /**
     * Bundles one load; the constructor shows the default picture and tags the view with url, so
     * any request still pending for the same view with another url stops matching.
     */
    public static class ImageRequest {

        public MediaListFragment fragment;

        public ImageView imageView;

        public String url;

        public ImageRequest(MediaListFragment fragment, ImageView imageView, String url) {
            this.fragment = fragment;
            imageView.setImageResource(R.drawable.default_pic);
            imageView.setTag(R.id.preview_tag, url);
            this.imageView = imageView;
            this.url = url;
        }

    }


    /**
     * Used before and after background work to drop results whose view has since been rebound to a
     * different url.
     */
    public static boolean isTagMatch(ImageView imageView, String url) {
        return checkViewTag(imageView, url);
    }

    /**
     * Must run before any load; newFixedThreadPool throws IllegalArgumentException if threadCount
     * is zero or less.
     */
    public synchronized static void initExecutor(int threadCount) {
        executor = Executors.newFixedThreadPool(threadCount);
    }

    /**
     * shutdownNow interrupts running tasks, so a worker waiting on a Glide future gets an
     * exception and ends up with no drawable.
     */
    public synchronized static void shutdownExecutor() {
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = null;
    }

    /**
     * Queues the load on the pool rather than running it on the caller; the worker blocks up to 30
     * seconds on Glide's future and then posts either the drawable or the failure picture.
     */
    public synchronized static void loadImageSync(ImageRequest ir, Handler handler) {
        if (executor == null) {
            Log.d("GlideHelper", "exector is gone");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the work when the view now shows another url, the fragment is detached, or
                // its page is not active.
                if (!isTagMatch(ir.imageView, ir.url)) {
                    return;
                }
                if (!ir.fragment.isAdded()) {
                    Log.d("GlideHelper", "Fragmet is gone");
                    return;
                }
                if (!ir.fragment.isPageActive()) {
                    Log.d("GlideHelper", "Fragmet is hide");
                    return;
                }
                Drawable loaded = null;
                try {
                    // Timeout, interruption and load errors all throw here, leaving loaded null,
                    // which selects the failure picture later.
                    loaded = Glide.with(ir.fragment)
                            .load(ir.url)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .submit().get(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // a failed load falls back to the failure image below
                }
                final Drawable bitmap = loaded;
                // Checked again because the view may have been rebound during the blocking wait.
                if (isTagMatch(ir.imageView, ir.url)) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The posted runnable runs later on the handler's thread, so
                            // attachment is rechecked there before touching the view.
                            if (ir.fragment.isAdded()) {
                                if (bitmap != null) {
                                    ir.imageView.setImageDrawable(bitmap);
                                } else {
                                    ir.imageView.setImageResource(R.drawable.default_pic_failed);
                                }
                            }
                        }

                    });
                }
            }

        });
    }

    /**
     * 先查找已缓存的预览图,没有时再在线程池中获取预览图.
     */
    public synchronized static void loadImage(final MediaListFragment fragment, final ImageView imageView, final String url,
            final Handler handler) {
        loadCachedImage(new ImageRequest(fragment, imageView, url), handler);
    }

    /**
     * True only when the tag is a String equal to url; a missing or non-string tag is logged and
     * counts as no match.
     */
    public static boolean checkViewTag(final ImageView imageView, final String url) {
        final Object tag = imageView.getTag(R.id.preview_tag);
        if (tag != null && tag instanceof String) {
            return url.equals(tag);
        } else {
            Log.d("GlideHelper", "Data out of data:" + url);
            return false;
        }
    }

    /**
     * A non-null cache path is shown straight away on the calling thread; otherwise a pool task
     * repeats the lookup with getFrame and posts the outcome.
     */
    public synchronized static void loadCachedImage(final ImageRequest ir, final Handler handler) {
        if (executor == null) {
            Log.d("GlideHelper", "exector is gone");
            return;
        }
        FrameLoader loader = FrameLoader.fromFragment(ir.fragment);
        loader.load(ir.url);
        final String framePath = loader.getCachePath();
        if (framePath != null) {
            Glide.with(ir.fragment)
                    .load(framePath)
                    .error(R.drawable.default_pic_failed)
                    .into(ir.imageView);
        } else {
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    if (!isTagMatch(ir.imageView, ir.url)) {
                        return;
                    }
                    if (!ir.fragment.isAdded()) {
                        Log.d("GlideHelper", "Fragmet is gone");
                        return;
                    }
                    if (!ir.fragment.isPageActive()) {
                        Log.d("GlideHelper", "Fragmet is hide");
                        return;
                    }
                    // The worker builds its own FrameLoader rather than reusing the one from the
                    // caller's thread.
                    FrameLoader finLoader = FrameLoader.fromFragment(ir.fragment);
                    finLoader.load(ir.url);
                    final String finFramePath = finLoader.getFrame();
                    // Same stale-view check as before the fetch; a null frame path shows the
                    // failure picture instead.
                    if (isTagMatch(ir.imageView, ir.url)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (ir.fragment.isAdded()) {
                                    if (finFramePath != null) {
                                        Glide.with(ir.fragment)
                                                .load(finFramePath)
                                                .error(R.drawable.default_pic_failed)
                                                .into(ir.imageView);
                                    } else {
                                        ir.imageView.setImageResource(R.drawable.default_pic_failed);
                                    }
                                }
                            }

                        });
                    }
                }

            });
        }
    }

    public synchronized static void loadRemoteImageFor(final MediaListFragment fragment, final ImageView imageView,
            final String url, final Handler handler) {
        loadRemoteImage(new ImageRequest(fragment, imageView, url), handler);
    }

    /**
     * onlyRetrieveFromCache makes a cache miss fail instead of fetching, so the network load
     * happens only through loadImageSync on the pool, which is why a missing executor stops the
     * call here.
     */
    public synchronized static void loadRemoteImage(final ImageRequest ir, final Handler handler) {
        if (executor == null) {
            Log.d("GlideHelper", "exector is gone");
            return;
        }
        Glide.with(ir.fragment)
                .load(ir.url)
                .apply(new RequestOptions().onlyRetrieveFromCache(true))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.default_pic)
                .into(new ImageViewTarget<Drawable>(ir.imageView) {
                    @Override
                    public void setResource(Drawable resource) {
                        ir.imageView.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // Falls back to loading the url on the pool; that call checks the executor
                        // again, since it may have been shut down meanwhile.
                        loadImageSync(ir, handler);
                    }
                });
    }
}
