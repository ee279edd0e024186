/*
 * Lets the user turn speed mode for the virtual engine on and off with a switch. A tap on the
 * content row opens a confirmation dialog when the switch is off, and turns the mode off directly
 * when it is on. applyMode stores the new state in VirtualAppManager, applies it through
 * VirtualCore and records that the setting changed. Two runnables, one setting the mode and one
 * showing a placeholder 50 ms later, run through ThreadUtils; onDestroy removes both.
 */
package com.talrobex.dualspaceprox.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.gyf.immersionbar.ImmersionBar;
import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.base.BaseActivity;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.ui.dialog.SpeedModeDialog;
import com.talrobex.dualspaceprox.ui.widget.placeholderview.builder.PlaceholderBuilder;
import com.talrobex.dualspaceprox.ui.widget.placeholderview.core.PlaceholderManager;
import com.talrobex.dualspaceprox.ui.widget.placeholderview.placeholder.SpeedModePlaceholder;
import com.talrobex.dualspaceprox.util.ToastUtil;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.dualspaceprox.va.VirtualAppManager;
import com.talrobex.framework.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class SpeedModeActivity extends BaseActivity {

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SpeedModeActivity.class);
        activity.startActivity(intent);
    }

    private PlaceholderManager placeholderManager;

    private ToggleButton modeSwitch;
    private SpeedModeDialog dialog;
    /**
     * Copy of the switch state, read from the switch on each content-row tap and inverted when the
     * dialog is confirmed. applyMode stores whatever value it holds.
     */
    private boolean enabled;

    /**
     * Sized for the two package names that onCreate adds.
     */
    private final List<String> whitelist = new ArrayList<>(2);

    /**
     * The stored flag records "off", so it is negated to give the on state.
     */
    private boolean isSpeedModeOn() {
        return !VirtualAppManager.getInstance().isSpeedModeOff();
    }

    private void initViews() {
        findViewById(R.id.toolbar_nav_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        modeSwitch = findViewById(R.id.speed_mode_switch);
        // The initial state is set before the listener is attached, so opening the screen fires no
        // statistics event and no toast.
        modeSwitch.setChecked(isSpeedModeOn());
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked calls from the content row and the dialog also fire this listener, so
                // every change, not only a direct toggle, reports an event and shows a toast.
                StaticsReporter2.getInstance().report("SPEED_MODE", isChecked ? "click_on" : "click_off", false);
                ToastUtil.showToast(getString(isChecked ? R.string.speed_mode_dialog_title_disable : R.string.speed_mode_dialog_title_has_disable));
            }
        });
        findViewById(R.id.ll_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: switch on, so enabled is true and the else branch clears it, unchecks
                // the switch and applies off. Switch off, so enabled is false and the dialog asks
                // for confirmation.
                enabled = modeSwitch.isChecked();
                if (!enabled) {
                    showEnableDialog();
                } else {
                    enabled = false;
                    modeSwitch.setChecked(false);
                    applyMode();
                }
            }
        });

        // Bound to this activity. stopEnabling hides it and checkRunnable shows it.
        placeholderManager = new PlaceholderBuilder().setPlaceholder(SpeedModePlaceholder.class).build().bind(this);
    }

    private void stopEnabling() {
        if (placeholderManager != null) {
            placeholderManager.hide(SpeedModePlaceholder.class);
        }
        // Cancelling the pending enable means a delayed turn-on cannot overwrite the off state
        // that was just chosen.
        ThreadUtils.cancelDelayed(enableRunnable);
    }

    private void applyMode() {
        // Turning off also hides the placeholder and cancels pending work; both ways store the
        // switch's state and have the engine apply it.
        if (!enabled) {
            stopEnabling();
        }
        VirtualAppManager.getInstance().setSpeedMode(enabled);
        VirtualCore.get().applySpeedMode();
        AccountPrefs.markSpeedModeChanged(true);
    }

    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs after a delay, so it skips work once the activity has been destroyed.
            if (isActivityDestroyed()) {
                return;
            }

            if (placeholderManager != null) {
                placeholderManager.show(SpeedModePlaceholder.class);
            }
        }
    };

    private Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
            VirtualAppManager.getInstance().setSpeedMode(true);
            VirtualCore.get().applySpeedMode();
            // The placeholder appears 50 ms after the mode is applied, and onDestroy removes this
            // callback if the screen closes first.
            ThreadUtils.postDelayed(checkRunnable, 50);
        }
    };

    @Override
    protected void onAfterCreate() {
        ImmersionBar.with(this).statusBarDarkFont(true).statusBarColor(R.color.white)
                .navigationBarColor(R.color.white).navigationBarDarkIcon(true).fitsSystemWindows(true)
                .titleBar(findViewById(R.id.nav_bar)).init();
    }


    @Override
    public void onBackPressed() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_mode);

        initViews();
        whitelist.add("com.google.android.gms");
        whitelist.add("com.google.android.gsf");
    }


    private void showEnableDialog() {
        // The dialog and its listeners are built once and reused; only the content is refreshed on
        // each call.
        if (dialog == null) {
            dialog = new SpeedModeDialog(this);
            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens only when enabled is false, so confirming always turns it
                    // on. The switch, the stored mode and the engine are updated together.
                    enabled = !enabled;
                    modeSwitch.setChecked(enabled);
                    applyMode();
                    dialog.dismiss();

                    StaticsReporter2.getInstance().report("speed_mode_enable_dlg", "enable", false);
                }
            });

            dialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    StaticsReporter2.getInstance().report("speed_mode_enable_dlg", "cancel", false);
                }
            });
        }

        dialog.setContent(enabled, getString(R.string.app_name));
        // A second call while the dialog is already visible just refreshes it and reports no extra
        // "show" event.
        if (!dialog.isShowing()) {
            dialog.show();
            StaticsReporter2.getInstance().report("speed_mode_enable_dlg", "show", false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // clean resources
        ThreadUtils.removeCallbacks(checkRunnable);
        ThreadUtils.removeCallbacks(enableRunnable);
    }
}
