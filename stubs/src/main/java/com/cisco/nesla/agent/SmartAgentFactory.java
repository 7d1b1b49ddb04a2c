// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.agent;

import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.nesla.plugin.IPlatformIndependent;

public class SmartAgentFactory {

    private final ICommunication commImpl;
    private final IPlatformDependent pdImpl;
    private volatile ISmartAgentNotificationListener agentListener;
    private StandInSmartAgent agent;

    public SmartAgentFactory(ICommunication commImpl, IPlatformIndependent piImpl, IPlatformDependent pdImpl,
                             ICrypto cryptoImpl, ISmartAgentNotificationListener agentListener) {
        this.commImpl = commImpl;
        this.pdImpl = pdImpl;
        this.agentListener = agentListener;
    }

    public IPlatformDependent getPdImpl() {
        return pdImpl;
    }

    public void setAgentListener(ISmartAgentNotificationListener agentListener) {
        this.agentListener = agentListener;
    }

    public synchronized boolean isAgentEnabled() {
        return agent != null && agent.isEnabled();
    }

    public synchronized ISmartAgent getSmartAgent() {
        return newAgent();
    }

    public synchronized ISmartAgentPLR getSmartAgentPLR() {
        return newAgent();
    }

    /** One agent at a time: a new one is handed out only once the previous one is disabled. */
    private StandInSmartAgent newAgent() {
        if (agent != null && agent.isEnabled()) {
            return agent;
        }
        agent = new StandInSmartAgent(this);
        return agent;
    }

    void notifyListener(GlobalNotification notification) {
        ISmartAgentNotificationListener listener = agentListener;
        if (listener != null) {
            Thread thread = new Thread(() -> listener.onNotify(notification), "smart-agent-notify");
            thread.setDaemon(true);
            thread.start();
        }
    }

    String getServerUrl() {
        return String.valueOf(commImpl);
    }
}
