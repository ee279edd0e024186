/*
 * LaunchHintHelper shows a hint dialog once per package and records that package, and
 * LaunchGuideDialog reads the same record. The dialog's OK button reaches Callback.onConfirm and
 * its cancel button reaches onDismiss.
 */
package com.talrobex.dualspaceprox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.talrobex.dualspaceprox.R;
import com.talrobex.framework.utils.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchHintHelperTest {

    @Test
    public void shownOncePerPackageAndConfirmGoesOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextHolder.init(activity.getApplication());
        final List<String> events = new ArrayList<>();
        LaunchHintHelper helper = new LaunchHintHelper();
        // The helper is set up with the activity before anything is shown.
        helper.setup(activity, "com.a", null);
        helper.setCallback(new LaunchHintHelper.Callback() {
            @Override
            public void onConfirm() {
                events.add("confirm");
            }

            @Override
            public void onDismiss() {
                events.add("dismiss");
            }
        });

        assertTrue(LaunchHintHelper.shouldShowHint("com.a"));
        helper.show("com.a", null);
        // The shortcut path's guide shares the record.
        assertFalse(LaunchGuideDialog.shouldShow("com.a"));
        assertTrue(LaunchHintHelper.shouldShowHint("com.b"));

        // Robolectric's ShadowDialog returns the dialog shown most recently.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.launch_hint_ok).performClick();
        helper.show("com.b", null);
        ShadowDialog.getLatestDialog().findViewById(R.id.launch_hint_cancel).performClick();
        // Idles the main looper before counting, so callbacks posted there have run.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Each click gives exactly one event: OK gives confirm and cancel gives dismiss.
        assertEquals(2, events.size());
        assertEquals("confirm", events.get(0));
        assertEquals("dismiss", events.get(1));
    }
}
