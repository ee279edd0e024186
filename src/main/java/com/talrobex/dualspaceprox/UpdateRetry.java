/*
 * A Runnable that MainActivity.onResume posts with a delay. When it runs, it restarts the pending
 * clone update through resumeUpdateCheck.
 */
package com.talrobex.dualspaceprox;

class UpdateRetry implements Runnable {
    final MainActivity activity;

    UpdateRetry(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.resumeUpdateCheck();
    }
}
