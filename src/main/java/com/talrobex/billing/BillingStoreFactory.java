/*
 * Factory that builds a non-null BillingStore from an Android Context.
 */
package com.talrobex.billing;

import android.content.Context;

import hd.NonNull;

public interface BillingStoreFactory {

    @NonNull
    BillingStore create(@NonNull Context context);
}
