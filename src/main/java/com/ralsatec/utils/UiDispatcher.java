/*
 * Posts work to the main thread and builds the SDK's own AlertDialogs. Both dialogs are built
 * inside a Runnable posted with runOnUi, take the game Activity from SdkManager unless handed one,
 * and report through an ICommonListener. The identity dialog sends its check on a TaskExecutor
 * thread with the user from SdkManager and posts the outcome back with runOnUi. saveAgreements
 * writes straight to its own SharedPreferences file.
 */
package com.ralsatec.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralsatec.bean.UserInfo;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.http.SdkHttpApi;
import com.ralsatec.listener.ICommonListener;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 主线程调度与SDK自带的几个对话框（实名认证、下线提示）
 */
public class UiDispatcher {

    private static final String TAG = "frameLib.ud";

    private static final String AGREEMENTS_PREFS = "ralsatec_agreements";

    /**
     * 把 https 地址换成 http 地址，其它地址原样返回
     */
    public static String convertUrl(String url) {
        if (url != null && url.regionMatches(true, 0, "https://", 0, 8)) {
            return "http://" + url.substring(8);
        }
        return url;
    }

    /**
     * 投递到主线程执行
     */
    public static void runOnUi(Runnable runnable) {
        if (runnable != null) {
            // Always posts, even when already on the main thread, so the Runnable runs after the
            // current message finishes; a null Runnable is ignored.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * 实名认证框：填写姓名和身份证号，服务端校验通过后回调 onSuccess(0, msg)，取消回调 onFailed(-1, "cancel")
     */
    public static void showIdentifyDialog(final int idStat, final ICommonListener listener) {
        // Everything, including the activity check, runs on the main thread, so callers may use
        // this from any thread, and the listener's callbacks arrive there too.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                final Activity activity = SdkManager.getInstance().getActivity();
                // A missing or finishing Activity fails the call with code -1 before any view is
                // built.
                if (activity == null || activity.isFinishing()) {
                    Log.e(TAG, "sid no activity, is:" + idStat);
                    if (listener != null) {
                        listener.onFailed(-1, "no activity");
                    }
                    return;
                }
                Log.d(TAG, "sid is:" + idStat);
                // 16 dp in pixels: at density 2.0 the sides get 32 px and the top 16 px.
                int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(padding, padding / 2, padding, 0);

                final EditText nameInput = new EditText(activity);
                nameInput.setSingleLine(true);
                nameInput.setHint(ResUtils.getString(activity, "hu_text_identify_name_hint"));
                layout.addView(nameInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                final EditText idInput = new EditText(activity);
                idInput.setSingleLine(true);
                idInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                idInput.setHint(ResUtils.getString(activity, "hu_text_identify_number_hint"));
                layout.addView(idInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // setCancelable(false) leaves the two buttons as the only way out, so the dialog
                // never closes without a listener call.
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(ResUtils.getString(activity, "hu_text_identify_title"))
                        .setMessage(ResUtils.getString(activity, "hu_text_identify_message"))
                        .setView(layout)
                        .setCancelable(false)
                        // 点击事件在 show 之后重设，校验失败时对话框不关闭
                        .setPositiveButton(ResUtils.getString(activity, "hu_text_identify_submit"), null)
                        .setNegativeButton(ResUtils.getString(activity, "hu_text_identify_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                                if (listener != null) {
                                    listener.onFailed(-1, "cancel");
                                }
                            }
                        })
                        .create();
                // The positive button only exists after show(), so its click handler can only be
                // installed from here.
                dialog.show();

                final Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String name = nameInput.getText().toString().trim();
                        final String idNumber = idInput.getText().toString().trim();
                        // An empty name or number, or no logged-in user, only shows a toast and
                        // leaves the dialog open for another try.
                        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNumber)) {
                            Toast.makeText(activity, ResUtils.getString(activity, "hu_text_identify_empty"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        final UserInfo user = SdkManager.getInstance().getUserInfo();
                        if (user == null) {
                            Toast.makeText(activity, ResUtils.getString(activity, "hu_text_identify_no_user"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Disabling submit stops a second request while one is in flight; only the
                        // failure branch below enables it again.
                        submit.setEnabled(false);
                        TaskExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                // The code starts at -1, so a null response or a thrown exception
                                // counts as a failure.
                                int code = -1;
                                String msg = "";
                                try {
                                    JSONObject identification = new JSONObject();
                                    identification.put("uid", user.getUid());
                                    identification.put("token", user.getToken());
                                    identification.put("name", name);
                                    identification.put("idNumber", idNumber);
                                    // The uid, token, name and number go as one JSON string, and
                                    // checkIdCard runs here on the pool thread, not on the main
                                    // thread.
                                    JSONObject result = SdkHttpApi.getInstance().checkIdCard(activity, identification.toString());
                                    if (result != null) {
                                        code = result.optInt("code", -1);
                                        msg = result.optString("msg", "");
                                    }
                                } catch (Exception e) {
                                    ErrorUtils.printExceptionInfo(e);
                                }
                                // A failure without a server message gets the localized fallback
                                // text for its toast; a success keeps whatever message the server
                                // sent.
                                if (TextUtils.isEmpty(msg) && code != 0) {
                                    msg = ResUtils.getString(activity, "hu_text_identify_failed");
                                }
                                final int resultCode = code;
                                final String resultMsg = msg;
                                // Back on the main thread, code 0 closes the dialog and reports
                                // success with the server message. Any other code keeps the dialog
                                // up and shows the message.
                                runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "sid result code:" + resultCode);
                                        if (resultCode == 0) {
                                            dialog.dismiss();
                                            if (listener != null) {
                                                listener.onSuccess(0, resultMsg);
                                            }
                                        } else {
                                            submit.setEnabled(true);
                                            Toast.makeText(activity, resultMsg, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 强制下线提示：不可取消，只有一个按钮，点击后回调 onSuccess(0, "")
     */
    public static void showOfflineDialog(final Context context, final String buttonText, final ICommonListener listener) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // A Context that is an Activity is used directly; otherwise the SDK's current
                // Activity is used.
                Activity activity = context instanceof Activity ? (Activity) context : SdkManager.getInstance().getActivity();
                // Without a usable Activity the dialog is skipped and the listener is never
                // called.
                if (activity == null || activity.isFinishing()) {
                    Log.e(TAG, "sod no activity");
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(ResUtils.getString(activity, "hu_text_kind_tips"))
                        .setMessage(ResUtils.getString(activity, "hu_text_offline_message"))
                        .setCancelable(false)
                        .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                                if (listener != null) {
                                    listener.onSuccess(0, "");
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * 保存协议地址
     */
    public static void saveAgreements(Context context, JSONObject agreements) {
        if (context == null || agreements == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(AGREEMENTS_PREFS, Context.MODE_PRIVATE).edit();
        // Each key is stored as its optString value, so numbers and booleans become strings. Keys
        // missing from this object keep their earlier saved values, and apply writes
        // asynchronously.
        Iterator<String> keys = agreements.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            editor.putString(key, agreements.optString(key, ""));
        }
        editor.apply();
        Log.d(TAG, "agreements saved:" + agreements.length());
    }
}
