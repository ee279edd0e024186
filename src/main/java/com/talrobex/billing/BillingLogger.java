package com.talrobex.billing;

import hd.NonNull;

/**
 * Receives structured billing log entries.
 */
public interface BillingLogger {

    /**
     * Entry must not be null.
     */
    void log(@NonNull BillingLogEntry entry);
}
