/*
 * Shows a titled single-choice list built from strings, with one entry preselected; callers
 * observe the choice through the group's checked-change listener.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarero.dr.novatek.wh.R;

import java.util.List;

public class RadioGroupDialog extends Dialog {

    public TextView titleView;
    public RadioGroup radioGroup;

    public RadioGroupDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.layout_radiogroup_dialog);
        titleView = findViewById(R.id.tvTitle);
        radioGroup = findViewById(R.id.radioGroup);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Attach the listener after construction; the preselection is made before any listener exists,
     * so it does not fire.
     */
    public void setOnCheckedListener(RadioGroup.OnCheckedChangeListener listener) {
        radioGroup.setOnCheckedChangeListener(listener);
    }

    public RadioGroupDialog(Context context, String title, List<String> items, int select) {
        this(context);
        titleView.setText(title);
        for (int i = 0; i < items.size(); i++) {
            // Each row is inflated on its own and its button is detached from that parent, because
            // a view cannot join the group while it still has one.
            ViewGroup item = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_radiobutton, null);
            RadioButton radioButton = item.findViewById(R.id.rb_item);
            item.removeView(radioButton);
            // Using the index as the id makes the listener's checkedId equal to the item's
            // position; a select outside 0..size-1 checks nothing.
            radioButton.setId(i);
            radioButton.setText(items.get(i));
            if (i == select) {
                radioButton.setChecked(true);
            }
            radioGroup.addView(radioButton);
        }
    }
}
