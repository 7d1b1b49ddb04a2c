/*
 * Converts an application filter into the JSON object the backend expects: a name, a
 * systemGenerated flag of 0 and one appEntries array. Each listed application becomes an "app"
 * entry that carries its own productivity and risk rank, its types and an empty tags array. Each
 * filter condition with at least one criterion becomes a "filter" entry whose arrays list the
 * chosen criteria. While a condition's arrays are written, a readable name is built alongside them
 * and written as that entry's last field. Two private helpers map an application type to a display
 * name and to a type-flag string, and throw on any other type.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationFilterCondition;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.ApplicationType;
import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.cisco.ngfw.onbox.models.ProductivityRank;
import com.cisco.ngfw.onbox.models.RiskCondition;
import com.cisco.ngfw.onbox.models.RiskRank;
import com.cisco.ngfw.onbox.models.TypeCondition;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Output is written straight to the generator, so the field order in the JSON is the order of the
 * write calls below.
 */
public class ApplicationFilterDataSerializer extends JsonSerializer<ApplicationFilterData>{

	private static final String TYPE = "type";
	private static final String PRODUCTIVITY = "productivity";
	private static final String NAME = "name";
	private static final String RISK = "risk";
	private static final String TAG_ID = "tagId";
	private static final String TAG_NAME = "tagName";
	private static final String COUNT = "count";
	/**
	 * Values of an entry's "type" field: each application entry uses "app" and each condition
	 * entry uses "filter".
	 */
	private static final String APP_ENTRY_TYPE_FILTER = "filter";
	private static final String APP_ENTRY_TYPE_APP = "app";
	//  Tag names in the app filter name in case of filter.
	private static final String TYPES_NAME = "Types:";
	private static final String TAGS_NAME = "Tags:";
	private static final String RISKS_NAME = "Risks:";
	private static final String BUSINESS_RELEVANCE_NAME = "Business Relevance:";
	/**
	 * Field names used inside each element of the appEntries array.
	 */
	private static final String APP_ENTRY_TAGS = "tags";
	private static final String APP_ENTRY_TYPES = "types";
	private static final String APP_ENTRY_RISKS = "risks";
	private static final String APP_ENTRY_PRODUCTIVITIES = "productivities";
	private static final String APP_ENTRY_DECRYPTED_ONLY_DETECTOR = "decrypted_only_detector";
	private static final String APP_ENTRY_FILTER = "filter";
	private static final String APP_ENTRY_TYPE = "type";
	private static final String APP_ENTRY_VALUE = "value";
	private static final String APP_ENTRIES = "appEntries";
	private static final String APP_FILTER_SYSTEM_GENERATED = "systemGenerated";
	private static final String APP_ENTRY_NAME = "name";

    /**
     * Used only by the two type-mapping helpers, to record a type they cannot map before they
     * throw.
     */
    private static Logger logger = LoggerFactory.getLogger(ApplicationFilterDataSerializer.class);

