/*
 * Carries the response class and the sync flag that HttpEngine reads, plus onSuccess and onError
 * hooks that do nothing unless overridden. The class is either passed in or read from the type
 * argument of an anonymous subclass, and the three factories show both ways.
 */
package app.device.net;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import dvr.protocol.response.BaseResponse;

public abstract class ResultCallback<T extends BaseResponse> {
    public Class<T> type;
    public boolean sync;

    // Reads the response class from the type argument of the anonymous subclass
    public final void resolveType() {
        Type superClass = getClass().getGenericSuperclass();
        // For new ResultCallback<BaseResponse>(false){} the argument is BaseResponse. A subclass
        // declared without type arguments leaves type null.
        if (superClass instanceof ParameterizedType) {
            Type type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
            try {
                this.type = (Class<T>) type;
            } catch (Exception e) {
                e.printStackTrace();
                this.type = null;
            }
        }
    }

    public ResultCallback() {
        this.resolveType();
        this.sync = false;
    }

    public ResultCallback(boolean sync) {
        this.sync = sync;
        this.resolveType();
    }

    /**
     * Skips resolveType. Inside a generic method such as create, the subclass's type argument is
     * only the variable T, not a class.
     */
    public ResultCallback(Class<T> type, boolean sync) {
        this.type = type;
        this.sync = sync;
    }

    public void onSuccess(T response) {
    }

    public void onError(int errorCode, String error) {
    }

    /**
     * The raw return type lets callers assign the result to a ResultCallback of any T, but type is
     * always BaseResponse here.
     */
    public static ResultCallback createAsync() {
        return new ResultCallback<BaseResponse>(false) {
        };
    }

    public static ResultCallback createSync() {
        return new ResultCallback<BaseResponse>(true) {
        };
    }

    public static <T extends BaseResponse> ResultCallback<T> create(Class<T> type) {
        return new ResultCallback<T>(type, true) {
        };
    }

}
