/*
 * Places a LockPatternView in a centred 300dp square and passes its start and finish callbacks to
 * BaseLockFragment's entry path, supplying the pattern type, the minimum dot count and the pattern
 * messages.
 */
package com.talrobex.dualspaceprox.applock.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.AppLockManager;
import com.talrobex.framework.utils.DensityUtils;

/**
 * Pattern entry on a 3x3 grid; at least 4 dots when creating.
 */
public class LockPatternFragment extends BaseLockFragment implements LockPatternView.OnPatternListener {
    private LockPatternView patternView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        patternView = new LockPatternView(getActivity());
        patternView.setId(R.id.lock_pattern_view);
        patternView.setOnPatternListener(this);
        int size = DensityUtils.dp2px(getActivity(), 300);
        root.addView(patternView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return root;
    }

    @Override
    public void onPatternStart() {
        onInputStarted();
    }

    @Override
    public void onPatternDetected(String pattern) {
        // The pattern string has one character per dot, so its length is the dot count checked
        // against getMinLength; "012" is three dots and is refused when creating.
        onInputComplete(pattern);
    }

    @Override
    protected int getLockType() {
        return AppLockManager.TYPE_PATTERN;
    }

    @Override
    protected int getMinLength() {
        // With nine cells and no cell used twice, a newly created pattern is 4 to 9 dots long.
        return 4;
    }

    @Override
    protected void resetInput() {
        // Clears the drawn dots so the next try starts empty; the view also clears itself on each
        // new touch-down.
        patternView.clearPattern();
    }

    @Override
    protected int getTooShortMessage() {
        return R.string.lock_pattern_too_short;
    }

    @Override
    protected int getMismatchMessage() {
        return R.string.lock_pattern_mismatch;
    }

    @Override
    protected int getWrongMessage() {
        return R.string.lock_verify_wrong_pattern;
    }
}
