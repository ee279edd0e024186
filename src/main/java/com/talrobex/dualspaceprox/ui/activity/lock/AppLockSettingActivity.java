/*
 * Builds the app-lock settings screen: an on/off switcher with a covering layer view, and a list
 * of rows for password type, change password, retrieve password, and a fingerprint switch when the
 * device supports it. initViews builds the rows before it creates the adapter over them. Clicks
 * are routed by each row's numeric id, not by its list position. Settings are read from and
 * written to PasswordConfig and AppLockManager, and changes to a row's value or checked flag are
 * followed by notifyDataSetChanged so the list redraws. Password setup runs as a separate activity
 * started for a result, and onActivityResult then refreshes the type row.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.AppLockController;
import com.talrobex.dualspaceprox.applock.AppLockManager;
import com.talrobex.dualspaceprox.applock.adapter.SettingsAdapter;
import com.talrobex.dualspaceprox.applock.fingerprint.FingerprintHelper;
import com.talrobex.dualspaceprox.ui.dialog.ChoiceDialog;
import com.talrobex.dualspaceprox.ui.dialog.ConfirmDialog;
import com.talrobex.dualspaceprox.ui.widget.ItemSettingSwitcher;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter;

import locksettings.PasswordConfig;
import locksettings.PwdTypeOption;
import locksettings.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class AppLockSettingActivity extends AppLockBaseActivity implements AdapterView.OnItemClickListener,
        ItemSettingSwitcher.OnSwitchListener {
    /**
     * Request code for the password-setup screen; onActivityResult acts only on results carrying
     * this code.
     */
    private static final int REQUEST_SET_PWD = 1001;
    /**
     * Request code passed when starting the change-password flow; onActivityResult does nothing
     * for it.
     */
    private static final int REQUEST_CHANGE_PWD = 1002;
    private ListView listView;
    /**
     * Rows built by initSettingItems. The adapter is given this same list, so edits to these items
     * show once notifyDataSetChanged runs.
     */
    List<SettingItem> settingItems;
    SettingsAdapter settingsAdapter;
    private ConfirmDialog noFingerprintDialog;
    /**
     * Maps a password type constant to its display label; a type with no entry makes
     * getPwdTypeName return null.
     */
    private SparseArray<String> pwdTypeNames;
    private ItemSettingSwitcher enableSwitcher;
    /**
     * Layer shown while the lock is off and hidden while it is on; see updateEnableState.
     */
    private View layerView;
    private ConfirmDialog turnOffDialog;

    /**
     * Uses REQUEST_SET_PWD so the setup result comes back to onActivityResult.
     */
    private void startSetPassword(int pwdType) {
        AppLockController.getInstance().startSetupPassword(this, pwdType, REQUEST_SET_PWD);
    }

    /**
     * The labels are filled before the rows are built because the first row's value is looked up
     * in pwdTypeNames; building the rows first would leave that value null.
     */
    private void initPwdTypeNames() {
        pwdTypeNames = new SparseArray<>(2);
        pwdTypeNames.put(AppLockManager.TYPE_PATTERN, getString(R.string.item_pwd_type_pattern));
        pwdTypeNames.put(AppLockManager.TYPE_PIN, getString(R.string.item_pwd_type_number));
        initSettingItems();
    }

    private void initEnableSwitch() {
        enableSwitcher = findViewById(R.id.layout_enable);
        enableSwitcher.setOnSwitchListener(this);
        enableSwitcher.setSwitchAuto(false);
        // The stored flag sets the starting state through updateEnableState, which also sets the
        // title and the layer, so layerView must already be found.
        boolean isLockEnabled = PasswordConfig.isLockEnabled();
        updateEnableState(isLockEnabled);
    }

    private void showPwdTypeDialog(ChoiceDialog.ChoiceListener listener) {
        new ChoiceDialog.Builder(this).setTitle(getString(R.string.choose_a_type)).setItems(buildPwdTypeOptions()).setListener(listener).create().show();
    }

    /**
     * Shown when the chosen type has no saved password. TYPE_PATTERN gets the pattern title and
     * message, and any other type gets the PIN strings. The positive button starts setup for that
     * type; the negative button's handler is empty.
     */
    private void showNoPasswordDialog(final int pwdType) {
        String title = getString(AppLockManager.TYPE_PATTERN == pwdType ? R.string.no_pattern_password : R.string.no_pin_password);
        String message = getString(AppLockManager.TYPE_PATTERN == pwdType ? R.string.switch_pattern_no_pwd : R.string.switch_pin_no_pwd);
        new ConfirmDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(getString(R.string.setup_pwd), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startSetPassword(pwdType);
            }
        }).setNegativeButton(getString(R.string.cancel_pwd), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start this screen.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AppLockSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void saveLockEnabled(boolean enabled) {
        PasswordConfig.setLockEnabled(enabled);
    }

    /**
     * The picked type is applied only if a password of that type is already saved; otherwise the
     * setup offer is shown and the row keeps its old value. For example, picking PIN with no PIN
     * saved opens the no-PIN dialog and leaves the current type in place.
     */
    private void showPwdTypeChooser(final SettingItem item, final int position) {
        showPwdTypeDialog(new ChoiceDialog.ChoiceListener() {
            public void onChoose(View widget, PwdTypeOption option) {
                int pwdType = option.type;
                String pwd = getSavedPwd(pwdType);
                if (TextUtils.isEmpty(pwd)) {
                    showNoPasswordDialog(pwdType);
                } else {
                    applyPwdType(position, item, option);
                    // The event is chosen from the stored type read back after applyPwdType, not
                    // from the option object.
                    if (PasswordConfig.getPwdType() == AppLockManager.TYPE_PATTERN) {
                        StaticsReporter.getInstance().reportEvent("password", "password_type_pattern_done", false);
                    } else {
                        StaticsReporter.getInstance().reportEvent("password", "password_type_pin_done", false);
                    }
                }
            }
        });
    }

    /**
     * Keeps the title, checked state and layer in step: true hides the layer, false shows it over
     * the list. It does not save anything; callers pair it with saveLockEnabled where storage
     * should change.
     */
    private void updateEnableState(boolean enabled) {
        enableSwitcher.setTitle(getString(enabled ? R.string.app_lock_is_on : R.string.app_lock_is_closed));
        enableSwitcher.setChecked(enabled);
        layerView.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Finds the row with id 1 and re-reads its label from the stored type. The caller must notify
     * the adapter afterwards.
     */
    private void refreshPwdTypeItem() {
        for (SettingItem item : settingItems) {
            if (item.id == 1) {
                item.value = getPwdTypeName(PasswordConfig.getPwdType());
                break;
            }
        }
    }

    /**
     * Saves the type through AppLockManager and shows the option's name on the row; position is
     * not used.
     */
    public void applyPwdType(int position, SettingItem item, PwdTypeOption option) {
        AppLockManager.getInstance().setPwdType(option.type);
        item.value = option.name;
        settingsAdapter.notifyDataSetChanged();
    }

    public String getPwdTypeName(int type) {
        return pwdTypeNames.get(type);
    }

    /**
     * Returns null for a type that is neither pattern nor PIN, which the chooser's isEmpty check
     * treats the same as no saved password.
     */
    public String getSavedPwd(int pwdType) {
        if (pwdType == AppLockManager.TYPE_PATTERN) {
            return AppLockManager.getInstance().getPattern();
        } else if (pwdType == AppLockManager.TYPE_PIN) {
            return AppLockManager.getInstance().getPin();
        }
        return null;
    }

    /**
     * Returns the two choices in order, pattern then PIN, with selected set on the one that
     * matches the stored type. If the stored type is neither, no choice is marked.
     */
    public List<PwdTypeOption> buildPwdTypeOptions() {
        List<PwdTypeOption> options = new ArrayList<>();

        PwdTypeOption pwdTypeOption = new PwdTypeOption();
        pwdTypeOption.name = getString(R.string.item_pwd_type_pattern);
        pwdTypeOption.type = AppLockManager.TYPE_PATTERN;
        pwdTypeOption.selected = PasswordConfig.getPwdType() == pwdTypeOption.type;
        options.add(pwdTypeOption);

        pwdTypeOption = new PwdTypeOption();
        pwdTypeOption.name = getString(R.string.item_pwd_type_number);
        pwdTypeOption.type = AppLockManager.TYPE_PIN;
        pwdTypeOption.selected = PasswordConfig.getPwdType() == pwdTypeOption.type;
        options.add(pwdTypeOption);

        return options;
    }

    protected void initViews() {
        setupToolbar(true, getString(R.string.settings));
        listView = findViewById(R.id.listView);
        layerView = findViewById(R.id.view_layer);

        // Order matters here. initPwdTypeNames also builds settingItems, which the adapter needs,
        // and initEnableSwitch needs layerView.
        initPwdTypeNames();
        initEnableSwitch();

        settingsAdapter = new SettingsAdapter(settingItems);
        listView.setAdapter(settingsAdapter);
        // Row clicks go to onItemClick, which dispatches on each row's id.
        listView.setOnItemClickListener(this);
    }

    /**
     * Each row gets a fixed id that onItemClick and refreshPwdTypeItem rely on: 1 password type, 2
     * change password, 3 retrieve password, 4 fingerprint. The fingerprint row is added only when
     * the helper reports support, so the list has three or four rows.
     */
    public void initSettingItems() {
        settingItems = new ArrayList<>(5);
        SettingItem item = new SettingItem();
        item.title = getString(R.string.item_pwd_type);
        item.type = SettingsAdapter.TYPE_VALUE;
        item.value = getPwdTypeName(PasswordConfig.getPwdType());
        item.id = 1;
        settingItems.add(item);

        item = new SettingItem();
        item.title = getString(R.string.item_pwd_change);
        item.type = 2;
        item.id = 2;
        settingItems.add(item);

        item = new SettingItem();
        item.title = getString(R.string.item_pwd_retrieve);
        item.type = 2;
        item.id = 3;
        settingItems.add(item);

        // 初始化是否有指纹功能
        if (FingerprintHelper.getInstance().isSupported()) {
            item = new SettingItem();
            item.title = getResources().getString(R.string.use_fingerprint);
            item.type = SettingsAdapter.TYPE_SWITCH;
            item.id = 4;
            // Checked only when fingerprint unlock is on and a fingerprint is enrolled.
            item.checked = AppLockManager.getInstance().isFingerprintEnabled() && FingerprintHelper.getInstance().isEnrolled();
            settingItems.add(item);
        }
    }

    /**
     * Built once and reused. Back and outside touches cannot close it, so one of the two buttons
     * must decide. Continue only puts the switcher back on and leaves storage unchanged. Turn off
     * reports the event, updates the view and saves false.
     */
    public void showTurnOffDialog() {
        if (turnOffDialog == null) {
            turnOffDialog = new ConfirmDialog.Builder(this).setTitle(getString(R.string.turn_off_app_lock_title)).
                    setMessage(getString(R.string.turn_off_app_lock_desc)).setPositiveButton(getString(R.string.continue_use), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    updateEnableState(true);
                }
            }).setNegativeButton(getString(R.string.turn_off_app_lock), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    StaticsReporter.getInstance().reportEvent("password", "password_lock_off", false);
                    updateEnableState(false);
                    saveLockEnabled(false);
                }
            }).create();

            turnOffDialog.setCancelable(false);
            turnOffDialog.setCanceledOnTouchOutside(false);
        }

        turnOffDialog.show();
    }

    /**
     * Built once and reused. The positive button opens the system settings screen so the user can
     * enroll a fingerprint there.
     */
    public void showNoFingerprintDialog() {
        if (noFingerprintDialog == null) {
            noFingerprintDialog = new ConfirmDialog.Builder(this).setTitle(getString(R.string.no_fingerprints_registered)).
                    setMessage(getString(R.string.please_enroll_fingerprint_to_system)).setPositiveButton(getString(R.string.open), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                    noFingerprintDialog.dismiss();
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
        }

        noFingerprintDialog.show();
    }

    /**
     * With no enrolled fingerprint, shows the enroll dialog and returns without touching the row.
     * If a fingerprint is enrolled but isReady is false, the checked flag stays as it is and the
     * list is only redrawn. Otherwise the flag flips, is saved to AppLockManager, and an on or off
     * event is reported.
     */
    public void toggleFingerprint(int position, SettingItem item) {
        if (!FingerprintHelper.getInstance().isEnrolled()) {
            showNoFingerprintDialog();
            return;
        }

        if (FingerprintHelper.getInstance().isReady()) {
            item.checked = !item.checked;
            AppLockManager.getInstance().setFingerprintEnabled(item.checked);
            if (item.checked) {
                StaticsReporter.getInstance().reportEvent("password", "fingerprint_on", false);
            } else {
                StaticsReporter.getInstance().reportEvent("password", "fingerprint_off", false);
            }
        }

        settingsAdapter.notifyDataSetChanged();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 stands for an unknown type. It stays 0 when data is null or lacks the extra, and then
        // neither the row refresh nor an event happens.
        int pwdType = 0;
        if (REQUEST_SET_PWD == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if (data != null) {
                    pwdType = data.getIntExtra(BaseLockCreateActivity.KEY_LOCK_PWD_TYPE, 0);
                }

                if (pwdType != 0) {
                    refreshPwdTypeItem();
                    settingsAdapter.notifyDataSetChanged();
                }

                if (AppLockManager.TYPE_PATTERN == pwdType) {
                    StaticsReporter.getInstance().reportEvent("password", "password_type_pattern_done", false);
                } else if (AppLockManager.TYPE_PIN == pwdType) {
                    StaticsReporter.getInstance().reportEvent("password", "password_type_pin_done", false);
                }
            }
        }
        // REQUEST_CHANGE_PWD: the create screen has already shown its saved toast.
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_setting);
        initViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Positions past the end of the list are ignored. Rows are then handled by id, so a
        // missing fingerprint row does not shift the other cases. An id with no case does nothing.
        if (position >= settingItems.size()) return;

        SettingItem item = settingItems.get(position);
        switch (item.id) {
            case 2:
                AppLockController.getInstance().startChangePassword(this, REQUEST_CHANGE_PWD);
                StaticsReporter.getInstance().reportEvent("password", "change_password", false);
                break;
            case 3:
                SetupEmailActivity.start(this, false);
                StaticsReporter.getInstance().reportEvent("password", "setting_mail", false);
                break;
            case 4:
                toggleFingerprint(position, item);
                break;
            case 1:
                // This event records the type in effect before the user chooses a new one.
                if (PasswordConfig.getPwdType() == AppLockManager.TYPE_PATTERN) {
                    StaticsReporter.getInstance().reportEventWithValue("password", "password_type", "pattern", false);
                } else {
                    StaticsReporter.getInstance().reportEventWithValue("password", "password_type", "pin", false);
                }
                showPwdTypeChooser(item, position);
                break;
        }
    }

    @Override
    public void onSwitch(ItemSettingSwitcher buttonView, boolean isChecked) {
        if (isChecked) {
            StaticsReporter.getInstance().reportEvent("password", "password_lock_open", false);
            updateEnableState(true);
            saveLockEnabled(true);
        } else {
            showTurnOffDialog();
        }
    }
}
