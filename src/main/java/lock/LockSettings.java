package lock;

import com.talrobex.dualspaceprox.ui.activity.lock.AppLockConfig;

/**
 * Settings handed to AppLockManager2.init: the verify/create activity pair.
 */
public class LockSettings {
    public AppLockConfig lockConfig;
}
