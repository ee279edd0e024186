/*
 * Paints a filled diagonal band across a square of side 2 × radius and writes a short label inside
 * the band. Styled attributes are read once in the constructor, and then the paints are built from
 * them, so that order matters. onSizeChanged sets radius to half the smaller side. onDraw caps
 * cornerSize to radius, builds the band path, then moves the canvas to the centre and rotates it
 * to place the text. The setters update a paint or the text and call invalidate so the next onDraw
 * picks up the change.
 */
package com.talrobex.dualspaceprox.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talrobex.dualspaceprox.R;

public class CornerMarkView extends View {

    /**
     * Sets how far the band reaches along each edge. onDraw lowers it to radius if it is larger,
     * and the capped value is kept in the field.
     */
    private int cornerSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
    private int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
    private int textColor = Color.WHITE;
    private String text = "";
    private int backgroundColor = Color.RED;
    /**
     * A negative value selects the centred text layout in onDraw. Zero or more sets the gap
     * between the text and the band edge.
     */
    private int textMargin = -1;
    /**
     * Stays 0 until onSizeChanged runs.
     */
    private int radius;
    private Path path;
    private Paint paint;
    private TextPaint textPaint;
    /**
     * Counts quarter turns applied to the text. Values 1 and 2 also flip the text in onDraw.
     */
    private int position;

    public CornerMarkView(Context context) {
        this(context, null);
    }

    public CornerMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    private void initPaints() {
        path = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        // With the one-argument constructor, attributeSet is null, so every field keeps its
        // default.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CornerMarkView, 0, 0);
        int count = typedArray.getIndexCount();
        // Attributes that are not set keep their field defaults.
        for (int i = 0; i < count; i++) {
            int index = typedArray.getIndex(i);
            if (index == R.styleable.CornerMarkView_cornerPosition) {
                position = typedArray.getInt(index, 0);
            } else if (index == R.styleable.CornerMarkView_cornerSize) {
                cornerSize = typedArray.getDimensionPixelSize(index, cornerSize);
            } else if (index == R.styleable.CornerMarkView_cornerTextSize) {
                textSize = typedArray.getDimensionPixelSize(index, textSize);
            } else if (index == R.styleable.CornerMarkView_cornerTextColor) {
                textColor = typedArray.getColor(index, textColor);
            } else if (index == R.styleable.CornerMarkView_cornerText) {
                text = typedArray.getString(index);
            } else if (index == R.styleable.CornerMarkView_cornerBgColor) {
                backgroundColor = typedArray.getColor(index, backgroundColor);
            } else if (index == R.styleable.CornerMarkView_cornerMargin) {
                textMargin = typedArray.getDimensionPixelSize(index, textMargin);
            }
        }
        typedArray.recycle();
    }

    /**
     * Only the paint changes. backgroundColor keeps its earlier value.
     */
    public CornerMarkView setCornerColor(int color) {
        paint.setColor(color);
        invalidate();
        return this;
    }

    public CornerMarkView setBackgroundColorRes(int colorId) {
        backgroundColor = getResources().getColor(colorId);
        paint.setColor(backgroundColor);
        invalidate();
        return this;
    }


    public CornerMarkView setTextRes(int stringId) {
        text = getResources().getString(stringId);
        invalidate();
        return this;
    }

    public CornerMarkView setText(String text) {
        this.text = text;
        invalidate();
        return this;
    }

    /**
     * Only the paint changes. The textColor field keeps its earlier value.
     */
    public CornerMarkView setTextColor(int textColor) {
        textPaint.setColor(textColor);
        invalidate();
        return this;
    }

    public CornerMarkView setTextColorRes(int colorId) {
        this.textColor = getResources().getColor(colorId);
        textPaint.setColor(this.textColor);
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(0, 0);
        if (cornerSize > radius) {
            cornerSize = radius;
        }
        // The path runs (0,2r) → (c,2r) → (2r,c) → (2r,0) and back, where r is radius and c is
        // cornerSize. Its two slanted edges are parallel, so the band is c·√2/2 wide. The path is
        // drawn before any rotation, so position does not move it.
        path.reset();
        path.moveTo(0, radius * 2);
        path.lineTo(cornerSize, radius * 2);
        path.lineTo(radius * 2, cornerSize);
        path.lineTo(radius * 2, 0);
        path.close();
        canvas.drawPath(path, paint);

        canvas.translate(radius, radius);
        canvas.rotate(position * 90);
        canvas.rotate(45);
        // This is the band's perpendicular width. For example, with cornerSize 40 px it is 28 px.
        int bandWidth = (int) (Math.sqrt(2) / 2 * cornerSize);
        int textY;
        // ascent is negative, so this gives roughly the glyph height above the baseline less the
        // descent.
        int textHeight = (int) -(textPaint.ascent() + textPaint.descent());
        int textX = (int) -textPaint.measureText(text) / 2;
        if (textMargin >= 0) {
            switch (position) {
                case 1:
                case 2:
                    // ascent is negative, so textMargin − ascent is the margin plus the ascent
                    // height. The baseline is placed that far in from the far band edge, but never
                    // shallower than the centred depth of −(bandWidth − textHeight)/2.
                    if (bandWidth - (textMargin - textPaint.ascent()) < (bandWidth - textHeight) / 2) {
                        textY = -(bandWidth - textHeight) / 2;
                    } else {
                        textY = (int) -(bandWidth - (textMargin - textPaint.ascent()));
                    }
                    break;
                default:
                    // textMargin is held between the descent and (bandWidth − textHeight)/2. The
                    // lower limit is applied first, so a narrow band makes the upper limit win.
                    // The clamped value is stored back into the field.
                    if (textMargin < textPaint.descent()) {
                        textMargin = (int) textPaint.descent();
                    }
                    if (textMargin > (bandWidth - textHeight) / 2) {
                        textMargin = (bandWidth - textHeight) / 2;
                    }
                    textY = -textMargin;
            }
        } else {
            if (cornerSize > radius) {
                cornerSize = radius;
            }
            // The cast runs before the integer halving. For example, with cornerSize 40 and
            // textHeight 14: (int)(−28.28 + 14) = −14, then −14 / 2 = −7.
            textY = (int) (-Math.sqrt(2) / 2 * cornerSize + textHeight) / 2;
        }


        if (position == 1 || position == 2) {
            // For positions 1 and 2, the origin shifts one band width, and scaling by (−1, −1)
            // turns the text 180° so it does not read upside down.
            canvas.translate(0, (float) (-Math.sqrt(2) / 2 * cornerSize));
            canvas.scale(-1, -1);
        }

        canvas.drawText(text, textX, textY, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a 100 × 80 view gives radius 40, so the band is drawn inside an 80 × 80
        // square.
        radius = Math.min(w, h) / 2;
    }

}
