/*
 * Loads, saves and clears BillingStoreSnapshot objects keyed by a scope key and subject key pair.
 * Because load is marked nullable, callers must handle an absent snapshot.
 */
package com.talrobex.billing;

import hd.NonNull;
import hd.Nullable;

public interface BillingStore {

    @Nullable
    BillingStoreSnapshot load(@NonNull String scopeKey, @NonNull String subjectKey);

    void save(@NonNull String scopeKey,
              @NonNull String subjectKey,
              @NonNull BillingStoreSnapshot snapshot);

    void clear(@NonNull String scopeKey, @NonNull String subjectKey);
}
