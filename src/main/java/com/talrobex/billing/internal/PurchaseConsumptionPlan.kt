/*
 * Holds the outcome of a consumption check: the purchase to consume, or the reason consumption is
 * blocked.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.OwnedPurchase

internal data class PurchaseConsumptionPlan(
    val purchase: OwnedPurchase? = null,
    val blockReason: PurchaseConsumptionBlockReason = PurchaseConsumptionBlockReason.NONE,
) {
    val canConsume: Boolean
        get() = purchase != null && blockReason == PurchaseConsumptionBlockReason.NONE
}
