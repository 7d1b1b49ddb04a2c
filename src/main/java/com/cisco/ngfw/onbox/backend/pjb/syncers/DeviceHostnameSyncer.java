/*
 * Changes and reads the device hostname through the Perl backend; only edit and single read do any
 * work. syncEdit converts the model to DeviceHostnameData, places it in the reused objectWrapper
 * with a timestamp in seconds, serializes a one-element list into postParams, and posts to
 * changeHostname. getObject posts to readNetworkConfig and takes data.hostname from the reply. The
 * create, delete and list methods return null or build nothing.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.DeviceHostnameData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jayway.jsonpath.JsonPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DeviceHostnameSyncer extends BaseSyncer<DeviceHostname, DeviceHostnameData> {
    /**
     * Perl type name given to the wrapper in the constructor.
     */
    private static final String type = "DeviceHostname";
    /**
     * The same wrapper is reused on every edit; buildObjectWrapper overwrites its data and
     * timestamp.
     */
    protected ObjectWrapper objectWrapper;
    protected DeviceHostname deviceHostname;
    protected ObjectData objData;
    private static Logger logger = LoggerFactory.getLogger(DeviceHostnameSyncer.class);

    public DeviceHostnameSyncer() {
        objectWrapper = new ObjectWrapper(type);
    }

    @Override
    protected void buildGetObjectParams(Serializable... args) {
        // do nothing
    }

    @Override
    protected void buildGetAllObjectParams(Serializable... args) {
        //do nothing
    }

    @Override
    protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
        ArrayList<ObjectWrapper> perlNOList = new ArrayList<>();
        perlNOList.add(objectWrapper);
        // The JSON is a list holding the one wrapper. A JsonProcessingException escapes here and
        // is wrapped by syncEdit's catch.
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlNOList);
    }

    @Override
    protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {
        //DO nothing
    }

    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
        // DO nothing
    }

    @Override
    public String getCreateFunction() {
        return null;
    }

    @Override
    public String getEditFunction() {
        return "SF::NetworkConf::NetworkSettings::changeHostname";
    }

    @Override
    public String getDeleteFunction() {
        return null;
    }

    @Override
    public String getObjectFunction() {
        return "SF::NetworkConf::NetworkSettings::readNetworkConfig";
    }

    @Override
    public String getAllObjectFunction() {
        return null;
    }

    @Override
    protected List<DeviceHostnameData> convertJsonStrToList(String json) {
        return null;
    }

    @Override
    protected DeviceHostnameData convertJsonStrToObject(String json) {
        // toString turns whatever value sits at data.hostname into text. If the path is missing,
        // PathNotFoundException propagates to the caller.
        String hostname = JsonPath.parse(json).read("$.data.hostname").toString();
        DeviceHostnameData deviceHostnameData = new DeviceHostnameData(hostname);
        return deviceHostnameData;
    }

    @Override
    public String syncCreate(DeviceHostname newObject, Object... args) throws PerlSyncException {
        return null;
    }

    @Override
    public String syncEdit(DeviceHostname object, Object... args) throws PerlSyncException {
        try {
            // The order is required: the data, then the wrapper, then the parameters. Build
            // failures become PerlSyncException before any post.
            buildObjectData(object);
            buildObjectWrapper();
            buildEditPostParameters();
        } catch (Exception ex) {
            logger.error("An error occurred while creating the JSON to sync to Perl", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
        // Communicator exceptions pass through unwrapped because the post sits outside the try.
        return pjbCommunicator.post(getEditFunction(), postParams);
    }

    private void buildObjectWrapper() {
        objectWrapper.setData(objData);
        long currentTime = System.currentTimeMillis();
        // Milliseconds divided by 1000 gives fractional seconds; for example, 2250 ms becomes
        // 2.25.
        double timestamp = (double) currentTime / 1000;
        objectWrapper.setTstamp(timestamp);
    }

    private void buildObjectData(DeviceHostname object) {
        DeviceHostnameData objectData = objMapper.convertValue(object, DeviceHostnameData.class);
        objData = objectData;
    }

    @Override
    public String syncDelete(DeviceHostname objectToDelete, Object... args) throws PerlSyncException {
        return null;
    }

    @Override
    protected DeviceHostnameData getObject(Serializable... args) throws PerlSyncException {
        // buildGetObjectParams is empty, so whatever postParams this instance last held is sent.
        buildGetObjectParams(args);
        String result = pjbCommunicator.post(getObjectFunction(), postParams);
        return convertJsonStrToObject(result);
    }

    @Override
    protected List<DeviceHostnameData> getAllObjects(Serializable... args) throws PerlSyncException {
        return null;
    }

}
