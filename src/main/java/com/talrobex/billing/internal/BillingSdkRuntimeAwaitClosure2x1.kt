/*
 * Bridges a callback-style billing result into a suspended coroutine that is waiting for that
 * outcome.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.BillingCallback
import com.talrobex.billing.BillingOutcome
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class BillingSdkRuntimeAwaitClosure2x1<T>(
    private val continuation: CancellableContinuation<BillingOutcome<T>>,
) : BillingCallback<T> {
    override fun onResult(outcome: BillingOutcome<T>) {
        // A cancelled or already resumed continuation is left alone, so a late or repeated result
        // is dropped.
        if (continuation.isActive) {
            continuation.resume(outcome)
        }
    }
}
