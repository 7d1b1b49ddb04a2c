/*
 * Writes an application filter condition as the cloud JSON object that ApplicationFilterData's map
 * constructor reads back. serialize emits a type marker, the filter text, and arrays of
 * productivities, risks, combined tags and categories, and application types, in that order;
 * serializeWithType just delegates to it. getTypeAsString turns each application type into the
 * isServer, isClient or isWebApp flag names the reader parses, and fails on any other value.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.backend.pjb.syncers.CloudConfigSyncer;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationFilterCondition;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.ApplicationType;
import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.cisco.ngfw.onbox.models.RiskCondition;
import com.cisco.ngfw.onbox.models.TypeCondition;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationFilterConditionSerializer extends JsonSerializer<ApplicationFilterCondition> {
    /**
     * Used only to log an unknown application type before the exception is thrown.
     */
    private static Logger logger = LoggerFactory.getLogger(CloudConfigSyncer.class);

    /**
     * This class serializes Application Filter conditions to cloud data.
     */

    private static final String APPLICATION_TYPE  = "type";

    private static final String PRODUCTIVITY      = "productivity";
    private static final String RISK              = "risk";

    private static final String TAG_TYPE          = "tagType";
    private static final String TAG               = "tag";

    private static final String IS_WEB_APP        = "isWebApp";
    private static final String IS_CLIENT         = "isClient";
    private static final String IS_SERVER         = "isServer";
    private static final String TAG_ID            = "tagId";
    private static final String TAG_NAME          = "tagName";

    /**
     * Used as the value of the top-level type field, while FILTER with the same text is used as a
     * key.
     */
    private static final String TYPE_FILTER       = "filter";


    private static final String TAGS              = "tags";
    private static final String TYPES             = "applicationTypes";

    private static final String RISKS             = "risks";
    private static final String PRODUCTIVITIES    = "productivities";
    private static final String FILTER            = "filter";
    private static final String TYPE              = "type";

    @Override
    public void serializeWithType(ApplicationFilterCondition o, JsonGenerator jsonGenerator, SerializerProvider serializerProvider, TypeSerializer typeSerializer) throws IOException {
        // don't allow serializeWithType: else the "type" information passed in by the serializer base class adds yet another field in the json.
        serialize(o, jsonGenerator, serializerProvider);
    }

    @Override
    public void serialize(ApplicationFilterCondition o, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        // A condition with every list empty and no filter text writes nothing at all, not even an
        // empty object, so the generator receives no value for it.
        if (o.getProductivities().size() > 0 ||
            o.getRisks().size() > 0 ||
            o.getTags().size() > 0 ||
            o.getCategories().size() > 0 ||
            o.getTypes().size() > 0 ||
            o.getFilter() != null) {

            jsonGenerator.writeStartObject();

            // A written object starts with type "filter", and filter is written as JSON null when
            // absent so that key is present in every object.
            jsonGenerator.writeStringField(TYPE, TYPE_FILTER);
            if (o.getFilter() != null) {
                jsonGenerator.writeStringField(FILTER, o.getFilter());
            } else {
                jsonGenerator.writeNullField(FILTER);
            }

            //productivities
            jsonGenerator.writeArrayFieldStart(PRODUCTIVITIES);
            for (ProductivityCondition pc : o.getProductivities()) {
                jsonGenerator.writeStartObject();
                // Ranks are written as the decimal text of their int value, e.g. a rank value of 2
                // becomes "2", not a JSON number.
                jsonGenerator.writeStringField(PRODUCTIVITY, Integer.toString(pc.getProductivity().getProductivity()));
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();

            //risks
            jsonGenerator.writeArrayFieldStart(RISKS);
            for (RiskCondition rc : o.getRisks()) {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField(RISK, Integer.toString(rc.getRisk().getRisk()));
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();

            //tags + categories
            jsonGenerator.writeArrayFieldStart(TAGS);
            for (ApplicationTag at : o.getTags()) {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField(TAG_NAME, at.getName());
                // A tag without an id writes tagId as JSON null; otherwise the long id goes out as
                // a string, which the reader accepts alongside integer ids.
                jsonGenerator.writeStringField(TAG_ID, (at.getAppId() == null) ? null : Long.toString(at.getAppId()));
                jsonGenerator.writeStringField(TAG_TYPE, TAG);
                jsonGenerator.writeEndObject();
            }

            // Categories share the tags array with the tags written above, marked by tagType
            // "category" instead of "tag", so a reader must look at tagType to tell them apart.
            for (ApplicationCategory ac : o.getCategories()) {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField(TAG_NAME, ac.getName());
                jsonGenerator.writeStringField(TAG_ID, (ac.getAppId() == null) ? null : Long.toString(ac.getAppId()));
                jsonGenerator.writeStringField(TAG_TYPE, "category");
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();

            //types
            jsonGenerator.writeArrayFieldStart(TYPES);
            for (TypeCondition tc : o.getTypes()) {
                jsonGenerator.writeStartObject();
                // Each type becomes its flag name, e.g. CLIENT writes {"type":"isClient"}.
                jsonGenerator.writeStringField(TYPE, getTypeAsString(tc.getApplicationType()));
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();

            jsonGenerator.writeEndObject();

        }
    }

    /**
     * Maps the three known types to the flag names used in cloud data; any other value is logged
     * and turned into an ApplicationException, which aborts serialization of the whole condition.
     */
    private String getTypeAsString(ApplicationType type) {
        switch(type) {
            case SERVER:
                return IS_SERVER;
            case CLIENT:
                return IS_CLIENT;
            case WEBAPP:
                return IS_WEB_APP;
            default:
                logger.error("Unexpected invalid APplicationType: " + type);
                throw new ApplicationException("GENERAL.unknownError");
        }
    }
}
