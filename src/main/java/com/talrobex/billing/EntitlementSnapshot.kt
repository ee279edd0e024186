/*
 * Immutable record of one subject's entitlement state. Its product, offer, timestamp, version and
 * reason fields default to empty or zero, and @JvmOverloads lets Java callers omit them.
 */
package com.talrobex.billing

data class EntitlementSnapshot @JvmOverloads constructor(
    val status: EntitlementStatus,
    val source: EntitlementSource,
    val verificationState: VerificationState,
    val subjectKey: String,
    val activeProductIds: List<String> = emptyList(),
    val activeOfferRefs: List<BillingOfferRef> = emptyList(),
    val lastVerifiedAtMillis: Long = 0,
    val lastLocalObservedAtMillis: Long = 0,
    val serverVersion: String = "",
    val reason: String = "",
) {
    /**
     * GRACE_ACTIVE counts as active alongside ACTIVE, so every other status, including UNKNOWN,
     * reports false.
     */
    val isActive: Boolean
        get() = status == EntitlementStatus.ACTIVE || status == EntitlementStatus.GRACE_ACTIVE

    companion object {
        @JvmStatic
        fun unknown(subjectKey: String): EntitlementSnapshot {
            return EntitlementSnapshot(
                status = EntitlementStatus.UNKNOWN,
                source = EntitlementSource.NONE,
                verificationState = VerificationState.NOT_REQUIRED,
                subjectKey = subjectKey,
                reason = "not_initialized",
            )
        }
    }
}
