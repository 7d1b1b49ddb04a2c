/*
 * Pushes an AMP cloud connection to the device by encoding its network server settings and enable
 * flags as a positional JSON array and posting it to the registerFireAMP function through the PJB
 * communicator. Create and edit share one path: syncCreate delegates to syncEdit, which stores the
 * connection in a field, builds postParams from it, then posts. The stored connection is
 * per-instance state, and the prototype scope gives each lookup its own instance.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.pjb.models.AMPCloudConnectionData;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.filepolicy.AMPCloudConnection;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AMPCloudConnectionSyncer extends BaseUpdateOnlySyncer<AMPCloudConnection, AMPCloudConnectionData> {
    private static Logger logger = LoggerFactory.getLogger(AMPCloudConnectionSyncer.class);

    /**
     * Assigned by syncEdit and read by buildEditPostParameters, so parameters can only be built
     * after syncEdit has set it.
     */
    private AMPCloudConnection ampCloudConnection;

    @Autowired
    public ProcessTaskHelper processTaskHelper;

    @Override
    protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
        // The remote function reads arguments by position, so the order of these twelve entries,
        // including the fixed true, three nulls and 0, must stay as is.
        final ArrayList<Object> params = new ArrayList<Object>();

        params.add(ampCloudConnection.getAmpNetworkServer().getUuid());
        params.add(ampCloudConnection.getAmpNetworkServer().getName());
        params.add(ampCloudConnection.getAmpNetworkServer().getHostName());
        params.add(true);
        params.add(ampCloudConnection.getAmpNetworkServer().getAmqpServer());
        params.add(ampCloudConnection.getAmpNetworkServer().getAmqpPort());
        params.add(null);
        params.add(null);
        params.add(null);
        params.add(0);
        if (ampCloudConnection.isEnableAmpForNetwork()) {
            params.add(1);
        } else {
            params.add(0);
        }
        // Reversed compared with the network flag: enabled adds 0 and disabled adds 1, so network
        // on with endpoint on ends the array with 1, 0.
        if (ampCloudConnection.isEnableAmpForEndpoint()) {
            params.add(0);
        } else {
            params.add(1);
        }

        // Stores the pretty-printed array in the inherited postParams field that syncEdit posts.
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(params);
    }

    @Override
    public String syncCreate(AMPCloudConnection ampCloudConnection, Object... args) throws PerlSyncException {
        logger.info("About to sync created AmpCloudConnections to the device");
        return syncEdit(ampCloudConnection, args);
    }

    @Override
    public String getEditFunction() {
        return "SF::Permission::registerFireAMP";
    }

    @Override
    public String syncEdit(AMPCloudConnection ampCloudConnection, Object... args) throws ApplicationException, PerlSyncException {
        String response = null;
        logger.info("About to sync updated AmpCloudConnections to the device");
        try {
            this.ampCloudConnection = ampCloudConnection;

            // Any failure while building the array, such as a null network server, becomes a
            // PerlSyncException with the unknown-error key.
            buildEditPostParameters();
        }  catch (Exception ex) {
            logger.error("Unable to register the cloud server.Exception occurred while creating the JSON to sync.", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
        try {
            final ObjectMapper mapper = new ObjectMapper();
            // The response is only parsed to check that it is JSON and to log it. A null or empty
            // response is returned unchanged, and unparsable text surfaces as an
            // ApplicationException.
            response = pjbCommunicator.post(getEditFunction(), postParams);

            if (response != null && response.length() > 0) {
                JsonNode node = mapper.readTree(response);

                logger.debug("Received response from PJB registering the cloud server " + node.toString());
            }
        } catch (Exception ex){
            logger.error("Exception occurred while registering the cloud server", ex);
            MessageData msg = new MessageData("Exception occurred while registering the cloud server");
            throw new ApplicationException(msg, ex);
        }
        return response;
    }
}
