// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.agent;

public class Entitlement {

    public enum EntitlementEnforceMode {
        Invalid,
        NotApplicable,
        InCompliance,
        OutOfCompliance,
        Overage,
        AuthorizedPeriodExpired
    }

    private final String entitlementTag;
    private final String version;
    private int requestedCount;
    private EntitlementEnforceMode enforceMode;

    Entitlement(String entitlementTag, String version, int requestedCount, EntitlementEnforceMode enforceMode) {
        this.entitlementTag = entitlementTag;
        this.version = version;
        this.requestedCount = requestedCount;
        this.enforceMode = enforceMode;
    }

    public String getEntitlementTag() {
        return entitlementTag;
    }

    public int getRequestedCount() {
        return requestedCount;
    }

    void setRequestedCount(int requestedCount) {
        this.requestedCount = requestedCount;
    }

    public EntitlementEnforceMode getEnforceMode() {
        return enforceMode;
    }

    @Override
    public String toString() {
        return "Entitlement[" + entitlementTag + " " + version + " x" + requestedCount + " " + enforceMode + "]";
    }
}
