// Stand-in for the hybrid-app runtime's JS bridge helper (the runtime is not served by any
// registry): hands each result to the page.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {

    public static final int OK = 1;

    public static void execCallback(IWebview pWebview, String callbackId, String message, int status, boolean keepCallback) {
        pWebview.onCallback(callbackId, message, status, keepCallback);
    }

    public static void execCallback(IWebview pWebview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        execCallback(pWebview, callbackId, message.toString(), status, keepCallback);
    }
}
