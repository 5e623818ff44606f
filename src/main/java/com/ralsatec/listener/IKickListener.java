package com.ralsatec.listener;

/**
 * 踢下线回调，code 为 0 时游戏需要重新登录。也用作渠道账号下线回调。
 */
public interface IKickListener {

    void onKick(int code, String msg);
}
