/*
 * Chooses which purchase tokens still need acknowledging. The local-only plan takes every
 * purchased, unacknowledged purchase. The server plan takes only the purchases that an active or
 * grace-period entitlement decision granted.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.BillingPurchaseState
import com.talrobex.billing.EntitlementStatus
import com.talrobex.billing.OwnedPurchase
import com.talrobex.billing.VerifiedEntitlement

internal class PurchaseAcknowledgementPlanner {

    fun planLocalOnly(purchases: List<OwnedPurchase>): List<String> {
        return purchases.acknowledgeableTokens()
    }

    /**
     * Returns nothing unless the status is ACTIVE or GRACE_ACTIVE and the decision lists granted
     * tokens; for example, with tokens A and B owned and only A granted, the result is at most A.
     */
    fun planServerGranted(purchases: List<OwnedPurchase>, decision: VerifiedEntitlement): List<String> {
        if (
            decision.status != EntitlementStatus.ACTIVE &&
            decision.status != EntitlementStatus.GRACE_ACTIVE
        ) {
            return emptyList()
        }
        val granted = decision.grantedPurchaseTokens.toSet()
        return if (granted.isEmpty()) {
            emptyList()
        } else {
            purchases
                .filter { it.purchaseToken in granted }
                .acknowledgeableTokens()
        }
    }

    private fun List<OwnedPurchase>.acknowledgeableTokens(): List<String> {
        // Blank tokens and duplicates are dropped, and first-seen order is kept.
        return asSequence()
            .filter { it.purchaseState == BillingPurchaseState.PURCHASED }
            .filterNot { it.isAcknowledged }
            .map { it.purchaseToken }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
    }
}
