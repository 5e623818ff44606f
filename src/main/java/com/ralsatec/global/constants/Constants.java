package com.ralsatec.global.constants;

/**
 * 对话框参数键。
 */
public class Constants {

    /** 游客尝试绑定邮箱（boolean） */
    public static final String IS_VISITOR_BIND_MAIL_ATTEMPT = "is_visitor_bind_mail_attempt";
}
