/*
 * Generic callback receiving one non-null BillingOutcome whose value type is T or a subtype.
 */
package com.talrobex.billing;

import hd.NonNull;

public interface BillingCallback<T> {

    void onResult(@NonNull BillingOutcome<? extends T> outcome);
}
