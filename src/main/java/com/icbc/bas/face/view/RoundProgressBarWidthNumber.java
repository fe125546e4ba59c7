/*
 * Draws a faint full ring, an arc over it for the reached fraction starting at the top, and the
 * raw progress number centred inside. Colours, stroke widths and text size come from setters, each
 * of which calls invalidate so the change shows on the next draw.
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
 * @description: 带数字的环形倒计时：底环为未到达部分，上层弧为已到达部分，中间为当前进度数字</br>
 */
public class RoundProgressBarWidthNumber extends View {

    private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mMax = 100;
    private int mProgress;

    public RoundProgressBarWidthNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        mReachedPaint.setStyle(Paint.Style.STROKE);
        mUnReachedPaint.setStyle(Paint.Style.STROKE);
        // Alpha 80 of 255 makes the unreached ring a faded version of its colour.
        mUnReachedPaint.setAlpha(80);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.BLACK);
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setReachedBarColor(int color) {
        mReachedPaint.setColor(color);
        invalidate();
    }

    /**
     * 未到达部分以同色的淡色画出
     */
    public void setUnReachedBarColor(int color) {
        mUnReachedPaint.setColor(color);
        // setColor replaces the alpha as well, so the fade is applied again after it.
        mUnReachedPaint.setAlpha(80);
        invalidate();
    }

    public void setUnReachedProgressBarHeight(int height) {
        mUnReachedPaint.setStrokeWidth(height);
        invalidate();
    }

    public void setReachedProgressBarHeight(int height) {
        mReachedPaint.setStrokeWidth(height);
        invalidate();
    }

    public void setCircleTextSize(int size) {
        mTextPaint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
        invalidate();
    }

    public void setMax(int max) {
        this.mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the thicker stroke so that neither ring is clipped at the edges.
        float inset = Math.max(mReachedPaint.getStrokeWidth(), mUnReachedPaint.getStrokeWidth()) / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mOval, 0, 360, false, mUnReachedPaint);
        if (mMax > 0) {
            // Progress is clamped to 0..max for the arc; for example, max 30 with progress 10
            // sweeps 120 degrees. The number drawn below still shows the unclamped value.
            canvas.drawArc(mOval, -90, 360f * Math.min(mMax, Math.max(0, mProgress)) / mMax, false, mReachedPaint);
        }
        // Subtracting half of descent plus ascent moves the baseline so the glyphs are centred
        // vertically on the view's middle.
        canvas.drawText(String.valueOf(mProgress), getWidth() / 2f,
                getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
