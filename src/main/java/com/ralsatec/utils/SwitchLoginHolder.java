/*
 * Holds one process-wide switch-account flag in a lazily created singleton. It starts false and
 * lives in a volatile field, so a value set on one thread is seen by the others.
 */
package com.ralsatec.utils;

/**
 * 切换账号开关（来自初始化接口的 control.sw_login）
 */
public class SwitchLoginHolder {

    private volatile static SwitchLoginHolder instance;

    private volatile boolean switchLogin = false;

    public static SwitchLoginHolder getInstance() {
        if (instance == null) {
            synchronized (SwitchLoginHolder.class) {
                if (instance == null) {
                    instance = new SwitchLoginHolder();
                }
            }
        }
        return instance;
    }

    private SwitchLoginHolder() {
    }

    public void setSwitchLogin(boolean switchLogin) {
        this.switchLogin = switchLogin;
    }

    public boolean isSwitchLogin() {
        return switchLogin;
    }
}
