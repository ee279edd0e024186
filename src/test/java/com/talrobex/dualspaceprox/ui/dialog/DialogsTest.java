/*
 * Robolectric tests that open four dialogs on a real Activity, click their views by id and check
 * what reaches the caller. Results land in the calls list in click order, so a single string
 * comparison checks both which callbacks ran and their order.
 */
package com.talrobex.dualspaceprox.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrobex.dualspaceprox.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the dialogs carry for their callers. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Rebuilt by setUp before every test, so no dialog outlives its test's activity.
     */
    private Activity activity;
    /**
     * JUnit makes a new test instance per test method, so this list starts empty in each test.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, which gives the dialogs a
        // live window to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void renameHandsTheTypedNameToTheListener() {
        RenameDialog dialog = new RenameDialog(activity);
        // The initial name is replaced by the typed text below, so the listener must receive what
        // is in the field at click time, not the name given here.
        dialog.setName("Old");
        dialog.setListener(new RenameDialog.Listener() {
            @Override
            public void onConfirm(String name) {
                calls.add("confirm:" + name);
            }

            @Override
            public void onClose() {
                calls.add("close");
            }
        });
        dialog.show();
        ((EditText) dialog.findViewById(R.id.dlg_edit)).setText(" Work chat ");
        // The field holds " Work chat " but the expected value is "Work chat", so the name is
        // trimmed before onConfirm sees it.
        dialog.findViewById(R.id.dlg_positive).performClick();
        // Cancel reports onClose and passes no name.
        dialog.findViewById(R.id.dlg_negative).performClick();
        assertEquals("[confirm:Work chat, close]", calls.toString());
    }

    @Test
    public void confirmButtonsCallTheirListenerAndDismiss() {
        // Records the which code each button passes, so the final string shows which button fired.
        DialogInterface.OnClickListener record = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                calls.add(String.valueOf(which));
            }
        };
        // The set* builder methods end in create(), which does not show the dialog, so show() is
        // needed here; the short-named methods below end in showDialog(), which leaves the dialog
        // already showing.
        ConfirmDialog dialog = new ConfirmDialog.Builder(activity).setTitle("t").setMessage("m")
                .setPositiveButton("yes", record).setNegativeButton("no", record).create();
        dialog.show();
        dialog.findViewById(R.id.dlg_positive).performClick();
        // The button both calls its listener and dismisses the dialog.
        assertFalse(dialog.isShowing());

        ConfirmDialog other = new ConfirmDialog.Builder(activity).title("t").message("m")
                .positiveButton("yes", record).negativeButton("no", record).showDialog();
        assertTrue(other.isShowing());
        other.findViewById(R.id.dlg_negative).performClick();
        assertFalse(other.isShowing());
        // The which codes are the standard DialogInterface BUTTON_POSITIVE and BUTTON_NEGATIVE
        // constants, in click order.
        assertEquals("[" + DialogInterface.BUTTON_POSITIVE + ", " + DialogInterface.BUTTON_NEGATIVE + "]", calls.toString());
    }

    @Test
    public void ratingSubmitTextFollowsTheStars() {
        RatingDialog dialog = new RatingDialog(activity);
        final List<CharSequence> texts = new ArrayList<>();
        // The listener receives the submit view itself, so its text shows the label at the moment
        // of the click.
        dialog.setSubmitListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                texts.add(((TextView) v).getText());
            }
        });
        dialog.show();
        RatingBar bar = dialog.findViewById(R.id.dlg_rating_bar);
        View submit = dialog.findViewById(R.id.dlg_positive);
        // Submit stays disabled until a rating is chosen.
        assertFalse(submit.isEnabled());
        // Five stars gives the plain submit label checked below.
        bar.setRating(5);
        submit.performClick();
        // Two stars changes the label; the test only checks that it differs from the submit
        // string.
        bar.setRating(2);
        submit.performClick();
        String submitText = activity.getString(R.string.submit);
        assertEquals(submitText, texts.get(0).toString());
        assertNotEquals(submitText, texts.get(1).toString());
    }

    @Test
    public void mainMenuOffersInstallOnlyWhenNotInstalled() {
        // Inflated without a parent and handed to the dialog, so the test can look up the install
        // row directly.
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_main_menu_layout, null);
        MainMenuDialog menu = new MainMenuDialog(content, activity);
        // Checking true and then false shows the row comes back, not merely that it starts
        // visible.
        menu.setInstalled(true);
        assertEquals(View.GONE, content.findViewById(R.id.dlg_menu_install).getVisibility());
        menu.setInstalled(false);
        assertEquals(View.VISIBLE, content.findViewById(R.id.dlg_menu_install).getVisibility());
    }
}
