/*
 * Names the account server endpoints as an enum of relative paths.
 */
package com.ralsatec.global.constants;

import com.ralsatec.global.global.Global;

/**
 * 账号服务器接口。
 */
public class ApiConstants {

    /**
     * Each constant holds one path. getPath gives it alone for callers such as HttpUtils.request,
     * while getUrl joins it to the account server base URL.
     */
    public enum ApiPath {
        TOURIST("tourist_login"),
        LOGIN_TYPES("login_types"),
        SET_PWD("set_password"),
        CHECK_REG("check_reg"),
        THIRD_LOGIN("third_login"),
        QUERY_BIND("query_bind"),
        ACCOUNT_PSD_LOGIN("account_login"),
        EMAIL_LOGIN("email_login"),
        UN_NAME_LOGIN("suid_login"),
        THIRD_BIND("third_bind"),
        EMAIL_REGISTER("email_register"),
        EMAIL_RESET_PWD("email_reset_password"),
        EMAIL_VERIFY_CODE("email_verify_code"),
        EMAIL_SEND_IMAGE_VERIFY_CODE("image_code"),
        EMAIL_SEND_VERIFY_CODE("email_send_code"),
        MAIL_BIND("mail_bind"),
        DELETE_ACCOUNT("delete_account");

        private final String path;

        ApiPath(String path) {
            this.path = path;
        }

        /**
         * 相对于账号服务器地址的路径
         */
        public String getPath() {
            return path;
        }

        /**
         * 完整地址：配置中的 account_url 加上路径
         */
        public String getUrl() {
            // Plain concatenation adds no separator: a base ending in "/api/" gives
            // "/api/email_login", while one ending in "/api" gives "/apiemail_login".
            return Global.getInstance().getAccountUrl() + path;
        }
    }
}
