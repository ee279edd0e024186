/*
 * Holds the outcome of a purchase verification: a decision type, an optional entitlement, a retry
 * delay and a reason. The init block rejects inconsistent combinations, and the companion
 * factories build authoritative and pending-sync forms that pass it.
 */
package com.talrobex.billing

data class BillingVerificationDecision @JvmOverloads constructor(
    val type: BillingVerificationDecisionType,
    val entitlement: VerifiedEntitlement? = null,
    val retryAfterMillis: Long = 0L,
    val reason: String = ""
) {
    init {
        // A negative delay throws IllegalArgumentException, including one passed through
        // pendingSync(reason, retryAfterMillis).
        require(retryAfterMillis >= 0L) { "retryAfterMillis must be >= 0" }
        // Authoritative decisions must carry an entitlement; pending-sync ones must carry none.
        if (type == BillingVerificationDecisionType.AUTHORITATIVE) {
            require(entitlement != null) { "AUTHORITATIVE decision requires a non-null entitlement" }
        }
        if (type == BillingVerificationDecisionType.PENDING_SYNC) {
            require(entitlement == null) { "PENDING_SYNC decision must not carry an entitlement" }
        }
    }

    companion object {
        @JvmStatic
        fun authoritative(entitlement: VerifiedEntitlement): BillingVerificationDecision {
            // The reason is copied from the entitlement, and the retry delay stays 0.
            return BillingVerificationDecision(
                type = BillingVerificationDecisionType.AUTHORITATIVE,
                entitlement = entitlement,
                reason = entitlement.reason
            )
        }

        @JvmStatic
        fun pendingSync(): BillingVerificationDecision {
            // Both shorter overloads funnel into the three-argument one, defaulting to an empty
            // reason and zero delay.
            return pendingSync(reason = "")
        }

        @JvmStatic
        fun pendingSync(reason: String): BillingVerificationDecision {
            return pendingSync(reason, 0L)
        }

        @JvmStatic
        fun pendingSync(reason: String, retryAfterMillis: Long): BillingVerificationDecision {
            return BillingVerificationDecision(
                type = BillingVerificationDecisionType.PENDING_SYNC,
                retryAfterMillis = retryAfterMillis,
                reason = reason
            )
        }
    }
}
