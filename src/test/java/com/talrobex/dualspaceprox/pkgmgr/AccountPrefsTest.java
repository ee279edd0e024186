/*
 * Checks that AccountPrefs flags written by one method are read by a differently named one.
 * Marking the first clone done makes the app count as initialized, and marking the guide shown
 * makes it count as accepted.
 */
package com.talrobex.dualspaceprox.pkgmgr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountPrefsTest {

    @Test
    public void flagsWrittenUnderOneNameAreReadUnderTheOther() {
        assertFalse(AccountPrefs.isAppInitialized());
        AccountPrefs.markFirstCloneDone();
        assertTrue(AccountPrefs.isAppInitialized());

        assertFalse(AccountPrefs.isGuideAccepted());
        AccountPrefs.setGuideShown(true);
        assertTrue(AccountPrefs.isGuideAccepted());
    }
}
