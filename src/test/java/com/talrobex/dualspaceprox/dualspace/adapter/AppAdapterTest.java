/*
 * Checks how AppAdapter turns a list of clones into grid tiles: the add tile is kept last, null
 * entries are dropped, moves and removals leave the add tile in place, and getView returns
 * LauncherItemView tiles that mark the add tile and hide the one being dragged.
 */
package com.talrobex.dualspaceprox.dualspace.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.ui.widget.LauncherItemView;
import com.talrobex.framework.utils.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppAdapterTest {
    private AppAdapter adapter;
    private AppItemModel a;
    private AppItemModel b;
    private AppItemModel c;
    private List<AppItemModel> source;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        adapter = new AppAdapter(app);
        a = clone("com.a");
        b = clone("com.b");
        c = clone("com.c");
        // The add tile sits third and a null entry last in the source, so the asserts show that
        // the adapter reorders and filters what it is given.
        AppItemModel plus = new AppItemModel();
        plus.isAddSymbol = true;
        source = new ArrayList<>(Arrays.asList(a, b, plus, c, null));
        adapter.setApps(source);
    }

    private static AppItemModel clone(String pkg) {
        AppItemModel m = new AppItemModel();
        m.pkgName = pkg;
        m.appName = pkg;
        return m;
    }

    private List<AppItemModel> shown() {
        List<AppItemModel> list = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            list.add(adapter.getItem(i));
        }
        return list;
    }

    @Test
    public void plusTileIsLastAndNeverMoves() {
        assertEquals(4, adapter.getCount());
        assertTrue(adapter.getItem(3).isAddSymbol);

        // swapItems moves rather than swaps: from [a, b, c, +], moving 0 to 2 takes a out and
        // reinserts it, giving [b, c, a, +].
        adapter.swapItems(0, 2);
        assertEquals(Arrays.asList(b, c, a), shown().subList(0, 3));
        // Moves and removals that name position 3, the add tile, leave both the order and the add
        // tile unchanged.
        adapter.swapItems(1, 3);
        adapter.swapItems(3, 0);
        adapter.removeItem(3);
        assertEquals(Arrays.asList(b, c, a), shown().subList(0, 3));
        assertTrue(adapter.getItem(3).isAddSymbol);
        // The move works on the adapter's own copy.
        assertSame(a, source.get(0));

        // Removing position 0 drops b, and the add tile follows the last clone down to index 2.
        adapter.removeItem(0);
        assertEquals(Arrays.asList(c, a), shown().subList(0, 2));
        assertTrue(adapter.getItem(2).isAddSymbol);
    }

    @Test
    public void viewsAreLauncherItemViewsAndHideTheDraggedOne() {
        View first = adapter.getView(0, null, null);
        View plus = adapter.getView(3, null, null);
        assertTrue(first instanceof LauncherItemView);
        assertSame(a, ((LauncherItemView) first).getModel());
        assertEquals(Boolean.TRUE, plus.getTag(R.id.plus_sign_tag));
        assertEquals(Boolean.FALSE, first.getTag(R.id.plus_sign_tag));

        // Passing the same view back as convertView shows that visibility is set again on every
        // bind, not only on new views.
        adapter.setDraggingPosition(1);
        assertEquals(View.INVISIBLE, adapter.getView(1, first, null).getVisibility());
        adapter.setDraggingPosition(AdapterView.INVALID_POSITION);
        assertEquals(View.VISIBLE, adapter.getView(1, first, null).getVisibility());

        // A tile drawn before its data is bound draws its badge with the default number.
        View unbound = new LauncherItemView(RuntimeEnvironment.getApplication());
        // measure(0, 0) passes an unspecified size so the view sizes itself; the test passes as
        // long as drawing does not throw.
        unbound.measure(0, 0);
        unbound.layout(0, 0, unbound.getMeasuredWidth(), unbound.getMeasuredHeight());
        unbound.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }
}
