/*
 * Reply carrying the image code as a string, alongside the inherited code and msg.
 */
package com.ralsatec.global.internal.account.email.model;

import com.ralsatec.global.domain.ApiResponse;

/**
 * 图形验证码：服务器按设备记住该码，用户答对后才会发送邮件验证码。
 */
public class ImageVerifyCodeResult extends ApiResponse {

    private String imageCode;

    public String getImageCode() {
        return imageCode;
    }
}
