/*
 * Tests how AdIntervalChecker spaces popups, using times stored in AdPrefs. Also checks that the
 * AdPrefs close counter climbs to its threshold and then resets to zero.
 */
package com.talrobex.dualspaceprox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.talrobex.dualspaceprox.payinapp.AdPrefs;
import com.talrobex.framework.utils.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Popup spacing and the close count that unlocks the remove-ads popup. */
@RunWith(RobolectricTestRunner.class)
public class AdIntervalCheckerTest {

    @Before
    public void setUp() {
        ContextHolder.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void popupWaitsForInterval() {
        AdIntervalChecker checker = AdIntervalChecker.getInstance();
        // On fresh preferences there is no earlier popup, so a popup is allowed.
        assertTrue(checker.check());
        long now = System.currentTimeMillis();
        AdPrefs.setLastPopupTime(now);
        assertFalse(checker.check());
        // One millisecond past the interval allows a popup again, while a popup time of now blocks
        // it.
        AdPrefs.setLastPopupTime(now - AdIntervalChecker.POPUP_INTERVAL_MS - 1);
        assertTrue(checker.check());
        // The home VIP popup needs billing ready, then its own interval.
        AdPrefs.setVipDialogTime(0);
        // It is false before idle() and true after it, so readiness arrives through work on the
        // main looper.
        assertFalse(checker.shouldShowVipDialog());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checker.shouldShowVipDialog());
        // A VIP time of now blocks the dialog again, so its interval counts from the stored time.
        AdPrefs.setVipDialogTime(now);
        assertFalse(checker.shouldShowVipDialog());
    }

    @Test
    public void closeCountReachesThresholdAndResets() {
        int threshold = AdPrefs.getCloseThreshold();
        // For each of the threshold increments the count is still below the threshold, and after
        // the last one it equals the threshold exactly.
        for (int i = 0; i < threshold; i++) {
            assertTrue(AdPrefs.getCloseCount() < threshold);
            AdPrefs.incrementCloseCount();
        }
        assertEquals(threshold, AdPrefs.getCloseCount());
        AdPrefs.resetCloseCount();
        assertEquals(0, AdPrefs.getCloseCount());
    }
}
