/*
 * Defines integer failure codes for billing operations as compile-time constants in the range
 * 20001 to 20011. A single INSTANCE also exists, and the private constructor stops any other
 * instance from being created.
 */
package com.talrobex.billing;

import hd.NonNull;

public final class BillingFailureCodes {

    public static final int PURCHASE_POLICY_CONFLICT = 20001;
    public static final int PURCHASE_RECONCILIATION_IN_PROGRESS = 20002;
    public static final int OFFER_NOT_FOUND = 20003;
    public static final int ENTITLEMENT_VERIFIER_NOT_CONFIGURED = 20004;
    public static final int INVALID_CONSUME_REQUEST = 20005;
    public static final int BILLING_CLIENT_NOT_READY = 20006;
    public static final int INVALID_VERIFICATION_DECISION = 20007;
    public static final int INVALID_SUBSCRIPTION_CHANGE_REQUEST = 20008;
    public static final int SAME_SUBSCRIPTION_PLAN_CONFLICT = 20009;
    public static final int SUBJECT_CHANGED_DURING_OPERATION = 20010;
    public static final int BILLING_CLIENT_CLOSED = 20011;
    /**
     * Callers never need INSTANCE to read the codes, since each code is a static constant.
     */
    @NonNull
    public static final BillingFailureCodes INSTANCE = new BillingFailureCodes();

    private BillingFailureCodes() {
    }
}
