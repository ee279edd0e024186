/*
 * Hands any throwable it receives unchanged to the runtime's handleListenerError, with no handling
 * of its own.
 */
package com.talrobex.billing.internal

internal class BillingSdkRuntimeEventListenersClosure(
    private val runtime: BillingSdkRuntime,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = runtime.handleListenerError(throwable)
}
