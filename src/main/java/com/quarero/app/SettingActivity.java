/*
 * Settings screen that shows live Wi-Fi details, cache usage and the storage reminder option. It
 * also offers cache cleanup and links to system Wi-Fi settings, the licence page and storage
 * settings. A Handler created in onCreate is the shared channel: worker threads compute cache
 * figures and post results to it, and a self-rescheduling task redraws the Wi-Fi text every 500
 * ms. The loop starts in onResume and is cancelled in onPause, so it runs only while the screen is
 * in the foreground. Long presses toggle the bind-Wi-Fi compatible mode and show debug info.
 */
package com.quarero.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.core.activity.BaseActivity;
import app.core.activity.DrHelper;
import app.dr.util.CacheUtils;
import app.dr.util.LocationCache;
import app.dr.util.LocationShortCache;
import app.dr.util.StorageUtil;
import app.dr.util.ToastHelper;
import app.dr.util.WifiUtils;

import com.quarero.app.common.helper.StorageActivity;
import com.quarero.dr.novatek.wh.R;

import app.event.EventType;
import app.event.log.EventLogger;

public class SettingActivity extends BaseActivity {
    public TextView cacheSizeText;
    public TextView storageNotifyText;
    public TextView licenceText;
    public TextView singleValuesText;
    public Context context;
    /**
     * Created on the main thread in onCreate, so everything posted to it runs on the UI thread. It
     * must exist before onResume calls postRefresh.
     */
    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context = this;
        cacheSizeText = findViewById(R.id.cache_size_tx);
        storageNotifyText = findViewById(R.id.storage_notify_tx);
        singleValuesText = findViewById(R.id.single_values);
        View spView = findViewById(R.id.signal_panel);
        spView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                // FLAG_ACTIVITY_NEW_TASK starts the system Wi-Fi settings screen in a separate
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        View vpView = findViewById(R.id.version_panel);
        vpView.setLongClickable(true);
        // Long press on the version panel toggles the bind Wi-Fi compatible mode
        vpView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Flips the stored setting and confirms the new state with a toast. Returning
                // false leaves the long press unconsumed.
                boolean bind = WifiUtils.isBindWifiEnabled();
                if (bind) {
                    WifiUtils.setBindWifiEnabled(false);
                    ToastHelper.createFromText(SettingActivity.this, "Bind Wi-Fi compatible mode off", Toast.LENGTH_SHORT).show();
                } else {
                    WifiUtils.setBindWifiEnabled(true);
                    ToastHelper.createFromText(SettingActivity.this, "Bind Wi-Fi compatible mode on", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
        TextView versionTx = findViewById(R.id.version);
        versionTx.setText("1.0.66");
        versionTx.setLongClickable(true);
        versionTx.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Debug output is delegated to the DrHelper callback. As with the panel handler,
                // the long press is not consumed.
                DrHelper.getCallback().showDebugInfo();
                return false;
            }
        });

        licenceText = findViewById(R.id.licence);
        // setFlags replaces every paint flag with the underline flag, which also clears
        // anti-aliasing. The next line turns anti-aliasing back on.
        licenceText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        licenceText.getPaint().setAntiAlias(true);
        licenceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, LicenseActivity.class);
                startActivity(intent);
            }
        });
        handler = new Handler();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the pending Wi-Fi update so the loop stops while the screen is paused.
        cancelRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the 500 ms Wi-Fi loop, then computes the cache figures on a worker thread and
        // hands them to the handler for the UI update.
        postRefresh();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both figures start as "0KB" so a failed lookup still leaves displayable text.
                // The lookups are guarded separately, so one failure does not discard the other
                // result.
                String cacheSize = "0KB";
                String cacheTxt = "0KB";
                try {
                    cacheSize = CacheUtils.getCacheSize(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    cacheTxt = StorageUtil.getCacheSizeText();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // cacheSize and cacheTxt are reassigned above, so they are not effectively final.
                // Final copies are needed for the posted runnable to capture them.
                final String cacheLimit = StorageUtil.getNotifyOption();
                final String cacheSizeCopy = cacheSize;
                final String cacheTxtCopy = cacheTxt;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cacheSizeText.setText(cacheSizeCopy);
                        // Notify index 0 shows only the option text. Any other index shows usage
                        // over limit: with cache text X and option Y the label reads "X/Y".
                        if (StorageUtil.getNotifyIndex() == 0) {
                            storageNotifyText.setText(cacheLimit);
                        } else {
                            storageNotifyText.setText(cacheTxtCopy + "/" + cacheLimit);
                        }
                    }
                });
            }
        }).start();
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    public void clickCleanCache(View v) {
        // The two location caches are cleared and the event logged on the main thread, before
        // CacheUtils.clearCache runs on a worker thread.
        LocationCache.getInstance().clear(this);
        LocationShortCache.getInstance().clear(this);
        EventLogger.log(EventType.CLEAR_CACHE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheUtils.clearCache(context);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.createFromText(context, getString(R.string.clean_cache_success), Toast.LENGTH_LONG).show();
                        // The size label is set to "0KB" directly rather than recomputed after
                        // clearing.
                        cacheSizeText.setText("0KB");
                    }
                });
            }
        }).start();
    }

    public void clickStorageReminder(View v) {
        Intent intent = new Intent(this, StorageActivity.class);
        startActivity(intent);
    }

    /**
     * Each run redraws the Wi-Fi text and posts itself again. The loop continues every 500 ms
     * until cancelRefresh removes it.
     */
    public final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            showWifiInfo();
            postRefresh();
        }
    };

    /**
     * Removing any queued copy before posting keeps at most one scheduled update, so repeated
     * onResume calls do not stack parallel loops.
     */
    public final synchronized void postRefresh() {
        handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask, 500);
    }

    public final synchronized void cancelRefresh() {
        handler.removeCallbacks(updateTask);
    }

    @SuppressWarnings("deprecation")
    public final void showWifiInfo() {
        try {
            StringBuilder sb = new StringBuilder();
            Resources res = this.getResources();
            if (WifiUtils.getInstance().isWifiConnected()) {
                String ssid = WifiUtils.getInstance().getSsid();
                sb.append(res.getString(R.string.ssid_)).append(ssid).append("\n");
                String ip;
                ip = WifiUtils.getInstance().getIpAddress();
                sb.append(res.getString(R.string.local_ip_)).append(ip).append("\n");
                ip = WifiUtils.getInstance().getServerAddress();
                sb.append(res.getString(R.string.server_ip_)).append(ip).append("\n");
                WifiInfo wifiInfo = WifiUtils.getInstance().getConnectionInfo();
                String s = (wifiInfo.getLinkSpeed() + " Mbps");
                sb.append(res.getString(R.string.link_speed_)).append(s).append("\n");
                s = (wifiInfo.getFrequency() + " MHz");
                sb.append(res.getString(R.string.frequency_)).append(s).append("\n");
                // RSSI is shown in dBm followed by the label describeSignal derives from it.
                int rssi = wifiInfo.getRssi();
                sb.append(res.getString(R.string.rssi_)).append(rssi + " dBm")
                        .append(" (").append(describeSignal(rssi)).append(")").append("\n");
            } else {
                sb.append(res.getString(R.string.wifi_not_connected));
            }
            String swinfo = sb.toString();
            Log.d("SettingActivity", "Wi-Fi info:" + swinfo);
            singleValuesText.setText(swinfo);
        } catch (Exception e) {
            singleValuesText.setText(e.getMessage());
        }

    }

    /**
     * calculateSignalLevel with 5 levels yields 0 (weakest) to 4 (strongest), and each level picks
     * its label. For example, -70 dBm maps to (−70+100)·4/45 = 2, the normal label. The default
     * branch covers any other value.
     */
    public final String describeSignal(int rssi) {
        int level = WifiManager.calculateSignalLevel(rssi, 5);
        switch (level) {
            case 0: {
                return getString(R.string.weak_plus);
            }
            case 1: {
                return getString(R.string.weak);
            }
            case 2: {
                return getString(R.string.normal);
            }
            case 3: {
                return getString(R.string.stronge);
            }
            case 4: {
                return getString(R.string.strange_plus);
            }
            default: {
                return getString(R.string.unknown);
            }
        }
    }
}
