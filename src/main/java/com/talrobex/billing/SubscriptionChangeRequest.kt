/*
 * Identifies the subscription purchase being replaced and the replacement mode to apply.
 */
package com.talrobex.billing

data class SubscriptionChangeRequest @JvmOverloads constructor(
    val oldPurchaseToken: String,
    val oldProductId: String = "",
    val replacementMode: BillingReplacementMode = BillingReplacementMode.PLAY_CONSOLE_DEFAULT
) {
    init {
        // Empty or whitespace-only tokens throw IllegalArgumentException at construction.
        require(oldPurchaseToken.isNotBlank()) { "oldPurchaseToken must not be blank" }
    }
}
