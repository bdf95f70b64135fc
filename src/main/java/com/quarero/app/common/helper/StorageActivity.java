/*
 * Storage screen that shows the total and free space of the external storage directory, a cache
 * size text and the current notify option, and lets the user pick a new notify option from a radio
 * dialog. onCreate binds the four text views and creates a Handler. onResume then calls
 * loadStorageInfo, which reads the values on a worker thread and posts them back through that
 * Handler. A choice made in showOptionsDialog goes to a StorageConfigListener, which saves it and
 * reloads the values.
 */
package com.quarero.app.common.helper;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarero.dr.novatek.wh.R;

import app.core.activity.BaseActivity;
import ui.dialog.RadioGroupDialog;
import app.dr.util.StorageUtil;

import java.io.File;
import java.util.List;

public class StorageActivity extends BaseActivity {

    /**
     * Created in onCreate on the main thread, so runnables posted to it from the worker thread in
     * loadStorageInfo update the text views on that thread.
     */
    public Handler handler;
    public TextView totalText;
    public TextView freeText;
    public TextView drText;
    public TextView notifyText;

    /**
     * Every checked change goes straight to the listener together with the dialog, so the listener
     * decides whether to dismiss it. The listener gets the RadioGroup's checked id, which is
     * RadioGroup.NO_ID when the selection is cleared.
     */
    public void showOptionsDialog(String title,List<String> options,int curIndex,final OptionSelectListener listener){
        final RadioGroupDialog dialog = new RadioGroupDialog(this,title,options,curIndex);
        dialog.setOnCheckedListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                listener.onOptionSelected(dialog, checkedId);
            }
        });
        dialog.show();
    }

    /**
     * Non-static inner class, so every subclass instance needs an enclosing StorageActivity;
     * StorageConfigListener supplies it with activity.super().
     */
    public abstract class OptionSelectListener {
        public abstract void onOptionSelected(DialogInterface dialog, int which);
    }

    public final void loadStorageInfo(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each value falls back to "0KB" when its read throws. The two try blocks are
                // separate, so a failure reading the space figures still lets the cache size load,
                // and the other way round.
                String total = "0KB";
                String free = "0KB";
                String dr = "0KB";
                try{
                    File dir = Environment.getExternalStorageDirectory();
                    total = StorageUtil.formatSize(dir.getTotalSpace());
                    free = StorageUtil.formatSize(dir.getFreeSpace());
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    dr = StorageUtil.getCacheSizeText();
                }catch (Exception e){
                    e.printStackTrace();
                }
                String notify = StorageUtil.getNotifyOption();
                // Copied into final locals because the posted Runnable can only capture
                // effectively final variables, and total, free and dr are reassigned above.
                final String total_tx = total;
                final String free_tx = free;
                final String dr_tx = dr;
                final String notify_tx = notify;
                // Views may only be touched on the thread that created them, so the update is
                // posted to the handler instead of being run on this worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        totalText.setText(total_tx);
                        freeText.setText(free_tx);
                        drText.setText(dr_tx);
                        notifyText.setText(notify_tx);
                    }
                });
            }
        }).start();
    }

    /**
     * called by back button click event
     * @param view
     */
    public void clickBack(View view){
        onBackPressed();
    }

    /**
     * called by config click event
     * @param view
     */
    public void clickConfig(View view){
        // The stored notify index preselects the dialog row.
        this.showOptionsDialog(getString(R.string.storage_notify),StorageUtil.sizeOptions,StorageUtil.getNotifyIndex(),new StorageConfigListener(this));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);
        handler = new Handler();
        totalText = findViewById(R.id.storage_total_tx);
        freeText = findViewById(R.id.storage_free_tx);
        drText = findViewById(R.id.storage_dr_tx);
        notifyText = findViewById(R.id.storage_notify_tx);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the figures are read again whenever the screen comes back to
        // the front.
        loadStorageInfo();
    }
}
