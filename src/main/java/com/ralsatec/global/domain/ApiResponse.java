/*
 * Holds the reply fields common to every request; each subclass adds the fields of one particular
 * reply.
 */
package com.ralsatec.global.domain;

/**
 * 账号服务器应答的公共部分。字段名即应答 JSON 的键，由 HttpUtils 反射填充。
 */
public class ApiResponse {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
