/*
 * Backs a popup menu list with a list of PopupMenuItem, one text row per item.
 */
package app.dr.media.ui.list.popup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarero.dr.novatek.wh.R;

import java.util.List;

/**
 * List adapter of a popup menu. getItemId is the item's id, so click handlers switch on it.
 */
public class PopupMenuAdapter extends BaseAdapter {
    /**
     * Held as given, not copied; later changes show only once the adapter is told the data
     * changed.
     */
    private final List<PopupMenuItem> items;

    public PopupMenuAdapter(List<PopupMenuItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PopupMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when there is no recycled row to reuse; the layout's root must be a
            // TextView for the cast below.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.popup_menu_item, parent, false);
        }
        ((TextView) convertView).setText(items.get(position).title);
        return convertView;
    }
}
