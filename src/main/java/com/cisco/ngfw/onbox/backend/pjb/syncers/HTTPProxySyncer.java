/*
 * Pushes HTTP proxy settings to a Perl backend through pjbCommunicator, calling setupProxyWrapper
 * for create and edit and disableProxyWrapper for delete. Each sync converts the HTTPProxy model
 * into HTTPProxyData and wraps it with a timestamp in the shared ObjectWrapper. It then serializes
 * a one-element list into postParams and posts it under the chosen function name. After a create
 * or edit post it asks HTTPProxyUtils to restart stunnel. objData, objectWrapper and postParams
 * are instance state rewritten on every call, so these steps must run in that order within one
 * instance.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.HTTPProxyUtils;
import com.cisco.ngfw.onbox.backend.models.objects.data.HTTPProxyData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.HTTPProxy;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container hand out a new instance per request, so separately obtained
 * beans do not share the mutable build state.
 */
@Scope("prototype")
@Component
public class HTTPProxySyncer extends BaseSyncer<HTTPProxy, HTTPProxyData>{

    private static final String HTTPPROXYOBJECTNAME = "HTTPProxy";
    private static final String PM_ENABLE_HTTP_PROXY_SETTINGS = "SF::OnBox::setupProxyWrapper";
    private static final String PM_DISABLE_HTTP_PROXY_SETTINGS = "SF::OnBox::disableProxyWrapper";
    private static final String PM_GET_HTTP_PROXY_SETTINGS = "SF::NetworkConf::HandleApps::getProxySettings";
    private static final String STUNNEL_RESTART_FOR_HTTP_PROXY = "SF::AMPProxy::signalPMForStunnel";
    protected ObjectWrapper objectWrapper;
    protected ObjectData objData;
    private static Logger logger = LoggerFactory.getLogger(HTTPProxySyncer.class);


    public HTTPProxySyncer() {
        objectWrapper=new ObjectWrapper(HTTPPROXYOBJECTNAME);

    }

    HTTPProxyUtils httpProxyUtils = new HTTPProxyUtils();

    @Override
    protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
        buildCreatePostParameters();//no need of seperate buildEditParameters method
    }
    @Override
    protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {
        // Serializes a one-element list holding the wrapper from buildObjectWrapper, so it must
        // run after that method has set the data and timestamp.
        List<ObjectWrapper> perlMethodList = new ArrayList<ObjectWrapper>();
        perlMethodList.add(objectWrapper);
        postParams = objMapperWriterWithDefaultPrettyPrinter
                .writeValueAsString(perlMethodList);
    }
    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
        // Sends only the uuid of the current objData, written with the delete view; objData must
        // already be set or getUuid throws NullPointerException.
        List<String> perlMethodList = new ArrayList<String>();
        perlMethodList.add(objData.getUuid());
        postParams =
                objMapperWriterWithDeleteView.writeValueAsString(perlMethodList);
    }
    @Override
    public String syncCreate(HTTPProxy newObject, Object... args) throws PerlSyncException {
        String pjbPost = postToCommunicator(getCreateFunction(), newObject);

        // A failed stunnel restart is only logged at info level; the post result is still returned
        // and no exception is raised.
        if(!httpProxyUtils.restartStunnelForProxy()) {
            logger.info("Unable to restart stunnel after Proxy changes from API.");
        }
        return pjbPost;
    }

    @Override
    public String syncEdit(HTTPProxy object,  Object... args) throws PerlSyncException {
        String pjbPost = postToCommunicator(getEditFunction(), object);
        if(!httpProxyUtils.restartStunnelForProxy()) {
            logger.info("Unable to restart stunnel after Proxy changes from API.");
        }
        return pjbPost;
    }

    @Override
    public String syncDelete(HTTPProxy objectToDelete, Object... args) throws PerlSyncException {
        // Unlike create and edit, delete does not restart stunnel afterwards.
        return postToCommunicator(getDeleteFunction(), objectToDelete);
    }

    /**
     * Every sync path goes through here, so create, edit and delete all post the same wrapped
     * payload, differing only in the function name.
     */
    private String postToCommunicator(String functionName,HTTPProxy object) {
        invokeBuildObject(object);
        return pjbCommunicator.post(functionName, postParams);
    }

    private void buildObjectWrapper() {
        objectWrapper.setData(objData);
        // Epoch milliseconds become fractional seconds, e.g. 1500 ms gives 1.5.
        long currentTime = System.currentTimeMillis();
        double timestamp = currentTime / 1000d;
        objectWrapper.setTstamp(timestamp);
    }

    private void buildObjectData(HTTPProxy object) {

        // convertValue round-trips the model through Jackson, so HTTPProxyData's JsonCreator
        // constructor runs and setPassword decrypts the password on the way in.
        HTTPProxyData objectData = objMapper.convertValue(object, HTTPProxyData.class);
        objData = objectData;

    }

    /**
     * Order matters: data first, then the wrapper that embeds it, then the parameters that
     * serialize the wrapper. Any failure is logged and rethrown as PerlSyncException with the
     * GENERAL.unknownError key.
     */
    private void invokeBuildObject(HTTPProxy object, Object... args) {
        try {
            buildObjectData(object);
            buildObjectWrapper();
            buildEditPostParameters();
        } catch (Exception ex) {
            logger.error("An error occurred while creating the JSON to sync to Perl", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }
    @Override
    protected HTTPProxyData getObject(Serializable... args) throws PerlSyncException {
        buildGetObjectParams(args);
        String result = pjbCommunicator.post(getObjectFunction(), postParams);
        return convertJsonStrToObject(result);
    }
    @Override
    protected java.util.List<HTTPProxyData> getAllObjects(Serializable... args)
            throws PerlSyncException {
        //Not implemented; always returns null.
        return null;
    }

    @Override
    public String getCreateFunction() {
        return PM_ENABLE_HTTP_PROXY_SETTINGS;
    }

    @Override
    public String getEditFunction() {
        return PM_ENABLE_HTTP_PROXY_SETTINGS;
    }

    @Override
    public String getDeleteFunction() {
        return PM_DISABLE_HTTP_PROXY_SETTINGS;
    }

    @Override
    public String getObjectFunction() {
        return PM_GET_HTTP_PROXY_SETTINGS;
    }

    @Override
    public String getAllObjectFunction() {
        return null;
    }

    @Override
    protected void buildGetObjectParams(Serializable... args) {
    }

    @Override
    protected void buildGetAllObjectParams(Serializable... args) {
    }

    @Override
    protected HTTPProxyData convertJsonStrToObject(String json) {
        return null;
    }
    @Override
    protected java.util.List<HTTPProxyData> convertJsonStrToList(String json) {
        return null;
    }
}
