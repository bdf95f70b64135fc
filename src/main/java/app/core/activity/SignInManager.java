/*
 * Sends a device sign-in profile when connectivity changes. register installs one listener on
 * NetworkMonitor; each reported state 0 or 1 decrements retryCount and builds a JSON body
 * describing the phone and, when a device is marked connected, that device too, which postSignIn
 * enqueues as a POST through HttpUtils. Any HTTP response removes the listener, while failures
 * only remove it once retryCount has reached zero.
 */
package app.core.activity;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.dr.util.CommonUtil;
import app.dr.util.HttpUtils;
import app.dr.util.SpUtils;
import app.network.NetworkMonitor;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SignInManager implements NetworkMonitor.ConnectivityListener {
    public static final MediaType JSON_TYPE = MediaType.parse("application/json;charset=utf-8");
    /**
     * Decremented before every attempt: starting at 5, the fifth attempt brings it to 0, and a
     * failure then unregisters; earlier failures keep the listener so the next connectivity change
     * tries again.
     */
    public int retryCount = 5;
    public static SignInManager instance;
    public Context context;

    public SignInManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized replacement of the shared instance: the previous listener is removed before the
     * new one is added, so repeated calls leave a single listener from this method.
     */
    public static synchronized void register(Context context) {
        if (instance != null) {
            NetworkMonitor.getInstance(context).removeListener(instance);
            instance = null;
        }
        instance = new SignInManager(context);
        NetworkMonitor.getInstance(context).addListener(instance);
    }

    /**
     * Only states 0 and 1 start an attempt; other values are ignored.
     */
    @Override
    public void onChanged(int i) {
        if (i == 0 || i == 1) {
            retrySignIn();
        }
    }

    /**
     * Joins fixed letters, the chip and solution codes, "00", the manufacturer and a fixed version
     * text into the identification code sent with the connected device.
     */
    public String buildDeviceCode() {
        StringBuffer sb = new StringBuffer();
        sb.append("M").append("R").append("L00").append(DeviceConfig.getIcChip()).append(DeviceConfig.getSolution()).append("00").append(DeviceConfig.getManufacturer()).append("1.0.66");
        return sb.toString();
    }

    public final void sendSignIn() {
        try {
            JSONObject postObject = new JSONObject();
            postObject.put("apkVersion", "1.0.66");
            postObject.put("cid", "");
            postObject.put("deviceModuleType", Build.MODEL);
            postObject.put("deviceOsType", "ANDROID");
            postObject.put("deviceOsVersion", Build.VERSION.RELEASE);
            postObject.put("deviceSeriesNo", CommonUtil.getDeviceInfoJson(context));
            postObject.put("deviceType", "MOBILE");
            postObject.put("moduleInfo", "");
            postObject.put("packageName", "com.example.dr.novatek.wh");
            postObject.put("userName", "");
            postObject.put("icChip", DeviceConfig.getIcChip());
            postObject.put("solutionProvider", DeviceConfig.getSolution());
            postObject.put("manufacturer", DeviceConfig.getManufacturer());
            JSONObject connectedDevice = new JSONObject();
            // The connection flag is read from the "SP_CONNECTED_DR" preferences under the current
            // callback's key, defaulting to false.
            boolean drConnected = SpUtils.getInstance("SP_CONNECTED_DR").getBoolean(DrHelper.getCallback().getKey(), false);
            if (drConnected) {
                connectedDevice.put("apkVersion", "1.0.66");
                connectedDevice.put("cid", "");
                connectedDevice.put("dealer", "");
                connectedDevice.put("dealerCityName", "");
                connectedDevice.put("dealerContactNo", "");
                connectedDevice.put("dealerMaintenanceNo", "");
                connectedDevice.put("dealerProvinceName", "");
                connectedDevice.put("deviceModuleType", "");
                connectedDevice.put("deviceOsType", "LINUX");
                connectedDevice.put("deviceOsVersion", "");
                connectedDevice.put("deviceSeriesNo", CommonUtil.getDeviceKey(context));
                connectedDevice.put("deviceType", "TACHOGRAPH");
                connectedDevice.put("firmwareVersion", "");
                connectedDevice.put("icChip", DeviceConfig.getIcChip());
                connectedDevice.put("icChipModuleType", "");
                connectedDevice.put("identificationCode", buildDeviceCode());
                connectedDevice.put("imsi", "");
                connectedDevice.put("manufacturer", DeviceConfig.getManufacturer());
                connectedDevice.put("phoneNumber", "");
                connectedDevice.put("solutionProvider", DeviceConfig.getSolution());
                connectedDevice.put("userName", "");
            }
            // connectedDevice is always sent; it stays an empty object when no device is marked
            // connected.
            postObject.put("connectedDevice", connectedDevice);
            postSignIn(postObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            if (retryCount <= 0) {
                unregister();
            }
        }
    }

    public final void postSignIn(String json) {
        RequestBody body = RequestBody.create(JSON_TYPE, json);
        Request request = new Request.Builder()
                .url("http://signin.service.example/api/getProfileV3")
                .post(body)
                .build();
        // The request runs asynchronously; its outcome arrives in one of the two callbacks below.
        HttpUtils.enqueue(request, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading body().string() consumes the body; any response, whatever its status
                // code, counts as done and stops listening.
                Log.d("SignInManager", "doSignIn:" + response.body().string());
                unregister();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (retryCount <= 0) {
                    unregister();
                }
            }
        });
    }

    /**
     * Removes only the listener; the static instance field keeps its reference.
     */
    public final void unregister() {
        NetworkMonitor.getInstance(context).removeListener(this);
    }

    public final void retrySignIn() {
        retryCount--;
        sendSignIn();
    }

}
