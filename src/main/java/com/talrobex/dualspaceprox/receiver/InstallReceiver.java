package com.talrobex.dualspaceprox.receiver;

import android.content.Intent;
import android.text.TextUtils;

import com.talrobex.framework.utils.AppInfoUtils;
import com.talrobex.framework.utils.ContextHolder;

/**
 * First-install bookkeeping: the install referrer of a new install is handled as the legacy
 * INSTALL_REFERRER broadcast was (its value and its utm_source channel are reported).
 */
public final class InstallReceiver {
    private InstallReceiver() {
    }

    /** Called once, on the first start after install. */
    public static void handleNewInstall() {
        String referrer = AppInfoUtils.getReferrer();
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        new InstallReferrerReceiver().onReceive(ContextHolder.getContext(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    }
}
