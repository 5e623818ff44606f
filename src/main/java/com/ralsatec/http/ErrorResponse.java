/*
 * Reads an error from a server JSON response into four public fields. The top-level "code" and
 * "msg" are read first, and a nested "error" object, if present, overrides them. Any exception is
 * printed and leaves whatever fields had already been assigned.
 */
package com.ralsatec.http;

import android.util.Log;

import org.json.JSONObject;

public class ErrorResponse {

    public int code;

    public String message;

    public String tip;

    public String details;

    public void parseError(JSONObject json) {
        try {
            // Without a top-level "code" key the code becomes -9999.
            code = json.optInt("code", -9999);
            String msg = json.optString("msg");
            tip = msg;

            JSONObject error = json.optJSONObject("error");

            if (error != null) {
                // When "error" is present its fields replace the top-level ones. A missing nested
                // code gives -999, and a missing "tip" becomes an empty string, because optString
                // returns "" for absent keys.
                code = error.optInt("code", -999);
                message = error.optString("message");
                tip = error.optString("tip");
                details = error.optString("details");
                Log.d("frameLib", "server.record:" + "\n" + "{" + "\n" + "\t\"error\": {" + "\n" + "\t\t\"code\": " + code + ",\n" + "\t\t\"message\": \"" + message + "\",\n" + "\t\t\"tip\": \"" + tip + "\",\n" + "\t\t\"details\": \"" + details + "\"\n" + "\t}\n" + "}");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
