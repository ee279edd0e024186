/*
 * Decides whether a purchase token may be consumed for the current subject. It returns a plan that
 * carries the matching purchase only when every check passes, and otherwise carries a block reason
 * without the purchase.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.BillingOneTimePurchaseMode
import com.talrobex.billing.BillingProductType
import com.talrobex.billing.BillingPurchaseState
import com.talrobex.billing.OwnedPurchase

internal class PurchaseConsumptionValidator {

    fun plan(
        purchaseToken: String,
        currentSubjectKey: String,
        purchases: List<OwnedPurchase>,
    ): PurchaseConsumptionPlan {
        // Both the token and the subject key must match, so a token owned by another subject
        // counts as not owned.
        val purchase = purchases.firstOrNull { owned ->
            owned.purchaseToken == purchaseToken && owned.subjectKey == currentSubjectKey
        } ?: return PurchaseConsumptionPlan(
            blockReason = PurchaseConsumptionBlockReason.TOKEN_NOT_OWNED_BY_CURRENT_SUBJECT,
        )

        // Checks run in order and the first failure wins; for example, a pending subscription
        // reports NOT_PURCHASED rather than NOT_INAPP.
        val blockReason = when {
            purchase.purchaseState != BillingPurchaseState.PURCHASED ->
                PurchaseConsumptionBlockReason.NOT_PURCHASED
            purchase.productType != BillingProductType.INAPP ->
                PurchaseConsumptionBlockReason.NOT_INAPP
            purchase.oneTimePurchaseMode != BillingOneTimePurchaseMode.CONSUMABLE ->
                PurchaseConsumptionBlockReason.NOT_CONSUMABLE
            else -> PurchaseConsumptionBlockReason.NONE
        }
        return PurchaseConsumptionPlan(
            purchase = purchase.takeIf { blockReason == PurchaseConsumptionBlockReason.NONE },
            blockReason = blockReason,
        )
    }
}
