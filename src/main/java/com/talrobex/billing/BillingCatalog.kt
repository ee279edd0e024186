/*
 * Immutable result of a catalog query that keeps fetched products apart from products whose
 * details were not fetched.
 */
package com.talrobex.billing

/**
 * 商品目录查询结果。
 *
 * `unfetchedProducts` 记录未能获取详情的商品。
 */
data class BillingCatalog @JvmOverloads constructor(
    val products: List<BillingProduct> = emptyList(),
    val unfetchedProducts: List<UnfetchedCatalogProduct> = emptyList(),
) {
    companion object {
        @JvmField
        val EMPTY = BillingCatalog()
    }
}
