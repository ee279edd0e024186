package com.talrobex.dualspaceprox.applock;

import android.text.TextUtils;

import sharedpref.SharedPrefStore;

/**
 * The app lock's one store (SharedPreferences file {@link #PREF_FILE}): pattern, PIN, lock type
 * (1 pattern, 2 PIN), lock on/off, fingerprint and the setup option flag; plus the
 * verify-in-progress flag, which lives only as long as the process. PasswordConfig,
 * AppLockController and AppLockManager2 read and write through here.
 */
public class AppLockManager {
    public static final int TYPE_PATTERN = 1;
    public static final int TYPE_PIN = 2;

    private static final String PREF_FILE = "app_lock";
    private static final String KEY_PATTERN = "lock_pattern";
    private static final String KEY_PIN = "lock_pin";
    private static final String KEY_PWD_TYPE = "lock_pwd_type";
    private static final String KEY_LOCK_ENABLED = "lock_enabled";
    private static final String KEY_FINGERPRINT = "lock_fingerprint";
    private static final String KEY_OPTION = "lock_option";

    private static volatile AppLockManager instance;

    private volatile boolean verifying;

    public static AppLockManager getInstance() {
        if (instance == null) {
            synchronized (AppLockManager.class) {
                if (instance == null) {
                    instance = new AppLockManager();
                }
            }
        }
        return instance;
    }

    public String getPattern() {
        return SharedPrefStore.getString(KEY_PATTERN, "", PREF_FILE);
    }

    public void setPattern(String pattern) {
        SharedPrefStore.setString(KEY_PATTERN, pattern, PREF_FILE);
    }

    public String getPin() {
        return SharedPrefStore.getString(KEY_PIN, "", PREF_FILE);
    }

    public void setPin(String pin) {
        SharedPrefStore.setString(KEY_PIN, pin, PREF_FILE);
    }

    /** The stored secret of the given type, or "" if none. */
    public String getSecret(int type) {
        return type == TYPE_PIN ? getPin() : type == TYPE_PATTERN ? getPattern() : "";
    }

    /** True when input is the stored, non-empty secret of that type. */
    public boolean checkSecret(int type, String input) {
        String secret = getSecret(type);
        return !TextUtils.isEmpty(secret) && secret.equals(input);
    }

    /** A password of the current type exists (the lock fragment stores it only once set up). */
    public boolean hasPassword() {
        return !TextUtils.isEmpty(getSecret(getPwdType()));
    }

    public int getPwdType() {
        return SharedPrefStore.getInt(KEY_PWD_TYPE, TYPE_PATTERN, PREF_FILE);
    }

    public void setPwdType(int type) {
        SharedPrefStore.setInt(KEY_PWD_TYPE, type, PREF_FILE);
    }

    /** The create screen's name for {@link #setPwdType}. */
    public void savePasswordType(int type) {
        setPwdType(type);
    }

    /** On by default: a password, once created, locks the app until the user turns it off. */
    public boolean isLockEnabled() {
        return SharedPrefStore.getBoolean(KEY_LOCK_ENABLED, true, PREF_FILE);
    }

    public void setLockEnabled(boolean enabled) {
        SharedPrefStore.setBoolean(KEY_LOCK_ENABLED, enabled, PREF_FILE);
    }

    public boolean isFingerprintEnabled() {
        return SharedPrefStore.getBoolean(KEY_FINGERPRINT, false, PREF_FILE);
    }

    public void setFingerprintEnabled(boolean enabled) {
        SharedPrefStore.setBoolean(KEY_FINGERPRINT, enabled, PREF_FILE);
    }

    /** Set off by the create screen once a first or reset password is saved. */
    public void setOptionEnabled(boolean enabled) {
        SharedPrefStore.setBoolean(KEY_OPTION, enabled, PREF_FILE);
    }

    /** A verify screen is open; the foreground check does not open another. */
    public boolean isVerifying() {
        return verifying;
    }

    public void setVerifying(boolean verifying) {
        this.verifying = verifying;
    }
}
