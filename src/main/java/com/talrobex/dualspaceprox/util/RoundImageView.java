/*
 * An image view that clips its drawing to a path with curved top corners and square bottom
 * corners. It uses the size recorded in onLayout.
 */
package com.talrobex.dualspaceprox.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * 自定义圆角图片控件。
 */

public class RoundImageView extends androidx.appcompat.widget.AppCompatImageView {
    /**
     * Both are 0 before the first layout, so nothing is clipped until then.
     */
    float viewWidth;
    float viewHeight;

    public RoundImageView(Context context) {
        this(context, null);
        init(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Views 12px or smaller in either dimension are drawn without clipping.
        if (viewWidth > 12 && viewHeight > 12) {
            Path path = new Path();
            // r1 is the top-left radius, r2 top-right, r3 bottom-right and r4 bottom-left, in
            // pixels. A radius of 0 leaves that corner square.
            int r1 = 15;
            int r2 = 15;
            int r3 = 0;
            int r4 = 0;
            path.moveTo(r1, 0);
            path.lineTo(viewWidth - r2, 0);
            // The control point sits on the corner, so each quadTo draws a curve that cuts across
            // the corner.
            path.quadTo(viewWidth, 0, viewWidth, r2);

            path.lineTo(viewWidth, viewHeight - r3);
            path.quadTo(viewWidth, viewHeight, viewWidth - r3, viewHeight);

            path.lineTo(r4, viewHeight);
            path.quadTo(0, viewHeight, 0, viewHeight - r4);

            path.lineTo(0, r1);
            path.quadTo(0, 0, r1, 0);

            // Clipping is set before super.onDraw, so the image is drawn only inside the path.
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();

    }


}
