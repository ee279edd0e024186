/*
 * Bundles the owned purchases, subject, package name and reconcile context for one verification.
 */
package com.talrobex.billing

data class BillingVerificationRequest(
    val purchases: List<OwnedPurchase>,
    val subject: BillingSubject,
    val packageName: String,
    val reconcileContext: BillingReconcileContext
)
