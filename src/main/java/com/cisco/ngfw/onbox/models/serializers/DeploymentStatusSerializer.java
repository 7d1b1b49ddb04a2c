/*
 * Writes a DeploymentStatus as unwrapped fields inside an enclosing JSON object, emitting each
 * field by hand rather than through bean properties. Jackson calls unwrappingSerializer when it
 * needs a copy for another name transformer. serializeFields writes in a fixed order: the id and
 * status text, the message list, a modifiedObjects map parsed from description strings, the timing
 * and state values, and the nested deployment messages.
 */
package com.cisco.ngfw.onbox.models.serializers;

import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.impl.UnwrappingBeanSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

public class DeploymentStatusSerializer extends UnwrappingBeanSerializer {

    private static final String MODIFIFED_OBJECTS = "modifiedObjects";
    private static final String START_TIME = "startTime";
    private static final String QUEUED_TIME = "queuedTime";
    private static final String END_TIME = "endTime";
    private static final String STATE = "state";
    private static final String UUID ="id";
    private static final String STATUS_MESSAGE = "statusMessage";
    private static final String STATUS_MESSAGES = "statusMessages";
    private static final String CLI_ERROR_MESSAGE = "cliErrorMessage";
    private static final String NAME = "name";
    private static final String DEPLOYMENT_STATUS_MESSAGES = "deploymentStatusMessages";
    private static final String FORCE_REFRESH_DEPLOYMENT_DATA = "forceRefreshDeploymentData";

    public DeploymentStatusSerializer(BeanSerializerBase src, NameTransformer transformer) {
        super(src, transformer);
    }

    /**
     * Returns an instance of this class rather than the default unwrapping serializer, so the
     * hand-written field layout is kept when Jackson re-wraps it.
     */
    @Override
    public JsonSerializer<Object> unwrappingSerializer(NameTransformer transformer) {
        return new DeploymentStatusSerializer(this, transformer);
    }

    /**
     * No start or end object is written here because the caller owns the enclosing object. Field
     * names are written as they are, and the transformer is not applied to them.
     */
    @Override
    public void serializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
        DeploymentStatus value = (DeploymentStatus) bean;

        gen.writeStringField(UUID,value.getUuid());
        gen.writeStringField(STATUS_MESSAGE,value.getStatusMessages());
        gen.writeFieldName(STATUS_MESSAGES);
        String[] msgs = value.getStatusMessagesList();
        if (msgs == null) {
            gen.writeNull();
        } else {
            gen.writeStartArray();
            for (String msg : msgs) {
                gen.writeString(msg);
            }
            gen.writeEndArray();
        }
        gen.writeFieldName(MODIFIFED_OBJECTS);
        gen.writeStartObject();
        // Each description entry is split on ": " into an object key and a comma-separated list.
        // For example, "type: a,b" becomes "type": ["a","b"], and an entry without ": " becomes a
        // key holding [""]. Only the text between the first and second separator is used. Null
        // entries are skipped, and a null description gives an empty object.
        if (value.getDescription() != null) {
            for (String s : value.getDescription()) {
                if (s != null) {
                    String[] subArray = s.split(": ");
                    gen.writeFieldName(subArray[0]);
                    gen.writeStartArray();
                    if (subArray.length > 1) {
                        String[] valueArray = subArray[1].split(",");
                        for (String val : valueArray) {
                            gen.writeString(val);
                        }
                    } else {
                        gen.writeString("");
                    }
                    gen.writeEndArray();
                }
            }
        }
        gen.writeEndObject();
        gen.writeStringField(CLI_ERROR_MESSAGE,value.getCliErrorMessage());
        gen.writeNumberField(QUEUED_TIME,value.getQueuedTime());
        gen.writeNumberField(START_TIME,value.getStartTime());
        gen.writeNumberField(END_TIME,value.getEndTime());
        // A null state throws NullPointerException here, after part of the output has been
        // written.
        gen.writeStringField(STATE,value.getState().toString());
        gen.writeStringField(NAME,value.getName());
        gen.writeBooleanField(FORCE_REFRESH_DEPLOYMENT_DATA,value.isForceRefreshDeploymentData());
        gen.writeFieldName(DEPLOYMENT_STATUS_MESSAGES);
        if (null == value.getDeploymentStatusMessages()) {
            gen.writeNull();
        } else {
            gen.writeStartArray();
            for (DeploymentStatusMessage msg : value.getDeploymentStatusMessages()) {
                // Each message goes through the generator's codec, so the serializer registered
                // for its type decides its shape.
                gen.writeObject(msg);
            }
            gen.writeEndArray();
        }
    }
}
