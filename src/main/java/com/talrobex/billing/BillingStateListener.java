/*
 * Listener notified with a subject model of type T; the parameter carries no nullness annotation.
 */
package com.talrobex.billing;

public interface BillingStateListener<T> {

    void onChanged(T subjectModel);
}
