/*
 * Clips an ImageView's drawing to a circle. The path is rebuilt only when the view's size changes,
 * so onDraw just applies the cached path.
 */
package com.dalvator.car.userclient.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image clipped to the largest circle centred in the view (round avatar).
 */
public class CircleImageView extends ImageView {
    private final Path pathCircle = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pathCircle.reset();
        // For a 200x100 view, the circle is centred at (100, 50) with radius 50, touching the top
        // and bottom edges.
        pathCircle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore limit the clip to this image's drawing, leaving the canvas unclipped
        // afterwards.
        canvas.save();
        canvas.clipPath(pathCircle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
