/*
 * Immutable pair of a PrivacyPolicyStatus and the text that goes with it.
 */
package com.com.moneymaker.app.framework.PrivacyPolicy;

public class PrivacyPolicyResponse {
    private final PrivacyPolicyStatus _status;
    /**
     * Null for UNAUTHORIZED, and for a failure whose error code has no message.
     */
    private final String _content;

    public PrivacyPolicyResponse(PrivacyPolicyStatus status, String content) {
        _status = status;
        _content = content;
    }

    public PrivacyPolicyStatus getStatus() {
        return _status;
    }

    /** The page's HTML on success, the reason otherwise. */
    public String getContent() {
        return _content;
    }
}
