/*
 * Callback receiving one non-null BillingFailure on each onFailure call.
 */
package com.talrobex.billing;

import hd.NonNull;

public interface BillingFailureCallback {

    void onFailure(@NonNull BillingFailure failure);
}
