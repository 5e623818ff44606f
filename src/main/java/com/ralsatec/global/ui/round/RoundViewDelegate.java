package com.ralsatec.global.ui.round;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralsatec.global.R;

/**
 * Shared logic of the round views: reads the rv_* attributes of the app namespace, draws a
 * rounded background (fill, stroke, corner radius) under the view's content and swaps in the
 * pressed colour while a clickable view is touched.
 */
public class RoundViewDelegate {

    public final View view;
    public final Context context;
    public final GradientDrawable background = new GradientDrawable();

    public int backgroundColor = Color.TRANSPARENT;
    public int backgroundPressColor = Color.TRANSPARENT;
    // False when the layout gives no press colour: the normal colour is then kept while pressed.
    public boolean hasPressColor = false;
    public int cornerRadius = 0;
    public int strokeWidth = 0;
    public int strokeColor = Color.TRANSPARENT;
    public boolean radiusHalfHeight = false;
    public boolean widthHeightEqual = false;

    public boolean pressed = false;
    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener;

    public RoundViewDelegate(View view, Context context, AttributeSet attrs) {
        this.view = view;
        this.context = context;
        readAttributes(attrs);
        // ViewGroups skip onDraw unless told otherwise, and the background is drawn there.
        view.setWillNotDraw(false);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundView);
        try {
            backgroundColor = a.getColor(R.styleable.RoundView_rv_backgroundColor, backgroundColor);
            hasPressColor = a.hasValue(R.styleable.RoundView_rv_backgroundPressColor);
            backgroundPressColor = a.getColor(R.styleable.RoundView_rv_backgroundPressColor, backgroundPressColor);
            cornerRadius = a.getDimensionPixelSize(R.styleable.RoundView_rv_cornerRadius, cornerRadius);
            strokeWidth = a.getDimensionPixelSize(R.styleable.RoundView_rv_strokeWidth, strokeWidth);
            strokeColor = a.getColor(R.styleable.RoundView_rv_strokeColor, strokeColor);
            radiusHalfHeight = a.getBoolean(R.styleable.RoundView_rv_isRadiusHalfHeight, radiusHalfHeight);
            widthHeightEqual = a.getBoolean(R.styleable.RoundView_rv_isWidthHeightEqual, widthHeightEqual);
        } finally {
            a.recycle();
        }
    }

    public boolean isSquare() {
        return widthHeightEqual;
    }

    public void onDraw(Canvas canvas) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        int fill = pressed && hasPressColor ? backgroundPressColor : backgroundColor;
        if (Color.alpha(fill) == 0 && strokeWidth <= 0) {
            return;
        }
        background.setColor(fill);
        background.setCornerRadius(radiusHalfHeight ? height / 2f : cornerRadius);
        if (strokeWidth > 0) {
            background.setStroke(strokeWidth, strokeColor);
        }
        background.setBounds(0, 0, width, height);

        // The content canvas is shifted by the scroll offset; the background must not move with it.
        canvas.save();
        canvas.translate(view.getScrollX(), view.getScrollY());
        background.draw(canvas);
        canvas.restore();
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!view.isEnabled() || (clickListener == null && longClickListener == null && !view.isClickable())) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                if (x < 0 || y < 0 || x > view.getWidth() || y > view.getHeight()) {
                    setPressed(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            default:
                break;
        }
        return pressed;
    }

    private void setPressed(boolean pressed) {
        if (this.pressed != pressed) {
            this.pressed = pressed;
            view.invalidate();
        }
    }

    /**
     * Records the listener so that touches give press feedback; the view registers it itself.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }
}
