/*
 * The game gets the pending login listener together with the user info, the extra JSON and the
 * verification status, so the login completes only when the game forwards a result to that
 * listener.
 */
package com.ralsatec.listener;

import com.ralsatec.bean.UserInfo;

/**
 * 登录时的实名结果，交给游戏处理；游戏处理完后自行回调 loginListener
 */
public interface IIdentifyLoginListener {

    void onResult(ILoginListener loginListener, UserInfo userInfo, String extraJson, int idStat, String idStatMsg);
}
