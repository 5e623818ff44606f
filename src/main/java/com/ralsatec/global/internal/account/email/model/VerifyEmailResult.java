/*
 * Reply of the email-code check; only the token is added to code and msg.
 */
package com.ralsatec.global.internal.account.email.model;

import com.ralsatec.global.domain.ApiResponse;

/**
 * 邮件验证码校验结果：token 用于随后的注册、重置密码或绑定。
 */
public class VerifyEmailResult extends ApiResponse {

    private String token;

    public String getToken() {
        return token;
    }
}
