package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the hybrid-app host's callback bridge, which no registry serves. An answer goes to
 * the page as one script that calls callbackFromNative with the callback id, the status,
 * keepCallback and the message.
 */
public class JSUtil {
    public static final int OK = 1;
    public static final int INVALID_ACTION = 2;

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("callbackId", callbackId);
            answer.put("status", status);
            answer.put("keepCallback", keepCallback);
            answer.put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        webview.evalJS("window.callbackFromNative(" + answer + ");");
    }
}
