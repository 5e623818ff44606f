package com.ralsatec.global.ui.round;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/**
 * Shared logic of the round views: reads the rv_* attributes of the app namespace, draws a
 * rounded background (fill, stroke, corner radius) under the view's content and swaps in the
 * pressed colour while a clickable view is touched.
 */
public class RoundViewDelegate {

    /**
     * Attribute names, declared as plain attrs in res/values/hg_attrs.xml. Their ids are looked up
     * by name at run time, so no R.styleable is needed.
     */
    public static final String[] ATTR_NAMES = {
            "rv_backgroundColor",
            "rv_backgroundPressColor",
            "rv_cornerRadius",
            "rv_strokeWidth",
            "rv_strokeColor",
            "rv_isRadiusHalfHeight",
            "rv_isWidthHeightEqual"
    };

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
        if (attrs == null) {
            return;
        }
        int[] ids = new int[ATTR_NAMES.length];
        int found = 0;
        for (int i = 0; i < ATTR_NAMES.length; i++) {
            ids[i] = context.getResources().getIdentifier(ATTR_NAMES[i], "attr", context.getPackageName());
            if (ids[i] != 0) {
                found++;
            }
        }
        if (found == 0) {
            return;
        }
        // obtainStyledAttributes wants the ids in ascending order.
        int[] sorted = new int[found];
        int n = 0;
        for (int id : ids) {
            if (id != 0) {
                sorted[n++] = id;
            }
        }
        Arrays.sort(sorted);

        TypedArray a = context.obtainStyledAttributes(attrs, sorted);
        try {
            backgroundColor = color(a, index(sorted, ids[0]), backgroundColor);
            int pressIndex = index(sorted, ids[1]);
            hasPressColor = pressIndex >= 0 && a.hasValue(pressIndex);
            backgroundPressColor = color(a, pressIndex, backgroundPressColor);
            cornerRadius = dimension(a, index(sorted, ids[2]), cornerRadius);
            strokeWidth = dimension(a, index(sorted, ids[3]), strokeWidth);
            strokeColor = color(a, index(sorted, ids[4]), strokeColor);
            radiusHalfHeight = bool(a, index(sorted, ids[5]), radiusHalfHeight);
            widthHeightEqual = bool(a, index(sorted, ids[6]), widthHeightEqual);
        } finally {
            a.recycle();
        }
    }

    /**
     * Position of an attribute id in the sorted array, or -1 when the attribute is not declared.
     */
    private static int index(int[] sorted, int id) {
        if (id == 0) {
            return -1;
        }
        int i = Arrays.binarySearch(sorted, id);
        return i < 0 ? -1 : i;
    }

    // TypedArray does not accept -1, so an undeclared attribute keeps its default here.
    private static int color(TypedArray a, int index, int def) {
        return index < 0 ? def : a.getColor(index, def);
    }

    private static int dimension(TypedArray a, int index, int def) {
        return index < 0 ? def : a.getDimensionPixelSize(index, def);
    }

    private static boolean bool(TypedArray a, int index, boolean def) {
        return index < 0 ? def : a.getBoolean(index, def);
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
