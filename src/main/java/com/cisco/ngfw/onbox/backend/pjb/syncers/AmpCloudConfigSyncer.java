/*
 * Sends an AmpCloudConfig update to the device backend. The model is converted to data, wrapped
 * with a type tag and a timestamp, and serialized as a pretty-printed one-element JSON array. That
 * array is then posted to the function named by getEditFunction. syncEdit fixes the order:
 * buildObjectData fills objData, buildObjectWrapper copies objData into the shared objectWrapper,
 * and buildEditPostParameters writes the inherited postParams that the post sends. Create takes
 * the same path as edit, and prototype scope gives each injection its own wrapper and data fields.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.AmpCloudConfigData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.filepolicy.AmpCloudConfig;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class AmpCloudConfigSyncer
        extends BaseUpdateOnlySyncer<AmpCloudConfig, AmpCloudConfigData> {

    private static Logger logger = LoggerFactory.getLogger(AmpCloudConfigSyncer.class);
    private static String AMP_CLOUD_CONFIG = "AmpCloudConfig";

    /**
     * One wrapper per instance, reused across syncs; each sync replaces its data and timestamp.
     */
    protected ObjectWrapper objectWrapper = new ObjectWrapper(AMP_CLOUD_CONFIG);
    /**
     * Null until buildObjectData runs, and buildObjectWrapper reads it afterwards.
     */
    protected ObjectData objData;

    @Override
    protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
        // The payload is an array holding the single wrapper, not the bare wrapper.
        ArrayList<ObjectWrapper> perlAmpCloudConfigList = new ArrayList<>();
        perlAmpCloudConfigList.add(objectWrapper);
        try {
            postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlAmpCloudConfigList);
            logger.info("AmpCloudConfigSyncer edit post parameters " + postParams);
        } catch (Exception ex) {
            // Any serialization failure becomes a PerlSyncException with the generic key and no
            // message arguments.
            logger.error("An error occured while creating the Create/Edit postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[] {});
        }
    }

    protected void buildObjectWrapper() {
        objectWrapper.setData(objData);
        long currentTime = System.currentTimeMillis();
        // Dividing by 1000.0 gives seconds with a millisecond fraction, so 1500 ms becomes 1.5.
        double timestamp = currentTime / 1000.0;
        objectWrapper.setTstamp(timestamp);
    }

    protected void buildObjectData(AmpCloudConfig newObject) {
        AmpCloudConfigData objectData = objMapper.convertValue(newObject, AmpCloudConfigData.class);
        // Puts the model's uuid on the converted data, overriding whatever the conversion set.
        objectData.setUuid(newObject.getUuid());
        objData = objectData;
    }

    @Override
    public String syncEdit(AmpCloudConfig object, Object... args) throws PerlSyncException {
        try {
            logger.info("About to sync AmpCloudConfig updates to the device");
            // The order matters: the wrapper needs objData, and the parameters need the filled
            // wrapper.
            buildObjectData(object);
            buildObjectWrapper();
            buildEditPostParameters();
        } catch (Exception ex) {
            logger.error("An error occurred while creating the JSON to sync to Perl", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[] {});
        }
        // The post sits outside the try, so its exceptions are not rewrapped here.
        return pjbCommunicator.post(getEditFunction(), postParams);
    }

    @Override
    public String syncCreate(AmpCloudConfig object, Object... args) throws PerlSyncException {
        logger.info("About to sync created AmpCloudConfig to the device");
        // Create reuses the edit path, and the payload does not depend on args.
        return syncEdit(object, args);
    }

    @Override
    public String getEditFunction() {
        return "SF::Cloud::FDMCloudSettings::setAmpSettings";
    }

}
