package com.talrobex.dualspaceprox.ui.widget.placeholderview.placeholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ui.widget.placeholderview.core.PlaceHolder;

/**
 * Loading overlay of the splash screen while the permission check and first launch run.
 */
public class SplashPlaceholder extends PlaceHolder {

    @Override
    protected View onCreateView(Context context) {
        return inflateLoading(context, R.string.app_name);
    }

    /** The shared loading overlay (spinner and one line of text). */
    static View inflateLoading(Context context, int textId) {
        View view = LayoutInflater.from(context).inflate(R.layout.placeholder_loading, null);
        ((TextView) view.findViewById(R.id.placeholder_text)).setText(textId);
        return view;
    }
}
