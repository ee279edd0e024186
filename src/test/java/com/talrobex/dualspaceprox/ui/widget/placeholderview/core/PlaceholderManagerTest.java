/*
 * Binding a PlaceholderManager to an activity wraps the activity's content view in a
 * PlaceHolderLayout. show adds the placeholder view as a second child, so it sits over the
 * content. hide removes it again and leaves the original content untouched at index 0.
 */
package com.talrobex.dualspaceprox.ui.widget.placeholderview.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ui.widget.placeholderview.builder.PlaceholderBuilder;
import com.talrobex.dualspaceprox.ui.widget.placeholderview.placeholder.SpeedModePlaceholder;
import com.talrobex.dualspaceprox.ui.widget.placeholderview.placeholder.SplashPlaceholder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceholderManagerTest {

    @Test
    public void showsAndHidesOverTheContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView content = new TextView(activity);
        // The content must be set before bind, since bind finds it under android.R.id.content and
        // moves it into the wrapper.
        activity.setContentView(content);

        PlaceholderManager manager = new PlaceholderBuilder().setPlaceholder(SplashPlaceholder.class)
                .build().bind(activity);
        ViewGroup root = activity.findViewById(android.R.id.content);
        // After bind the wrapper is the only child of the content frame, and it holds the original
        // view.
        PlaceHolderLayout layout = (PlaceHolderLayout) root.getChildAt(0);
        assertSame(content, layout.getChildAt(0));
        assertEquals(1, layout.getChildCount());

        manager.show(SplashPlaceholder.class);
        // The placeholder goes in at index 1, after the content, so it is drawn on top.
        assertEquals(2, layout.getChildCount());
        assertNotNull(layout.getChildAt(1).findViewById(R.id.placeholder_text));

        manager.show(SpeedModePlaceholder.class); // not registered: the screen is left bare
        // Showing another class removed the splash view instead of stacking, so the count drops
        // back to one.
        assertEquals(1, layout.getChildCount());

        manager.show(SplashPlaceholder.class);
        manager.hide(SplashPlaceholder.class);
        // hide leaves only the content, at the same index it had before.
        assertEquals(1, layout.getChildCount());
        assertSame(content, layout.getChildAt(0));
    }
}
