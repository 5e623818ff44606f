/*
 * Draws a text button whose background is rebuilt as a StateListDrawable of three rounded
 * rectangles each time a colour setter runs. The constructor first loads SDK colour resources
 * through ResUtils.id, lets the FancyButton XML attributes override them, then centres the text,
 * makes the view clickable and focusable, and builds the first background. Each setter stores one
 * value and calls refreshBackground, so the change shows at once. The public fields can also be
 * written directly, but nothing redraws until a setter runs.
 */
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

/**
 * Rounded text button. Its background is a state list of GradientDrawables: the disable colours
 * while disabled, the focus colour while pressed and the normal colour otherwise, so setEnabled
 * switches the look by itself. The text comes from android:text.
 */
public class FancyButton extends TextView {

    public int defaultBackgroundColor;
    public int focusBackgroundColor;
    public int disableBackgroundColor;
    public int borderColor;
    public int disableBorderColor;
    public int borderWidth;
    public int radius;

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ResUtils.id swaps the compile-time R id for the one the running package gives the same
        // colour, falling back to the R id.
        defaultBackgroundColor = context.getResources().getColor(ResUtils.id(context, R.color.hg_sdk_main_visual_color_normal));
        focusBackgroundColor = context.getResources().getColor(ResUtils.id(context, R.color.hg_sdk_main_visual_color_pressed));
        disableBackgroundColor = context.getResources().getColor(ResUtils.id(context, R.color.hg_sdk_disable_visual_color));
        // With no attribute, the border takes the fill colours, so a border drawn without its own
        // colour blends into the fill.
        borderColor = defaultBackgroundColor;
        disableBorderColor = disableBackgroundColor;
        borderWidth = 0;
        radius = 0;
        // Runs after the resource defaults so attributes override them, and before
        // refreshBackground so the first background already uses them.
        readAttributes(context, attrs);

        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        refreshBackground();
    }

    // Missing colours fall back to the SDK's main colours set in the constructor.
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FancyButton);
        try {
            defaultBackgroundColor = a.getColor(R.styleable.FancyButton_fb_defaultColor, defaultBackgroundColor);
            focusBackgroundColor = a.getColor(R.styleable.FancyButton_fb_focusColor, focusBackgroundColor);
            disableBackgroundColor = a.getColor(R.styleable.FancyButton_fb_disabledColor, disableBackgroundColor);
            // The fallback here is the possibly overridden fill: with fb_defaultColor set and no
            // fb_borderColor, the border takes fb_defaultColor rather than the resource colour.
            borderColor = a.getColor(R.styleable.FancyButton_fb_borderColor, defaultBackgroundColor);
            // Likewise the disabled border follows fb_disabledColor when fb_disabledBorderColor is
            // missing.
            disableBorderColor = a.getColor(R.styleable.FancyButton_fb_disabledBorderColor, disableBackgroundColor);
            borderWidth = a.getDimensionPixelSize(R.styleable.FancyButton_fb_borderWidth, borderWidth);
            // getDimensionPixelSize converts dp or sp values to whole pixels, so a radius of 4dp
            // on a 2.0 density screen gives 8.
            radius = a.getDimensionPixelSize(R.styleable.FancyButton_fb_radius, radius);
        } finally {
            // In finally so the TypedArray is returned even if a getter throws.
            a.recycle();
        }
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
        refreshBackground();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Unlike View.setBackgroundColor, this keeps the rounded shape and state list and changes
        // only the normal-state fill.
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
        // With width 0 no stroke is drawn, so the border colours have no visible effect until
        // borderWidth is positive.
        if (borderWidth > 0) {
            shape.setStroke(borderWidth, strokeColor);
        }
        return shape;
    }

    private void refreshBackground() {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry that matches. Disabled comes first, so a disabled
        // button that is pressed still shows the disabled colours.
        states.addState(new int[]{-android.R.attr.state_enabled}, createShape(disableBackgroundColor, disableBorderColor));
        // The pressed state keeps the normal borderColor; only the fill changes.
        states.addState(new int[]{android.R.attr.state_pressed}, createShape(focusBackgroundColor, borderColor));
        // The empty state set matches anything, so it must stay last as the catch-all.
        states.addState(new int[]{}, createShape(defaultBackgroundColor, borderColor));
        setBackground(states);
    }
}
