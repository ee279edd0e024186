/*
 * Hosts the forgotten-password flow in a RetrieveFragment. onCreate turns the app lock off, reads
 * whether the request came from another app, sets the toolbar and adds the fragment. When back is
 * pressed with entries on the fragment back stack, the page asks for confirmation and pops one
 * entry on yes. When back is pressed with an empty stack, the page turns the lock on again and
 * closes. Showing, confirming and closing the dialog are each reported to StaticsReporter2.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.AppLockManager;
import com.talrobex.dualspaceprox.applock.fragment.RetrieveFragment;
import com.talrobex.dualspaceprox.ui.dialog.ConfirmDialog;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;

public class RetrievePwdActivity extends AppLockBaseActivity {
    /**
     * Extra key for the from-other-app flag, set by start and read in initPage.
     */
    public static final String KEY_LOCK_FROM_OTHER_APP = "key_lock_from_other_app";

    /**
     * Exposed through isFromOtherApp to code that holds this activity.
     */
    private boolean fromOtherApp;

    /**
     * Uses the support fragment manager, unlike the lock pages, which use the platform one.
     */
    private void addRetrieveFragment() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // A page recreated with its fragment restored keeps that one.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.container, new RetrieveFragment());
        // A plain commit would throw if state were already saved; this runs from onCreate, which
        // is before that point.
        fragmentTransaction.commit();
    }

    /**
     * The show event is reported before any answer. Yes pops the top back-stack entry and reports
     * ok; cancel only reports close.
     */
    private void showExitDialog() {
        new ConfirmDialog.Builder(this)
                .setTitle(getString(R.string.verify_code_exit_prompt_title))
                .setMessage(getString(R.string.verify_code_exit_prompt_msg))
                .setPositiveButton(getString(R.string.verify_code_exit_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentManager supportFragmentManager = getSupportFragmentManager();
                        if (supportFragmentManager.getBackStackEntryCount() > 0) {
                            supportFragmentManager.popBackStack();
                        }
                        StaticsReporter2.getInstance().reportEvent("password", "retrieve_pwd_ok", false);
                    }
                })
                .setNegativeButton(getString(R.string.verify_code_exit_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StaticsReporter2.getInstance().reportEvent("password", "retrieve_pwd_close", false);
                    }
                })
                .create().show();
        StaticsReporter2.getInstance().reportEvent("password", "retrieve_pwd_show", false);
    }

    public static void start(Context context, boolean fromOtherApp) {
        // NEW_TASK lets callers outside an activity start the page.
        Intent intent = new Intent(context, RetrievePwdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_LOCK_FROM_OTHER_APP, fromOtherApp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    protected void initPage() {
        fromOtherApp = getIntent().getBooleanExtra(KEY_LOCK_FROM_OTHER_APP, false);
        setupToolbar(true, getString(R.string.forget_password));
        addRetrieveFragment();
    }


    public boolean isFromOtherApp() {
        return fromOtherApp;
    }

    @Override
    public void onBackPressed() {
        // With entries on the back stack, back asks for confirmation first. With none, the lock
        // that onCreate switched off is switched back on before the page closes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            showExitDialog();
        } else {
            AppLockManager.getInstance().setLockEnabled(true);
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_pwd);
        // The lock stays off from here until back is pressed on an empty back stack.
        AppLockManager.getInstance().setLockEnabled(false);
        initPage();
    }
}
