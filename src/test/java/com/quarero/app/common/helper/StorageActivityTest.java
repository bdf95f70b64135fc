/*
 * Checks the storage screen's notification limit. A stored index selects the label that is shown.
 * Choosing another option in the dialog stores that option's index and updates the label. Because
 * the screen fills its texts from a worker thread, waitForText polls the main looper until the
 * expected text appears.
 */
package com.quarero.app.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dr.util.StorageUtil;
import com.quarero.dr.novatek.wh.R;

@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {

    /** The screen reads sizes on a worker thread and posts them to the main thread. */
    private static void waitForText(TextView view, String text) throws InterruptedException {
        // Tries up to 200 times at 10 ms, about two seconds, idling the main looper each time so
        // posted updates run. The final assert then fails with the last text seen.
        for (int i = 0; i < 200 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void pickedLimitIsStoredAndShown() throws Exception {
        // The test expects index 2 to show as 5GB and index 3 as 10GB, so it ties those positions
        // in StorageUtil.sizeOptions to those labels.
        StorageUtil.setNotifyIndex(2);
        StorageActivity screen = Robolectric.buildActivity(StorageActivity.class).setup().get();
        TextView limit = screen.findViewById(R.id.storage_notify_tx);
        waitForText(limit, "5GB");
        assertTrue(((TextView) screen.findViewById(R.id.storage_total_tx)).getText().length() > 0);

        ((View) limit.getParent()).performClick();
        // Clicking the row that holds the label opens the picker dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup options = dialog.findViewById(R.id.radioGroup);
        assertEquals(StorageUtil.sizeOptions.size(), options.getChildCount());
        // The radio buttons' ids are expected to equal their indexes, so the checked id is the
        // stored index.
        assertEquals(2, options.getCheckedRadioButtonId());
        ((RadioButton) options.getChildAt(3)).performClick();

        assertEquals(3, StorageUtil.getNotifyIndex());
        waitForText(limit, "10GB");
    }
}
