/*
 * Binds a flat list of AddAppItemModel rows to a RecyclerView: header rows become plain text, app
 * rows become icon, name and check box. The constructor keeps the caller's list itself, so the
 * caller edits that list and then notifies the adapter. A tap on an app row goes to the listener
 * with the row's position at the moment of the tap.
 */
package com.talrobex.dualspaceprox.dualspace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.dualspace.model.AddAppItemModel;

import java.util.List;

/**
 * Clone picker list: section headers (type 1) and app cells with a check
 * mark. A tap on a cell is reported; the listener toggles the model and asks for a redraw.
 */
public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        /**
         * Receives the tapped model and its current position. The check box shown on screen
         * changes only when model.checked is read again on the next bind.
         */
        void onItemChecked(AddAppItemModel model, int position);
    }

    private final List<AddAppItemModel> items;
    private final LayoutInflater inflater;
    private OnItemClickListener listener;

    public AppListAdapter(List<AddAppItemModel> items, Context context) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than TYPE_HEADER is drawn as an app row.
        return items.get(position).type == AddAppItemModel.TYPE_HEADER ? AddAppItemModel.TYPE_HEADER : AddAppItemModel.TYPE_APP;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == AddAppItemModel.TYPE_HEADER ? R.layout.item_clone_header : R.layout.item_clone_app;
        // A bare anonymous holder, so the views are looked up by id on every bind instead of being
        // cached.
        return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final AddAppItemModel model = items.get(position);
        View view = holder.itemView;
        // The header layout's root view is cast to TextView, so item_clone_header must be one.
        // Header rows get no click listener, and header views are only ever reused for headers.
        if (model.type == AddAppItemModel.TYPE_HEADER) {
            ((TextView) view).setText(model.title);
            return;
        }
        ((ImageView) view.findViewById(R.id.clone_item_icon)).setImageDrawable(model.getLogoDrawable());
        ((TextView) view.findViewById(R.id.clone_item_name)).setText(model.getAppName());
        ((CheckBox) view.findViewById(R.id.clone_item_check)).setChecked(model.checked);
        // Set again on every bind, replacing the listener left by the row this recycled view
        // showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, because the row may have moved since it was bound. While the
                // row is being removed or laid out this gives NO_POSITION, and such a tap is
                // dropped.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onItemChecked(items.get(pos), pos);
                }
            }
        });
    }
}
