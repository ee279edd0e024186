/*
 * Suspending block that reconciles purchases with the FOREGROUND cause, unless a purchase flow is
 * running or has just finished, and that first reconnects the gateway when the config asks for it.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.BillingLogLevel
import com.talrobex.billing.BillingReconcileCause
import com.talrobex.billing.BillingReconcileContext
import kotlinx.coroutines.CoroutineScope

internal class BillingSdkRuntimeRegisterLifecycleWatcherCallbacksOnActivityResumedClosure1x1(
    private val runtime: BillingSdkRuntime,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (runtime.purchaseFlowInProgress) {
            runtime.emitLog(
                event = "billing_foreground_reconcile_skipped",
                level = BillingLogLevel.DEBUG,
                "reason" to "purchase_flow_in_progress",
            )
            return
        }
        // The flag works once: it is cleared here, so when it is true this pass is skipped and the
        // next pass goes ahead.
        if (runtime.skipNextForegroundReconcile) {
            runtime.skipNextForegroundReconcile = false
            runtime.emitLog(
                event = "billing_foreground_reconcile_skipped",
                level = BillingLogLevel.DEBUG,
                "reason" to "purchase_flow_completed",
            )
            return
        }
        // It reconnects only when reconnectOnForeground is set and the gateway is not ready; if
        // that connection fails, the pass ends without reconciling.
        if (runtime.config.reconnectOnForeground && !runtime.gateway.isReady()) {
            val outcome = runtime.ensureConnected()
            if (outcome.isFailure) {
                return
            }
        }
        runtime.reconcilePurchases(
            context = BillingReconcileContext.of(
                cause = BillingReconcileCause.FOREGROUND,
            ),
            syncMissingServerPostback = false,
        )
    }
}
