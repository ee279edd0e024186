/*
 * Carries the status of an entitlement check, with product, offer and purchase-token lists that
 * default to empty.
 */
package com.talrobex.billing

data class VerifiedEntitlement @JvmOverloads constructor(
    val status: EntitlementStatus,
    val activeProductIds: List<String> = emptyList(),
    val activeOfferRefs: List<BillingOfferRef> = emptyList(),
    val grantedPurchaseTokens: List<String> = emptyList(),
    val serverVersion: String = "",
    val reason: String = "",
    val verifiedAtMillis: Long = System.currentTimeMillis(),
)
