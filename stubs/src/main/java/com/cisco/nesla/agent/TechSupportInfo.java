// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.agent;

public class TechSupportInfo {

    public enum SmartAgentState {
        UNIDENTIFIED,
        REGISTERED,
        AUTHORIZED,
        AUTHORIZED_EXPIRED,
        OUT_OF_COMPLIANCE,
        EVALUATION
    }

    public enum TransportMode {
        TransportCallHome,
        TransportSmart
    }

    public enum ShowCommandType {
        ALL,
        STATUS,
        SUMMARY,
        USAGE,
        UDI,
        TECH_SUPPORT
    }

    private final TestInfo testInfo;

    TechSupportInfo(TestInfo testInfo) {
        this.testInfo = testInfo;
    }

    public TestInfo getTestInfo() {
        return testInfo;
    }
}
