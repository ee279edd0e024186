/*
 * Pairs a purchase launch request with its chosen launch mode and an optional failure.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.BillingFailure
import com.talrobex.billing.LaunchPurchaseRequest

internal data class PurchaseLaunchPlan(
    val request: LaunchPurchaseRequest,
    val launchMode: PurchaseLaunchMode,
    val failure: BillingFailure? = null,
)
