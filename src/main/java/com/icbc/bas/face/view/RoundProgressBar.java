/*
 * Draws a single arc from the top of the view whose sweep is progress over max, signed so that
 * negative progress runs counter-clockwise.
 */
package com.icbc.bas.face.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * @description: 环形结果进度条，进度为负时逆时针画弧</br>
 */
public class RoundProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mMax = 100;
    private int mProgress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(Color.GREEN);
    }

    public void setArcColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setMax(int max) {
        this.mMax = max;
        invalidate();
    }

    public int getMax() {
        return mMax;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke width is inset on each side so the stroke is not clipped at the view
        // edge.
        float inset = mPaint.getStrokeWidth() / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (mMax > 0) {
            // Progress is clamped to -max..max; with max 100, a progress of -25 sweeps -90 degrees
            // and 150 sweeps a full circle. A max of zero or below draws nothing, which avoids
            // dividing by zero.
            canvas.drawArc(mOval, -90, 360f * Math.max(-mMax, Math.min(mMax, mProgress)) / mMax, false, mPaint);
        }
    }
}
