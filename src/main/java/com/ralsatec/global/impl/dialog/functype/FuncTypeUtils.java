/*
 * Defines the three email-flow function codes and predicates that test a code against one of them.
 * Any other value, such as 3, makes all three predicates return false.
 */
package com.ralsatec.global.impl.dialog.functype;

/**
 * 邮箱流程的功能类型（参数 "func_type"）：0 注册，1 重置密码，2 绑定。
 */
public class FuncTypeUtils {

    public static final int REGISTER = 0;
    public static final int RESET_PASSWORD = 1;
    public static final int BIND = 2;

    public static boolean isRegister(int funcType) {
        return funcType == REGISTER;
    }

    public static boolean isResetPassword(int funcType) {
        return funcType == RESET_PASSWORD;
    }

    public static boolean isBind(int funcType) {
        return funcType == BIND;
    }
}
