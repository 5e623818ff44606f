package com.ralsatec.http;

import android.content.Context;

import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;
import com.ralsatec.listener.IPayListener;

/**
 * The pay retry after a passed identity check: the same order, purchase and confirm path as
 * PayTask, without the identity branch.
 */
public class RepayTask extends PayTask {

    public RepayTask(SdkHttpApi api, Context context, OrderInfo orderInfo, RoleInfo roleInfo, String token, IPayListener listener) {
        super(api, listener, context, orderInfo, roleInfo, token);
    }

    @Override
    boolean checksIdentity() {
        return false;
    }
}
