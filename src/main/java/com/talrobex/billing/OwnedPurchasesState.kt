/*
 * Immutable owned-purchases snapshot; all fields default, giving an empty, non-loading state
 * stamped 0.
 */
package com.talrobex.billing

data class OwnedPurchasesState @JvmOverloads constructor(
    val loading: Boolean = false,
    val purchases: List<OwnedPurchase> = emptyList(),
    val lastUpdatedAtMillis: Long = 0,
    val reconcileContext: BillingReconcileContext = BillingReconcileContext()
)
