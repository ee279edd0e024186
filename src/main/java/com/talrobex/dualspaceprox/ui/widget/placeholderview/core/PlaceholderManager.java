package com.talrobex.dualspaceprox.ui.widget.placeholderview.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows and hides placeholder overlays on one activity. bind() moves the activity's content view
 * into a PlaceHolderLayout (content first, overlays above it) and registers the placeholders.
 */
public class PlaceholderManager {

    /** Told the overlay view once it is shown. */
    public interface OnShowListener {
        void onShown(View view);
    }

    private final List<Class<? extends PlaceHolder>> placeholders;
    private PlaceHolderLayout layout;

    public PlaceholderManager(List<Class<? extends PlaceHolder>> placeholders) {
        this.placeholders = new ArrayList<>(placeholders);
    }

    public PlaceholderManager bind(Activity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        layout = new PlaceHolderLayout(activity);
        View content = root.getChildCount() > 0 ? root.getChildAt(0) : new View(activity);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        root.removeView(content);
        if (params != null) {
            layout.addView(content, params);
        } else {
            layout.addView(content);
        }
        root.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.registerPlaceHolders(placeholders);
        return this;
    }

    public void show(Class<? extends PlaceHolder> type) {
        if (layout != null) {
            layout.showPlaceHolder(type, null);
        }
    }

    public void hide(Class<? extends PlaceHolder> type) {
        if (layout != null) {
            layout.removePlaceHolder(type);
        }
    }
}
