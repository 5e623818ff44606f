package com.ralsatec.listener;

/**
 * 订单状态查询回调
 */
public interface ISinglePayListener {

    void onSuccess(String orderId, String pid, String key);

    /**
     * @param reason -1 接口不可用，1 请求失败，2 未支付
     */
    void onFailed(String orderId, String pid, int reason);
}
