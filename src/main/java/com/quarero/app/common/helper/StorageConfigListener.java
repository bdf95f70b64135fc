/*
 * Handles the storage notify dialog: it always dismisses the dialog first, then shows an "Invalid"
 * toast when nothing is checked, or else saves the checked value as the notify index and reloads
 * the activity's storage values.
 */
package com.quarero.app.common.helper;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import app.dr.util.StorageUtil;
import app.dr.util.ToastUtils;

//set storage notification listener
public class StorageConfigListener extends StorageActivity.OptionSelectListener {
    public final StorageActivity activity;

    public StorageConfigListener(StorageActivity activity) {
        // Binds the inner superclass to this activity as its enclosing instance.
        activity.super();
        this.activity = activity;
    }

    @Override
    public void onOptionSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == RadioGroup.NO_ID) {
            ToastUtils.showToastText("Invalid");
        } else {
            StorageUtil.setNotifyIndex(which);
            activity.loadStorageInfo();
        }
    }
}
