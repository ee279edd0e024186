/*
 * Shows the settings screen, whose clickable rows all send their taps through the single onClick
 * switch. onCreate wires the rows and decides whether the upgrade red dot and the subscription row
 * are visible, using the stored update state and the VIP/subscription state. It then creates the
 * UpdateManager that the upgrade row needs later. Opening the upgrade dialog shows a shadow
 * overlay through its show listener and hides it again through its dismiss listener. A back press
 * closes that dialog first, and each row reports its own "MENU" statistics event.
 */
package com.talrobex.dualspaceprox.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.application.SuperBoostApplication;
import com.talrobex.dualspaceprox.base.BaseActivity;
import com.talrobex.dualspaceprox.feedback.FeedbackActivity;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.ui.dialog.UpgradeDialog;
import com.talrobex.dualspaceprox.updatemgr.UpdateHelper;
import com.talrobex.dualspaceprox.updatemgr.UpdateInfo;
import com.talrobex.dualspaceprox.updatemgr.UpdateManager;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The caller's request code is passed straight to startActivityForResult, so the caller can
     * match the return in its own result callback.
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SettingActivity.class), requestCode);
    }

    private LinearLayout subscriptionLayout;
    private ImageView redDotUpgrade;
    /**
     * Null until the upgrade row opens a dialog. It can also stay null if showUpgradeDialog
     * returns null, which is why every use checks it first.
     */
    private UpgradeDialog upgradeDialog;
    /**
     * Shown only while the upgrade dialog is visible. Its click listener reaches the default case
     * of onClick, so a tap on it does nothing further.
     */
    private View shadowView;
    private UpdateManager updateManager;

    @Override
    protected void onAfterCreate() {
        // White status and navigation bars with dark icons, and titleBar pads the nav bar so it
        // sits below the status bar.
        ImmersionBar.with(this).statusBarDarkFont(true).statusBarColor(R.color.white)
                .navigationBarColor(R.color.white).navigationBarDarkIcon(true).fitsSystemWindows(true)
                .titleBar(findViewById(R.id.nav_bar)).init();
    }

    @Override
    public void onBackPressed() {
        // The toolbar back button also calls this method, so neither back path leaves the screen
        // while the upgrade dialog is up; the first press only closes the dialog.
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.dismissDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.toolbar_nav_button).setOnClickListener(this);
        findViewById(R.id.feedback_ll).setOnClickListener(this);
        findViewById(R.id.upgrade_ll).setOnClickListener(this);
        findViewById(R.id.privacy_ll).setOnClickListener(this);
        subscriptionLayout = findViewById(R.id.subscription_ll);
        subscriptionLayout.setOnClickListener(this);
        findViewById(R.id.term_server_ll).setOnClickListener(this);
        redDotUpgrade = findViewById(R.id.red_dot_upgrade);

        shadowView = findViewById(R.id.shadow);
        shadowView.setOnClickListener(this);

        UpdateInfo info = UpdateHelper.getLatestInfo();
        // The dot needs both an available update and a dot that was not dismissed before. Opening
        // the upgrade dialog stores the dismissed flag, so the dot stays hidden on later visits
        // even while the update is still pending.
        if (UpdateHelper.isUpdateAvailable(info, true) && !UpdateHelper.isRedDotDismissed()) {
            redDotUpgrade.setVisibility(View.VISIBLE);
        } else {
            redDotUpgrade.setVisibility(View.GONE);
        }

        // The row is visible only when the user is both VIP and subscribed. For example, a VIP
        // user who is not subscribed makes the first condition true, so the row is hidden.
        if (!VipManager.getInstance().isVip() || !VipManager.getInstance().isSubscribed()) {
            subscriptionLayout.setVisibility(View.GONE);
        } else {
            subscriptionLayout.setVisibility(View.VISIBLE);
        }

        // Created last in onCreate, and the upgrade branch of onClick uses it without a null
        // check, so it must be created before any row can be tapped.
        updateManager = UpdateManager.create(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_nav_button:
                onBackPressed();
                break;
            case R.id.feedback_ll:
                StaticsReporter2.getInstance().report("MENU", "click_feedback", false);
                startActivity(FeedbackActivity.createStartIntent());
                break;
            case R.id.upgrade_ll:
                // The "setting_click" report, the dialog and clearing the red dot happen only when
                // an update exists. The "click_upgrade" event below is reported in both branches.
                if (updateManager.hasUpdate()) {
                    updateManager.reportClick("setting_click");
                    UpdateInfo info = UpdateHelper.getLatestInfo();
                    upgradeDialog = updateManager.showUpgradeDialog(info, true, new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            shadowView.setVisibility(View.VISIBLE);
                        }
                    });
                    // The dismiss listener is attached only to a non-null dialog; when there is no
                    // dialog the shadow was never shown, so nothing needs hiding.
                    if (upgradeDialog != null) {
                        upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                shadowView.setVisibility(View.GONE);
                            }
                        });
                    }
                    // Stored before the dialog is closed, so the dot stays off even if the user
                    // leaves without upgrading.
                    UpdateHelper.setRedDotDismissed(true);
                    redDotUpgrade.setVisibility(View.GONE);
                } else {
                    // With no update there is only a short toast, and the red dot and the stored
                    // flag are left as they are.
                    Toast.makeText(SuperBoostApplication.getAppContext(), getString(R.string.label_no_need_update), Toast.LENGTH_SHORT).show();
                }
                StaticsReporter2.getInstance().report("MENU", "click_upgrade", false);
                break;
            case R.id.privacy_ll:
                StaticsReporter2.getInstance().report("MENU", "click_privacy_policy", false);
                startActivity(WebActivity.newIntent("https://www.app.example/cms/guoji/html/privilege.html", getResources().getString(R.string.privacy_policy)));
                break;
            case R.id.subscription_ll:
                StaticsReporter2.getInstance().report("MENU", "manage_subscription_page_show", false);
                startActivity(SubscriptionActivity.createIntent());
                break;
            case R.id.term_server_ll:
                StaticsReporter2.getInstance().report("MENU", "click_term_of_server", false);
                startActivity(WebActivity.newIntent("https://www.app.example/cms/guoji/html/terms-of-service.html", getResources().getString(R.string.term_of_server)));
                break;
            default:
                break;
        }
    }
}
