/*
 * Reports a role change as a "role_update" attribution event. getInstance lazily creates one
 * shared reporter with double-checked locking on the volatile field. onRoleUpdate packs the role's
 * id, level and server id into a Bundle and hands it to AttributionManager.
 */
package com.ralsatec.utils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ralsatec.bean.RoleInfo;

/**
 * 角色信息变化时向归因层上报事件
 */
public class RoleEventReporter {

    private static final String TAG = "frameLib.rer";

    private static final String EVENT_ROLE_UPDATE = "role_update";

    private volatile static RoleEventReporter instance;

    public static RoleEventReporter getInstance() {
        if (instance == null) {
            synchronized (RoleEventReporter.class) {
                if (instance == null) {
                    instance = new RoleEventReporter();
                }
            }
        }
        return instance;
    }

    private RoleEventReporter() {
    }

    /**
     * A null role is only logged and sends nothing. The activity is used only for the log line and
     * may be null.
     */
    public void onRoleUpdate(Activity activity, RoleInfo roleInfo) {
        if (roleInfo == null) {
            Log.d(TAG, "role is null, skip");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("roleId", roleInfo.getRoleId());
        bundle.putString("roleLevel", roleInfo.getRoleLevel());
        bundle.putString("serverId", roleInfo.getServerId());
        Log.d(TAG, "role update:" + roleInfo.getRoleId() + ",level:" + roleInfo.getRoleLevel()
                + (activity != null ? ",from " + activity.getClass().getSimpleName() : ""));
        AttributionManager.getInstance().sendEvent(EVENT_ROLE_UPDATE, bundle);
    }
}
