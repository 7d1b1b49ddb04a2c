/*
 * Hands out one of two SmartAgentDelegate instances that the constructor creates once, chosen by
 * connection type. EVALUATION and REGISTER share the default delegate. UNIVERSAL_PLR gets a PLR
 * delegate that wraps that same default. Each call for a given type returns the same instance.
 */
package com.cisco.ngfw.onbox.backend.factory;

import com.cisco.ngfw.onbox.backend.adapters.DefaultSmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.PLRSmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DefaultSmartAgentDelegateFactory implements SmartAgentDelegateFactory {

    private final ApplicationContext applicationContext;
    private final SmartAgentDelegate defaultSmartAgentDelegate;
    private final SmartAgentDelegate plrSmartAgentDelegate;

    @Autowired
    public DefaultSmartAgentDelegateFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        // Both delegates are built with new, not by Spring, so the default one gets its
        // dependencies only through the autowireBean call below. The PLR delegate is not autowired
        // and is given the default instance instead.
        defaultSmartAgentDelegate = new DefaultSmartAgentDelegate();
        plrSmartAgentDelegate = new PLRSmartAgentDelegate(defaultSmartAgentDelegate);
        applicationContext.getAutowireCapableBeanFactory().autowireBean(defaultSmartAgentDelegate);
    }

    /**
     * @param connectionType Smart Agent Connection Type
     * @return Returns Smart Agent Delegate
     * @throws NGFWApplicationException NGFWApplicationException
     */
    @Override
    public SmartAgentDelegate getDelegate(ConnectionType connectionType) throws NGFWApplicationException {
        switch (connectionType) {
            case EVALUATION:
            case REGISTER:
                return defaultSmartAgentDelegate;
            case UNIVERSAL_PLR:
                return plrSmartAgentDelegate;
            // Any other connection type raises an NGFWApplicationException whose message key is
            // GENERAL.smartAgentDelegateUnsupportedConnectionType, with the type as its argument.
            // A null type fails in the switch before it reaches this case.
            default: throw new NGFWApplicationException(new ApplicationException(
                    new MessageData("GENERAL.smartAgentDelegateUnsupportedConnectionType", connectionType, new String[0])));
        }
    }
}
