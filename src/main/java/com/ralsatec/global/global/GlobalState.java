/*
 * Tracks SDK readiness: isReady defers to Global's config load, and two completion flags live in a
 * shared EnumSet guarded by the class lock. No method here clears a flag once it is set.
 */
package com.ralsatec.global.global;

import java.util.EnumSet;
import java.util.Set;

/**
 * 全局 SDK 的就绪状态与已完成步骤的标记。
 */
public class GlobalState {

    public enum GlobalFlag {
        /** 已取得登录方式配置 */
        Config,
        /** 初始化请求已成功 */
        Init_Req_Succ
    }

    private static final Set<GlobalFlag> FLAGS = EnumSet.noneOf(GlobalFlag.class);

    /**
     * Global 已由配置文件初始化
     */
    public static boolean isReady() {
        return Global.getInstance().isInitialized();
    }

    public static synchronized boolean isSet(GlobalFlag flag) {
        return FLAGS.contains(flag);
    }

    public static synchronized void set(GlobalFlag flag) {
        FLAGS.add(flag);
    }
}
