package com.ralsatec.global.utils;

public class ConstantUtils {

    /**
     * The login type the user tapped last in the login dialog (a ThirdChannel value, 9 = account,
     * 6 = SUID); -1 before any tap.
     */
    public static int sClickedLoginType = -1;
}
