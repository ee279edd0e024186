/*
 * Draws a drawable badge stretched to the view's bounds, with a white number string centred on
 * top. init loads the drawable and the paint once from resources. onMeasure sizes the view from
 * the platform's suggested minimum and the parent's spec. setNum replaces the string and triggers
 * a redraw.
 */
package com.talrobex.dualspaceprox.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talrobex.dualspaceprox.R;

public class CornerNumView extends View {
    private String num = "1";
    private Drawable background;
    private Paint paint;
    private Rect textBounds;

    public CornerNumView(Context context) {
        this(context, null);
    }

    public CornerNumView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerNumView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Resolves one axis. UNSPECIFIED keeps the default, EXACTLY takes the spec size, and AT_MOST
     * takes the smaller of the two. For example, a default of 24 under AT_MOST 100 gives 24, while
     * EXACTLY 48 gives 48.
     */
    private static int measureDimension(int defaultSize, int spec) {
        int result = defaultSize;
        int specMode = View.MeasureSpec.getMode(spec);
        int specSize = View.MeasureSpec.getSize(spec);
        switch (specMode) {
            case View.MeasureSpec.UNSPECIFIED:
                result = defaultSize;
                break;
            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case View.MeasureSpec.AT_MOST:
                result = Math.min(defaultSize, specSize);
                break;
        }
        return result;
    }

    private void init(Context context) {
        background = ContextCompat.getDrawable(context, R.drawable.ic_corner_mark);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.corner_num_view_text_size));
        textBounds = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        background.setBounds(0, 0, getWidth(), getHeight());
        background.draw(canvas);

        // Until setNum runs, num is "1", as setNum shows for an empty value.
        paint.getTextBounds(num, 0, num.length(), textBounds);

        // Horizontal centring uses the measured glyph bounds of the actual string.
        int textWidth = textBounds.width();

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Vertical centring uses font metrics rather than glyph bounds, so every digit sits on the
        // same baseline.
        float textHeight =  (fontMetrics.bottom - fontMetrics.top);

        // For example, with a height of 40, a top of −20 and a bottom of 5, textHeight is 25 and
        // the baseline is 40 − 7.5 − 5 = 27.5. The text box then spans 7.5 to 32.5, which is
        // centred.
        float textBaseLine = getHeight() - (getHeight() - textHeight) / 2f - fontMetrics.bottom;
        canvas.drawText(num, getWidth() / 2f - textWidth / 2f, textBaseLine, paint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getSuggestedMinimumWidth/Height come from the view's minimum size and its View
        // background, not from the badge drawable held in the field.
        setMeasuredDimension(measureDimension(getSuggestedMinimumWidth(), widthMeasureSpec), measureDimension(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    public void setNum(String num) {
        // A null or empty value falls back to "1".
        if (TextUtils.isEmpty(num)) {
            num = "1";
        }
        this.num = num;
        invalidate();
    }
}
