/*
 * Runs the static Logger on Robolectric's captured logcat. With debugging off, a level filter
 * decides which calls print and how each is formatted. With debugging on, a filtered verbose call
 * still prints, with thread info added.
 */
package com.talrobex.framework.utils.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * Logger settings are static and outlive a test, so init and debuggable=true are restored
     * after each one.
     */
    @After
    public void tearDown() {
        Logger.init();
        Logger.setDebuggable(true);
    }

    @Test
    public void levelFilterDropsLowerLevelsAndTheRestReachLogcat() {
        // the configuration the Application uses
        Logger.setDebuggable(false);
        Logger.setTag("superboost");
        Logger.setPrinter(new LogPrinters.LogcatPrinter());
        Logger.init();
        Logger.setFormatter(new LogFormatters.DefaultFormatter());
        Logger.addFilter(new LogFilters.LevelFilter(Logger.Level.ERROR));
        // Clears earlier output so only the four calls below are counted.
        ShadowLog.clear();

        Logger.log("T", "debug");
        Logger.w("T", "warn");
        Logger.error("T", "bad");
        Logger.e("worse");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("superboost");
        // With the ERROR filter, the debug and warn calls are dropped; error and e remain, in call
        // order.
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("[T] bad", logs.get(0).msg);
        // e without a tag is expected to print the bare message, with no [T] prefix.
        assertEquals("worse", logs.get(1).msg);
    }

    @Test
    public void debuggableBypassesFiltersAndAddsThreadInfo() {
        Logger.setTag("dbg");
        Logger.init();
        Logger.addFilter(new LogFilters.LevelFilter(Logger.Level.ERROR));
        Logger.setDebuggable(true);
        Logger.setPrintThreadInfo(true);
        ShadowLog.clear();

        Logger.verbose("T", "v");

        // Turned off before the asserts, since tearDown does not reset it and a failing assert
        // would skip any later line.
        Logger.setPrintThreadInfo(false);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("dbg");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg.startsWith("[T] v {"));
    }
}
