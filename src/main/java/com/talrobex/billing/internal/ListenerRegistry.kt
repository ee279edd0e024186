/*
 * Keeps billing state listeners in a copy-on-write list, optionally tied to a lifecycle owner.
 * Each dispatched value goes to every listener in turn, and any exception a listener throws goes
 * to the error callback so later listeners still run.
 */
package com.talrobex.billing.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.talrobex.billing.BillingListenerRegistration
import com.talrobex.billing.BillingStateListener
import java.util.concurrent.CopyOnWriteArrayList

internal class ListenerRegistry<T>(
    private val onListenerError: (Throwable) -> Unit,
) {
    private val listeners = CopyOnWriteArrayList<BillingStateListener<T>>()

    fun add(owner: LifecycleOwner?, listener: BillingStateListener<T>): BillingListenerRegistration {
        // When an owner is given, its destroy event removes the listener; the returned handle or
        // remove can also drop it earlier.
        owner?.lifecycle?.addObserver(
            object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    remove(listener)
                }
            },
        )
        // addIfAbsent registers a listener only once even if it is added twice, so a single remove
        // drops it.
        listeners.addIfAbsent(listener)
        return BillingListenerRegistration { remove(listener) }
    }

    fun clear() {
        listeners.clear()
    }

    fun dispatch(value: T) {
        // Iteration runs over a snapshot, so adding or removing listeners during dispatch does not
        // change the current pass.
        listeners.forEach { listener ->
            runCatching { listener.onChanged(value) }
                .onFailure(onListenerError)
        }
    }

    fun remove(listener: BillingStateListener<T>) {
        listeners.remove(listener)
    }
}
