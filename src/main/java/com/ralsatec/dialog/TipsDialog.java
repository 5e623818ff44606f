/*
 * Builds a non-cancelable dialog entirely in code. The builder-style setters only store texts and
 * listeners, and show() turns that state into a fresh view tree, so setters must run before show
 * to take effect. A null title, message or cancel text leaves that part out. The confirm button is
 * added whenever there is no cancel button, so at least one button is present. A click dismisses
 * the dialog and then passes it to that button's listener.
 */
package com.ralsatec.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示框：标题、内容和一到两个按钮，点击按钮先关闭对话框再回调
 */
public class TipsDialog extends Dialog {

    private String titleText;
    private String messageText;
    private String confirmText;
    private OnConfirmListener confirmListener;
    private String cancelText;
    private OnConfirmListener cancelListener;

    public TipsDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do nothing, so a button tap is the only way to close
        // the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public TipsDialog setTitleText(String title) {
        this.titleText = title;
        return this;
    }

    public TipsDialog setMessageText(String message) {
        this.messageText = message;
        return this;
    }

    public TipsDialog setConfirmButton(String text, OnConfirmListener listener) {
        this.confirmText = text;
        this.confirmListener = listener;
        return this;
    }

    public TipsDialog setCancelButton(String text, OnConfirmListener listener) {
        this.cancelText = text;
        this.cancelListener = listener;
        return this;
    }

    @Override
    public void show() {
        // Content is rebuilt on every show, picking up any setter calls made since the last one.
        setContentView(buildContent());
        super.show();
    }

    private View buildContent() {
        Context context = getContext();
        int padding = dp(20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding is half the others; at density 2.0, 20 dp becomes 40 px and the bottom
        // gets 20 px.
        root.setPadding(padding, padding, padding, padding / 2);
        root.setMinimumWidth(dp(280));

        if (titleText != null) {
            TextView title = new TextView(context);
            title.setText(titleText);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);
            root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        if (messageText != null) {
            TextView message = new TextView(context);
            message.setText(messageText);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            message.setPadding(0, dp(12), 0, dp(12));
            root.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        if (cancelText != null) {
            // Zero width with weight 1 makes one or two buttons split the row evenly.
            buttons.addView(makeButton(cancelText, cancelListener), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        if (confirmText != null || cancelText == null) {
            // 至少有一个按钮，否则不可取消的对话框关不掉
            buttons.addView(makeButton(confirmText, confirmListener), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private Button makeButton(String text, final OnConfirmListener listener) {
        Button button = new Button(getContext());
        // A confirm button added with no text, because no cancel button exists, falls back to the
        // platform's OK string.
        button.setText(text != null ? text : getContext().getString(android.R.string.ok));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs before the listener, so a listener that calls show again on this
                // dialog reopens it instead of having it closed right after.
                dismiss();
                if (listener != null) {
                    listener.onConfirm(TipsDialog.this);
                }
            }
        });
        return button;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding: 20 dp at density 1.5 is 30.0 + 0.5, truncated to
        // 30; 15 dp at 1.5 is 22.5 + 0.5, giving 23.
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface OnConfirmListener {
        void onConfirm(TipsDialog dialog);
    }
}
