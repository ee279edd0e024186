/*
 * Bundles a reconcile cause with an optional free-text label and derives one string key from them.
 * The companion factories fix the cause for manual and restore runs, so callers supply only the
 * label.
 */
package com.talrobex.billing

data class BillingReconcileContext @JvmOverloads constructor(
    val cause: BillingReconcileCause = BillingReconcileCause.UNKNOWN,
    val debugLabel: String = ""
) {
    /**
     * A blank label, whether empty or whitespace only, is dropped: cause MANUAL with label " "
     * gives MANUAL, while label "tab" gives MANUAL:tab.
     */
    val key: String
        get() = if (debugLabel.isBlank()) {
            cause.name
        } else {
            "${cause.name}:$debugLabel"
        }

    companion object {
        @JvmStatic
        fun of(
            cause: BillingReconcileCause,
            debugLabel: String = ""
        ): BillingReconcileContext {
            return BillingReconcileContext(
                cause = cause,
                debugLabel = debugLabel
            )
        }

        @JvmStatic
        fun manual(debugLabel: String = ""): BillingReconcileContext {
            return BillingReconcileContext(
                cause = BillingReconcileCause.MANUAL,
                debugLabel = debugLabel
            )
        }

        @JvmStatic
        fun restore(debugLabel: String = ""): BillingReconcileContext {
            return BillingReconcileContext(
                cause = BillingReconcileCause.RESTORE,
                debugLabel = debugLabel
            )
        }
    }
}