	/**
	 * Application entries are written before condition entries, each in the iteration order of its
	 * collection; both collections are read for their size without a null check.
	 */
	@Override
	public void serialize(ApplicationFilterData appFilterData, JsonGenerator jsonGenerator, SerializerProvider serializers) throws IOException, JsonProcessingException 
	{

		// With no applications and no conditions a JSON null is written instead of an object.
		if(appFilterData.getApplications().size() > 0  ||  appFilterData.getConditions().size() > 0 ) {
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField(APP_ENTRY_NAME, appFilterData.getName());
			// Every filter serialized here gets systemGenerated 0.
			jsonGenerator.writeNumberField(APP_FILTER_SYSTEM_GENERATED, 0);

			jsonGenerator.writeArrayFieldStart(APP_ENTRIES);
			if(appFilterData.getApplications().size() > 0) {
				for(Application app : appFilterData.getApplications()) {

					jsonGenerator.writeStartObject();
					jsonGenerator.writeStringField(APP_ENTRY_NAME, app.getName());
					// The application id goes out as a string here, while condition entries below
					// write a numeric value of 0; the id must be non-null for toString.
					jsonGenerator.writeStringField(APP_ENTRY_VALUE, app.getAppId().toString());
					jsonGenerator.writeStringField(APP_ENTRY_TYPE, APP_ENTRY_TYPE_APP);
					// Application entries carry an empty filter string and a false detector flag
					// rather than nulls.
					jsonGenerator.writeStringField(APP_ENTRY_FILTER, "");
					jsonGenerator.writeBooleanField(APP_ENTRY_DECRYPTED_ONLY_DETECTOR, false);

					jsonGenerator.writeArrayFieldStart(APP_ENTRY_PRODUCTIVITIES);

					// One productivity 
					jsonGenerator.writeStartObject();
					jsonGenerator.writeNumberField(COUNT, 0);
					// ProductivityRank.fromInt turns the index into its rank label, the raw index
					// is written beside it, and count is fixed at 0.
					jsonGenerator.writeStringField(NAME, ProductivityRank.fromInt(app.getProductivityIndex()).getLabel());
					jsonGenerator.writeNumberField(PRODUCTIVITY, app.getProductivityIndex());

					jsonGenerator.writeEndObject(); // End productivity

					jsonGenerator.writeEndArray(); // End productivities

					jsonGenerator.writeArrayFieldStart(APP_ENTRY_RISKS);
					// one risk
					jsonGenerator.writeStartObject();
					jsonGenerator.writeNumberField(COUNT, 0);
					// Same shape as the productivity object, built from the risk index via
					// RiskRank.fromInt.
					jsonGenerator.writeStringField(NAME, RiskRank.fromInt(app.getRiskIndex()).getLabel());
					jsonGenerator.writeNumberField("risk", app.getRiskIndex());
					jsonGenerator.writeEndObject(); // End risk

					jsonGenerator.writeEndArray(); // End risks

					Set<ApplicationType> types = app.getTypes();
					jsonGenerator.writeArrayFieldStart(APP_ENTRY_TYPES);

					// One object per application type; a type other than SERVER, CLIENT or WEBAPP
					// makes the helpers throw, leaving this entry half-written.
					for(ApplicationType type : types) {
						jsonGenerator.writeStartObject();
						jsonGenerator.writeNumberField(COUNT, 0);
						jsonGenerator.writeStringField(NAME, getNameAsString(type));
						jsonGenerator.writeStringField(APP_ENTRY_TYPE, getTypeAsString(type));
						jsonGenerator.writeEndObject(); // end type
					}
					jsonGenerator.writeEndArray(); // end types array


					// Application entries always get an empty tags array.
					jsonGenerator.writeArrayFieldStart(APP_ENTRY_TAGS);
					jsonGenerator.writeEndArray(); // end tags array

					jsonGenerator.writeEndObject(); // end application dto
				}
			}
			if(appFilterData.getConditions().size() > 0) {
				for(ApplicationFilterCondition condition : appFilterData.getConditions()) {

					// skip conditions without any criteria
					if(condition.getProductivities().size() <=0 && condition.getRisks().size() <= 0 && condition.getCategories().size() <= 0 && 
							condition.getTags().size() <= 0 && condition.getTypes().size() <= 0 && condition.getFilter() == null) {
						continue;
					}

					// The name collects a readable summary. interItem becomes a single space once
					// any section has been added, so later sections are space-separated, and comma
					// is reset for each section so its items are joined by ", ". For example, no
					// filter text, productivity label A and risk labels B and C give "Business
					// Relevance:A Risks:B, C".
					StringBuilder name = new StringBuilder("");
					String comma = "";
					String interItem = "";

					jsonGenerator.writeStartObject();
					// Condition entries use the number 0 as their value, unlike the string id of
					// application entries.
					jsonGenerator.writeNumberField(APP_ENTRY_VALUE, 0);
					jsonGenerator.writeStringField(APP_ENTRY_TYPE, APP_ENTRY_TYPE_FILTER);

					// null or text of filter
					if(condition.getFilter() != null) {
						// Filter text leads the name; text x gives "Filter:x".
						name.append("Filter:").append(condition.getFilter());
						interItem = " ";
						jsonGenerator.writeStringField(APP_ENTRY_FILTER, condition.getFilter());
					} else {
						jsonGenerator.writeNullField(APP_ENTRY_FILTER);
					}

					// productivities
					jsonGenerator.writeArrayFieldStart(APP_ENTRY_PRODUCTIVITIES);
					if(condition.getProductivities().size() > 0) {
						name.append(interItem + BUSINESS_RELEVANCE_NAME);
						comma = "";
						interItem = " ";
					}
					for (ProductivityCondition productivityCondition : condition.getProductivities()) {
						name.append(comma).append(productivityCondition.getProductivity().getLabel());
						comma = ", ";
						jsonGenerator.writeStartObject();
						jsonGenerator.writeNumberField(COUNT, 0);
						jsonGenerator.writeStringField(NAME, productivityCondition.getProductivity().getLabel());
						jsonGenerator.writeNumberField(PRODUCTIVITY, productivityCondition.getProductivity().getProductivity());
						jsonGenerator.writeEndObject();
					}
					jsonGenerator.writeEndArray();

					// risks
					jsonGenerator.writeArrayFieldStart(APP_ENTRY_RISKS);
					if(condition.getRisks().size() > 0) {
						name.append(interItem + RISKS_NAME);
						comma = "";
						interItem = " ";
					}
					for (RiskCondition riskCondition : condition.getRisks()) {
						name.append(comma).append(riskCondition.getRisk().getLabel());
						comma = ", ";
						jsonGenerator.writeStartObject();
						jsonGenerator.writeNumberField(COUNT, 0);
						jsonGenerator.writeStringField(NAME, riskCondition.getRisk().getLabel());
						jsonGenerator.writeNumberField(RISK, riskCondition.getRisk().getRisk());
						jsonGenerator.writeEndObject();
					}
					jsonGenerator.writeEndArray();

					// tags
					jsonGenerator.writeArrayFieldStart(APP_ENTRY_TAGS);

					// The "Tags:" header is added only when real tags exist; categories handle
					// their own header below.
					if(condition.getTags().size() > 0) {
						name.append(interItem + TAGS_NAME);
						comma = "";
						interItem = " ";
					}
					for(ApplicationTag applicationTag : condition.getTags()) {
						name.append(comma).append(applicationTag.getName());
						comma = ", ";

						jsonGenerator.writeStartObject();
						jsonGenerator.writeNumberField(COUNT, 0);
						jsonGenerator.writeStringField(TAG_NAME, applicationTag.getName());
						jsonGenerator.writeNumberField(TAG_ID, applicationTag.getAppId());
						jsonGenerator.writeStringField("tagType", "tag");
						jsonGenerator.writeEndObject();
					}

					// Categories are written as tags
					if(condition.getCategories().size() > 0 && condition.getTags().size() == 0) {
						name.append(interItem + TAGS_NAME);
						comma = "";
						interItem = " ";
					}
					for(ApplicationCategory applicationCategory : condition.getCategories()) {
						name.append(comma).append(applicationCategory.getName());
						comma = ", ";
						jsonGenerator.writeStartObject();
						jsonGenerator.writeNumberField(COUNT, 0);
						jsonGenerator.writeStringField(TAG_NAME, applicationCategory.getName());
						jsonGenerator.writeNumberField(TAG_ID, applicationCategory.getAppId());
						jsonGenerator.writeStringField("tagType", "category");
						jsonGenerator.writeEndObject();
					}


					// Closes the shared array only after both tags and categories are in it.
					jsonGenerator.writeEndArray();

					// types
					jsonGenerator.writeArrayFieldStart(APP_ENTRY_TYPES);
					if(condition.getTypes().size() > 0) {
						name.append(interItem + TYPES_NAME);
						comma = "";
						interItem = " ";
					}
					for(TypeCondition typeCondition : condition.getTypes()) {
						name.append(comma).append(typeCondition.getApplicationType().getName());
						comma = ", ";
						jsonGenerator.writeStartObject();
						jsonGenerator.writeNumberField(COUNT, 0);
						jsonGenerator.writeStringField(NAME, typeCondition.getApplicationType().getName());
						jsonGenerator.writeStringField(APP_ENTRY_TYPE, getTypeAsString(typeCondition.getApplicationType()));
						jsonGenerator.writeEndObject();
					}
					jsonGenerator.writeEndArray();

					// Written last because the name is complete only after every criteria array
					// has been written.
					jsonGenerator.writeStringField("name", name.toString());

					jsonGenerator.writeEndObject();
				}
			}

			jsonGenerator.writeEndArray();

			jsonGenerator.writeEndObject();
		} else {
			jsonGenerator.writeNull();
		}
	}

