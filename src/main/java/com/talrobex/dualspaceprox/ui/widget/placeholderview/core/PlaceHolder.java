package com.talrobex.dualspaceprox.ui.widget.placeholderview.core;

import android.content.Context;
import android.view.View;

/**
 * One overlay that a PlaceHolderLayout shows above its content. Subclasses are made by reflection,
 * so they need a public no-arg constructor; the view is built once, on first use.
 */
public abstract class PlaceHolder {
    protected Context context;
    private View view;

    public PlaceHolder() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public View getPlaceHolder() {
        if (view == null) {
            view = onCreateView(context);
        }
        return view;
    }

    /** Builds the overlay view. */
    protected abstract View onCreateView(Context context);

    /** Called once the view has been added above the content. */
    public void onAttach() {
    }

    /** Called when the view is taken off again. */
    public void onDetach() {
    }
}
