package com.talrobex.dualspaceprox.pkgmgr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrobex.framework.utils.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountPrefsTest {

    @Test
    public void flagsWrittenUnderOneNameAreReadUnderTheOther() {
        ContextHolder.init(RuntimeEnvironment.getApplication());
        assertFalse(AccountPrefs.isAppInitialized());
        AccountPrefs.markFirstCloneDone();
        assertTrue(AccountPrefs.isAppInitialized());

        assertFalse(AccountPrefs.isGuideAccepted());
        AccountPrefs.setGuideShown(true);
        assertTrue(AccountPrefs.isGuideAccepted());
    }
}
