/*
 * Turns fetched Play product details into catalog products with their offers, and gives unfetched
 * catalog entries the same one-time purchase mode lookup. map drives the flow: it indexes
 * configured specs by type and product id, then has buildOffers build each product's offers.
 * buildOffers also appends one OfferHandle per offer to a list shared across all products. The
 * catalog and that handle list are returned together, with handles in the order their offers were
 * built.
 */
package com.talrobex.billing.internal.catalog

import com.android.billingclient.api.ProductDetails
import com.talrobex.billing.BillingCatalog
import com.talrobex.billing.BillingMoney
import com.talrobex.billing.BillingOffer
import com.talrobex.billing.BillingOfferRef
import com.talrobex.billing.BillingOneTimePurchaseMode
import com.talrobex.billing.BillingPricePhase
import com.talrobex.billing.BillingProduct
import com.talrobex.billing.BillingProductSpec
import com.talrobex.billing.BillingProductType
import com.talrobex.billing.UnfetchedCatalogProduct
import com.talrobex.billing.internal.play.toBillingProductType

/**
 * 本地纯函数：把 Google `ProductDetails` + `UnfetchedCatalogProduct` + `BillingProductSpec`
 * 映射为 `BillingCatalog` + `OfferHandle` 列表。**不发网络调用**。
 */
internal object PlayCatalogMapper {

    fun map(
        productDetailsList: List<ProductDetails>,
        unfetchedProducts: List<UnfetchedCatalogProduct>,
        configuredSpecs: List<BillingProductSpec>,
    ): CatalogMappingResult {
        // If two specs share the same productId and productType, associateBy keeps the last one.
        val specIndex = configuredSpecs.associateBy { specKey(it.productId, it.productType) }
        // Filled only as a side effect of buildOffers, so its order is product order, then offer
        // order within each product.
        val handles = mutableListOf<OfferHandle>()

        val products = productDetailsList.map { details ->
            val productType = details.productType.toBillingProductType()
            val offers = buildOffers(details, productType, handles)
            // The mode is resolved for every product, subscriptions included; a SUBS product "pro"
            // looks up key "SUBS|pro".
            val mode = resolveOneTimePurchaseMode(details.productId, productType, specIndex)
            BillingProduct(
                productId = details.productId,
                productType = productType,
                oneTimePurchaseMode = mode,
                name = details.title,
                productName = details.name,
                description = details.description,
                offers = offers,
            )
        }
        // unfetched 走同一规则计算 OTP mode。
        val mappedUnfetched = unfetchedProducts.map {
            // copy keeps every other field of the unfetched entry and replaces only the mode.
            it.copy(oneTimePurchaseMode = resolveOneTimePurchaseMode(it.productId, it.productType, specIndex))
        }

        val catalog = BillingCatalog(
            fetchedProducts = products,
            unfetchedProducts = mappedUnfetched,
        )
        // handles is complete only because the products map above has already run every
        // buildOffers call.
        return CatalogMappingResult(catalog = catalog, offerHandles = handles)
    }

    private fun buildOffers(
        details: ProductDetails,
        type: BillingProductType,
        handles: MutableList<OfferHandle>,
    ): List<BillingOffer> = when (type) {
        BillingProductType.SUBS -> {
            // A null subscription offer list gives this product no offers and adds no handles.
            val subscriptionOffers = details.subscriptionOfferDetails.orEmpty()
            subscriptionOffers.map { sub ->
                val ref = BillingOfferRef(
                    productId = details.productId,
                    productType = type,
                    basePlanId = sub.basePlanId,
                    offerId = sub.offerId.orEmpty(),
                )
                // A missing offer token becomes an empty string, so a handle is still added for
                // this offer.
                handles += OfferHandle(ref, details, sub.offerToken.orEmpty())

                val tags = sub.offerTags
                // Phases map one to one and keep Play's order; a trial phase followed by a
                // recurring phase gives two phases in that order.
                val phases = sub.pricingPhases.pricingPhaseList.map {
                    BillingPricePhase(
                        price = BillingMoney(
                            priceCurrencyCode = it.priceCurrencyCode,
                            priceAmountMicros = it.priceAmountMicros,
                            formattedPrice = it.formattedPrice,
                        ),
                        billingPeriodIso = it.billingPeriod,
                        billingCycleCount = it.billingCycleCount,
                        recurrenceMode = it.recurrenceMode,
                    )
                }
                BillingOffer(
                    ref = ref,
                    tags = tags,
                    phases = phases,
                )
            }
        }

        BillingProductType.INAPP -> {
            // A null one-time offer list gives this product no offers and adds no handles.
            val inAppOffers = details.oneTimePurchaseOfferDetailsList.orEmpty()
            inAppOffers.map { oneTime ->
                val ref = BillingOfferRef(
                    productId = details.productId,
                    productType = type,
                    offerId = oneTime.offerId.orEmpty(),
                    purchaseOptionId = oneTime.purchaseOptionId.orEmpty(),
                )
                // As with subscriptions, a missing token is stored as an empty string, not
                // skipped.
                handles += OfferHandle(ref, details, oneTime.offerToken.orEmpty())

                // One-time offers carry no phases; the price sits in oneTimePrice with only the
                // money set, and the percentage discount is null when Play gives no discount
                // display info.
                BillingOffer(
                    ref = ref,
                    phases = emptyList(),
                    oneTimePrice = BillingPricePhase(
                        price = BillingMoney(
                            priceCurrencyCode = oneTime.priceCurrencyCode,
                            priceAmountMicros = oneTime.priceAmountMicros,
                            formattedPrice = oneTime.formattedPrice,
                        ),
                    ),
                    oneTimePercentageDiscount = oneTime.discountDisplayInfo?.percentageDiscount,
                )
            }
        }
    }

    // 按 (productId, productType) 查 spec；未配置 spec 或 spec 未指定 mode 时兜底 NON_CONSUMABLE。
    private fun resolveOneTimePurchaseMode(
        productId: String,
        type: BillingProductType,
        specIndex: Map<String, BillingProductSpec>,
    ): BillingOneTimePurchaseMode {
        // An INAPP product "coins" looks up "INAPP|coins"; a spec configured only as SUBS for
        // "coins" does not match it.
        return specIndex[specKey(productId, type)]?.oneTimePurchaseMode
            ?: BillingOneTimePurchaseMode.NON_CONSUMABLE
    }

    /** (productId, productType) 唯一键 — 同 productId 跨 SUBS/INAPP 不冲突。 */
    private fun specKey(productId: String, type: BillingProductType): String =
        "${type.name}|$productId"
}
