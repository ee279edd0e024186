/*
 * Orders owned purchases by ascending purchase token through compareValues, so the same set of
 * purchases always sorts the same way whatever order it arrives in.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.OwnedPurchase

internal class BillingSdkRuntimePendingSyncFingerprintInlinedSortedByClosure : Comparator<OwnedPurchase> {
    override fun compare(
        one: OwnedPurchase,
        another: OwnedPurchase,
    ): Int = compareValues(one.purchaseToken, another.purchaseToken)
}
