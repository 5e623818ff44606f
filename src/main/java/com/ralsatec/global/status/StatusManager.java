/*
 * Eagerly created singleton whose volatile status is visible across threads. setStatus maps null
 * to IDLE, so the status is never null and isStatus(null) always returns false.
 */
package com.ralsatec.global.status;

/**
 * 保存当前登录阶段的单例。
 */
public class StatusManager {

    private static final StatusManager INSTANCE = new StatusManager();

    private volatile LoginStatus status = LoginStatus.IDLE;

    private StatusManager() {
    }

    public static StatusManager getInstance() {
        return INSTANCE;
    }

    public void setStatus(LoginStatus status) {
        this.status = status == null ? LoginStatus.IDLE : status;
    }

    public boolean isStatus(LoginStatus status) {
        return this.status == status;
    }
}