	// Writes nothing when type information is requested
	@Override
	public void serializeWithType(ApplicationFilterData value, JsonGenerator gen,
			SerializerProvider serializers, TypeSerializer typeSer)
					throws IOException 
	{
	}

	/**
	 * Maps a type to the flag string written in a type object's "type" field. Any value outside
	 * the three cases is logged and raised as an ApplicationException with the key
	 * GENERAL.unknownError, which propagates out of serialize.
	 */
	private String getTypeAsString(ApplicationType type) {
		switch(type) {
		case SERVER:
			return "isServer";
		case CLIENT:
			return "isClient";
		case WEBAPP:
			return "isWebApp";
		default:
			logger.error("Unexpected invalid APplicationType: " + type);
			throw new ApplicationException("GENERAL.unknownError");
		}
	}
	/**
	 * Display name used for application entries only; condition types write
	 * ApplicationType.getName() instead. An unmapped value fails the same way as in
	 * getTypeAsString.
	 */
	private String getNameAsString(ApplicationType type) {
		switch(type) {
		case SERVER:
			return "Application Protocol";
		case CLIENT:
			return "Client Application";
		case WEBAPP:
			return "Web Application";
		default:
			logger.error("Unexpected invalid ApplicationType: " + type);
			throw new ApplicationException("GENERAL.unknownError");
		}
	}
}
