/*
 * Wraps a platform Toast so that on API 25 its view carries a substitute context. createFromText
 * builds the real toast, swaps its view's context for a ToastContext through reflection, and then
 * wraps it, and each overridden Toast method forwards to that inner toast. ToastContext hands out
 * an application context whose window service is a WindowManager wrapper. That wrapper's addView
 * catches BadTokenException, logs it and passes the toast to an optional ToastCallback instead of
 * letting the exception reach the caller.
 */
package app.dr.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastHelper extends Toast {
    /**
     * Holds all real toast state, and the overridden methods below forward to it.
     */
    public final Toast toast;

    public ToastHelper(Context context, Toast toast) {
        // The outer Toast exists as the type handed back to callers, and its calls are forwarded.
        super(context);
        this.toast = toast;
    }

    public static ToastHelper createFromResId(Context context, int resId, int duration) throws Resources.NotFoundException {
        CharSequence s = context.getResources().getText(resId);
        // A missing id throws Resources.NotFoundException before any toast is built.
        return createFromText(context, s, duration);
    }

    public static ToastHelper createFromText(Context context, CharSequence s, int duration) {
        Toast wrapped = Toast.makeText(context, s, duration);
        // The context keeps the inner toast, so a callback receives the platform toast rather than
        // this wrapper.
        injectContext(wrapped.getView(), new ToastContext(context, wrapped));
        return new ToastHelper(context, wrapped);
    }
    
    public static void injectContext(View view, Context context) {
        // Only API 25 is patched, and on other versions the view keeps its own context. A failed
        // reflection is printed and ignored, which leaves the toast unpatched.
        if (Build.VERSION.SDK_INT == 25) {
            try {
                Field f = View.class.getDeclaredField("mContext");
                f.setAccessible(true);
                f.set(view, context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cancel() {
        toast.cancel();
    }

    @Override
    public int getDuration() {
        return toast.getDuration();
    }

    @Override
    public int getGravity() {
        return toast.getGravity();
    }

    @Override
    public float getHorizontalMargin() {
        return toast.getHorizontalMargin();
    }

    @Override
    public float getVerticalMargin() {
        return toast.getVerticalMargin();
    }

    @Override
    public View getView() {
        return toast.getView();
    }

    @Override
    public int getXOffset() {
        return toast.getXOffset();
    }

    @Override
    public int getYOffset() {
        return toast.getYOffset();
    }

    @Override
    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    @Override
    public void setMargin(float horizontalMargin, float verticalMargin) {
        toast.setMargin(horizontalMargin, verticalMargin);
    }

    @Override
    public void setText(int resId) {
        toast.setText(resId);
    }

    @Override
    public void setView(View view) {
        toast.setView(view);
        // Repeats the injection for a replaced view, wrapping that view's own context. Here the
        // wrapper itself, not the inner toast, is stored for the callback.
        ToastHelper.injectContext(view, new ToastContext(view.getContext(), this));
    }

    @Override
    public void show() {
        toast.show();
    }

    @Override
    public void setText(CharSequence s) {
        toast.setText(s);
    }

    public interface ToastCallback {
        void onBadToken(Toast toast);
    }

    /**
     * Stands in for the view's context, and only getApplicationContext differs from the base.
     */
    public static class ToastContext extends ContextWrapper {
        
        public Toast toast;
        public ToastCallback callback;
        
        public ToastContext(Context base, Toast toast) {
            super(base);
            this.toast = toast;
        }

        public static ToastCallback getCallback(ToastContext context) {
            return context.callback;
        }

        public static Toast getToast(ToastContext context) {
            return context.toast;
        }

        @Override
        public Context getApplicationContext() {
            // Builds a new wrapper on every call around the base application context, so the only
            // change is how the window service is looked up.
            return new WindowContextWrapper(getBaseContext().getApplicationContext());
        }

        public final class WindowContextWrapper extends ContextWrapper {

            public WindowContextWrapper(Context base) {
                super(base);
            }

            @Override
            public Object getSystemService(String name) {
                // Only the window service is wrapped, and every other name goes to the base
                // context.
                if (Context.WINDOW_SERVICE.equals(name)) {
                    return new WindowManagerWrapper((WindowManager) getBaseContext().getSystemService(name));
                }
                return super.getSystemService(name);
            }
        }

        /**
         * Only addView adds handling. The other methods forward directly, so their exceptions
         * propagate.
         */
        public final class WindowManagerWrapper implements WindowManager {

            public final WindowManager windowManager;

            public WindowManagerWrapper(WindowManager windowManager) {
                this.windowManager = windowManager;
            }

            @Override
            public void addView(View view, ViewGroup.LayoutParams params) {
                // A bad window token is logged at info level and reported to the callback when one
                // is set, and with no callback it is only logged. Any other failure is logged as
                // an error, so this addView does not throw.
                try {
                    Log.d("WindowManagerWrapper", "WindowManager's addView(view, params) has been hooked.");
                    windowManager.addView(view, params);
                } catch (BadTokenException e) {
                    Log.i("WindowManagerWrapper", e.getMessage());
                    // ToastContext.this names the enclosing context that owns the callback and the
                    // toast.
                    ToastCallback callback = ToastContext.getCallback(ToastContext.this);
                    if (null != callback) {
                        callback.onBadToken(ToastContext.getToast(ToastContext.this));
                    }
                } catch (Throwable e) {
                    Log.e("WindowManagerWrapper", "[addView]", e);
                }
            }

            @Override
            public Display getDefaultDisplay() {
                return windowManager.getDefaultDisplay();
            }

            @Override
            public void removeView(View view) {
                windowManager.removeView(view);
            }

            @Override
            public void removeViewImmediate(View view) {
                windowManager.removeViewImmediate(view);
            }

            @Override
            public void updateViewLayout(View view, ViewGroup.LayoutParams layoutParams) {
                windowManager.updateViewLayout(view, layoutParams);
            }

            @Override
            public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
                windowManager.requestAppKeyboardShortcuts(receiver, deviceId);
            }

            @Override
            public android.graphics.Region getCurrentImeTouchRegion() {
                return windowManager.getCurrentImeTouchRegion();
            }
        }

    }
}
