// Stand-in for AVLoadingIndicatorView (com.wang.avi): a view that shows and hides, drawn as three
// still grey dots.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private static final int DOTS = 3;
    private static final int DEFAULT_WIDTH_DP = 48;
    private static final int DEFAULT_HEIGHT_DP = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.GRAY);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = getPaddingLeft() + getPaddingRight() + Math.round(DEFAULT_WIDTH_DP * density);
        int height = getPaddingTop() + getPaddingBottom() + Math.round(DEFAULT_HEIGHT_DP * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Draws the dots still and in fixed grey, while the library's view animates its indicator.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cell = width / DOTS;
        float radius = Math.min(cell, height) / 4f;
        float centerY = getPaddingTop() + height / 2f;
        for (int i = 0; i < DOTS; i++) {
            canvas.drawCircle(getPaddingLeft() + cell * (i + 0.5f), centerY, radius, paint);
        }
    }
}
