/*
 * Singleton BillingLogger whose log method discards every entry it is given.
 */
package com.talrobex.billing

object NoOpBillingLogger : BillingLogger {
    override fun log(entry: BillingLogEntry) {
    }
}
