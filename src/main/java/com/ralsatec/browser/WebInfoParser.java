package com.ralsatec.browser;

import com.ralsatec.bean.WebInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析 web_info 接口的返回
 */
public class WebInfoParser {

    private WebInfoParser() {
    }

    /**
     * @param json 服务端返回，含 url、title、type
     * @return web链接信息
     * @throws JSONException 缺少 url 时抛出
     */
    public static WebInfo parse(JSONObject json) throws JSONException {
        String url = json.getString("url");
        String title = json.optString("title");
        int type = json.optInt("type", 0);
        return new WebInfo(url, title, type);
    }
}
