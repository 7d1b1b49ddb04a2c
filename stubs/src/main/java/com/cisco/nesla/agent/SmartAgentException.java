// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.agent;

public class SmartAgentException extends Exception {

    private final SmartAgentStatusCode statusCode;

    public SmartAgentException(String message) {
        this(SmartAgentStatusCode.ErrorNotEnabled, message);
    }

    public SmartAgentException(SmartAgentStatusCode statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public SmartAgentStatusCode getStatusCode() {
        return statusCode;
    }
}
