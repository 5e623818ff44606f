/*
 * Keeps one stack of dialogs per Activity and drives every open, close and lifecycle call through
 * it. Dialogs are built by reflection, pushed, then shown with a copied parameter map. When a
 * dialog is closed, remove() takes it off its stack. When the stack of an HgActivity empties, a
 * check is posted to the main thread, and it finishes the Activity only if no new dialog was
 * pushed in the meantime. Callers open with showDialog, switchDialog or popToDialog, close with
 * closeDialog or close, and forward onResume, onStop, onActivityResult and onDestroy.
 */
package com.ralsatec.global.ui.dialog.navigator;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralsatec.global.HgActivity;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 每个 Activity 一个对话框栈。对话框由类的 (Activity) 构造创建，传入参数后显示；
 * 末尾的 boolean 为 true 时先关闭当前栈顶。HgActivity 的栈空时结束该 Activity。
 */
public class DialogNavigator {

    private static final String TAG = "hgsdk.DialogNavigator";

    /**
     * Keyed weakly by Activity, so a stack left behind by a collected Activity goes away.
     * onDestroy and remove() also drop entries themselves. The deque's head is the top dialog,
     * because push adds at the front.
     */
    private static final Map<Activity, Deque<BaseDialog>> STACKS = new WeakHashMap<>();

    /**
     * 对话框参数
     */
    public static class ParamsBuilder<K, V> {

        private final Map<K, V> params = new HashMap<>();

        public ParamsBuilder<K, V> put(K key, V value) {
            params.put(key, value);
            return this;
        }

        public Map<K, V> toMap() {
            // A copy is returned, so later put calls on a reused builder do not change a map
            // already handed to a dialog.
            return new HashMap<>(params);
        }
    }

    public static ParamsBuilder<String, Object> newParams() {
        return new ParamsBuilder<>();
    }

    /**
     * 无参数：回到栈中已有的该类对话框；栈中没有时打开一个新的
     */
    public static void showDialog(Activity activity, Class<?> cls) {
        // With no parameters a dialog already on the stack is reused as it is. Only a newly
        // created one gets an empty map.
        popToDialog(activity, cls, null, false);
    }

    public static void showDialog(Activity activity, Class<?> cls, ParamsBuilder<String, Object> params) {
        showDialog(activity, cls, params, false);
    }

    /**
     * 用新对话框替换栈顶：closeCurrent 为 true 时先关闭栈顶再显示（栈中已有该类时回到它），否则显示后再关闭原栈顶
     */
    public static void switchDialog(Activity activity, Class<?> cls, ParamsBuilder<String, Object> params, boolean closeCurrent) {
        if (closeCurrent) {
            popToDialog(activity, cls, params, true);
            return;
        }
        // Read before showing, because the new dialog becomes the top. Dismissing afterwards means
        // the stack never empties between the two steps.
        BaseDialog oldTop = top(activity);
        showDialog(activity, cls, params, false);
        if (oldTop != null) {
            oldTop.dismiss();
        }
    }

    /**
     * 关闭栈中该类对话框之上的所有对话框；栈中没有该类时按 closeCurrent 打开一个新的
     */
    public static void popToDialog(Activity activity, Class<?> cls, ParamsBuilder<String, Object> params, boolean closeCurrent) {
        Deque<BaseDialog> stack = STACKS.get(activity);
        BaseDialog target = null;
        if (stack != null) {
            // Iteration runs from the head, so the topmost dialog of exactly this class is found.
            // A subclass instance does not match because the comparison uses getClass().
            for (BaseDialog dialog : stack) {
                if (dialog.getClass() == cls) {
                    target = dialog;
                    break;
                }
            }
        }
        // The found dialog keeps its old parameters; params are only used when a new dialog is
        // created.
        if (target == null) {
            showDialog(activity, cls, params, closeCurrent);
            return;
        }
        // Every call to closeDialog takes the top off the stack, so the loop ends when the target
        // is on top. It also ends if the stack empties.
        while (stack.peek() != null && stack.peek() != target) {
            closeDialog(activity);
        }
    }

    /**
     * 关闭该 Activity 的所有对话框
     */
    public static void close(Activity activity) {
        Deque<BaseDialog> stack = STACKS.get(activity);
        // Each closeDialog shortens the stack, so the loop ends. The local reference stays valid
        // even after remove() drops the emptied stack from STACKS.
        while (stack != null && !stack.isEmpty()) {
            closeDialog(activity);
        }
    }

