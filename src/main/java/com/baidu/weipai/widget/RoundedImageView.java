package com.baidu.weipai.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.baidu.weipai.R;

/**
 * An ImageView whose picture (and, with round_background, its background) is clipped to a
 * rounded rectangle or an oval, with an optional border along the edge.
 */
public class RoundedImageView extends ImageView {
    private float cornerRadius;
    private float borderWidth;
    private int borderColor;
    private boolean roundBackground;
    private boolean oval;
    private final Path shape = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        cornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, 0);
        borderWidth = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
        borderColor = a.getColor(R.styleable.RoundedImageView_border_color, Color.BLACK);
        roundBackground = a.getBoolean(R.styleable.RoundedImageView_round_background, false);
        oval = a.getBoolean(R.styleable.RoundedImageView_is_oval, false);
        a.recycle();
        borderPaint.setStyle(Paint.Style.STROKE);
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
    public void draw(Canvas canvas) {
        int saved = canvas.save();
        if (roundBackground) {
            canvas.clipPath(shape());
        }
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.save();
        canvas.clipPath(shape());
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            canvas.drawPath(shape, borderPaint);
        }
    }

    private Path shape() {
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        shape.reset();
        if (oval) {
            shape.addOval(bounds, Path.Direction.CW);
        } else {
            shape.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        return shape;
    }
}
