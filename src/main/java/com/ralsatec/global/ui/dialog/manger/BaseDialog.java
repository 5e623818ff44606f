/*
 * Shared base for the SDK dialogs. Each instance keeps its own copy of the arguments, a
 * FrameLayout root that hosts both the inflated layout and a lazily made loading overlay, a
 * main-looper Handler and a closed flag. showWithParams drives the subclass hooks. dismiss is the
 * single exit: it marks the dialog closed, drops pending handler work, unregisters from
 * DialogNavigator and calls onDestroy once. The rest are helpers for sizing, button colours,
 * toasts, resource strings and copying a UID.
 */
package com.ralsatec.global.ui.dialog.manger;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralsatec.global.R;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 对话框的基类，由 DialogNavigator 创建并显示。
 * 显示顺序：参数钩子 parseArguments，
 * 在 FrameLayout 中加载 getLayoutId()（0 表示没有布局），视图钩子 initViews，
 * 布局钩子 setupLayoutParams，然后 show()、onShow()、onViewEnd()。
 */
public abstract class BaseDialog extends Dialog implements View.OnClickListener {

    protected Activity activity;
    protected Handler handler;

    /**
     * Filled only by showWithParams. The param getters read from this map, so they return their
     * defaults before that call.
     */
    private final Map<String, Object> arguments = new HashMap<>();
    private FrameLayout contentRoot;
    private View loadingView;
    /**
     * Set once in dismiss and never cleared. It makes the close steps run only once and stops
     * showWithParams from showing an instance that was dismissed earlier or during its own hooks.
     */
    private boolean closed;

    public BaseDialog(Activity activity) {
        // Uses the platform's translucent no-title theme, so the dialog window has no title bar
        // and lets the activity show through around the content.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        // Bound to the main looper so posted work runs on the UI thread; dismiss clears it.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public abstract int getLayoutId();

    /**
     * 由 DialogNavigator 调用：保存参数并依次运行各钩子后显示
     */
    public final void showWithParams(Map<String, Object> params) {
        // Clearing first means a second call does not keep keys from the first. putAll copies the
        // entries, so later changes to the caller's map are not seen.
        arguments.clear();
        if (params != null) {
            arguments.putAll(params);
        }
        parseArguments(arguments);

        contentRoot = new FrameLayout(activity);
        int layoutId = getLayoutId();
        // A layout id of 0 skips inflation and leaves an empty root, which showLoading can still
        // use.
        if (layoutId != 0) {
            // Inflated with contentRoot as parent but not attached, so the XML root gets
            // FrameLayout params before addView; setupLayoutParams later replaces them on
            // layout_root.
            View content = LayoutInflater.from(activity).inflate(ResUtils.id(activity, layoutId), contentRoot, false);
            contentRoot.addView(content);
        }
        setContentView(contentRoot);

        initViews();
        setupLayoutParams();
        // A hook that called dismiss has set closed, so show and the later hooks are skipped.
        if (closed) {
            return;
        }
        show();
        onShow();
        onViewEnd();
    }

    // ---- 参数钩子 ----

    public void parseArguments(Map<String, Object> data) {
        // 参数已保存在 arguments 中
    }

    @SuppressWarnings("unchecked")
    public <T> T getParam(String key, T def) {
        Object value = arguments.get(key);
        // The stored value is returned only when it is an instance of def's runtime class; with a
        // null def, any non-null value is returned unchecked. For example, with "dialog_back"
        // stored as Boolean true, getParam("dialog_back", false) gives true, but a stored String
        // "true" gives false.
        if (value == null || (def != null && !def.getClass().isInstance(value))) {
            return def;
        }
        return (T) value;
    }

    public Integer getIntParam(String key, int def) {
        Object value = arguments.get(key);
        // Any Number is accepted and narrowed with intValue, so a Double 2.9 gives 2 and a Long
        // beyond int range keeps only its low 32 bits. Non-numbers and missing keys give def.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(def);
    }

    public Object getArgument(String key) {
        return arguments.get(key);
    }

    // ---- 视图钩子 ----

    public void initViews() {
        // 子类在此查找视图
    }

    // ---- 布局钩子 ----

    public void setupLayoutParams() {
        // 子类在此设置 layout_root 的 FrameLayout.LayoutParams
    }

    // ---- 显示之后 ----

    public void onShow() {
        // 对话框已显示，子类可在此开始加载数据
    }

    public void onViewEnd() {
        // 显示流程的最后一步
    }

    @Override
    public void onClick(View v) {
        // 子类处理各自的点击
    }

    // ---- 由 DialogNavigator 转发的 Activity 回调 ----

    public void onResume() {
        // Activity 回到前台
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity 收到结果
    }

    /**
     * 对话框关闭后调用一次
     */
    public void onDestroy() {
        hideLoading();
    }

    /**
     * 所有关闭方式（返回键、导航器、子类）都经过这里：从导航器的栈中移除一次，然后 onDestroy
     */
    @Override
    public void dismiss() {
        // Later calls only repeat the platform dismiss; the removal and onDestroy below run once
        // per instance.
        if (closed) {
            super.dismiss();
            return;
        }
        closed = true;
        // Drops every pending callback on this dialog's handler so none of them runs after it has
        // closed.
        handler.removeCallbacksAndMessages(null);
        DialogNavigator.remove(this);
        super.dismiss();
        onDestroy();
    }

    public DialogNavigator.ParamsBuilder<String, Object> createParams() {
        return DialogNavigator.newParams();
    }

    // ---- 尺寸 ----

    /**
     * 对话框宽度：屏幕宽度的 80%，最多 480dp
     */
    public int getDialogWidth() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Both values are in pixels. For example, 1080 pixels wide at density 3 gives min(1440,
        // 864) = 864, and the 480dp cap applies only once 80% of the width exceeds it.
        return Math.min(dip2px(480), (int) (dm.widthPixels * 0.8f));
    }

    /**
     * 对话框高度：屏幕高度的 85%，最多 320dp
     */
    public int getDialogHeight() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The 320dp cap is converted with dip2px before it is compared with 85% of the screen
        // height in pixels.
        return Math.min(dip2px(320), (int) (dm.heightPixels * 0.85f));
    }

