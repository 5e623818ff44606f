package com.ralsatec.global.widget.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.utils.ResUtils;

import java.util.Arrays;

/**
 * Rounded text button. Its background is a state list of GradientDrawables: the disable colours
 * while disabled, the focus colour while pressed and the normal colour otherwise, so setEnabled
 * switches the look by itself. The text comes from android:text.
 */
public class FancyButton extends TextView {

    /**
     * Optional attributes of the app namespace, declared in res/values/hg_attrs.xml and looked up
     * by name. Missing colours fall back to the SDK's main colours.
     */
    public static final String[] ATTR_NAMES = {
            "fb_defaultColor",
            "fb_focusColor",
            "fb_disabledColor",
            "fb_borderColor",
            "fb_disabledBorderColor",
            "fb_borderWidth",
            "fb_radius"
    };

    public int defaultBackgroundColor;
    public int focusBackgroundColor;
    public int disableBackgroundColor;
    public int borderColor;
    public int disableBorderColor;
    public int borderWidth;
    public int radius;

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultBackgroundColor = context.getResources().getColor(ResUtils.id(context, R.color.hg_sdk_main_visual_color_normal));
        focusBackgroundColor = context.getResources().getColor(ResUtils.id(context, R.color.hg_sdk_main_visual_color_pressed));
        disableBackgroundColor = context.getResources().getColor(ResUtils.id(context, R.color.hg_sdk_disable_visual_color));
        borderColor = defaultBackgroundColor;
        disableBorderColor = disableBackgroundColor;
        borderWidth = 0;
        radius = 0;
        readAttributes(context, attrs);

        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        refreshBackground();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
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
            defaultBackgroundColor = color(a, sorted, ids[0], defaultBackgroundColor);
            focusBackgroundColor = color(a, sorted, ids[1], focusBackgroundColor);
            disableBackgroundColor = color(a, sorted, ids[2], disableBackgroundColor);
            borderColor = color(a, sorted, ids[3], defaultBackgroundColor);
            disableBorderColor = color(a, sorted, ids[4], disableBackgroundColor);
            int i = Arrays.binarySearch(sorted, ids[5]);
            if (ids[5] != 0 && i >= 0) {
                borderWidth = a.getDimensionPixelSize(i, borderWidth);
            }
            i = Arrays.binarySearch(sorted, ids[6]);
            if (ids[6] != 0 && i >= 0) {
                radius = a.getDimensionPixelSize(i, radius);
            }
        } finally {
            a.recycle();
        }
    }

    private static int color(TypedArray a, int[] sorted, int id, int def) {
        int i = id == 0 ? -1 : Arrays.binarySearch(sorted, id);
        return i < 0 ? def : a.getColor(i, def);
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
        refreshBackground();
    }

    @Override
    public void setBackgroundColor(int color) {
        this.defaultBackgroundColor = color;
        refreshBackground();
    }

    /**
     * Colour shown while the button is pressed.
     */
    public void setFocusBackgroundColor(int color) {
        this.focusBackgroundColor = color;
        refreshBackground();
    }

    public void setDisableBackgroundColor(int color) {
        this.disableBackgroundColor = color;
        refreshBackground();
    }

    public void setDisableBorderColor(int color) {
        this.disableBorderColor = color;
        refreshBackground();
    }

    private GradientDrawable createShape(int fillColor, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setColor(fillColor);
        if (borderWidth > 0) {
            shape.setStroke(borderWidth, strokeColor);
        }
        return shape;
    }

    private void refreshBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, createShape(disableBackgroundColor, disableBorderColor));
        states.addState(new int[]{android.R.attr.state_pressed}, createShape(focusBackgroundColor, borderColor));
        states.addState(new int[]{}, createShape(defaultBackgroundColor, borderColor));
        setBackground(states);
    }
}
