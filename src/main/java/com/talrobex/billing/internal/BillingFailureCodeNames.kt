/*
 * Turns a billing failure source and an integer code into a readable name: Play codes go through
 * BillingResponseNames, SDK codes through a fixed table, and server codes only get a prefix.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.BillingFailureSource

internal object BillingFailureCodeNames {
    fun nameOf(source: BillingFailureSource, code: Int): String =
        when (source) {
            BillingFailureSource.PLAY -> BillingResponseNames.nameOf(code)
            BillingFailureSource.SDK -> sdkCodeNameOf(code)
            // Server codes are never looked up, so 503 becomes SERVER_CODE_503.
            BillingFailureSource.SERVER -> "SERVER_CODE_$code"
        }

    /**
     * Each known SDK code maps to one name; any other code, such as 20012, falls back to
     * SDK_CODE_20012.
     */
    private fun sdkCodeNameOf(code: Int): String =
        when (code) {
            20001 -> "PURCHASE_POLICY_CONFLICT"
            20002 -> "PURCHASE_RECONCILIATION_IN_PROGRESS"
            20003 -> "OFFER_NOT_FOUND"
            20004 -> "ENTITLEMENT_VERIFIER_NOT_CONFIGURED"
            20005 -> "INVALID_CONSUME_REQUEST"
            20006 -> "BILLING_CLIENT_NOT_READY"
            20007 -> "INVALID_VERIFICATION_DECISION"
            20008 -> "INVALID_SUBSCRIPTION_CHANGE_REQUEST"
            20009 -> "SAME_SUBSCRIPTION_PLAN_CONFLICT"
            20010 -> "SUBJECT_CHANGED_DURING_OPERATION"
            20011 -> "BILLING_CLIENT_CLOSED"
            else -> "SDK_CODE_$code"
        }
}