    public static boolean hasDialog(Activity activity) {
        Deque<BaseDialog> stack = STACKS.get(activity);
        return stack != null && !stack.isEmpty();
    }

    public static void onResume(Activity activity) {
        // Works on a copy, so a dialog callback that opens or closes dialogs does not change the
        // collection being walked.
        for (BaseDialog dialog : snapshot(activity)) {
            dialog.onResume();
        }
    }

    public static void onStop(Activity activity) {
        for (BaseDialog dialog : snapshot(activity)) {
            dialog.onStop();
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (BaseDialog dialog : snapshot(activity)) {
            dialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onDestroy(Activity activity) {
        close(activity);
        // close() has usually removed the entry already. This also clears a stack that was empty
        // but still present.
        STACKS.remove(activity);
    }

    /**
     * BaseDialog 关闭时调用：从所在栈中移除（只移除一次）
     */
    public static void remove(BaseDialog dialog) {
        final Activity activity = dialog.getHostActivity();
        Deque<BaseDialog> stack = STACKS.get(activity);
        // remove() returns false for a dialog that is not on the stack, so a second close of the
        // same dialog changes nothing and schedules no second finish check.
        if (stack == null || !stack.remove(dialog)) {
            return;
        }
        if (stack.isEmpty()) {
            STACKS.remove(activity);
            if (activity instanceof HgActivity) {
                // 延后检查：关闭栈顶后紧接着打开的对话框会让栈重新非空
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the current message, so a dialog pushed right after this
                        // close, as in showDialog with closeCurrent, keeps the Activity alive.
                        if (!hasDialog(activity) && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                });
            }
        }
    }

    public static void showDialog(Activity activity, Class<?> cls, ParamsBuilder<String, Object> params, boolean closeCurrent) {
        if (activity == null || cls == null) {
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "activity is finishing, " + cls.getSimpleName() + " not shown");
            return;
        }
        if (closeCurrent) {
            // Closing first can empty the stack and drop it from STACKS, so the stack is looked up
            // only after this step.
            closeDialog(activity);
        }
        BaseDialog dialog = create(activity, cls);
        Deque<BaseDialog> stack = STACKS.get(activity);
        if (stack == null) {
            stack = new ArrayDeque<>();
            STACKS.put(activity, stack);
        }
        // Pushed before showWithParams, so hasDialog is already true when the posted finish check
        // runs.
        stack.push(dialog);
        Map<String, Object> args = params == null ? new HashMap<String, Object>() : params.toMap();
        dialog.showWithParams(args);
    }

    private static BaseDialog create(Activity activity, Class<?> cls) {
        if (!BaseDialog.class.isAssignableFrom(cls)) {
            throw new IllegalArgumentException(cls.getName() + " is not a BaseDialog");
        }
        try {
            // getConstructor finds only a public constructor whose single parameter is exactly
            // Activity. Any other signature ends in the IllegalStateException below.
            Constructor<?> constructor = cls.getConstructor(Activity.class);
            return (BaseDialog) constructor.newInstance(activity);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // An unchecked exception thrown by the dialog's constructor is rethrown unwrapped. A
            // checked exception or an Error is wrapped.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("cannot create " + cls.getName(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls.getName(), e);
        }
    }

    private static BaseDialog top(Activity activity) {
        Deque<BaseDialog> stack = STACKS.get(activity);
        return stack == null ? null : stack.peek();
    }

    /**
     * 关闭栈顶对话框
     */
    public static void closeDialog(Activity activity) {
        Deque<BaseDialog> stack = STACKS.get(activity);
        BaseDialog top = stack == null ? null : stack.peek();
        if (top == null) {
            return;
        }
        top.dismiss();
        // dismiss 已经移除；若对话框早已关闭过，这里保证栈顶不会留下它
        if (stack.peek() == top) {
            remove(top);
        }
    }

    private static List<BaseDialog> snapshot(Activity activity) {
        Deque<BaseDialog> stack = STACKS.get(activity);
        // Returns an empty list when the Activity has no stack, so callers can loop without a null
        // check.
        return stack == null ? new ArrayList<BaseDialog>() : new ArrayList<>(stack);
    }
}
