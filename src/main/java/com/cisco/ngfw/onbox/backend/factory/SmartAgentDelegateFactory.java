package com.cisco.ngfw.onbox.backend.factory;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;

/**
 * Gives the smart agent delegate that serves a connection type.
 */
public interface SmartAgentDelegateFactory {

    SmartAgentDelegate getDelegate(ConnectionType connectionType) throws NGFWApplicationException;
}
