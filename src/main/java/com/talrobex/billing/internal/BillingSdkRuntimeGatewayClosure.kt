/*
 * Takes a BillingResult plus a purchase list that may be null and passes both unchanged to the
 * runtime's handlePurchasesUpdated, which must cope with the null case.
 */
package com.talrobex.billing.internal

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

internal class BillingSdkRuntimeGatewayClosure(
    private val runtime: BillingSdkRuntime,
) : (BillingResult, List<Purchase>?) -> Unit {
    override fun invoke(
        billingResult: BillingResult,
        purchases: List<Purchase>?,
    ) = runtime.handlePurchasesUpdated(billingResult, purchases)
}
