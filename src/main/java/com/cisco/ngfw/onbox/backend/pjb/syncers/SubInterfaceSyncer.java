/*
 * Syncs sub-interface records to the backend reached through pjbCommunicator by turning a
 * SubInterface into NetworkInterfaceData and posting it as JSON to the named create, edit, delete
 * or load function. Each sync call runs the same steps in a fixed order: buildObjectData stores
 * the converted data in objData, buildObjectWrapper puts it into objectWrapper with a timestamp, a
 * build*PostParameters method writes postParams, and postParams is then posted. The steps hand
 * their results to each other through these instance fields, so they must run in that order. The
 * prototype scope gives each bean lookup its own instance, so two callers do not share this state.
 * getObject loads one record by uuid and reads the reply back into NetworkInterfaceData.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.networkinterfaces.NetworkInterfaceData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.SubInterface;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SubInterfaceSyncer extends BaseSyncer<SubInterface, NetworkInterfaceData> {

    /**
     * One wrapper is created per syncer and reused on every call, so each call overwrites its
     * data, timestamp and uuid.
     */
    protected ObjectWrapper objectWrapper = new ObjectWrapper("NGFWInterface");
    protected com.cisco.ngfw.onbox.models.SubInterface subInterface;
    protected ObjectData objData;

    private static Logger logger = LoggerFactory.getLogger(SubInterfaceSyncer.class);

    /**
     * Lets JsonPath reads use the same Jackson mapper as the rest of the syncer, so values read
     * from a reply map the same way as outgoing data.
     */
    protected Configuration conf = Configuration.builder()
            .mappingProvider(new JacksonMappingProvider(objMapper))
            .build();


    @Override
    protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
        // Edit sends exactly the same payload as create, and both go to the same save function.
        buildCreatePostParameters();
    }

    @Override
    protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {
        // Copies the uuid from objData, which buildObjectData has already filled in, so it must
        // run after buildObjectWrapper.
        objectWrapper.setUuid(objData.getUuid());
        ArrayList<ObjectWrapper> perlNOList = new ArrayList<>();
        perlNOList.add(objectWrapper);
        // The payload is a JSON array holding one wrapper, e.g. [{...wrapper...}].
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlNOList);
    }

    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
        ArrayList<String> parms = new ArrayList<>();
        parms.add(objData.getUuid());

        // Delete sends only the uuid as a one-element JSON array, e.g. ["uuid"], written with the
        // delete-view writer rather than the pretty printer.
        postParams = objMapperWriterWithDeleteView.writeValueAsString(parms);
    }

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

    protected void buildObjectWrapper() {
        objectWrapper.setData(objData);
        long currentTime = System.currentTimeMillis();
        // Turns milliseconds into seconds with a fraction, e.g. 1234567 ms gives 1234.567.
        double timestamp = (double) currentTime / 1000.0d;
        objectWrapper.setTstamp(timestamp);
    }

    /**
     * Converts without setting the uuid explicitly, so the uuid is whatever the conversion carries
     * over.
     */
    protected void buildCreateObjectData(SubInterface object) {
        NetworkInterfaceData subInterfaceobjData = objMapper.convertValue(object, NetworkInterfaceData.class);
        objData = subInterfaceobjData;
    }

    protected void buildObjectData(SubInterface object) {
        NetworkInterfaceData objectData = objMapper.convertValue(object, NetworkInterfaceData.class);
        // Sets the uuid explicitly after conversion, so the outgoing data always carries the uuid
        // of the source object.
        objectData.setUuid(object.getUuid());
        objData = objectData;
    }

    @Override
    protected NetworkInterfaceData convertJsonStrToObject(String json) {
        // Reads the nested data object of the reply as a map. Under the default JsonPath settings
        // a missing path throws, and getObject catches that.
        Map<String, Object> networkInterfaceDataMap = JsonPath.using(conf).parse(json).read("$.data.data");
        NetworkInterfaceData networkInterfaceData = new NetworkInterfaceData(networkInterfaceDataMap);
        return networkInterfaceData;
    }

    @Override
    protected void buildGetObjectParams(Serializable... args) {
        // Rejects an empty argument list before anything is posted. The check runs outside
        // getObject's try block, so the exception reaches the caller.
        if (args.length < 1) {
            throw new PerlSyncException("Argument length less than 1");
        }

        // The first argument must be a String, otherwise the cast throws ClassCastException.
        String uuid = (String) args[0];
        // Wraps the uuid in a one-element JSON array, e.g. uuid abc gives ["abc"].
        postParams = String.format("[\"%s\"]", uuid);
    }


    @Override
    protected void buildGetAllObjectParams(Serializable... args) {
        return;
    }

    @Override
    public String getAllObjectFunction() {
        return null;
    }

    @Override
    protected List<NetworkInterfaceData> getAllObjects(Serializable... args) throws PerlSyncException {
        return null;
    }

    @Override
    protected List<NetworkInterfaceData> convertJsonStrToList(String json) {
        return null;
    }

    @Override
    public final String syncCreate(SubInterface object, Object... args) throws PerlSyncException {
        try {
            // If building fails, the error is logged and rethrown as PerlSyncException, and
            // nothing is posted.
            buildObjectData(object);
            buildObjectWrapper();
            buildCreatePostParameters();
        } catch (Exception ex) {
            logger.error("An error occurred while creating the JSON to sync to Perl", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
        // Returns the raw reply string from the backend without parsing it.
        return pjbCommunicator.post(this.getCreateFunction(), postParams);
    }

    @Override
    public final String syncEdit(SubInterface object, Object... args) throws PerlSyncException {
        try {
            buildObjectData(object);
            buildObjectWrapper();
            buildEditPostParameters();
        } catch (Exception ex) {
            logger.error("An error occurred while creating the JSON to sync to Perl", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
        return pjbCommunicator.post(this.getEditFunction(), postParams);
    }

    @Override
    public final String syncDelete(SubInterface objectToDelete, Object... args) throws PerlSyncException {
        try {
            // Runs the full build chain like create does, although the delete payload uses only
            // objData's uuid.
            buildObjectData(objectToDelete);
            buildObjectWrapper();
            buildDeletePostParameters();
        } catch (Exception ex) {
            logger.error("An error occurred while creating the JSON to sync to Perl", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
        return pjbCommunicator.post(this.getDeleteFunction(), postParams);
    }

    @Override
    protected NetworkInterfaceData getObject(Serializable... args) throws PerlSyncException {
        buildGetObjectParams(args);
        try {
            String result = pjbCommunicator.post(getObjectFunction(), postParams);
            return convertJsonStrToObject(result);
        }catch (Exception e){
            logger.error("Exception",e);
            return null;
        }
    }
}
