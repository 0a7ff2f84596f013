/*
 * Draws a button's text with an outline by painting it twice: first as a stroke in strokeColor,
 * then normally on top. The outline color and width come from the StrokedTextView XML attributes
 * or from the setters. A width of zero or less draws only the plain text.
 */
package com.pelmerio.globallib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.pelmerio.globallib.R;

@SuppressLint("AppCompatCustomView")
public class StrokedTextView extends Button {
    private int strokeColor = Color.WHITE;
    /**
     * Outline width in pixels once the constructor has run.
     */
    private float strokeWidth = 0f;

    public StrokedTextView(final Context context) {
        this(context, null);
    }

    public StrokedTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokedTextView(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokedTextView);
            strokeColor = a.getColor(R.styleable.StrokedTextView_strokeColor, strokeColor);
            strokeWidth = a.getFloat(R.styleable.StrokedTextView_strokeWidth, strokeWidth);
            a.recycle();
        }
        // The XML value is taken as dp and converted to pixels. For example, 2 at a display
        // density of 2.0 becomes 4 px.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, this.getResources().getDisplayMetrics());
    }

    public void setStrokeColor(final int strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * Takes pixels; no dp conversion is done here.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (strokeWidth > 0f) {
            Paint paint = this.getPaint();
            ColorStateList contentColor = this.getTextColors();

            // The stroke pass changes the view's own paint and text color, so both are restored
            // afterwards. Otherwise the second pass would also be drawn as an outline.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            this.setTextColor(strokeColor);
            super.onDraw(canvas);

            this.setTextColor(contentColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0f);
        }
        // The fill pass is drawn over the stroke, so only the outer half of the outline stays
        // visible around the letters.
        super.onDraw(canvas);
    }
}
