/*
 * Singleton BillingEventSink whose report ignores every event it receives.
 */
package com.talrobex.billing

object NoOpBillingEventSink : BillingEventSink {
    override fun report(event: BillingEvent) {
    }
}
