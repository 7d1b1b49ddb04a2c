/*
 * Syncs the device DNS name servers and search domains with the Perl backend through
 * pjbCommunicator, and reads them back. Create and edit share one path: the model is converted to
 * DeviceDNSSettingsData, placed in the reused objectWrapper with a timestamp in seconds,
 * serialized into postParams as a one-element list, and posted to the same changeDNS function.
 * getObject posts to readNetworkConfig and parses the name servers and domains from the reply. The
 * delete and list methods return null. Each call overwrites objData, objectWrapper and postParams
 * on the instance, so the build steps must run in order before posting.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.DeviceDNSSettingsData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DeviceDNSSettingsSyncer extends BaseSyncer<DeviceDNSSettings, DeviceDNSSettingsData> {
    private static Logger logger = LoggerFactory.getLogger(DeviceDNSSettingsSyncer.class);
    /**
     * Perl type name given to the wrapper when the syncer is constructed.
     */
    private static String DEVICE_DNS_SETTINGS = "DeviceDNSSettings";
    /**
     * One wrapper serves every call on this instance; buildObjectWrapper replaces its data and
     * timestamp each time.
     */
    protected ObjectWrapper objectWrapper;
    /**
     * Holds the data converted from the model most recently passed to syncCreate or syncEdit;
     * buildObjectWrapper copies it into the wrapper.
     */
    protected ObjectData objData;

    public DeviceDNSSettingsSyncer() {
        objectWrapper = new ObjectWrapper(DeviceDNSSettingsSyncer.DEVICE_DNS_SETTINGS);
    }

    @Override
    protected void buildGetObjectParams(Serializable... args) {
        // do nothing
    }

    @Override
    protected void buildGetAllObjectParams(Serializable... args) {
        // do nothing
    }

    @Override
    protected void buildEditPostParameters(Object... args) {
        // Edit sends exactly the same JSON shape as create.
        buildCreatePostParameters();
    }

    @Override
    protected void buildCreatePostParameters(Object... args) {
        // The backend receives a list even for a single settings object, so the JSON is [ wrapper
        // ].
        ArrayList<ObjectWrapper> perlDeviceDNSSettingsList = new ArrayList<>();
        perlDeviceDNSSettingsList.add(objectWrapper);
        try {
            postParams = objMapperWriterWithDefaultPrettyPrinter
                    .writeValueAsString(perlDeviceDNSSettingsList);
        } catch (Exception ex) {
            logger.error("An error occured while creating the Create/Edit postParameters", ex);
            // Any serialization failure becomes a PerlSyncException carrying a generic message
            // key, with the original exception kept as the cause.
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }

    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
        ArrayList<ObjectWrapper> perlDeviceDNSSettingsList = new ArrayList<>();
        perlDeviceDNSSettingsList.add(objectWrapper);
        // Delete nests the one-element list in another list, giving [[ wrapper ]], and serializes
        // it with the delete view writer rather than the pretty printer.
        ArrayList<ArrayList<ObjectWrapper>> perlNOListOfList = new ArrayList<>();
        perlNOListOfList.add(perlDeviceDNSSettingsList);
        try {
            postParams = objMapperWriterWithDeleteView
                    .writeValueAsString(perlNOListOfList);
        } catch (Exception ex) {
            logger.error("An error occured while creating the Delete postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }

    @Override
    public String getCreateFunction() {
        return "SF::NetworkConf::NetworkSettings::changeDNS";
    }

    @Override
    public String getEditFunction() {
        return "SF::NetworkConf::NetworkSettings::changeDNS";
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
    protected List<DeviceDNSSettingsData> convertJsonStrToList(String json) {
        return null;
    }

    @Override
    protected DeviceDNSSettingsData convertJsonStrToObject(String json) {

        // A reply with no nameservers path is not caught here, so the PathNotFoundException
        // reaches the caller.
        List<Object> dnsArray = JsonPath.parse(json).read("$.data.resolve.nameservers");

        // Typed toArray requires every entry to be a String; any other element type raises
        // ArrayStoreException.
        String[] dnsServersArray = dnsArray.toArray(new String[dnsArray.size()]);

        List<Object> domainsArray;
        try {
            domainsArray = JsonPath.parse(json).read("$.data.resolve.domains");
        } catch (PathNotFoundException e) {
            // no search domains configured
            domainsArray = new ArrayList<>();
            // With no domains configured, the result holds one empty string rather than none, so
            // searchDomainsArray has length 1.
            domainsArray.add("");
        }

        String[] searchDomainsArray = domainsArray.toArray(new String[domainsArray.size()]);

        DeviceDNSSettingsData deviceDNSSettingsData = new DeviceDNSSettingsData(dnsServersArray,
                searchDomainsArray);
        return deviceDNSSettingsData;
    }

    @Override
    public String syncCreate(DeviceDNSSettings newObject, Object... args) throws PerlSyncException {
        try {
            // The order is required: the data must exist before the wrapper takes it, and the
            // wrapper must be filled before serialization. Failures inside this block are rethrown
            // as PerlSyncException before anything is posted.
            buildObjectData(newObject);
            buildObjectWrapper();
            buildCreatePostParameters();
        } catch (Exception ex) {
            logger.error("An error occurred while creating the JSON to sync to Perl", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
        // The post sits outside the try, so exceptions from the communicator are not rewrapped.
        return pjbCommunicator.post(getCreateFunction(), postParams);
    }

    @Override
    public String syncEdit(DeviceDNSSettings object, Object... args) throws PerlSyncException {
        try {
            buildObjectData(object);
            buildObjectWrapper();
            buildEditPostParameters();
        } catch (Exception ex) {
            logger.error("An error occurred while creating the JSON to sync to Perl", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
        return pjbCommunicator.post(getEditFunction(), postParams);
    }

    @Override
    protected DeviceDNSSettingsData getObject(Serializable... args) throws PerlSyncException {
        // buildGetObjectParams sets nothing, so the post sends postParams exactly as this instance
        // last left it.
        buildGetObjectParams(args);
        String result = pjbCommunicator.post(getObjectFunction(), postParams);
        return convertJsonStrToObject(result);
    }

    @Override
    protected List<DeviceDNSSettingsData> getAllObjects(Serializable... args) throws PerlSyncException {
        return null;
    }

    @Override
    public String syncDelete(DeviceDNSSettings objectToDelete, Object... args) throws PerlSyncException {
        return null;
    }

    private void buildObjectWrapper() {
        objectWrapper.setData(objData);
        long currentTime = System.currentTimeMillis();
        // Converts milliseconds to fractional seconds; for example, 1500 ms becomes 1.5.
        double timestamp = (double) currentTime / 1000;
        objectWrapper.setTstamp(timestamp);
    }

    private void buildObjectData(DeviceDNSSettings object) {
        // Jackson copies the model's properties onto DeviceDNSSettingsData by matching property
        // names.
        DeviceDNSSettingsData objectData = objMapper.convertValue(object, DeviceDNSSettingsData.class);
        objData = objectData;
    }

}
