/*
 * Draws a pie slice of the circle_drawable image as a progress indicator. The drawable is turned
 * into a bitmap once and painted through a BitmapShader. onSizeChanged scales the shader and the
 * oval to fit the image, centered, into the view. onDraw fills a wedge that starts at 12 o'clock
 * and sweeps clockwise by mAngle degrees. setPercentage converts a 0–100 value to degrees and
 * requests a redraw, and the slice starts as a full circle.
 */
package com.dalvator.car.userclient.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.utils.MathUtils;

public class SectorProgressBar extends View {
    /** the bitmap used to draw circle progress */
    private Bitmap mBitmap;

    /** the paint of circle */
    private Paint mPaint;

    /** the oval for sector */
    private RectF mOval;

    /** the sweep angle of the sector */
    private float mAngle = 360;

    /** the text painter */
    private Paint mTextPaint;

    /**
     * constructor
     *
     * @param context
     */
    public SectorProgressBar(Context context) {
        super(context);

        Drawable drawable = getResources().getDrawable(R.drawable.circle_drawable);
        mBitmap = MathUtils.drawableToBitmap(drawable);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOval = new RectF();

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(48);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(0xffffaa00);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * constructor
     *
     * @param context
     * @param attr
     */
    public SectorProgressBar(Context context, AttributeSet attr) {
        super(context, attr);

        Drawable drawable = getResources().getDrawable(R.drawable.circle_drawable);
        mBitmap = MathUtils.drawableToBitmap(drawable);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOval = new RectF();

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(48);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // the matrix
        Matrix m = new Matrix();

        RectF src = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        RectF dst = new RectF(0, 0, w, h);

        // CENTER scales uniformly and centers. A 100x100 bitmap in a 300x200 view scales by min(3,
        // 2) = 2 to 200x200, offset 50 px from the left.
        m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        // create the shader
        Shader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The local matrix puts the shader's image exactly where the oval lands, so the wedge
        // shows the matching part of the picture.
        shader.setLocalMatrix(m);
        mPaint.setShader(shader);
        // Maps the bitmap bounds rather than the view bounds. In the 300x200 example the oval
        // becomes (50, 0, 250, 200).
        m.mapRect(mOval, src);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw the sector shape
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        canvas.drawColor(getResources().getColor(android.R.color.transparent));
        // -90 degrees is the top of the oval, and positive sweeps run clockwise. useCenter true
        // closes the arc through the center, making a wedge.
        canvas.drawArc(mOval, -90, mAngle, true, mPaint);
    }

    /**
     * set the progress percentage
     *
     * @param percentage
     */
    public void setPercentage(float percentage) {
        // The value is not clamped: 25 gives 90 degrees and 100 gives 360. A sweep of 360 or more
        // draws the full oval, and a negative one sweeps counterclockwise.
        mAngle = percentage * 360 / 100;
        invalidate();
    }
}
