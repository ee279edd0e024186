package com.talrobex.billing

/**
 * 商品目录状态。
 */
data class BillingCatalogState @JvmOverloads constructor(
    val loading: Boolean = false,
    val catalog: BillingCatalog = BillingCatalog.EMPTY,
    val lastUpdatedAtMillis: Long = 0L,
)
