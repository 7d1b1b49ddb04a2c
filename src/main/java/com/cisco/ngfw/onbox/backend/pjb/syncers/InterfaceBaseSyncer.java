/*
 * Turns interface model objects into JSON payloads, posts them to named Perl functions through
 * pjbCommunicator, and reads one interface back by UUID. Each of syncCreate, syncEdit and
 * syncDelete runs the same order: buildObjectData converts the model into objectData,
 * buildObjectWrapper puts that data and a timestamp into objectWrapper, then a parameter builder
 * writes postParams, which is posted to the matching function. The builders read these fields
 * rather than their arguments, so they depend on that order. Each call overwrites the shared
 * objectData, objectWrapper and postParams.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.networkinterfaces.NetworkInterfaceData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InterfaceBaseSyncer<T extends InterfaceBase> extends BaseSyncer<T, NetworkInterfaceData> {

    protected ObjectWrapper objectWrapper = new ObjectWrapper("NGFWInterface");
    protected ObjectData objectData;
    protected static Logger logger = LoggerFactory.getLogger(InterfaceBaseSyncer.class);
    /**
     * JsonPath configuration that maps read results through the base class's objMapper;
     * convertJsonStrToObject uses it.
     */
    protected Configuration conf = Configuration.builder()
                                                .mappingProvider(new JacksonMappingProvider(objMapper)).build();

    /**
     * Edit posts the same payload as create because both go to saveInterface; the params are not
     * passed on.
     */
    @Override
    protected void buildEditPostParameters(Object... params) throws JsonProcessingException {
       buildCreatePostParameters(); 
    }

    @Override
    protected void buildCreatePostParameters(Object... params) throws JsonProcessingException {
        objectWrapper.setUuid(objectData.getUuid());
        ArrayList<ObjectWrapper> perlNOList = new ArrayList<>();
        perlNOList.add(objectWrapper);
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlNOList);
    }

    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
        ArrayList<String> parms = new ArrayList<String>();
        parms.add(objectData.getUuid());
        postParams = objMapperWriterWithDeleteView.writeValueAsString(parms);
    }

    @Override
    protected void buildGetObjectParams(Serializable... args) {
      if(args.length < 1) {
          throw new PerlSyncException("Argument length less than 1");
      }
      String uuid = (String) args[0];
      postParams = String.format("[\"%s\"]", uuid);
    }

    @Override
    protected void buildGetAllObjectParams(Serializable... args) { }

    @Override
    public String getCreateFunction() {
       return "SF::UI::PJB::Sensors::Interfaces::saveInterface";
    }

    @Override
    public String getEditFunction() {
        return "SF::UI::PJB::Sensors::Interfaces::saveInterface";
    }

    @Override
    public String getDeleteFunction() {
        return "SF::UI::PJB::Sensors::Interfaces::deleteInterface";
    }

    @Override
    public String getObjectFunction() {
       return "SF::EOHandler::loadObject";
    }

    @Override
    public String getAllObjectFunction() {
        return null;
    }

    protected void buildObjectWrapper() {
        objectWrapper.setData(objectData);
        // The timestamp is in seconds, with the milliseconds as the fraction: 5500 ms gives 5.5.
        long currentTime = System.currentTimeMillis();
        double timestamp = currentTime /1000.0;
        objectWrapper.setTstamp(timestamp);
    }

    /**
     * Converts the model through objMapper and then copies the UUID from the model explicitly,
     * storing the result in the field the builders read.
     */
    protected void buildObjectData(T object) {
        NetworkInterfaceData objectData = objMapper.convertValue(object, NetworkInterfaceData.class);
        objectData.setUuid(object.getUuid());
        this.objectData = objectData;
    }
    
    @Override
    protected NetworkInterfaceData convertJsonStrToObject(String json) {
        // The interface fields sit under data.data in the response, and JsonPath maps that node to
        // a Map before NetworkInterfaceData is built from it.
        Map<String, Object> networkInterfaceDataMap = JsonPath.using(conf).parse(json).read("$.data.data");
        NetworkInterfaceData networkInterfaceData = new NetworkInterfaceData(networkInterfaceDataMap);
        return networkInterfaceData;
    }

    @Override
    protected List<NetworkInterfaceData> convertJsonStrToList(String json) {
        return null;
    }

    @Override
    protected List<NetworkInterfaceData> getAllObjects(Serializable... args) throws PerlSyncException {
        return null;
    }

    /**
     * Any failure while building the JSON is logged and rethrown as PerlSyncException with
     * GENERAL.unknownError. The post is outside the try, so its exceptions pass through unwrapped.
     */
    @Override
    public final String syncCreate(T object, Object... args) throws PerlSyncException {
        try {
            buildObjectData(object);
            buildObjectWrapper();
            buildCreatePostParameters();
        } catch(Exception ex) {
            logger.error("An error occurred while creating the JSON to sync to Perl", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[]{});
        }    
        return pjbCommunicator.post(getCreateFunction(), postParams);
    }

    @Override
    public final String syncEdit(T object, Object... args) throws PerlSyncException {
        try {
            buildObjectData(object);
            buildObjectWrapper();
            buildEditPostParameters();
        } catch(Exception ex) {
            logger.error("An error occurred while creating the JSON to sync to Perl", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[]{});
        }    
        return pjbCommunicator.post(getEditFunction(), postParams);
    
    }

    @Override
    public final String syncDelete(T objectToDelete, Object... args) throws PerlSyncException {
        try {
          buildObjectData(objectToDelete);
          buildObjectWrapper();
          buildDeletePostParameters();
        } catch(Exception ex) {
            logger.error("An error occurred while creating the JSON to sync to Perl", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[]{});
        }    
        return pjbCommunicator.post(getDeleteFunction(), postParams);
    }
    
    @Override
    protected NetworkInterfaceData getObject(Serializable... args) throws PerlSyncException {
        buildGetObjectParams(args);
        String result = null;
        try {
            result = pjbCommunicator.post(getObjectFunction(), postParams);
            return convertJsonStrToObject(result);    
        } catch(Exception ex) {
          logger.error("Exception", ex);
          return null;
        }    
    }

}
