/*
 * Rate-limits requests: allow shows a toast and refuses when fewer than interval milliseconds have
 * passed since markRequested. Callers must call markRequested after a permitted request.
 * lastRequestTime starts at zero, so the first check passes.
 */
package app.ui.control;

import com.quarero.dr.novatek.wh.R;

import app.dr.util.ToastUtils;

public class RequestThrottle {

    public long lastRequestTime;
    public long interval;

    public RequestThrottle(long interval) {
        this.interval = interval;
    }

    /**
     * 判断是否允许请求，避免频繁请求
     * @return true表示允许请求，false表示请求太频繁
     */
    public boolean allow() {
        long now = System.currentTimeMillis();
        if (now - lastRequestTime < interval) {
            ToastUtils.postShowToast(R.string.request_too_fast_prompt);
            return false;
        }
        return true;
    }

    /**
     * 记录当前请求时间
     */
    public void markRequested() {
        lastRequestTime = System.currentTimeMillis();
    }
}
