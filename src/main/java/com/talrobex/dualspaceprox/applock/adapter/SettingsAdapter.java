/*
 * Binds a list of SettingItem rows to one shared row layout, showing or hiding the value text and
 * the switch image by each item's type. The list is stored as passed, not copied, so changes made
 * to it appear after notifyDataSetChanged.
 */
package com.talrobex.dualspaceprox.applock.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrobex.dualspaceprox.R;

import java.util.List;

import locksettings.SettingItem;

/**
 * Rows of the lock settings list: type 1 title with an on/off switch, 2 title only, 3 title with
 * its current value.
 */
public class SettingsAdapter extends BaseAdapter {
    public static final int TYPE_SWITCH = 1;
    public static final int TYPE_VALUE = 3;

    private final List<SettingItem> items;

    public SettingsAdapter(List<SettingItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SettingItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's own id, not its position, so a click handler's id argument
        // names the setting wherever its row sits.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every visible part is set again below, so nothing
        // from the earlier item stays on screen.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_setting_row, parent, false);
        SettingItem item = items.get(position);
        TextView title = view.findViewById(R.id.lock_row_title);
        TextView value = view.findViewById(R.id.lock_row_value);
        ImageView switcher = view.findViewById(R.id.lock_row_switch);
        title.setText(item.title);
        value.setVisibility(item.type == TYPE_VALUE ? View.VISIBLE : View.GONE);
        value.setText(item.value);
        switcher.setVisibility(item.type == TYPE_SWITCH ? View.VISIBLE : View.GONE);
        // The switch's on/off look comes from its selected state, which is set even on rows where
        // the switch is hidden.
        switcher.setSelected(item.checked);
        return view;
    }
}
