/*
 * Verifies a BillingVerificationRequest and reports a BillingVerificationDecision outcome through
 * the given callback.
 */
package com.talrobex.billing;

import hd.NonNull;

public interface BillingEntitlementVerifier {

    void verify(@NonNull BillingVerificationRequest request,
                @NonNull BillingCallback<BillingVerificationDecision> callback);
}
