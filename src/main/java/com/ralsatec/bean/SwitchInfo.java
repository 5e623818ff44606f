/*
 * Immutable pair of an on flag and its tip. The tip may be null or empty, and login replaces such
 * a tip with its own text.
 */
package com.ralsatec.bean;

/**
 * 服务端下发的开关及提示语
 */
public class SwitchInfo {

    private final boolean on;
    private final String tip;

    public SwitchInfo(boolean on, String tip) {
        this.on = on;
        this.tip = tip;
    }

    public boolean isOn() {
        return on;
    }

    public String getTip() {
        return tip;
    }
}
