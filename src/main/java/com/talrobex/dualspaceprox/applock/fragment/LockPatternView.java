/*
 * Turns touches near dot centres into selected cells and draws lines between them, plus a trailing
 * segment to the finger while drawing. The selected array and pattern string are changed together
 * in add and emptied together in clearPattern. onTouchEvent calls hit on down and move and reports
 * the string on up. Geometry is recomputed from the current size on every use, so the grid stays a
 * centred square.
 */
package com.talrobex.dualspaceprox.applock.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talrobex.dualspaceprox.R;

import java.util.Arrays;

/**
 * A 3x3 dot grid drawn by touch. Cells are numbered 0..8 row by row; a finished pattern is
 * reported as those numbers in drawing order (e.g. "0125"). Crossing the middle of a straight
 * line between two dots also takes the dot in between, as on the system lock screen.
 */
public class LockPatternView extends View {

    /** Drawing started / finished with the given pattern. */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternDetected(String pattern);
    }

    /**
     * selected[i] is true once cell i is in the pattern; it stops the cell being taken twice and
     * sets its drawn colour and size.
     */
    private final boolean[] selected = new boolean[9];
    private final StringBuilder pattern = new StringBuilder();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int idleColor;
    private final int activeColor;
    private OnPatternListener listener;
    private boolean drawing;
    private float fingerX;
    private float fingerY;

    public LockPatternView(Context context) {
        super(context);
        idleColor = ContextCompat.getColor(context, R.color.lock_dot_idle);
        activeColor = ContextCompat.getColor(context, R.color.lock_dot_active);
        linePaint.setColor(activeColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        pattern.setLength(0);
        Arrays.fill(selected, false);
        drawing = false;
        invalidate();
    }

    private float cellSize() {
        // One cell is a third of the shorter side, so the 3x3 grid fits as a square in either
        // orientation.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int cell) {
        // The grid is centred by half the leftover width; for width 400 and height 300, a cell is
        // 100, the offset 50, and cell 4 sits at x = 50 + 1.5 * 100 = 200.
        return (getWidth() - cellSize() * 3) / 2 + (cell % 3 + 0.5f) * cellSize();
    }

    private float centerY(int cell) {
        return (getHeight() - cellSize() * 3) / 2 + (cell / 3 + 0.5f) * cellSize();
    }

    /** Adds the cell under (x, y) if the touch is near its dot and it is not taken yet. */
    private void hit(float x, float y) {
        // A touch counts within 0.35 of a cell from a dot's centre, so neighbouring hit zones
        // leave a gap between them.
        float radius = cellSize() * 0.35f;
        for (int cell = 0; cell < 9; cell++) {
            if (!selected[cell] && Math.hypot(x - centerX(cell), y - centerY(cell)) <= radius) {
                if (pattern.length() > 0) {
                    int last = pattern.charAt(pattern.length() - 1) - '0';
                    int middle = (last + cell) / 2;
                    // Even row and column sums mean the two cells are two apart on a row, column
                    // or diagonal with one cell exactly between: 0 and 8 give rows 0+2 and columns
                    // 0+2, so the middle is (0+8)/2 = 4; 0 and 1 have an odd column sum and add
                    // nothing.
                    boolean straight = (last % 3 + cell % 3) % 2 == 0 && (last / 3 + cell / 3) % 2 == 0;
                    // A middle dot that is already taken is not added again, so the line simply
                    // passes over it.
                    if (straight && !selected[middle]) {
                        add(middle);
                    }
                }
                add(cell);
                return;
            }
        }
    }

    private void add(int cell) {
        selected[cell] = true;
        pattern.append(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Historical samples are replayed first and in order, so a fast swipe still picks
                // up each dot it crossed between two events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    hit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // A touch that hit no dot reports nothing; a reported pattern stays drawn until
                // clearPattern or the next touch-down.
                if (pattern.length() > 0 && listener != null) {
                    listener.onPatternDetected(pattern.toString());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
            // Other actions, such as extra pointers, return here without moving the finger point
            // or redrawing.
            default:
                return true;
        }
        // The finger position is the far end of the trailing line drawn in onDraw.
        fingerX = event.getX();
        fingerY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        // Stroke width follows the cell size and is set on each draw, so it tracks any resize.
        linePaint.setStrokeWidth(cell * 0.06f);
        for (int i = 1; i < pattern.length(); i++) {
            int from = pattern.charAt(i - 1) - '0';
            int to = pattern.charAt(i) - '0';
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
        }
        // The trailing segment is drawn only while the finger is down; after ACTION_UP only the
        // fixed lines remain.
        if (drawing && pattern.length() > 0) {
            int last = pattern.charAt(pattern.length() - 1) - '0';
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            dotPaint.setColor(selected[i] ? activeColor : idleColor);
            // Dots are drawn after the lines so they sit on top; a selected dot has radius 0.12 of
            // a cell against 0.08 for the others.
            canvas.drawCircle(centerX(i), centerY(i), cell * (selected[i] ? 0.12f : 0.08f), dotPaint);
        }
    }
}
