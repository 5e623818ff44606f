/*
 * Gives the game the verification status code and message from an online-role report.
 */
package com.ralsatec.listener;

/**
 * 角色在线上报的实名结果，交给游戏处理
 */
public interface IIdentifyOnlineListener {

    void onResult(int idStat, String idStatMsg);
}
