/*
 * Mutable holder for the order the game passes to pay. No field is checked here; pay echoes
 * cpOrderId in its failure callbacks and hands the whole object to SdkHttpApi.
 */
package com.ralsatec.bean;

/**
 * 订单信息
 */
public class OrderInfo {

    private String cpOrderId;
    private String goodsId;
    private String extraParams;

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(String extraParams) {
        this.extraParams = extraParams;
    }
}
