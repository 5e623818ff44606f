/*
 * A TextView that hands background drawing, touch events and click and long-click listeners to a
 * RoundViewDelegate. It offers an extra constructor that takes a default style attribute. Square
 * mode enlarges both measured sides to the larger current dimension, but only after a first layout
 * has given the view a nonzero width and height.
 */
package com.ralsatec.global.widget.roundview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralsatec.global.ui.round.RoundViewDelegate;

public class RoundTextView extends TextView {
    /**
     * Built once per instance in the three-argument constructor, which the two-argument one also
     * reaches.
     */
    public RoundViewDelegate delegate;

    public RoundTextView(Context context, AttributeSet attrs) {
        // Passes 0 as the default style attribute, so only the XML attributes and theme defaults
        // apply.
        this(context, attrs, 0);
    }

    public RoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The delegate is created after super has finished, so it is built from the same
        // AttributeSet the TextView has already applied.
        this.delegate = new RoundViewDelegate(this, context, attrs);
    }

    public RoundViewDelegate getDelegate() {
        return this.delegate;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The delegate draws before the text, so the text appears above anything the delegate
        // paints.
        this.delegate.onDraw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text is measured normally until the view has a size. After that, for example, 160x48
        // becomes EXACTLY 160 on both axes.
        if (this.delegate.isSquare() && this.getWidth() > 0 && this.getHeight() > 0) {
            int size = Math.max(this.getWidth(), this.getHeight());
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The delegate observes the event; the return value comes from TextView.
        this.delegate.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.delegate.setOnClickListener(listener);
        // Storing the listener in the delegate as well as in super lets both react to clicks.
        super.setOnClickListener(listener);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.delegate.setOnLongClickListener(listener);
        super.setOnLongClickListener(listener);
    }
}
