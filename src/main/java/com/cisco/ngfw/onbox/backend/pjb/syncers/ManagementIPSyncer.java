/*
 * Sends a changed ManagementIP model to the Perl function changeManagementIP; syncEdit is the only
 * operation that posts anything. syncEdit runs buildObjectData, buildObjectWrapper and
 * buildEditPostParameters in that order, passing state through objData, objectWrapper and
 * postParams, and then posts postParams. syncEdit and syncCreate are synchronized, so two edits on
 * the same instance cannot interleave their writes to that shared state.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ManagementIPData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ManagementIPSyncer extends BaseSyncer<ManagementIP, ManagementIPData> {

    /**
     * Only passed to the wrapper's constructor; unlike the realm syncer, no wrapper type is set
     * afterwards.
     */
    private static String MANAGEMENTIPOBJECT = "ManagementIP";
    protected ObjectWrapper objectWrapper = new ObjectWrapper(MANAGEMENTIPOBJECT);
    protected ManagementIP managementIpObject;
    /**
     * Holds the converted model between buildObjectData and buildObjectWrapper.
     */
    protected ObjectData objData;
    private static Logger logger = LoggerFactory.getLogger(ManagementIPSyncer.class);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
        // Edit and create send the same payload; args are ignored.
        buildCreatePostParameters();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {

        ArrayList<ObjectWrapper> perlNOList = new ArrayList<ObjectWrapper>();
        perlNOList.add(objectWrapper);

        // The Perl call receives a one-element JSON array holding the wrapper.
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlNOList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {

        ArrayList<String> parms = new ArrayList<String>();
        // Reads the UUID from objData, so buildObjectData must have run first.
        parms.add(objData.getUuid());
        postParams = objMapperWriterWithDeleteView.writeValueAsString(parms);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ManagementIPData convertJsonStrToObject(String json) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<ManagementIPData> convertJsonStrToList(String json) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildGetObjectParams(Serializable... args) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ManagementIPData getObject(Serializable... args) throws PerlSyncException {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getObjectFunction() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized String syncEdit(ManagementIP object, Object... args) throws PerlSyncException {
        try {
            // The three builds must run in this order, because each one reads what the previous
            // one stored.
            buildObjectData(object);
            buildObjectWrapper();
            buildEditPostParameters();
        } catch(Exception ex) {
            // Any failure while building is logged and rethrown as PerlSyncException with the
            // generic key.
            logger.error("An error occurred while creating the JSON to sync to Perl", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
        // The post is outside the try, so its exceptions reach the caller unwrapped.
        return pjbCommunicator.post(getEditFunction(), postParams);
    }

    /**
     * A private method to build the Object
     */
    private void buildObjectWrapper() {
        objectWrapper.setData(objData);
        long currentTime = System.currentTimeMillis();
        // Milliseconds to fractional seconds, e.g. 1234567 ms becomes 1234.567.
        double timestamp = currentTime/1000.0;
        objectWrapper.setTstamp(timestamp);
    }

    /**
     * A private method to build the object data
     * @param object
     */
    private void buildObjectData(ManagementIP object) {
        // Jackson copies matching properties from ManagementIP; unlike the realm syncer, no UUID
        // is set on the result.
        ManagementIPData objectData = objMapper.convertValue(object, ManagementIPData.class);
        objData = objectData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized String syncCreate(ManagementIP newObject, Object... args) throws PerlSyncException {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String syncDelete(ManagementIP objectToDelete, Object... args) throws PerlSyncException {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<ManagementIPData> getAllObjects(Serializable... args) throws PerlSyncException {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEditFunction() {
        return "SF::NetworkConf::NetworkSettings::changeManagementIP";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCreateFunction() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeleteFunction() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAllObjectFunction() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildGetAllObjectParams(Serializable... args) {

    }
}
