/*
 * Describes which product to request and how a one-time purchase of it is treated. Construction
 * rejects any non-INAPP spec whose mode is not NON_CONSUMABLE. The companion factories build the
 * three allowed combinations, and each one passes that check.
 */
package com.talrobex.billing

data class BillingProductSpec @JvmOverloads constructor(
    val productId: String,
    val productType: BillingProductType = BillingProductType.SUBS,
    val oneTimePurchaseMode: BillingOneTimePurchaseMode = BillingOneTimePurchaseMode.NON_CONSUMABLE
) {
    init {
        // require throws IllegalArgumentException, so SUBS with CONSUMABLE fails, while SUBS with
        // the default NON_CONSUMABLE passes.
        require(
            productType == BillingProductType.INAPP ||
                oneTimePurchaseMode == BillingOneTimePurchaseMode.NON_CONSUMABLE
        ) {
            "oneTimePurchaseMode is only valid for INAPP products"
        }
    }

    companion object {
        @JvmStatic
        fun subscription(productId: String): BillingProductSpec {
            // Relies on the constructor defaults SUBS and NON_CONSUMABLE.
            return BillingProductSpec(productId)
        }

        @JvmStatic
        fun nonConsumable(productId: String): BillingProductSpec {
            return BillingProductSpec(
                productId = productId,
                productType = BillingProductType.INAPP,
                oneTimePurchaseMode = BillingOneTimePurchaseMode.NON_CONSUMABLE
            )
        }

        @JvmStatic
        fun consumable(productId: String): BillingProductSpec {
            return BillingProductSpec(
                productId = productId,
                productType = BillingProductType.INAPP,
                oneTimePurchaseMode = BillingOneTimePurchaseMode.CONSUMABLE
            )
        }
    }
}