    /**
     * Enables a FancyButton in the main visual colours, or disables it in the disabled colour.
     */
    public final void setButtonEnabled(FancyButton button, boolean enabled) {
        button.setEnabled(enabled);
        // The enabled and disabled states set different FancyButton colour properties, and each
        // branch leaves the other state's colours as they were.
        if (enabled) {
            button.setBorderColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_main_visual_color_normal)));
            button.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_main_visual_color_normal)));
            button.setFocusBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_main_visual_color_pressed)));
        } else {
            button.setDisableBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_disable_visual_color)));
            button.setDisableBorderColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_disable_visual_color)));
        }
    }

    public int dip2px(int dp) {
        // Adds 0.5 before truncating, so positive results round to the nearest pixel: 1dp at
        // density 2.625 is 3.125 after the addition and gives 3.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---- 加载中 ----

    public void showLoading() {
        // Before showWithParams has built the root there is nowhere to add the overlay, so the
        // call does nothing.
        if (contentRoot == null) {
            return;
        }
        // The overlay is made once and reused; later calls only make it visible again.
        if (loadingView == null) {
            FrameLayout overlay = new FrameLayout(activity);
            overlay.setBackgroundColor(Color.parseColor("#33000000"));
            // 遮住下面的控件，加载中不响应点击
            overlay.setClickable(true);
            ProgressBar progressBar = new ProgressBar(activity);
            overlay.addView(progressBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            contentRoot.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadingView = overlay;
        }
        loadingView.setVisibility(View.VISIBLE);
        // Keeps the overlay above any child added to the root after the overlay was created.
        loadingView.bringToFront();
    }

    public void hideLoading() {
        // Does nothing when the overlay was never created. It hides rather than removes the
        // overlay, so showLoading can reuse it.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    // ---- 提示与文字 ----

    public void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public String getResString(int resId) {
        return activity.getString(ResUtils.id(activity, resId));
    }

    public Activity getHostActivity() {
        return activity;
    }

    /**
     * 复制 UID 到剪贴板并提示
     */
    public void copyUid(String uid) {
        // 行上的文字是 "UID : 10000002"，只复制冒号后的 UID
        uid = uid.substring(uid.indexOf(':') + 1).trim();
        // When the text has no colon, indexOf returns -1, so substring(0) keeps the whole trimmed
        // text. A null clipboard service ends the method with nothing copied and no toast.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("uid", uid));
        showToast("已複製：" + uid);
    }
}
