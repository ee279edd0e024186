/*
 * Pairs a purchase list with an optional entitlement, both defaulting to empty or absent.
 */
package com.talrobex.billing

data class BillingStoreSnapshot @JvmOverloads constructor(
    val purchases: List<OwnedPurchase> = emptyList(),
    val entitlement: EntitlementSnapshot? = null
)
