package locksettings;

import com.talrobex.dualspaceprox.applock.AppLockController;
import com.talrobex.dualspaceprox.applock.AppLockManager;

/**
 * Static view of the lock settings kept by AppLockManager (same keys, same file).
 */
public final class PasswordConfig {

    private PasswordConfig() {
    }

    /** 1 pattern, 2 PIN. */
    public static int getPwdType() {
        return AppLockManager.getInstance().getPwdType();
    }

    public static boolean isLockEnabled() {
        return AppLockManager.getInstance().isLockEnabled();
    }

    public static void setLockEnabled(boolean enabled) {
        AppLockManager.getInstance().setLockEnabled(enabled);
    }

    /**
     * The create screen saved a password (the lock fragment stored it, so AppLockManager already
     * knows one exists). The user has just entered it twice, so this session counts as unlocked
     * (the screens that follow are not covered by the verify page).
     */
    public static void setPasswordCreated(boolean created) {
        if (created) {
            AppLockController.getInstance().setUnlocked(true);
        }
    }
}
