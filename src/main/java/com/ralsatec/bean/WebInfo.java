/*
 * Immutable link description built by WebInfoParser. title is empty and type is 0 when the
 * response omits them.
 */
package com.ralsatec.bean;

/**
 * web链接信息
 */
public class WebInfo {

    private final String url;
    private final String title;
    private final int type;

    public WebInfo(String url, String title, int type) {
        this.url = url;
        this.title = title;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
