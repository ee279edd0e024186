/*
 * Runs a delayed pending-sync retry: after waiting delayMs it runs reconciliation again as a
 * VERIFICATION_RETRY with missing postbacks synced, but only if the runtime still treats this
 * session, fingerprint and attempt number as current.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.BillingLogLevel
import com.talrobex.billing.BillingReconcileCause
import com.talrobex.billing.BillingReconcileContext
import com.talrobex.billing.BillingSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class BillingSdkRuntimeSchedulePendingSyncRetryClosure2(
    private val delayMs: Long,
    private val runtime: BillingSdkRuntime,
    private val session: BillingSubjectSession,
    private val fingerprint: String,
    private val nextAttempt: Int,
    private val subject: BillingSubject,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMs)
        // The check comes after the delay, so a retry whose state went stale while it waited
        // returns without touching the runtime's retry job field.
        if (!runtime.shouldRunPendingSyncRetry(session, fingerprint, nextAttempt)) {
            return
        }
        // The field is cleared only once the retry goes ahead; a retry that stops at the check
        // leaves it as it was.
        runtime.pendingSyncRetryJob = null
        runtime.emitLog(
            event = "billing_verify_retry_execute",
            level = BillingLogLevel.DEBUG,
            "subject" to Redaction.shortHash(subject.subjectKey),
            "attempt" to nextAttempt.toString(),
        )
        runtime.reconcilePurchases(
            context = BillingReconcileContext.of(
                cause = BillingReconcileCause.VERIFICATION_RETRY,
                source = "pending_sync_attempt_$nextAttempt",
            ),
            syncMissingServerPostback = true,
        )
    }
}
