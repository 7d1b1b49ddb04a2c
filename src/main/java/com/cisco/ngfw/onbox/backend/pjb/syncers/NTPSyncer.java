/*
 * Writes the device's NTP server list through the Perl function write_ntpd_conf and reads it back
 * through getNTPConf. syncCreate and syncEdit both join the server names into one comma-separated
 * string and send it as a one-element JSON array. Reading posts an empty array and collects
 * $.data.servers into an NTPServerData. Delete, listing and the create, delete and list function
 * names log an error and throw ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.pjb.models.NTPServerData;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.NTP;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jayway.jsonpath.JsonPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class NTPSyncer extends BaseSyncer<NTP, NTPServerData>{

    /**
     * Hides any inherited field of the same name, so the code in this class reads and writes only
     * this copy.
     */
    protected String postParams;

    /**
     * Injected by Spring; it also hides an inherited field of the same name.
     */
    @Autowired
    protected PJBCommunicator pjbCommunicator;

    private static Logger logger = LoggerFactory.getLogger(NTPSyncer.class);
    /**
     * These texts are only logged; the exceptions thrown carry the generic key instead.
     */
    private static final String INSUFF_ARG = "Insufficient argument";
    private static final String OP_NOT_SUPPORTED = "This operation is not supported";

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildEditPostParameters(Object... args) throws JsonProcessingException {

        if (args.length<1) {
            logger.error(INSUFF_ARG);
            throw new PerlSyncException(INSUFF_ARG);
        }

        // Callers pass NTP.getNtpServers(); an argument that is not a List fails with
        // ClassCastException.
        List<String> ntpServerList = (List<String>) args[0];

        // With no servers, the joined string is empty, so [""] is sent.
        if (ntpServerList == null || ntpServerList.size() == 0) {
            List<String> emptyParams = new ArrayList<String>();
            emptyParams.add("");
            postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(emptyParams);
            return;
        }

        // Joins with commas and no trailing comma: ["a","b","c"] appends "a," and "b," in the
        // loop, then "c", giving "a,b,c"; a single entry skips the loop and gives "a".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ntpServerList.size()-1; i++) {
            sb = sb.append(ntpServerList.get(i)).append(",");
        }
        sb.append(ntpServerList.get(ntpServerList.size()-1));

        List<String> params = new ArrayList<String>();
        params.add(sb.toString());
        // Sent as one string, e.g. ["a,b,c"], not as one array element per server.
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(params);
    }

    /**
     * This is a utility method to build post parameters for a create API call
     * @param args The first argument is the list of NTP server names
     */
    @Override
    protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {

        if (args.length<1) {
            logger.error(INSUFF_ARG);
            throw new PerlSyncException(INSUFF_ARG);
        }

        List<String> ntpServerList = (List<String>) args[0];

        // Unlike the edit builder, an empty list returns without setting postParams, so it keeps
        // its earlier value.
        if (ntpServerList == null || ntpServerList.size() == 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ntpServerList.size()-1; i++) {
            sb = sb.append(ntpServerList.get(i)).append(",");
        }
        sb.append(ntpServerList.get(ntpServerList.size()-1));

        List<String> params = new ArrayList<String>();
        params.add(sb.toString());
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(params);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
        logger.error(OP_NOT_SUPPORTED);
        // The thrown exception is an ApplicationException, not a PerlSyncException.
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String syncCreate(NTP newObject, Object... args) throws PerlSyncException {
        try {
            // Create uses the edit builder and the edit function, so an empty list is sent as [""]
            // here too and buildCreatePostParameters is not called.
            buildEditPostParameters(newObject.getNtpServers());
        } catch(Exception ex) {
            logger.error("Unable to synch the NTPServer Object with the Perl backend", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
        return pjbCommunicator.post(getEditFunction(), postParams);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String syncEdit(NTP object, Object... args) throws PerlSyncException {

        try {
            // The whole server list replaces the configuration, so edit sends every server, not
            // only the changed ones.
            buildEditPostParameters(object.getNtpServers());
        } catch(Exception ex) {
            logger.error("Unable to synch the NTPServer Object with the Perl backend", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
        return pjbCommunicator.post(getEditFunction(), postParams);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String syncDelete(NTP objectToDelete, Object... args) throws PerlSyncException {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NTPServerData getObject(Serializable... args) throws PerlSyncException {

        buildGetObjectParams(args);
        String result = pjbCommunicator.post(getObjectFunction(), postParams);
        // Posts "[]" to getNTPConf and parses the server list out of the reply.
        return convertJsonStrToObject(result);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<NTPServerData> getAllObjects(Serializable... args) throws PerlSyncException {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCreateFunction() {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEditFunction() {
        return "SF::TimeService::write_ntpd_conf";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeleteFunction() {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getObjectFunction() {
        return "SF::TimeService::getNTPConf";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAllObjectFunction() {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildGetObjectParams(Serializable... args) {
        // getNTPConf takes no arguments, so an empty JSON array is sent.
        postParams = "[]";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildGetAllObjectParams(Serializable... args) {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    protected NTPServerData convertJsonStrToObject(String json) {
        NTPServerData data = new NTPServerData();
        // Uses JsonPath's default configuration, not the conf used by the realm syncer.
        JSONArray array = JsonPath.parse(json).read("$.data.servers");
        List<String> serverList = new ArrayList<>();
        for(int i = 0; i < array.size(); i++) {
            // Each element is cast to String; a non-string entry fails with ClassCastException.
            serverList.add((String)array.get(i));
        }
        // Servers come back as separate list entries, not as the comma-joined string that is sent
        // on write.
        data.setServerName(serverList);
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<NTPServerData> convertJsonStrToList(String json) {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }
}
