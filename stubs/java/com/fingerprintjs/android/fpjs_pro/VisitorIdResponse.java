/*
 * Stand-in for FingerprintJS Pro's identification response (com.fingerprintjs.android.fpjs_pro):
 * the visitor id and request id that FingerprintJS hands to the listener.
 */
package com.fingerprintjs.android.fpjs_pro;

public class VisitorIdResponse {
    private final String visitorId;
    private final String requestId;

    VisitorIdResponse(String visitorId, String requestId) {
        this.visitorId = visitorId;
        this.requestId = requestId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public String getRequestId() {
        return requestId;
    }
}
