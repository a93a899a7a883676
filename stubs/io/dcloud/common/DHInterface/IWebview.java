// Stand-in for the hybrid-app runtime's page (the runtime is not served by any registry).
package io.dcloud.common.DHInterface;

public interface IWebview {

    /** Hands one result to the JS callback registered under callbackId. */
    void onCallback(String callbackId, String message, int status, boolean keepCallback);
}
