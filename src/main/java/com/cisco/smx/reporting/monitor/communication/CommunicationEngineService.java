/*
 * Contract of the request engine: three request kinds, each in a callback form and an Immediate
 * form. Both forms take the same device, command, trust manager and optional extra parameters, and
 * all of them declare CommunicationException.
 */
package com.cisco.smx.reporting.monitor.communication;

import java.util.HashMap;
import java.util.Map;

import model.Model.Device;

/**
 * Sends requests to devices over HTTPS: CLI commands and device manager handler requests of
 * firewalls, control transactions of IPS devices. The plain calls hand the outcome to the
 * command processor; the Immediate calls wait for it.
 */
public interface CommunicationEngineService {

    void executeASACommand(Device device, String command, CommandProcessorInterface commandProcessor,
            CommunicationTrustManager trustManager, Map<String, Object> parameters) throws CommunicationException;

    String executeASACommandImmediate(Device device, String command, CommunicationTrustManager trustManager,
            Map<String, Object> parameters) throws CommunicationException;

    /**
     * IPS control transactions take their parameters as string pairs, not the object map the other
     * requests carry.
     */
    void executeIPSRDEPCommand(Device device, String rdepCommand, HashMap<String, String> commandParams,
            CommandProcessorInterface commandProcessor, CommunicationTrustManager trustManager) throws CommunicationException;

    String executeIPSRDEPCommandImmediate(Device device, String rdepCommand, HashMap<String, String> commandParams,
            CommunicationTrustManager trustManager) throws CommunicationException;

    /**
     * The argument order differs from executeASACommand: the processor comes before the command,
     * and in the Immediate form the trust manager does too.
     */
    void executeASDMHandler(Device device, CommandProcessorInterface commandProcessor, String command,
            CommunicationTrustManager trustManager, Map<String, Object> parameters) throws CommunicationException;

    String executeASDMHandlerImmediate(Device device, CommunicationTrustManager trustManager, String command,
            Map<String, Object> parameters) throws CommunicationException;

    boolean shutdown();

    boolean isInitialized();
}
