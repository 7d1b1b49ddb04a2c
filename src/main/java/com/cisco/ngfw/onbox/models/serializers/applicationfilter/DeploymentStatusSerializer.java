/*
 * Writes a DeploymentStatus bean as JSON fields through Jackson's unwrapping bean serializer,
 * emitting every field by hand in a fixed order instead of from bean properties.
 * unwrappingSerializer returns another instance of this class, so this field writing is kept when
 * Jackson asks for an unwrapped variant. Description strings are reshaped into a modifiedObjects
 * object keyed by the text before ": ".
 */
package com.cisco.ngfw.onbox.models.serializers.applicationfilter;

import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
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
    private static final String UUID = "id";
    private static final String STATUS_MESSAGE = "statusMessage";
    private static final String STATUS_MESSAGES = "statusMessages";
    private static final String CLI_ERROR_MESSAGE = "cliErrorMessage";
    private static final String NAME = "name";
    private static final String DEPLOYMENT_STATUS_MESSAGES = "deploymentStatusMessages";

	public DeploymentStatusSerializer(BeanSerializerBase src,
			NameTransformer transformer) {
		super(src, transformer);
	}

	 /**
	  * Returning this class rather than the parent keeps the custom serializeFields; the field
	  * names it writes are fixed constants and do not pass through the transformer.
	  */
	 public JsonSerializer<Object> unwrappingSerializer
     (NameTransformer transformer) {
         return new DeploymentStatusSerializer(this, transformer);
     }

	@Override
	public void serializeFields(Object bean, JsonGenerator gen,
			SerializerProvider serializers) throws IOException,
			JsonProcessingException {
		// Any bean that is not a DeploymentStatus fails here with a ClassCastException.
		DeploymentStatus value = (DeploymentStatus) bean;
        gen.writeStringField(UUID, value.getUuid());
        gen.writeStringField(STATUS_MESSAGE, value.getStatusMessages());
        gen.writeFieldName(STATUS_MESSAGES);
        String[] msgs = value.getStatusMessagesList();
        // A null list becomes JSON null, while an empty list becomes [].
        if(msgs == null) 
            gen.writeNull();
        else {
            gen.writeStartArray();
            for(String msg : msgs) {
                gen.writeString(msg);
            }
            gen.writeEndArray();
        }

        gen.writeFieldName(MODIFIFED_OBJECTS);
        gen.writeStartObject();
        if (value.getDescription() != null) {
            for (String s : value.getDescription()) {
                if (s != null) {
                	// For example, "Network: a,b" becomes "Network": ["a","b"], and "Network" with
                	// no separator becomes "Network": [""]. In "A: b: c" only "A" and "b" are
                	// used. Null entries are skipped.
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

        gen.writeStringField(CLI_ERROR_MESSAGE, value.getCliErrorMessage());
        // The three times are written as numbers in whatever units the getters return.
        gen.writeNumberField(QUEUED_TIME, value.getQueuedTime());
        gen.writeNumberField(START_TIME, value.getStartTime());
        gen.writeNumberField(END_TIME, value.getEndTime());
        // getState() must not be null, since toString is called on it directly.
        gen.writeStringField(STATE, value.getState().toString());
        gen.writeStringField(NAME, value.getName());

        gen.writeFieldName(DEPLOYMENT_STATUS_MESSAGES);
        if (null == value.getDeploymentStatusMessages()) {
            gen.writeNull();
        } else {
            gen.writeStartArray();
            for (DeploymentStatusMessage msg : value
                    .getDeploymentStatusMessages()) {
                // Each message goes through whatever serializer Jackson resolves for
                // DeploymentStatusMessage.
                gen.writeObject(msg);
            }
            gen.writeEndArray();
        }
	}

}
