/*
 * Keeps one visible framework fragment in the subclass's container. replaceFragment swaps out the
 * container's contents. switchFragment hides the current fragment and shows or adds the target, so
 * fragments switched away from stay attached. Both methods record currentFragment, and
 * switchFragment depends on it.
 */
package com.talrobex.dualspaceprox.base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

/**
 * Hosts framework (android.app) fragments in the container from getContainerId. fragmentManager is
 * set first in onCreate, so the onAfterCreate hook can already show a fragment.
 */
public abstract class BaseFragmentActivity extends BaseActivity {
    protected FragmentManager fragmentManager;
    protected Fragment currentFragment;

    public abstract int getContainerId();

    public void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(getContainerId(), fragment).commit();
        // This is recorded as soon as commit is queued; the transaction itself runs later.
        // switchFragment compares against this field.
        currentFragment = fragment;
    }

    public void switchFragment(Fragment fragment) {
        // Switching to the fragment that is already current does nothing, so no empty hide/show
        // transaction is committed.
        if (currentFragment == fragment) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // An already-added fragment is only unhidden, which keeps its view state. Otherwise it is
        // added alongside the hidden one. Both branches hide currentFragment, so an earlier
        // replaceFragment or switchFragment call must have set it.
        if (fragment.isAdded()) {
            transaction.hide(currentFragment).show(fragment).commit();
        } else {
            transaction.hide(currentFragment).add(getContainerId(), fragment).commit();
        }
        currentFragment = fragment;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        fragmentManager = getFragmentManager();
        super.onCreate(bundle);
    }
}
