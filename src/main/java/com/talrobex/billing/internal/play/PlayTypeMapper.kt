/*
 * Converts Play Billing's product-type strings and purchase-state codes into the library's own
 * enums, and turns product types back into Play strings.
 */
package com.talrobex.billing.internal.play

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.talrobex.billing.BillingProductType
import com.talrobex.billing.BillingPurchaseState

/**
 * Any string other than INAPP, including SUBS or an unrecognised value, maps to SUBS.
 */
internal fun String.toBillingProductType(): BillingProductType = if (this == BillingClient.ProductType.INAPP) {
    BillingProductType.INAPP
} else {
    BillingProductType.SUBS
}

/**
 * Only PURCHASED and PENDING carry over; any other code becomes UNSPECIFIED.
 */
internal fun Int.toBillingPurchaseState(): BillingPurchaseState = when (this) {
    Purchase.PurchaseState.PURCHASED -> BillingPurchaseState.PURCHASED
    Purchase.PurchaseState.PENDING -> BillingPurchaseState.PENDING
    else -> BillingPurchaseState.UNSPECIFIED
}

/**
 * The when covers both enum values, so adding a type causes a compile error here.
 */
internal fun BillingProductType.toPlayType(): String = when (this) {
    BillingProductType.SUBS -> BillingClient.ProductType.SUBS
    BillingProductType.INAPP -> BillingClient.ProductType.INAPP
}
