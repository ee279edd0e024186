package lock;

import com.talrobex.dualspaceprox.ui.activity.lock.AppLockConfig;

/**
 * Settings handed to AppLockManager2.init: the verify/create activity pair and the number of
 * wrong entries after which the verify screen offers to retrieve the password.
 */
public class LockSettings {
    public AppLockConfig lockConfig;
    public int maxRetryCount = 5;
}
