/*
 * Supplies a non-null BillingSubject each time currentSubject is called.
 */
package com.talrobex.billing;

import hd.NonNull;

public interface BillingSubjectProvider {

    @NonNull
    BillingSubject currentSubject();
}
