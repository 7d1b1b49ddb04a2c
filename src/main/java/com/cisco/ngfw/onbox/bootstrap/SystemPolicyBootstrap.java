/*
 * Makes two ordered calls through PJBCommunicator on every bootstrap, fresh or delta. The first
 * fetches the default system policy and the second saves the HTTP access list. Each reply is
 * parsed as JSON only to be logged at debug level; nothing is stored here. Any exception in either
 * step, including a reply that is not valid JSON, is wrapped in ApplicationException and rethrown
 * as NGFWApplicationException. A failure in the first step therefore stops the second from
 * running.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "SystemPolicyBootstrap", timeUnit = 7, description = "Setting up default System Policy")
public class SystemPolicyBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemPolicyBootstrap.class);

    @Autowired
    private PJBCommunicator pjbCommunicator;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        LOGGER.info("Starting to create Default System policy on Perl Side");
        try {
            // Call Default System Policy
            ObjectMapper objMapper = new ObjectMapper();
            String returnValue = pjbCommunicator.post("SF::SystemPolicy::getDefaultPolicy", "");
            // A null or empty reply skips parsing and logging but is not treated as an error.
            if (returnValue != null && returnValue.length() > 0) {
                JsonNode updatedSystemPolicy = objMapper.readTree(returnValue);
                LOGGER.debug("Received response from PJB for creation of Default System policy "
                    + updatedSystemPolicy.toString());
            }
        } catch (Exception ex) {
            LOGGER.error("Exception occured while creating default System policy on Perl", ex);
            MessageData msg = new MessageData("Exception occured while creating Default System Policy on Perl", new String[0]);
            // The caught exception is kept as the cause, so its stack trace reaches whoever
            // handles the NGFWApplicationException.
            ApplicationException appEx = new ApplicationException(msg, ex);
            throw new NGFWApplicationException(appEx);
        }

        try {
            // Save Http Access List to EO
            ObjectMapper objMapper = new ObjectMapper();
            // Runs only after the first call returned without throwing; its own failure is
            // reported the same way, with a separate message.
            String returnValue = pjbCommunicator.post("SF::SystemPolicy::saveHTTPAccessListToEO", "");
            if (returnValue != null && returnValue.length() > 0) {
                JsonNode newHttpAccessID = objMapper.readTree(returnValue);
                LOGGER.debug("Received response from PJB for saving HTTP Access List to EO "
                    + newHttpAccessID.toString());
            }
        } catch (Exception ex) {
            LOGGER.error("Exception occurred while saving HTTP Access List to EO on Perl", ex);
            MessageData msg = new MessageData("Exception occurred while saving HTTP Access List to EO on Perl on Perl", new String[0]);
            ApplicationException appEx = new ApplicationException(msg, ex);
            throw new NGFWApplicationException(appEx);
        }
    }
}
