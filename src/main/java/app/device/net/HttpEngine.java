/*
 * Sends HTTP GET requests for device commands through one shared OkHttp client and turns each
 * reply into the BaseResponse subclass named by a ResultCallback. requestByCode maps a command
 * number to a URL through CommandUrl and hands it to request. request either runs the call on the
 * calling thread and fills the object it returns, or enqueues the call and reports through
 * onSuccess or onError. In the queued case it returns an unfilled object that only holds the Call.
 * buildCall turns relative paths into absolute URLs, and the interceptor adds a Connection: close
 * header to every request. Status -1 marks a missing or empty body, and -1000 marks an HTTP or
 * transport failure.
 */
package app.device.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.camera.command.CommandUrl;
import app.core.activity.DrHelper;
import dvr.protocol.response.BaseResponse;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpEngine {
    public static HttpEngine instance = null;

    /**
     * Lazily creates one shared instance under the class lock. The client is static, so it is
     * shared no matter how the engine is reached.
     */
    public synchronized static HttpEngine getInstance() {
        if (instance == null) instance = new HttpEngine();
        return instance;
    }

    /**
     * Connects within 10 s and allows 60 s each for writing and reading. header() replaces any
     * existing Connection value with close, so the server is asked to drop the connection after
     * each exchange.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).addInterceptor(new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder builder = request.newBuilder().header("Connection", "close");
            return chain.proceed(builder.build());
        }
    }).build();

    public <T extends BaseResponse> T requestByCode(int command, ResultCallback<T> callback) {
        String url = CommandUrl.commandUrl(command);
        return request(url, callback);
    }

    public <T extends BaseResponse> T request(String url, ResultCallback<T> callback) {
        T response;
        try {
            // newInstance needs a public no-argument constructor. If it fails, or type is null
            // because resolveType found no type argument, a plain BaseResponse is used instead.
            response = callback.type.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            response = (T) new BaseResponse();
        }

        // The synchronous path blocks the caller and never invokes the callback's hooks, so the
        // result is only available through the returned object.
        if (callback.sync) {
            try {
                Response rep = executeCall(url);
                if (rep.isSuccessful()) {
                    ResponseBody body = rep.body();
                    if (body == null) {
                        response.text = "Body is NULL";
                        response.status = -1;
                    } else {
                        String raw = body.string();
                        Log.d("DeviceHttpEngine", raw);
                        if (TextUtils.isEmpty(raw)) {
                            response.text = "RAW is NULL";
                            response.status = -1;
                        } else {
                            response.parseResponse(raw);
                            // Only text is set here after parsing. The status comes from whatever
                            // parseResponse assigns.
                            response.text = "OK";
                        }
                    }
                } else {
                    // The status code can still be read after close, because it comes from the
                    // status line and not from the body.
                    rep.close();
                    response.text = "Response ERROR CODE:" + rep.code();
                    response.status = -1000;
                }
            } catch (Exception e) {
                e.printStackTrace();
                response.text = e.getClass().getName() + ":" + e.getMessage();
                response.status = -1000;
            }
        } else {
            // The object returned in this case is never filled. It carries the Call so the caller
            // can cancel it, and the callbacks run on OkHttp's dispatcher threads.
            response.call = enqueue(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(-1000, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response rep) throws IOException {
                    try {
                        if (rep.isSuccessful()) {
                            ResponseBody body = rep.body();
                            if (body == null) {
                                callback.onError(-1, "Empty Response Body");
                            } else {
                                String raw = body.string();
                                Log.d("DeviceHttpEngine", raw);
                                if (TextUtils.isEmpty(raw)) {
                                    callback.onError(-1, "Empty Resonse!");
                                } else {
                                    // The callback receives a separate, newly created instance,
                                    // not the object that request returned.
                                    T response;
                                    try {
                                        response = callback.type.newInstance();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        response = (T) new BaseResponse();
                                    }
                                    if (TextUtils.isEmpty(raw)) {
                                        response.status = -1;
                                    } else {
                                        response.parseResponse(raw);
                                    }
                                    // isOk decides the route. A parsed failure reaches onError
                                    // with its own status as the code.
                                    if (response.isOk()) {
                                        callback.onSuccess(response);
                                    } else {
                                        callback.onError(response.status, "Error:" + response.status);
                                    }
                                }
                            }
                        } else {
                            rep.close();
                            // HTTP failures pass -1000 as the code and the numeric HTTP status as
                            // the error text.
                            callback.onError(-1000, String.valueOf(rep.code()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(-1000, e.getMessage());
                    }
                }
            });
        }
        return response;
    }

    public final Response executeCall(String url) throws IOException {
        Call call = buildCall(url);
        return call.execute();
    }

    public final Call enqueue(String url, Callback callback) {
        Call call = buildCall(url);
        call.enqueue(callback);
        return call;
    }

    public final Call buildCall(String url) {
        // Example: "/?custom=1&cmd=4005&x=1&h=abc" becomes "abc/?custom=1&cmd=4005&x=1". The
        // prefix itself contains '=' and '&', so neither index can be -1.
        if (url.startsWith("/?custom=1&cmd=4005&")) {
            // The part after the last '=' is moved in front of the part before the last '&'
            url = url.substring(url.lastIndexOf("=") + 1) + url.substring(0, url.lastIndexOf("&"));
        } else {
            url = "http://" + DrHelper.getCallback().getAddress() + "/" + url;
        }
        Request request = new Request.Builder().url(url).build();
        return client.newCall(request);
    }

    /**
     * Always asynchronous, whatever callback.sync says. The body is never read, only closed, so
     * onSuccess receives a fresh unparsed instance.
     */
    public <T extends BaseResponse> T requestAsync(String url, ResultCallback<T> callback) {
        T response;
        try {
            response = callback.type.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            response = (T) new BaseResponse();
        }

        // The returned object only carries the Call. onSuccess gets the separate instance created
        // inside the callback.
        response.call = enqueue(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(-1000, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response rep) throws IOException {
                try {
                    // Closing first frees the connection. isSuccessful and code still work
                    // afterwards, because they read the status line.
                    rep.close();
                    if (rep.isSuccessful()) {
                        T response;
                        try {
                            response = callback.type.newInstance();
                        } catch (Exception e) {
                            e.printStackTrace();
                            response = (T) new BaseResponse();
                        }
                        callback.onSuccess(response);
                    } else {
                        callback.onError(-1000, String.valueOf(rep.code()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(-1000, e.getMessage());
                }
            }
        });
        return response;
    }
}
