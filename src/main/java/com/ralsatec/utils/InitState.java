/*
 * A single public static flag that starts false until some code sets it.
 */
package com.ralsatec.utils;

/**
 * Application 阶段的初始化是否已完成
 */
public class InitState {

    public static boolean initialized = false;
}
