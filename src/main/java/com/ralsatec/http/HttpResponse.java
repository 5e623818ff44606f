package com.ralsatec.http;

import org.json.JSONObject;

/**
 * One reply of the SDK server. httpCode is -1 when the request never got an HTTP answer; code
 * and msg come from the JSON body (or its "error" object) when there is one.
 */
public class HttpResponse {

    public int code;

    public String msg;

    private final int httpCode;

    private final JSONObject json;

    HttpResponse(int httpCode, JSONObject json) {
        this.httpCode = httpCode;
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public boolean isSuccess() {
        return httpCode == 200 && json != null;
    }
}
