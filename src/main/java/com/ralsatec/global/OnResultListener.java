package com.ralsatec.global;

import android.content.Intent;

/**
 * 结果回调：Intent 中带 "state"（int）与 "msg"（String），部分流程另带 uid、token 等。
 */
public interface OnResultListener {
    void onResult(Intent data);
}
