/*
 * Callback receiving a success value of type T, which has no nullness annotation.
 */
package com.talrobex.billing;

public interface BillingSuccessCallback<T> {

    void onSuccess(T value);
}
