// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.agent;

import java.util.List;

public interface ISmartAgent {

    void enable() throws SmartAgentException;

    void disable() throws SmartAgentException;

    boolean isEnabled();

    void register(String idToken, boolean force) throws SmartAgentException;

    void deregister() throws SmartAgentException;

    void renewAuth() throws SmartAgentException;

    void renewIdCert() throws SmartAgentException;

    void requestEntitlement(String entitlementTag, String version, int count, IEntitlementNotificationListener listener)
            throws SmartAgentException;

    void releaseEntitlement(Entitlement entitlement) throws SmartAgentException;

    List<Entitlement> getEntitlementList();

    ThirdPartyKeysValue[] requestThirdPartyKeys(boolean generate, boolean save, ThirdPartyKeysParam[] params)
            throws SmartAgentException;

    TechSupportInfo getTechSupportInfo();

    String dumpShowCommandOutput(TechSupportInfo.ShowCommandType commandType);

    UDI getUDI();

    String getVersion();
}
