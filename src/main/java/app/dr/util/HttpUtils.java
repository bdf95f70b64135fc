/*
 * Shares one OkHttp client so requests reuse its connection pool and threads; enqueue runs a call
 * asynchronously, with the callback on an OkHttp worker thread rather than the main thread.
 */
package app.dr.util;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One shared OkHttp client for the app's own requests.
 */
public class HttpUtils {

    public static final OkHttpClient client = new OkHttpClient();

    public static void enqueue(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }
}
