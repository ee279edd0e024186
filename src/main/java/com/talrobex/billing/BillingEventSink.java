/*
 * Single-method sink accepting one non-null BillingEvent on each report call.
 */
package com.talrobex.billing;

import hd.NonNull;

public interface BillingEventSink {

    void report(@NonNull BillingEvent event);
}
