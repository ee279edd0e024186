package com.talrobex.dualspaceprox.ui.activity.lock;

/**
 * The activity classes the app lock opens: the verify screen and the create screen.
 */
public class AppLockConfig {
    public final Class<?> verifyActivityClass;
    public final Class<?> createActivityClass;

    public AppLockConfig(Class<?> verifyActivityClass, Class<?> createActivityClass) {
        this.verifyActivityClass = verifyActivityClass;
        this.createActivityClass = createActivityClass;
    }
}
