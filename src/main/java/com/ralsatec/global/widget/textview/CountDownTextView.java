/*
 * A TextView used as a resend control. startCountDown disables it, shows the re-verify label with
 * the seconds left once per tick, and on finish shows the plain label and enables it again.
 * setEnabled is overridden to switch between two color resources, so the enabled state and the
 * text color change together. The context field set during construction is read by every color and
 * string lookup.
 */
package com.ralsatec.global.widget.textview;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.utils.StringResUtils;

public class CountDownTextView extends TextView {
    /**
     * Holds the running countdown, or null when none is running; cancelTimer and startCountDown
     * are the only places that change it.
     */
    public CountDownTimer timer;
    /**
     * Set by initContext from the constructor; setEnabled and both timer callbacks read it to
     * resolve resources.
     */
    public Context context;

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initContext(context);
    }

    /**
     * Does nothing when no countdown is running. Clearing the reference means a second call also
     * does nothing.
     */
    public void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public final void initContext(Context context) {
        this.context = context;
        // Starts with the same color that setEnabled(true) applies.
        this.setTextColor(context.getResources().getColor(ResUtils.id(this.context, R.color.hg_sdk_not_bind_text_color)));
    }

    public void startCountDown() {
        // Cancelling first means repeated calls restart the countdown instead of leaving two
        // timers writing to the label.
        this.cancelTimer();
        this.setEnabled(false);
        // With 60200 ms in total and a 1000 ms interval, the first tick fires near 60200 ms left.
        // Integer division gives 60200 / 1000 = 60, so the label starts at "(60s)" and then counts
        // down once per second.
        timer = new CountDownTimer(60200L, 1000L) {
            @Override
            public void onFinish() {
                // The finish label is looked up by resource name through StringResUtils, while
                // onTick resolves the same string through its R id.
                String msg = StringResUtils.getString(CountDownTextView.this.context, "hg_sdk_email_edit_verify_again");

                CountDownTextView.this.setText(msg);
                CountDownTextView.this.setTextColor(CountDownTextView.this.context.getResources().getColor(ResUtils.id(CountDownTextView.this.context, R.color.hg_sdk_not_bind_text_color)));
                // setEnabled(true) reapplies the enabled color as well, so the color set just
                // above is written twice.
                CountDownTextView.this.setEnabled(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Builds the label as the re-verify text followed by the whole seconds left in
                // parentheses; integer division drops the milliseconds.
                String msg = CountDownTextView.this.context.getResources().getString(ResUtils.id(CountDownTextView.this.context, R.string.hg_sdk_email_edit_verify_again)) + "(" + millisUntilFinished / 1000L + "s)";
                // Uses the same color that setEnabled(false) applied when the countdown started.
                CountDownTextView.this.setTextColor(CountDownTextView.this.context.getResources().getColor(ResUtils.id(CountDownTextView.this.context, R.color.hg_sdk_has_bind_text_color)));
                CountDownTextView.this.setText(msg);
            }
        };

        this.timer.start();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The base state changes first; the color then follows the new state.
        super.setEnabled(enabled);
        if (enabled) {
            this.setTextColor(this.context.getResources().getColor(ResUtils.id(this.context, R.color.hg_sdk_not_bind_text_color)));
        } else {
            this.setTextColor(this.context.getResources().getColor(ResUtils.id(this.context, R.color.hg_sdk_has_bind_text_color)));
        }

    }
}
