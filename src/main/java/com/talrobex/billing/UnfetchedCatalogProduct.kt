/*
 * Pairs a product id and type with a status code; name defaults empty, one-time mode
 * non-consumable.
 */
package com.talrobex.billing

data class UnfetchedCatalogProduct @JvmOverloads constructor(
    val productId: String,
    val productType: BillingProductType,
    val statusCode: Int,
    val statusName: String = "",
    val oneTimePurchaseMode: BillingOneTimePurchaseMode = BillingOneTimePurchaseMode.NON_CONSUMABLE
)
