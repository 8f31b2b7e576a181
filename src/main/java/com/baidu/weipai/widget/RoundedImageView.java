/*
 * Each draw builds a clip path from the view's current size, either an oval or a rectangle with
 * cornerRadius corners, and ImageView paints inside it. The two setters only store a value and
 * invalidate.
 */
package com.baidu.weipai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to a rounded rectangle or an oval.
 */
public class RoundedImageView extends ImageView {
    /**
     * Zero until set, which gives square corners.
     */
    private float cornerRadius;
    private boolean oval;
    private final Path shape = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        shape.reset();
        if (oval) {
            shape.addOval(bounds, Path.Direction.CW);
        } else {
            shape.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        // Restoring to this save count removes the clip again, so drawing after the image is not
        // clipped.
        int saved = canvas.save();
        canvas.clipPath(shape);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
