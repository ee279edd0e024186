/*
 * Checks that MenuPopup builds five item views and reports each tap to its listener as a
 * MenuItemModel, identified here by its titleId string resource.
 */
package com.talrobex.dualspaceprox.ui.widget;

import static org.junit.Assert.assertEquals;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.dualspace.model.MenuItemModel;
import com.talrobex.framework.utils.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuPopupTest {

    @Test
    public void reportsTheItemTapped() {
        ContextHolder.init(RuntimeEnvironment.getApplication());
        // Built on the application context, with no activity behind it.
        MenuPopup popup = new MenuPopup(RuntimeEnvironment.getApplication());
        final List<Integer> tapped = new ArrayList<>();
        popup.setListener(new MenuPopup.Listener() {
            @Override
            public void onMenuItemClick(MenuItemModel menuItem) {
                tapped.add(menuItem.titleId);
            }

            @Override
            public void onMenuDismissed() {
            }
        });

        assertEquals(5, popup.getChildCount());
        // Child 2 maps to five_star_praise and child 4 to speed_mode, so changing the order of the
        // items breaks these checks.
        popup.getChildAt(2).performClick();
        popup.getChildAt(4).performClick();
        assertEquals(R.string.five_star_praise, (int) tapped.get(0));
        assertEquals(R.string.speed_mode, (int) tapped.get(1));
    }
}
