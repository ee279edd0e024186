/*
 * Guards a removal callback so it runs at most once.
 */
package com.talrobex.billing

import java.util.concurrent.atomic.AtomicBoolean

class BillingListenerRegistration(
    private val removeAction: () -> Unit,
) {
    private val removed = AtomicBoolean(false)

    fun remove() {
        // Only the first caller, on any thread, wins.
        if (removed.compareAndSet(false, true)) {
            removeAction()
        }
    }
}
