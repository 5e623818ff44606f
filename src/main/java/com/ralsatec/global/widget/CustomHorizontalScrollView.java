package com.ralsatec.global.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports each scroll with the current position and the largest
 * position the content allows, so a caller can move its own scroll bar.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    public OnScrollListener onScrollListener;

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener == null || getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        int offsetX = child.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight());
        // Content that fits has nothing to scroll; callers divide by offsetX.
        if (offsetX > 0) {
            onScrollListener.onScroll(l, offsetX);
        }
    }

    public interface OnScrollListener {
        void onScroll(int scrollX, int offsetX);
    }
}
