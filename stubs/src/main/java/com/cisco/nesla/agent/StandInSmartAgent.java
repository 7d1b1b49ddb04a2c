// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The agent handed out by SmartAgentFactory. It is never registered and never licensed. */
class StandInSmartAgent implements ISmartAgentPLR {

    private static final String REFUSED = "The licensing server refused the request: ";

    private final SmartAgentFactory factory;
    private final TestInfo testInfo = new TestInfo();
    private final TechSupportInfo techSupportInfo = new TechSupportInfo(testInfo);
    private final List<Entitlement> entitlements = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean enabled;

    StandInSmartAgent(SmartAgentFactory factory) {
        this.factory = factory;
    }

    @Override
    public void enable() throws SmartAgentException {
        if (enabled) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotEnabled, "Agent is already enabled");
        }
        enabled = true;
        factory.notifyListener(new GlobalNotification(SmartAgentNotification.NotificationType.NotifyEnabled, null, null));
        factory.notifyListener(new GlobalNotification(SmartAgentNotification.NotificationType.NotifyReady, null, null));
    }

    @Override
    public void disable() throws SmartAgentException {
        requireEnabled();
        enabled = false;
        factory.notifyListener(new GlobalNotification(SmartAgentNotification.NotificationType.NotifyDisabled, null, null));
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void register(String idToken, boolean force) throws SmartAgentException {
        requireEnabled();
        String reason = REFUSED + "registration to " + factory.getServerUrl();
        testInfo.setRegistrationFailedReason(reason);
        throw new SmartAgentException(SmartAgentStatusCode.ErrorCommResponse, reason);
    }

    @Override
    public void deregister() throws SmartAgentException {
        throw notRegistered();
    }

    @Override
    public void renewAuth() throws SmartAgentException {
        throw notRegistered();
    }

    @Override
    public void renewIdCert() throws SmartAgentException {
        throw notRegistered();
    }

    /** The request is recorded, but nothing authorizes it, so the listener never hears of a change. */
    @Override
    public void requestEntitlement(String entitlementTag, String version, int count,
                                   IEntitlementNotificationListener listener) throws SmartAgentException {
        requireEnabled();
        Entitlement entitlement = new Entitlement(entitlementTag, version, count,
                Entitlement.EntitlementEnforceMode.Invalid);
        entitlements.add(entitlement);
    }

    @Override
    public void releaseEntitlement(Entitlement entitlement) throws SmartAgentException {
        requireEnabled();
        if (!entitlements.contains(entitlement)) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotEnabled, "Entitlement was not requested");
        }
        entitlement.setRequestedCount(0);
    }

    @Override
    public List<Entitlement> getEntitlementList() {
        synchronized (entitlements) {
            return new ArrayList<>(entitlements);
        }
    }

    @Override
    public ThirdPartyKeysValue[] requestThirdPartyKeys(boolean generate, boolean save, ThirdPartyKeysParam[] params)
            throws SmartAgentException {
        throw notRegistered();
    }

    @Override
    public TechSupportInfo getTechSupportInfo() {
        return techSupportInfo;
    }

    @Override
    public String dumpShowCommandOutput(TechSupportInfo.ShowCommandType commandType) {
        return commandType + ": enabled=" + enabled + ", state=" + testInfo.getCurrentState()
                + ", udi=" + getUDI() + ", entitlements=" + getEntitlementList()
                + ", last failure=" + testInfo.getRegistrationFailedReason();
    }

    @Override
    public UDI getUDI() {
        return factory.getPdImpl().getUDI();
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public void enableReservation() throws SmartAgentException {
        requireEnabled();
        testInfo.setPlrEnabled(true);
    }

    @Override
    public void disableReservation() throws SmartAgentException {
        requireEnabled();
        cancelReservation();
        testInfo.setPlrEnabled(false);
    }

    /** The request code names this device; only an authorization code could license it, and none is accepted. */
    @Override
    public String requestReservation(ISmartAgentPLR.PLRType type) throws SmartAgentException {
        requireEnabled();
        if (!testInfo.isPlrEnabled()) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotEnabled, "Reservation is not enabled");
        }
        UDI udi = getUDI();
        String requestCode = type + "-" + udi.getPID() + "-" + udi.getSN();
        testInfo.setPlrRequestCode(requestCode);
        testInfo.setPlrStatus(ISmartAgentPLR.PLRStatus.IN_PROGRESS);
        return requestCode;
    }

    @Override
    public void installReservation(String authorizationCode) throws SmartAgentException {
        requireEnabled();
        throw new SmartAgentException(SmartAgentStatusCode.ErrorCommResponse, REFUSED + "authorization code");
    }

    @Override
    public void cancelReservation() throws SmartAgentException {
        requireEnabled();
        testInfo.setPlrRequestCode(null);
        testInfo.setPlrStatus(ISmartAgentPLR.PLRStatus.NONE);
    }

    @Override
    public String returnReservation() throws SmartAgentException {
        throw new SmartAgentException(SmartAgentStatusCode.PLRNoAuthCodeInstalled, "No authorization code installed");
    }

    @Override
    public String returnReservation(String authorizationCode) throws SmartAgentException {
        return returnReservation();
    }

    private void requireEnabled() throws SmartAgentException {
        if (!enabled) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotEnabled, "Agent is not enabled");
        }
    }

    private SmartAgentException notRegistered() {
        return new SmartAgentException(SmartAgentStatusCode.ErrorNotRegistered, "Agent is not registered");
    }
}
