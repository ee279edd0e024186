/*
 * Checks PermissionUtils against maps from permission name to an integer code: whether anything
 * was denied, and whether only the settings page can still grant it. It also checks that the
 * system permission dialog may be requested only after the app's own explanation has been marked
 * shown.
 */
package com.talrobex.dualspaceprox.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    /**
     * Builds a two-entry map under two made-up permission names, so each assertion changes only
     * the two codes.
     */
    private static Map<String, Integer> map(int a, int b) {
        Map<String, Integer> m = new HashMap<>();
        m.put("p.A", a);
        m.put("p.B", b);
        return m;
    }

    @Test
    public void deniedAndSettingsRules() {
        assertFalse(PermissionUtils.hasDenied(map(0, 0)));
        assertFalse(PermissionUtils.shouldOpenSettings(map(0, 0)));
        // a plain denial: denied, but the system dialog can still ask
        assertTrue(PermissionUtils.hasDenied(map(0, -1)));
        assertFalse(PermissionUtils.shouldOpenSettings(map(0, -1)));
        // "don't ask again": only settings can grant it
        assertTrue(PermissionUtils.hasDenied(map(-2, 0)));
        assertTrue(PermissionUtils.shouldOpenSettings(map(-1, -2)));
    }

    @Test
    public void systemDialogOnlyAfterOwnExplanation() {
        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE"};
        // Nothing has marked the explanation shown yet in this run, so the request is refused
        // until the next call records it.
        assertFalse(PermissionUtils.canRequestSystemDialog(perms));
        PermissionUtils.markPermissionDialogShown();
        assertTrue(PermissionUtils.canRequestSystemDialog(perms));
    }
}
