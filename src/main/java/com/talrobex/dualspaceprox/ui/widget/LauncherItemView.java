/*
 * Shows one grid cell of the launcher. The cell is either an app, with its icon, alias, a corner
 * number and a dimming overlay when the app is disabled, or a plus cell for adding an app. setData
 * picks the branch from the model's isAddSymbol flag and keeps the model for getModel; the getters
 * give callers the icon and name views.
 */
package com.talrobex.dualspaceprox.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.util.AppStateUtils;

/**
 * 双开助手item，item
 */
public class LauncherItemView extends LinearLayout {

    private ImageView appIconView;
    private TextView appNameView;
    public CornerNumView cornerNumView;
    private AppItemModel model;
    private RelativeLayout appIconLayout;
    private FrameLayout disableLayout;

    public LauncherItemView(Context context) {
        this(context, null);
    }

    public LauncherItemView(final Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LauncherItemView(final Context context, @Nullable AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View rootView = LayoutInflater.from(context)
                .inflate(R.layout.new_device_rcmd_gird_item, this, true);
        appIconView = rootView.findViewById(R.id.iv_appicon);
        appNameView = rootView.findViewById(R.id.tv_appname);
        cornerNumView = rootView.findViewById(R.id.corner_num);
        appIconLayout = rootView.findViewById(R.id.layout_icon);
        disableLayout = rootView.findViewById(R.id.app_disable);
    }

    public RelativeLayout getAppIconLayout() {
        return appIconLayout;
    }

    public ImageView getAppIconView() {
        return appIconView;
    }

    public TextView getAppNameView() {
        return appNameView;
    }

    public AppItemModel getModel() {
        return model;
    }

    public void setData(AppItemModel appItemModel) {
        // A null model is ignored, so the cell keeps showing and returning its previous model.
        if (appItemModel == null) {
            return;
        }
        model = appItemModel;
        // Reset first so a reused cell never keeps the overlay of an earlier disabled app; only
        // the app branch can turn it back on.
        disableLayout.setVisibility(GONE);
        if (model.isAddSymbol) {
            appIconView.setImageResource(R.drawable.ic_add_folder);
            // INVISIBLE rather than GONE keeps the space the name takes in the layout.
            appNameView.setVisibility(View.INVISIBLE);
            cornerNumView.setVisibility(View.GONE);
            // The tag tells code holding only the view whether this is the add cell; both branches
            // write it, so a reused cell never keeps a stale value.
            setTag(R.id.plus_sign_tag, true);
        } else {
            setTag(R.id.plus_sign_tag, false);
            appIconView.setImageDrawable(model.getLogoDrawable());
            appNameView.setText(model.getAlias());
            appNameView.setVisibility(View.VISIBLE);
            // The corner shows getShowUid as text, so 2 is shown as "2".
            cornerNumView.setNum(String.valueOf(model.getShowUid()));
            cornerNumView.setVisibility(View.VISIBLE);
            disableLayout.setVisibility(
                    AppStateUtils.isAppDisabled(model.getPackageName()) ? View.VISIBLE : View.GONE);
        }
    }
}
