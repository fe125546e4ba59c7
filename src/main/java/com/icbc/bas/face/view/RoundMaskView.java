/*
 * Draws a dimmed overlay with a clear circular hole in the middle, a tip line above the circle and
 * a countdown line below it. The setters store the strings and arrow flags and call invalidate, so
 * the next onDraw repaints from these fields.
 */
package com.icbc.bas.face.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * @description: 圆形取景遮罩：圆外半透明，圆上方为提示文字(可带左/右转头箭头)，圆下方为倒计时</br>
 */
public class RoundMaskView extends View {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private String mTipsMessage = "";
    private String mTimeout = "";
    private boolean mLeftArrow;
    private boolean mRightArrow;

    public RoundMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black at alpha 160 of 255, so the camera preview stays visible through the dimmed area.
        mMaskPaint.setColor(Color.argb(160, 0, 0, 0));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTipsMessage(String message) {
        setTipsMessage(message, false, false);
    }

    /**
     * @param leftArrow  提示文字左侧加箭头(向左转头)
     * @param rightArrow 提示文字右侧加箭头(向右转头)
     */
    public void setTipsMessage(String message, boolean leftArrow, boolean rightArrow) {
        // Null becomes an empty string, so onDraw always has text to draw.
        this.mTipsMessage = message == null ? "" : message;
        this.mLeftArrow = leftArrow;
        this.mRightArrow = rightArrow;
        invalidate();
    }

    public void setTimeout(String timeout) {
        this.mTimeout = timeout == null ? "" : timeout;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For a 1080x1920 view, the circle is centred at (540, 960) with radius 432.
        float radius = Math.min(getWidth(), getHeight()) * 0.4f;
        mPath.reset();
        // With EVEN_ODD, the circle inside the rectangle counts as outside the shape, which leaves
        // a transparent hole.
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.drawPath(mPath, mMaskPaint);
        String tips = (mLeftArrow ? "← " : "") + mTipsMessage + (mRightArrow ? " →" : "");
        // The tip baseline sits one text height above the top of the circle. The countdown
        // baseline sits two text heights below the bottom, so its glyphs clear the circle.
        canvas.drawText(tips, cx, cy - radius - mTextPaint.getTextSize(), mTextPaint);
        canvas.drawText(mTimeout, cx, cy + radius + 2 * mTextPaint.getTextSize(), mTextPaint);
    }
}
