package com.talrobex.dualspaceprox.util.shortcut;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutManagerCompat;

import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ads.AdImageCache;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.ui.activity.ShortCutInsertCleanRecommendActivity;
import com.talrobex.dualspaceprox.util.BitmapUtils;
import com.talrobex.dualspaceprox.util.ToastUtil;

/**
 * Pins a launcher shortcut for a clone through the engine (VirtualCore.createShortcut), labelled with the
 * clone's alias. The engine's shortcut opens ShortcutHandleActivity with the clone's user id and
 * launch intent. After a shortcut was made, the next back press opens the cross-promo screen
 * (when its image is there) instead of leaving.
 */
public class ShortcutHelper {
    private static final String PROMO_IMAGE = "icon_popup_shortcut";

    private Activity activity;
    private boolean promoDue;

    private ShortcutHelper(Activity activity) {
        this.activity = activity;
    }

    public static ShortcutHelper create(Activity activity, int requestCode) {
        return new ShortcutHelper(activity);
    }

    public void createShortcut(AppItemModel model) {
        if (activity == null || model == null) {
            return;
        }
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            ToastUtil.show(activity.getString(R.string.ui_shortcut_unsupported));
            return;
        }
        final String alias = model.getAlias();
        VirtualCore.get().createShortcut(model.userId, model.getPackageName(), null, new VirtualCore.OnEmitShortcutListener() {
            @Override
            public Bitmap getIcon(Bitmap icon) {
                return BitmapUtils.compress(icon);
            }

            @Override
            public String getName(String name) {
                return TextUtils.isEmpty(alias) ? name : alias;
            }
        });
        promoDue = true;
    }

    /** @return true when back opened the cross-promo screen */
    public boolean onBackPressed() {
        if (!promoDue || activity == null || AdImageCache.getBitmap(PROMO_IMAGE) == null) {
            return false;
        }
        promoDue = false;
        ShortCutInsertCleanRecommendActivity.start(activity, false);
        return true;
    }

    public void destroy() {
        activity = null;
    }
}
