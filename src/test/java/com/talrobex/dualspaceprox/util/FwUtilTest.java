/*
 * Checks how AppEnv classifies a process from its name against the package name, and which strings
 * EmailValidator accepts.
 */
package com.talrobex.dualspaceprox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FwUtilTest {

    private static final String PKG = "com.talrobex.dualspaceprox";

    @Test
    public void processKinds() {
        AppEnv.init(RuntimeEnvironment.getApplication());
        // With only the application given, the process counts as main.
        assertTrue(AppEnv.isMainProcess());

        // setup takes the package name and then the process name; a process name equal to the
        // package name is the main process.
        AppEnv.setup(PKG, PKG);
        assertTrue(AppEnv.isMainProcess());
        assertFalse(AppEnv.isServiceProcess() || AppEnv.isVirtualProcess());

        AppEnv.setup(PKG, PKG + ":service");
        assertTrue(AppEnv.isServiceProcess());
        assertFalse(AppEnv.isMainProcess() || AppEnv.isVirtualProcess());

        // A ":p3" suffix marks a virtual process, and its boost parameter is the full process
        // name, here "com.talrobex.dualspaceprox:p3".
        AppEnv.setup(PKG, PKG + ":p3");
        assertTrue(AppEnv.isVirtualProcess());
        assertFalse(AppEnv.isMainProcess() || AppEnv.isServiceProcess());
        assertEquals(PKG + ":p3", AppEnv.getBoostParam());

        AppEnv.setup(PKG, PKG + ":push");
        // ":push" is neither virtual nor main; the test does not check whether it counts as a
        // service.
        assertFalse(AppEnv.isVirtualProcess() || AppEnv.isMainProcess());

        // an unknown name counts as main and still gives the service a wake source
        AppEnv.setup(PKG, null);
        assertTrue(AppEnv.isMainProcess());
        assertEquals(PKG, AppEnv.getBoostParam());
    }

    @Test
    public void emailSyntax() {
        EmailValidator v = new EmailValidator();
        assertTrue(v.isValid("a.b+c@mail.example.com"));
        // This shows that a domain without a dot is rejected, as are a space, an empty local part,
        // and null, which returns false rather than throwing.
        assertFalse(v.isValid("a@b"));
        assertFalse(v.isValid("a b@c.com"));
        assertFalse(v.isValid("@c.com"));
        assertFalse(v.isValid(null));
    }
}
