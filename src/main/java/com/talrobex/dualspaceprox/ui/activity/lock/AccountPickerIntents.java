/*
 * Builds the system account chooser intent by forwarding every argument to
 * AccountManager.newChooseAccountIntent. It picks the overload by SDK level, so callers use one
 * signature on all versions.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The system account chooser intent, on the framework call each API level has.
 */
public final class AccountPickerIntents {

    private AccountPickerIntents() {
    }

    @SuppressWarnings("deprecation")
    public static Intent newChooseAccountIntent(Account selectedAccount, List<Account> allowableAccounts,
                                                String[] allowableAccountTypes, String descriptionOverrideText,
                                                String addAccountAuthTokenType, String[] addAccountRequiredFeatures,
                                                Bundle addAccountOptions) {
        // From Android O, the framework overload takes the List directly and has no boolean
        // argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
                    descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures, addAccountOptions);
        }
        // Older levels only have the deprecated overload. It needs an ArrayList, so the list is
        // copied, and a null list stays null. It also takes alwaysPromptForAccount, which is
        // passed as false here.
        return AccountManager.newChooseAccountIntent(selectedAccount,
                allowableAccounts == null ? null : new ArrayList<>(allowableAccounts), allowableAccountTypes,
                false, descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures, addAccountOptions);
    }
}
