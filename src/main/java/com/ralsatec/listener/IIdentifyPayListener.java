/*
 * Passes the verification status at payment time to the game, along with the pending IPayListener,
 * the order, the role and the token, so the game decides how the payment finishes.
 */
package com.ralsatec.listener;

import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;

/**
 * 支付时的实名结果，交给游戏处理；游戏处理完后自行回调 payListener
 */
public interface IIdentifyPayListener {

    void onResult(IPayListener payListener, OrderInfo orderInfo, RoleInfo roleInfo, String token, int idStat, String idStatMsg);
}
