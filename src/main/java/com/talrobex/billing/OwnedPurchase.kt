package com.talrobex.billing

/** 已拥有的购买记录。 */
data class OwnedPurchase @JvmOverloads constructor(
    val productId: String,
    val productType: BillingProductType,
    val oneTimePurchaseMode: BillingOneTimePurchaseMode = BillingOneTimePurchaseMode.NON_CONSUMABLE,
    val purchaseToken: String,
    val quantity: Int,
    val purchaseState: BillingPurchaseState,
    val isAcknowledged: Boolean,
    val isConsumed: Boolean,
    val purchaseTimeMillis: Long,
    val lastObservedAtMillis: Long,
    val subjectKey: String,
    val obfuscatedAccountId: String = "",
    val obfuscatedProfileId: String = "",
    val linkedPurchaseToken: String = "",
    val autoRenewing: Boolean = false,
    val prepaid: Boolean = false,
    val suspended: Boolean = false,
    val rawStateCode: Int = 0,
    val rawPayload: String = "",
    val firstPurchasedObservedAtMillis: Long = 0L,
    /** Google Play orderId。 */
    val orderId: String = "",
) {
    /** 是否属于可消耗型一次性商品。 */
    val isConsumable: Boolean
        get() = productType == BillingProductType.INAPP &&
            oneTimePurchaseMode == BillingOneTimePurchaseMode.CONSUMABLE
}
