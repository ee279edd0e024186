/*
 * Turns a no-argument call into a call to the runtime's handleBillingServiceDisconnected.
 */
package com.talrobex.billing.internal

internal class BillingSdkRuntimeGatewayClosure2(
    private val runtime: BillingSdkRuntime,
) : () -> Unit {
    override fun invoke() = runtime.handleBillingServiceDisconnected()
}
