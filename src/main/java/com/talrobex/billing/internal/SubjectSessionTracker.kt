/*
 * Tracks the current billing subject as a session whose generation rises by one on each switch.
 * Code that captured a session earlier can call isCurrent to tell whether the subject has changed
 * since then, even when the same subject was set again.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.BillingSubject
import java.util.concurrent.atomic.AtomicReference

internal class SubjectSessionTracker(
    initialSubject: BillingSubject,
) {
    private val currentSession = AtomicReference(
        BillingSubjectSession(
            subject = initialSubject,
            generation = 0L,
        ),
    )

    fun current(): BillingSubjectSession {
        return currentSession.get()
    }

    fun isCurrent(session: BillingSubjectSession): Boolean {
        return currentSession.get() == session
    }

    fun switchTo(subject: BillingSubject): BillingSubjectSession {
        // Retries until the compare-and-set succeeds, so concurrent switches each receive a
        // distinct, increasing generation.
        while (true) {
            val previous = currentSession.get()
            val next = BillingSubjectSession(
                subject = subject,
                generation = previous.generation + 1L,
            )
            if (currentSession.compareAndSet(previous, next)) {
                return next
            }
        }
    }
}
