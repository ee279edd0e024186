package com.talrobex.dualspaceprox.pkgmgr;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.talrobex.framework.utils.ContextHolder;

import sharedpref.SharedPrefStore;

/**
 * The app's persisted flags (guide and permission flow, home dialogs, rating, contact and
 * security e-mail, launches). A fact written under one name and read under another uses one key:
 * markFirstCloneDone / isAppInitialized, setGuideShown / setGuideAccepted / isGuideAccepted,
 * setCloneLaunched / AppSettings.setCloneAppLaunched, AppSettings.recordCloneLaunch /
 * getLaunchCount.
 */
public final class AccountPrefs {
    static final String FILE = "account_prefs";
    /** The package this build runs as (the applicationId). */
    private static final String HOST_PACKAGE = "com.talrobex.dualspaceprox";
    private static final int DEFAULT_RATING_INTERVAL_DAYS = 7;

    private static final String KEY_APP_INITIALIZED = "app_initialized";
    private static final String KEY_GUIDE_ACCEPTED = "guide_accepted";
    private static final String KEY_FLOW_ACTIVE = "permission_flow_active";
    private static final String KEY_DIALOG_SHOWING = "dialog_showing";
    private static final String KEY_OVERLAY_GUIDE_SHOWN = "overlay_guide_shown";
    private static final String KEY_SHARE_DIALOG_TIME = "share_dialog_time";
    private static final String KEY_UPDATE_DIALOG_TIME = "update_dialog_time";
    private static final String KEY_CLONE_LAUNCHED = "clone_launched";
    static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_RECORD_TIME = "record_time";
    private static final String KEY_CONTACT = "feedback_contact";
    private static final String KEY_RATED = "rated";
    private static final String KEY_RATING_TIME = "rating_shown_time";
    private static final String KEY_SECURITY_EMAIL = "security_email";
    private static final String KEY_ADS_REMOVED = "ads_removed";
    private static final String KEY_AD_REMOVAL_POPUP_SHOWN = "ad_removal_popup_shown";
    private static final String KEY_SHORTCUT_INSERTED = "shortcut_inserted";
    private static final String KEY_SPEED_MODE_CHANGED = "speed_mode_changed";

    private AccountPrefs() {
    }

    // First run and guide

    /** The first clone was made: later starts go straight to the home screen. */
    public static void markFirstCloneDone() {
        SharedPrefStore.setBoolean(KEY_APP_INITIALIZED, true, FILE);
    }

    public static boolean isAppInitialized() {
        return SharedPrefStore.getBoolean(KEY_APP_INITIALIZED, false, FILE);
    }

    public static void setGuideAccepted(boolean accepted) {
        SharedPrefStore.setBoolean(KEY_GUIDE_ACCEPTED, accepted, FILE);
    }

    public static boolean isGuideAccepted() {
        return SharedPrefStore.getBoolean(KEY_GUIDE_ACCEPTED, false, FILE);
    }

    /** The guide's start button was pressed (the same fact as {@link #setGuideAccepted}). */
    public static void setGuideShown(boolean shown) {
        setGuideAccepted(shown);
    }

    /** A permission request was started. */
    public static void setFlowActive(boolean active) {
        SharedPrefStore.setBoolean(KEY_FLOW_ACTIVE, active, FILE);
    }

    /** The guide flow ended: no permission request is pending any more. */
    public static void clearGuideState() {
        setFlowActive(false);
    }

    /** A permission flow was started but the guide was never accepted: it is still due. */
    public static boolean shouldShowGuide() {
        return SharedPrefStore.getBoolean(KEY_FLOW_ACTIVE, false, FILE) && !isGuideAccepted();
    }

    /**
     * True when the app runs as its own package. A repackaged copy (another package name) is not
     * a valid host: the home screen then sends the user to the genuine app.
     */
    public static boolean isHostValid() {
        Context context = ContextHolder.getContext();
        return context != null && TextUtils.equals(context.getPackageName(), HOST_PACKAGE);
    }

    /** The boost service runs in the foreground where background services are limited (API 26+). */
    public static boolean useForegroundService() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // Home screen dialogs

    /** One prompt at a time on the home screen. */
    public static boolean isDialogShowing() {
        return SharedPrefStore.getBoolean(KEY_DIALOG_SHOWING, false, FILE);
    }

    public static void setDialogShowing(boolean showing) {
        SharedPrefStore.setBoolean(KEY_DIALOG_SHOWING, showing, FILE);
    }

    public static boolean isOverlayGuideShown() {
        return SharedPrefStore.getBoolean(KEY_OVERLAY_GUIDE_SHOWN, false, FILE);
    }

    public static void setOverlayGuideShown() {
        SharedPrefStore.setBoolean(KEY_OVERLAY_GUIDE_SHOWN, true, FILE);
    }

    public static void markShareDialogShown() {
        SharedPrefStore.setLong(KEY_SHARE_DIALOG_TIME, System.currentTimeMillis(), FILE);
    }

    public static void markUpdateDialogShown() {
        SharedPrefStore.setLong(KEY_UPDATE_DIALOG_TIME, System.currentTimeMillis(), FILE);
    }

    // Launches

    public static void setCloneLaunched(boolean launched) {
        SharedPrefStore.setBoolean(KEY_CLONE_LAUNCHED, launched, FILE);
    }

    /** Number of clone launches recorded by {@link AppSettings#recordCloneLaunch()}. */
    public static int getLaunchCount() {
        return SharedPrefStore.getInt(KEY_LAUNCH_COUNT, 0, FILE);
    }

    /** Reset to 0 on every app update. */
    public static void setRecordTime(long time) {
        SharedPrefStore.setLong(KEY_RECORD_TIME, time, FILE);
    }

    // Rating

    public static boolean hasRated() {
        return SharedPrefStore.getBoolean(KEY_RATED, false, FILE);
    }

    public static void setRated(boolean rated) {
        SharedPrefStore.setBoolean(KEY_RATED, rated, FILE);
    }

    /** When the rating prompt was last shown (0 = never). */
    public static long getLastRatingTime() {
        return SharedPrefStore.getLong(KEY_RATING_TIME, 0L, FILE);
    }

    public static void markRatingShown() {
        SharedPrefStore.setLong(KEY_RATING_TIME, System.currentTimeMillis(), FILE);
    }

    public static int getRatingIntervalDays() {
        return DEFAULT_RATING_INTERVAL_DAYS;
    }

    // Contact, e-mail, ads, misc

    public static String getContact() {
        return SharedPrefStore.getString(KEY_CONTACT, "", FILE);
    }

    public static void saveContact(String contact) {
        SharedPrefStore.setString(KEY_CONTACT, contact, FILE);
    }

    public static String getSecurityEmail() {
        return SharedPrefStore.getString(KEY_SECURITY_EMAIL, "", FILE);
    }

    public static void setSecurityEmail(String email) {
        SharedPrefStore.setString(KEY_SECURITY_EMAIL, email, FILE);
    }

    public static boolean isAdsRemoved() {
        return SharedPrefStore.getBoolean(KEY_ADS_REMOVED, false, FILE);
    }

    public static void setAdRemovalPopupShown(boolean shown) {
        SharedPrefStore.setBoolean(KEY_AD_REMOVAL_POPUP_SHOWN, shown, FILE);
    }

    public static void markShortcutInserted() {
        SharedPrefStore.setBoolean(KEY_SHORTCUT_INSERTED, true, FILE);
    }

    public static void markSpeedModeChanged(boolean changed) {
        SharedPrefStore.setBoolean(KEY_SPEED_MODE_CHANGED, changed, FILE);
    }
}
