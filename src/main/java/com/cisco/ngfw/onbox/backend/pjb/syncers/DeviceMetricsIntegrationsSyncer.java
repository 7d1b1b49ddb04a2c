/*
 * Pushes the DeviceMetricsIntegrations configuration to the Perl backend. Create and edit turn the
 * entity into a DeviceMetricsIntegrationsWrapper, write it as pretty-printed JSON inside a
 * one-element array, and post it. Delete posts a fixed body with no entity data. All three post to
 * the same backend function name. The read hooks return null or do nothing, so this syncer sends
 * data but never reads it back.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.DeviceMetricsIntegrationsData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.integration.DeviceMetricsIntegrations;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DeviceMetricsIntegrationsSyncer extends BaseSyncer<DeviceMetricsIntegrations, DeviceMetricsIntegrationsData> {

    private static Logger logger = LoggerFactory.getLogger(DeviceMetricsIntegrationsSyncer.class);

    /**
     * Edit builds the same body as create, so the two send identical payloads for the same entity.
     */
    protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
        buildCreatePostParameters(args);
    }

    protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {
        // The object's JSON is wrapped in square brackets so the post body is a one-element array,
        // for example "[{...}]"; args[0] must be a DeviceMetricsIntegrations, or the cast throws.
        postParams = String.format("[%s]",
                objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(
                        createMetricsIntegrationsWrapper((DeviceMetricsIntegrations)args[0])));
    }

    protected void buildDeletePostParameters(Object... args) {
        // Delete sends an array holding one empty array, not the entity being removed.
        postParams = "[[]]";
    }

    @Override
    public String syncCreate(DeviceMetricsIntegrations newObject, Object... args) throws PerlSyncException {
        try {
            // The extra args are ignored. Any failure, including a JSON write error or a failed
            // decrypt inside the wrapper, is logged and rethrown as PerlSyncException with the
            // generic error key.
            buildCreatePostParameters(newObject);
            return pjbCommunicator.post(this.getCreateFunction(), postParams);
        } catch (Exception ex) {
            logger.error("Unable to sync create the DeviceMetricsIntegrations Object with the Perl backend", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }

    @Override
    public String syncEdit(DeviceMetricsIntegrations object, Object... args) throws PerlSyncException {
        try {
            // Edit uses the create builder and the create function name; getEditFunction returns
            // that same name, so the call is the same either way.
            buildCreatePostParameters(object);
            return pjbCommunicator.post(this.getCreateFunction(), postParams);
        } catch (Exception ex) {
            logger.error("Unable to sync edit the DeviceMetricsIntegrations Object with the Perl backend", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }

    @Override
    public String syncDelete(DeviceMetricsIntegrations objectToDelete, Object... args) throws PerlSyncException {
        try {
            // objectToDelete and args are ignored; the fixed "[[]]" body goes to
            // getDeleteFunction, which returns the create function name.
            buildDeletePostParameters();
            return pjbCommunicator.post(this.getDeleteFunction(), postParams);
        } catch (Exception ex) {
            logger.error("Unable to sync delete the DeviceMetricsIntegrations Object with the Perl backend", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }

    @Override
    protected DeviceMetricsIntegrationsData getObject(Serializable... args) throws PerlSyncException {
        // No fetch path exists here: single and list reads return null, and their function names
        // are null too.
        return null;
    }

    protected List<DeviceMetricsIntegrationsData> getAllObjects(Serializable... args) throws PerlSyncException {
        return null;
    }

    public String getCreateFunction() {
        // This one backend function name serves create, edit and delete.
        return "SF::Transaction::Health::writeAzurePluginConfig";
    }

    public String getEditFunction() {
        return getCreateFunction();
    }

    public String getDeleteFunction() {
        return getCreateFunction();
    }

    public String getObjectFunction() {
        return null;
    }

    public String getAllObjectFunction() {
        return null;
    }

    /**
     * Left empty to match the null get functions; there are no parameters to build.
     */
    protected void buildGetObjectParams(Serializable... args) {

    }

    protected void buildGetAllObjectParams(Serializable... args) {

    }

    @Override
    protected DeviceMetricsIntegrationsData convertJsonStrToObject(String json) {
        return null;
    }

    protected List<DeviceMetricsIntegrationsData> convertJsonStrToList(String json) {
        return null;
    }

    protected DeviceMetricsIntegrationsWrapper createMetricsIntegrationsWrapper (DeviceMetricsIntegrations deviceMetricsIntegrations) {
       // The static factory returns one shared instance that it refills on every call, so the
       // result should be serialized before the next call.
       return DeviceMetricsIntegrationsWrapper.getCreateUpdateWrappedIntegration(deviceMetricsIntegrations);
    }
}
