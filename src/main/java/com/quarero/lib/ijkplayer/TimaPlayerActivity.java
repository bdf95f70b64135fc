/*
 * Full-screen player activity that plays a list of titled URLs passed in as parcelables and steps
 * through them. onCreate reads a PlayerConfig and a PlayList from the intent and copies the config
 * into a PlayerController. It then registers a local broadcast receiver that can stop the player
 * or swap the list, and starts the current item. The next, previous and completion callbacks all
 * move the shared PlayList index and feed the resulting item to applyPlayItem, which ends the
 * activity when there is nothing to play. The nested types travel through Parcel, so each one's
 * write order and read order must stay identical.
 */
package com.quarero.lib.ijkplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.player.ControlListener;
import app.player.PlayerController;

import com.quarero.dr.novatek.wh.R;

import java.util.ArrayList;
import java.util.List;

public class TimaPlayerActivity extends Activity implements ControlListener {
    /**
     * Null when onCreate returned early; every use outside onCreate checks for that.
     */
    public PlayerController player;
    public PlayerConfig config;
    /**
     * Replaced as a whole when an update broadcast arrives, so the next step uses the new list and
     * its own index.
     */
    public PlayList playList;
    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver receiver;

    /**
     * onPrevious steps back one item, wrapping from the first item to the last. onNext steps forward,
     * wrapping from the last item to the first. Both start a forward scan before switching.
     */
    @Override
    public void onPrevious() {
        if (player != null) {
            player.startForwardScan();
            applyPlayItem(playList.movePrevious());
        }
    }

    @Override
    public void onNext() {
        if (player != null) {
            player.startForwardScan();
            applyPlayItem(playList.moveNext());
        }
    }

