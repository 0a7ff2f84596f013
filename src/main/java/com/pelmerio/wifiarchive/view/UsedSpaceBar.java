/*
 * Custom View that draws a storage usage bar: a white background, a left-aligned fill whose width
 * is the used share of totalSize, and a gray border on top. The setters only store values, so a
 * change appears on the next redraw.
 */
package com.pelmerio.wifiarchive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class UsedSpaceBar extends View {

    public static final int FILL_COLOR_1 = 0xFF43BFDF; // 67,191,223
    public static final int FILL_COLOR_2 = 0xFFDF434A; // 223,67,74
    public static final int STROKE_COLOR = 0xFFA4A4A4; // 164,164,164

    private long freeSpace;
    private long totalSize;
    private Paint paint;

    public UsedSpaceBar(Context context) {
        super(context);

        this.freeSpace = 0;
        this.totalSize = 0;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public UsedSpaceBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.freeSpace = 0;
        this.totalSize = 0;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bar width.
        int w = getWidth();

        // The bar height.
        int h = getHeight();

        // Paint style.
        paint.setStyle(Paint.Style.FILL);

        // Background white.
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, w, h, paint);

        // Skips the fill when totalSize is zero or negative, which also avoids dividing by zero.
        if (totalSize > 0) {

            // Paint style.
            paint.setStyle(Paint.Style.FILL);

            // The used space percentage.
            float percentage = (float) (totalSize - freeSpace) / totalSize;

            // The bar color: used space < 90% ? color1 : color2
            paint.setColor(percentage < 0.90 ? FILL_COLOR_1 : FILL_COLOR_2);
            canvas.drawRect(0, 0, w * percentage, h, paint);
        }

        // Paint style.
        paint.setStyle(Paint.Style.STROKE);

        // Border color.
        paint.setColor(STROKE_COLOR);
        canvas.drawRect(0, 0, w, h, paint);
    }
}
