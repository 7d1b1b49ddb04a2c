/*
 * Syncs NTP server settings with the Perl backend by joining the server names into one
 * comma-separated string, posting it to write_ntpd_conf, and reading the servers back from
 * getNTPConf. Create and edit take the same path, through buildEditPostParameters and the edit
 * function. Delete, listing, getCreateFunction and the other unsupported members only log an error
 * and throw ApplicationException with GENERAL.unknownError.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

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

public class NonMIOPlatformNTPSyncer extends NTPSyncer {

    private static final Logger logger = LoggerFactory.getLogger(NonMIOPlatformNTPSyncer.class);
    protected String postParams;
    private static final String INSUFF_ARG = "Insufficient argument";
    private static final String OP_NOT_SUPPORTED = "This operation is not supported";

    @Override
    protected void buildEditPostParameters(Object... params) throws JsonProcessingException {
        if(params.length < 1) {
            logger.error(INSUFF_ARG);
            throw new PerlSyncException(INSUFF_ARG);
        }
        List<String> ntpServerList = (List<String>) params[0];
        // A null or empty list posts an empty server string, so the configured servers are cleared.
        if(null == ntpServerList || ntpServerList.size() ==0) {
            postParams = "[\"\"]";
            return;
        }
        StringBuilder sb = new StringBuilder();
        // The loop stops before the last element, which is appended afterwards so there is no
        // trailing comma. For a single name the loop body never runs.
        for(int i=0; i<ntpServerList.size()-1; i++) {

            sb = sb.append(ntpServerList.get(i)).append(",");
        }
        sb.append(ntpServerList.get(ntpServerList.size()-1));
        postParams = String.format("[\"%s\"]", sb.toString());
    }

    @Override
    protected void buildCreatePostParameters(Object... params) throws JsonProcessingException {
        if(params.length < 1) {
            logger.error(INSUFF_ARG);
            throw new PerlSyncException(INSUFF_ARG);
        }
        List<String> ntpServerList = (List<String>) params[0];
        if(null == ntpServerList || ntpServerList.size() ==0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for(int i=0; i<ntpServerList.size()-1; i++) {

            sb = sb.append(ntpServerList.get(i)).append(",");
        }
        sb.append(ntpServerList.get(ntpServerList.size()-1));
        postParams = String.format("[\"%s\"]", sb.toString());
    }

    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    public String syncCreate(NTP newObject, Object... args) throws PerlSyncException {
        try {
            buildEditPostParameters(newObject.getNtpServers());
        } catch(Exception ex) {
            logger.error("Unable to synch the NTPServer Object with the Perl backend", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[]{});
        }
        return pjbCommunicator.post(getEditFunction(), postParams);
    }

    @Override
    public String syncEdit(NTP object, Object... args) throws PerlSyncException {
        try {
            buildEditPostParameters(object.getNtpServers());
        } catch(Exception ex) {
            logger.error("Unable to synch the NTPServer Object with the Perl backend", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[]{});
        }
        return pjbCommunicator.post(getEditFunction(), postParams);
    }

    @Override
    public String syncDelete(NTP objectToDelete, Object... args) throws PerlSyncException {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    protected NTPServerData getObject(Serializable... args) throws PerlSyncException {
        buildGetObjectParams(args);
        String result = pjbCommunicator.post(getObjectFunction(), postParams);
        return convertJsonStrToObject(result);
    }

    @Override
    protected List<NTPServerData> getAllObjects(Serializable... args) throws PerlSyncException {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    public String getCreateFunction() {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    public String getEditFunction() {
        return "SF::TimeService::write_ntpd_conf";
    }

    @Override
    public String getDeleteFunction() {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    public String getObjectFunction() {
        return "SF::TimeService::getNTPConf";
    }

    @Override
    public String getAllObjectFunction() {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    protected void buildGetObjectParams(Serializable... args) {
        postParams = "[]";
    }

    @Override
    protected void buildGetAllObjectParams(Serializable... args) {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    protected NTPServerData convertJsonStrToObject(String json) {
        NTPServerData data = new NTPServerData();
        JSONArray array = JsonPath.parse(json).read("$.data.servers");
        List<String> serverList = new ArrayList<>();
        for(int i=0; i<array.size(); i++) {
            serverList.add((String)array.get(i));
        }
       data.setServerName(serverList); 
       return data;
    }

    @Override
    protected List<NTPServerData> convertJsonStrToList(String json) {
        logger.error(OP_NOT_SUPPORTED);
        throw new ApplicationException("GENERAL.unknownError");
    }
}
