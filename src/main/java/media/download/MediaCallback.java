/*
 * Abstract result callback for media list queries. Its post methods deliver each event on the
 * given Handler's thread, or synchronously on the calling thread when the handler is null.
 * Subclasses must implement onError and onSuccess, while onStart and onStop default to doing
 * nothing. Each post call queues a separate Runnable, so events posted in order from one thread
 * also run in that order on the handler.
 */
package media.download;

import android.os.Handler;

import com.quarero.app.common.medialist.beans.MediaItem;

import java.util.List;

public abstract class MediaCallback {

    /**
     * May be null, which makes every post method call its handler method directly. getHandler
     * exposes it so that wrapper callbacks, like those chained in MediaDataAccess, can deliver on
     * the same thread.
     */
    public Handler handler;

    public MediaCallback(Handler handler) {
        this.handler = handler;
    }

    public void postStart() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onStart();
                }
            });
        } else {
            onStart();
        }
    }

    public void postError(String msg) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onError(msg);
                }
            });
        } else {
            onError(msg);
        }
    }

    public void postSuccess(List<MediaItem> list) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(list);
                }
            });
        } else {
            onSuccess(list);
        }
    }

    public void postStop() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onStop();
                }
            });
        } else {
            onStop();
        }

    }


    public Handler getHandler() {
        return handler;
    }

    public void onStart() {
    }

    public abstract void onError(String msg);

    public abstract void onSuccess(List<MediaItem> list);

    public void onStop() {
    }
}