    /**
     * A null item, which getCurrent returns for an empty list, or a missing player shows the
     * empty-URL message and finishes the activity.
     */
    public final void applyPlayItem(PlayItem item) {
        if (player != null && item != null) {
            player.setTitle(item.title);
            player.setUrl(item.url);
        } else {
            Toast.makeText(this, R.string.player_url_empty, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The immersive sticky flag exists from API 19, so older versions leave the bars as they are.
     */
    public final void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 19) {
            final View v = getWindow().getDecorView();

            v.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Clears all system UI flags, which brings the bars back for portrait.
     */
    public final void showSystemUi() {
        if (Build.VERSION.SDK_INT >= 19) {
            final View v = getWindow().getDecorView();

            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The player gets the first chance at the back press. The activity handles it and closes
        // only when the player returns false or there is no player.
        if (player == null || !player.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            player.onConfigurationChanged(newConfig);
        }
        // Landscape plays full screen with the bars hidden; every other orientation shows them.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tima_player);
        Intent intent = getIntent();
        config = intent.getParcelableExtra("config");
        playList = intent.getParcelableExtra("play_list");
        // Both extras are required; if either is missing, the activity finishes before any player
        // exists.
        if (config == null || playList == null) {
            Toast.makeText(this, R.string.player_url_empty, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A throwing constructor is reported with the not-supported message and ends the activity.
        try {
            player = new PlayerController(this);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,R.string.not_support,Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        player.attachActivity(this);
        player.setBackgroundEnabled(config.enableBackground);
        player.setHideDelayMillis(config.hideDelayMillis);
        player.setOverlayEnabled(config.enableOverlay);
        player.setLooping(config.looping);
        player.setDoubleTapEnabled(config.enableDoubleTap);
        player.setSeekEnabled(config.enableSeek);
        // A null or empty aspect ratio falls back to fitParent.
        player.setAspectRatio(TextUtils.isEmpty(config.aspectRatio) ? "fitParent" : config.aspectRatio);
        player.setCompletionListener(new Runnable() {
            @Override
            public void run() {
                // Advance to the next item once playback completes
                if (config.enableGesture) {
                    if (player != null) {
                        player.startForwardScan();
                        applyPlayItem(playList.moveNext());
                    }
                }
            }
        });
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the two actions added to the filter below reach this receiver. The stop
                // action finishes the activity; the update action swaps the list without
                // restarting the current item.
                switch (action) {
                    case "om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_STOP_PLAYER":
                        finish();
                        break;
                    case "om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_UPDATE_PLAYLIST":
                        playList = intent.getParcelableExtra("play_list");
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter("om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_STOP_PLAYER");
        filter.addAction("om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_UPDATE_PLAYLIST");
        // The app-local broadcast manager delivers only broadcasts sent through
        // LocalBroadcastManager inside this app.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Starts with the item at the parceled index, which getCurrent clamps into range.
        applyPlayItem(playList.getCurrent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (player != null) {
            player.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.resume();
        }
    }

    /**
     * Playback options passed in by the launching component. The field defaults apply only to the
     * no-arg constructor; the Parcel constructor overwrites every field with the sender's values.
     */
    public static class PlayerConfig implements Parcelable {
        public boolean hardwareDecode = false;
        public boolean enableController = true;
        public boolean enableOverlay = true;
        public boolean enableGesture = true;
        public boolean enableDoubleTap = true;
        public boolean enableSeek = true;
        public boolean enableBackground = true;
        /**
         * Passed to setHideDelayMillis in milliseconds, so 5000 means five seconds.
         */
        public long hideDelayMillis = 5000;
        public String aspectRatio = "fitParent";
        public boolean looping = false;

        public PlayerConfig() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each boolean is written as one byte, 1 for true and 0 for false, and read back as
            // nonzero meaning true. The field order here must match the Parcel constructor
            // exactly, so a new field goes at the same position in both.
            dest.writeByte(this.hardwareDecode ? (byte) 1 : (byte) 0);
            dest.writeByte(this.enableController ? (byte) 1 : (byte) 0);
            dest.writeByte(this.enableOverlay ? (byte) 1 : (byte) 0);
            dest.writeByte(this.enableGesture ? (byte) 1 : (byte) 0);
            dest.writeByte(this.enableDoubleTap ? (byte) 1 : (byte) 0);
            dest.writeByte(this.enableSeek ? (byte) 1 : (byte) 0);
            dest.writeByte(this.enableBackground ? (byte) 1 : (byte) 0);
            dest.writeLong(this.hideDelayMillis);
            dest.writeString(this.aspectRatio);
            dest.writeByte(this.looping?(byte)1:(byte)0);
        }

        public PlayerConfig(Parcel in) {
            this.hardwareDecode = in.readByte() != 0;
            this.enableController = in.readByte() != 0;
            this.enableOverlay = in.readByte() != 0;
            this.enableGesture = in.readByte() != 0;
            this.enableDoubleTap = in.readByte() != 0;
            this.enableSeek = in.readByte() != 0;
            this.enableBackground = in.readByte() != 0;
            this.hideDelayMillis = in.readLong();
            this.aspectRatio = in.readString();
            this.looping = in.readByte()!=0;
        }

        public static final Parcelable.Creator<PlayerConfig> CREATOR = new Parcelable.Creator<PlayerConfig>() {
            @Override
            public PlayerConfig createFromParcel(Parcel source) {
                return new PlayerConfig(source);
            }

            @Override
            public PlayerConfig[] newArray(int size) {
                return new PlayerConfig[size];
            }
        };
    }

    /**
     * Ordered items plus a current index. Every navigation method is synchronized on the list, so
     * index updates from different threads do not interleave.
     */
    public static class PlayList implements Parcelable {
        public List<PlayItem> items;
        public int index = 0;

        public PlayList() {
            items = new ArrayList<>();
        }

        /**
         * Clamps index into range and stores it before reading; for example, index 7 with 3 items
         * becomes 2. An empty list returns null and leaves index untouched.
         */
        public final synchronized PlayItem getCurrent() {
            int size = items.size();
            if (size == 0) {
                return null;
            }
            if (index < 0) {
                index = 0;
            } else if (index > (size - 1)) {
                index = size - 1;
            }
            return items.get(index);
        }

        public final synchronized PlayItem moveNext() {
            int size = items.size();

            // Wraps around to the first item
            if (index >= (size - 1)) {
                index = 0;
            } else {
                index++;
            }

            return getCurrent();
        }

        public final synchronized PlayItem movePrevious() {

            int size = items.size();

            // Wraps around to the last item
            if (index <= 0) {
                index = size - 1;
            } else {
                index--;
            }

            return getCurrent();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Items are written before the index, matching the read order in the Parcel
            // constructor.
            dest.writeTypedList(items);
            dest.writeInt(this.index);
        }

        public PlayList(Parcel in) {
            this.items = in.createTypedArrayList(PlayItem.CREATOR);
            this.index = in.readInt();
        }

        public static final Parcelable.Creator<PlayList> CREATOR = new Parcelable.Creator<PlayList>() {
            @Override
            public PlayList createFromParcel(Parcel source) {
                return new PlayList(source);
            }

            @Override
            public PlayList[] newArray(int size) {
                return new PlayList[size];
            }
        };
    }

    /**
     * One entry of the list: applyPlayItem passes url to setUrl and title to setTitle.
     */
    public static class PlayItem implements Parcelable {
        public String url;
        public String title;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // url is written before title, and the Parcel constructor reads them in that same
            // order.
            dest.writeString(this.url);
            dest.writeString(this.title);
        }

        public PlayItem(Parcel in) {
            this.url = in.readString();
            this.title = in.readString();
        }

        public static final Parcelable.Creator<PlayItem> CREATOR = new Parcelable.Creator<PlayItem>() {
            @Override
            public PlayItem createFromParcel(Parcel source) {
                return new PlayItem(source);
            }

            @Override
            public PlayItem[] newArray(int size) {
                return new PlayItem[size];
            }
        };
    }
}
