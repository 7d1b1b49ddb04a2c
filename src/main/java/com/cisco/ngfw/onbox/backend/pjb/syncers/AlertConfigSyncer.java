/*
 * Shared base for alert-configuration syncers. It fixes the perl function names and the create,
 * edit, delete, get and list flows. Subclasses fill objData from the REST model, shape the create
 * wrapper and supply the type name used for listing. Each final sync method runs buildACData, then
 * builds postParams from objData, then posts postParams to the matching function and returns the
 * reply. Because objData and postParams are instance fields, each call finishes its build steps
 * before the post reads them.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.dataHolders.AlertConfigData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Base class to communicate with the perl backend to get/sync all alert configuration
 * related information
 */
@Component
@Scope("prototype")
public abstract class AlertConfigSyncer <AC extends ConfigEntity,ACD extends AlertConfigData> extends BaseSyncer <AC, ACD>{
    protected static final String ALERTCONFIGOBJECT = "AlertConfig";

    private static Logger logger = LoggerFactory.getLogger(AlertConfigSyncer.class);
    
    /**
     * Perl-side form of the config being synced. The post-parameter builders read it, so
     * buildACData has to fill it before they run.
     */
    ACD objData;

    protected abstract List<Object> createACWrapper(ACD objData);

    @Override
    public String getEditFunction(){
        return "SF::Alerts::AlertConfig::saveAlertConfig";
    }

    @Override
    public String getObjectFunction() {
        return "SF::Alerts::AlertConfig::getAlertConfig";
    }
    
    @Override
    public String getCreateFunction() {
        return "SF::Alerts::AlertConfig::createAlertConfig";
    }

    @Override
    public String getDeleteFunction() {
        return "SF::Alerts::AlertConfig::deleteAlertConfig";
    }

    @Override
    public String getAllObjectFunction() {
        return "SF::Alerts::AlertConfig::getAlertConfigList";
    }

    protected abstract void buildACData (AC config);

    @Override
    public final String syncCreate(AC newObject, Object ...args) {
        buildACData(newObject);
        buildCreatePostParameters();
        return this.pjbCommunicator.post(getCreateFunction(),postParams);
    }
    
    @Override
    public final String syncEdit(AC newObject, Object ...args) {
        buildACData(newObject);
        buildEditPostParameters();
        return this.pjbCommunicator.post(getEditFunction(),postParams);
    }
    
    @Override
    public final String syncDelete(AC objectToDelete, Object ...args) {
        buildACData(objectToDelete);
        buildDeletePostParameters();
        return this.pjbCommunicator.post(getDeleteFunction(),postParams);
    }
    
    /**
     * Listing posts the type-name parameters and parses the reply through the subclass's
     * convertJsonStrToList.
     */
    @Override
    protected List<ACD> getAllObjects(Serializable ...args) {
        buildGetAllObjectParams(args);   //postParams is built here
        String result = this.pjbCommunicator.post(getAllObjectFunction(), postParams);
        return convertJsonStrToList(result);
    }

    @Override
    protected ACD getObject(Serializable ...args) throws PerlSyncException {
        // A uuid is required: with no arguments, the lookup is refused before any post.
        if( args.length <=0 ) {
            throw new PerlSyncException("no argument is provided");
        }
        buildGetObjectParams(args);
        String result = this.pjbCommunicator.post(getObjectFunction(), postParams);
        return convertJsonStrToObject(result);
    }
    
    protected abstract String getPerlTypeParameter();
    
    @Override
    protected void buildGetObjectParams(Serializable ...args) {
        // The first argument must be a String uuid; it becomes a one-element JSON array such as
        // ["some-uuid"].
        String uuid = (String)args[0];
        postParams = String.format("[\"%s\"]",uuid);
    }

    @Override
    protected void buildGetAllObjectParams(Serializable ...args) {
        // Listing passes only the subclass's type name, as a one-element JSON array.
        postParams = String.format("[\"%s\"]", getPerlTypeParameter());
    }

    @Override   
    protected void buildCreatePostParameters(Object ...args) throws PerlSyncException {
        ObjectWriter ow = objMapper.writerWithDefaultPrettyPrinter();
        List<Object> objWrapper = createACWrapper(objData);
        try {
            postParams = ow.writeValueAsString(objWrapper);
        } catch (Exception ex) {
            logger.error("An error occured while creating postParameters");
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }
    
    @Override
    protected void buildEditPostParameters(Object ...args) throws PerlSyncException {
        // Edit sends the same wrapper as create; only the backend function name tells them apart.
        buildCreatePostParameters();
    }

    @Override
    protected void buildDeletePostParameters(Object ...args) throws PerlSyncException {
        // Delete needs only the uuid, sent as a one-element list through the delete-view writer.
        ArrayList<String> parms = new ArrayList<>();
        parms.add(objData.getUuid());
    
        try {
            postParams = objMapperWriterWithDeleteView.writeValueAsString(parms);
        } catch (Exception ex) {
            logger.error("An error occured while creating deletePostParameters");
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }
}
