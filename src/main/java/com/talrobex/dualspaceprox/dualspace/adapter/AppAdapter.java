package com.talrobex.dualspaceprox.dualspace.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.ui.widget.DragGridView;
import com.talrobex.dualspaceprox.ui.widget.LauncherItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home grid adapter: the clones in order, then the plus tile, which is always last and never
 * moves. Works on its own copy of the list, so a drag can reorder it before InstalledAppManager's
 * list is re-bound. The item being dragged is kept invisible, as DragGridView hides it.
 */
public class AppAdapter extends BaseAdapter implements DragGridView.DragAdapter {
    private final Context context;
    private final List<AppItemModel> items = new ArrayList<>();
    private final AppItemModel plusItem = new AppItemModel();
    private int draggingPosition = AdapterView.INVALID_POSITION;

    public AppAdapter(Context context) {
        this.context = context;
        plusItem.isAddSymbol = true;
    }

    /** Replaces the clones shown (a plus entry in the list is dropped) and redraws. */
    public void setApps(List<AppItemModel> models) {
        items.clear();
        if (models != null) {
            for (AppItemModel model : models) {
                if (model != null && !model.isAddSymbol) {
                    items.add(model);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size() + 1;
    }

    @Override
    public AppItemModel getItem(int position) {
        return position < items.size() ? items.get(position) : plusItem;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LauncherItemView view = convertView instanceof LauncherItemView
                ? (LauncherItemView) convertView : new LauncherItemView(context);
        view.setData(getItem(position));
        view.setVisibility(position == draggingPosition ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    /** Moves the clone at oldPosition to newPosition; the plus tile takes part in no move. */
    @Override
    public void swapItems(int oldPosition, int newPosition) {
        if (!isClone(oldPosition) || !isClone(newPosition) || oldPosition == newPosition) {
            return;
        }
        items.add(newPosition, items.remove(oldPosition));
        notifyDataSetChanged();
    }

    @Override
    public void setDraggingPosition(int position) {
        draggingPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(int position) {
        if (isClone(position)) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    private boolean isClone(int position) {
        return position >= 0 && position < items.size();
    }
}
