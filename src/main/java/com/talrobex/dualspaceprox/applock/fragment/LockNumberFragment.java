/*
 * Builds a PIN pad in code and feeds typed digits into BaseLockFragment's entry path: the first
 * digit calls onInputStarted, and reaching four digits calls onInputComplete with the digit
 * string, after which the base class may call resetInput. A row of circles shows typed and
 * remaining places. Create and verify use the same pad; only the type, minimum and messages given
 * below are PIN-specific.
 */
package com.talrobex.dualspaceprox.applock.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.AppLockManager;
import com.talrobex.framework.utils.DensityUtils;

/**
 * A 4-digit PIN pad: digits 0-9 and delete; the PIN is taken as soon as the 4th digit is typed.
 */
public class LockNumberFragment extends BaseLockFragment implements View.OnClickListener {
    public static final int PIN_LENGTH = 4;
    /** Tag of the delete key; digit keys are tagged with their digit. */
    static final String TAG_DELETE = "delete";

    private final StringBuilder input = new StringBuilder();
    private TextView dotsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        dotsView = new TextView(getActivity());
        dotsView.setId(R.id.lock_pin_dots);
        dotsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        dotsView.setTextColor(ContextCompat.getColor(getActivity(), R.color.lock_text));
        root.addView(dotsView);
        // Twelve slots are laid out three to a row; the null slot becomes an empty View, so 0 sits
        // in the middle column under 8.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", null, "0", TAG_DELETE};
        int size = DensityUtils.dp2px(getActivity(), 80);
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            // A new row starts at every third slot (i = 0, 3, 6, 9), giving four rows; row is set
            // at i = 0 before it is first used.
            if (i % 3 == 0) {
                row = new LinearLayout(getActivity());
                root.addView(row);
            }
            View key;
            if (keys[i] == null) {
                key = new View(getActivity());
            } else {
                Button button = new Button(getActivity());
                button.setText(TAG_DELETE.equals(keys[i]) ? getString(R.string.lock_pin_delete) : keys[i]);
                // The tag holds the digit or the delete marker, and onClick reads it back, so the
                // tag, not the label, decides what a press does.
                button.setTag(keys[i]);
                button.setOnClickListener(this);
                key = button;
            }
            row.addView(key, new LinearLayout.LayoutParams(size, size));
        }
        showDots();
        return root;
    }

    @Override
    public void onClick(View v) {
        String key = (String) v.getTag();
        // Delete on an empty entry does nothing, and digits are added only while fewer than four
        // are typed.
        if (TAG_DELETE.equals(key)) {
            if (input.length() > 0) {
                input.setLength(input.length() - 1);
            }
        } else if (input.length() < PIN_LENGTH) {
            if (input.length() == 0) {
                onInputStarted();
            }
            input.append(key);
        }
        showDots();
        // Checked after every press, so a PIN typed to three digits, then deleted and retyped, is
        // taken once the fourth digit lands.
        if (input.length() == PIN_LENGTH) {
            onInputComplete(input.toString());
        }
    }

    private void showDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < PIN_LENGTH; i++) {
            // For example, with "12" typed the row shows two filled circles, then two empty ones.
            dots.append(i < input.length() ? '\u25CF' : '\u25CB');
        }
        dotsView.setText(dots);
    }

    @Override
    protected int getLockType() {
        return AppLockManager.TYPE_PIN;
    }

    @Override
    protected int getMinLength() {
        // The minimum equals the fixed length, and entry completes only at four digits, so the
        // too-short prompt is not reached from this pad.
        return PIN_LENGTH;
    }

    @Override
    protected void resetInput() {
        // Called by the base class after a finished entry; empties the digits and redraws all
        // places as empty.
        input.setLength(0);
        showDots();
    }

    @Override
    protected int getTooShortMessage() {
        return R.string.enter_a_new_number_pwd;
    }

    @Override
    protected int getMismatchMessage() {
        return R.string.lock_pin_mismatch;
    }

    @Override
    protected int getWrongMessage() {
        return R.string.lock_verify_wrong_pin;
    }
}
