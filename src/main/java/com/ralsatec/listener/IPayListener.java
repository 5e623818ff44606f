/*
 * Payment outcome keyed by the game's cpOrderId. Success also carries ufOrderId and goodsId.
 */
package com.ralsatec.listener;

/**
 * 支付回调
 */
public interface IPayListener {

    void onSuccess(String ufOrderId, String cpOrderId, String goodsId);

    void onFailed(String cpOrderId, String error);

    void onCancel(String cpOrderId);
}
