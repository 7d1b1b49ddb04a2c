/*
 * Represents an application filter as a sorted set of individual applications plus a list of
 * filter conditions. One constructor takes them ready-made for Jackson; the other parses the cloud
 * form, where data.appEntries mixes "app" and "filter" records, turning each app record into an
 * Application and each filter record into an ApplicationFilterCondition. Both kinds of record
 * carry risks, productivities and types arrays, which fill condition lists for filters but single
 * values or a type set for apps, while tags and categories are read only for filters. Output goes
 * through ApplicationFilterDataSerializer, set by the class annotation.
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
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minidev.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonSerialize(using = ApplicationFilterDataSerializer.class)
public class ApplicationFilterData extends ObjectData {
    private static Logger logger = LoggerFactory.getLogger(ApplicationFilterData.class);

    /**
     * Ordered by Application's own comparison; an application that compares equal to one already
     * held is not added again.
     */
    private SortedSet<Application> applications = new TreeSet<>();
    private List<ApplicationFilterCondition> conditions = new ArrayList<>();

    /**
     * Jackson entry point; the given collections replace the defaults as they are, so a null
     * argument leaves that field null.
     */
    @JsonCreator
    public ApplicationFilterData(@JsonProperty("name") String name,
                                 @JsonProperty("id") String uuid,
                                 @JsonProperty("conditions") List<ApplicationFilterCondition> conditions,
                                 @JsonProperty("applications") SortedSet<Application> applications) {
        setName(name);
        setUuid(uuid);

        this.conditions = conditions;
        this.applications = applications;
    }

    /**
     * Creates an ApplicationFilter from cloud data (given in the form of a map)
     */
    @SuppressWarnings("unchecked")
    public ApplicationFilterData(Map<String, Object> map) {
        // uuid is optional, but data and data.name must be present, since both are used without a
        // null check.
        Object obj = map.get("uuid");
        if (obj != null) {
            this.setUuid(obj.toString());
        }

        Map<String, Object> data = (Map<String, Object>) map.get("data");
        this.setName(data.get("name").toString());

        // appEntries is cast to a json-smart JSONArray; each entry adds exactly one application or
        // one condition, or stops parsing with an exception.
        JSONArray records = (JSONArray) data.get("appEntries");
        for (int i = 0; i < records.size(); i++ ) {
            Object record = records.get(i);
            String type = JsonPath.read(record, "$.type");

            // Only one of app and afc is set for a record; the blocks below use whichever is
            // non-null to decide where each value goes.
            Application app = null;
            ApplicationFilterCondition afc = null; //condition(s) eligible for this filter

            if ("app".equals(type)) {
                    app = new Application();
                    String value = JsonPath.read(record, "$.value");
                    app.setAppId(Long.valueOf(value)); // TODO: is this always a long?
                    String name = JsonPath.read(record, "$.name");
                    app.setName(name);
                    this.applications.add(app);
            } else if ("filter".equals(type)) {
                    afc = new ApplicationFilterCondition();
                    this.conditions.add(afc);
            } else {
                logger.error("Unexpected type: " + type);
                throw new ApplicationException("GENERAL.unknownError");
            }


            // A missing filter path makes JsonPath throw, which is logged and treated as no
            // filter; an empty string is also ignored, so only non-empty text reaches the
            // condition, and app records never use it.
            String filter = null;
            try {
                filter = JsonPath.read(record, "$.filter");
            } catch (Exception ignored) {
                logger.error("Exception occured due to filter being null", ignored);
           }
            if (afc != null && filter != null && filter.length() > 0) {
                afc.setFilter(filter);
            }

            JSONArray jsonArr;
            LinkedHashMap<String, Object> itemMap;

            // risks
            jsonArr = JsonPath.read(record, "$.risks");
            // For a filter, every risk entry becomes a RiskCondition via RiskRank.fromInt; for an
            // app, only the first entry's risk is kept because the loop breaks after setting it.
            // Risk values are cast to Integer, so they must be JSON integers.
            for (int j = 0; j < jsonArr.size(); ++j) {
                itemMap = (LinkedHashMap<String, Object>) jsonArr.get(j);
                Integer risk = (Integer) itemMap.get("risk");

                if (afc != null) {
                    RiskCondition rc = new RiskCondition();
                    rc.setRisk(RiskRank.fromInt(risk));
                    afc.getRisks().add(rc);
                } else if (app != null) {
                    app.setRiskIndex(risk);
                    break;
                }
            }

            // productivities
            jsonArr = JsonPath.read(record, "$.productivities");
            // Same split as for risks: all entries go to a filter, only the first to an app.
            for (int j = 0; j < jsonArr.size(); ++j) {
                itemMap = (LinkedHashMap<String, Object>) jsonArr.get(j);
                Integer prodIndex = (Integer) itemMap.get("productivity");
                if (afc != null) {
                    ProductivityCondition pc = new ProductivityCondition();
                    pc.setProductivity(ProductivityRank.fromInt(prodIndex));
                    afc.getProductivities().add(pc);
                } else if (app !=null) {
                    app.setProductivityIndex(prodIndex);
                    break;
                }
            }

            // application types
            jsonArr = JsonPath.read(record, "$.types");
            for (int j = 0; j < jsonArr.size(); ++j) {
                LinkedHashMap<String, String> typeMap = (LinkedHashMap<String, String>) jsonArr.get(j);
                String typeString = typeMap.get("type");

                ApplicationType applicationType = null;

                // These flag names match those written by ApplicationFilterConditionSerializer, so
                // isClient parses back to CLIENT; any other text fails the whole parse, for apps
                // as well as filters.
                if ("isServer".equals(typeString)) {
                    applicationType = ApplicationType.SERVER;
                } else if ("isClient".equals(typeString)) {
                    applicationType = ApplicationType.CLIENT;
                } else if ("isWebApp".equals(typeString)) {
                    applicationType = ApplicationType.WEBAPP;
                } else {
                    logger.error("Unexpected invalid application type value: " + typeString);
                    throw new ApplicationException("GENERAL.unknownError");
                }

                if (afc != null) {
                    TypeCondition tc = new TypeCondition();
                    tc.setApplicationType(applicationType);
                    afc.getTypes().add(tc);
                } else if (app != null){
                    // Unlike risk and productivity, an app keeps every listed type.
                    app.getTypes().add(applicationType);
                }
            }

            // tags and categories
            if("filter".equals(type) && afc != null) {
                // Tags and categories are read only for filter records; any tags on an app record
                // are ignored.
                jsonArr = JsonPath.read(record, "$.tags");
                for (int j = 0; j < jsonArr.size(); ++j) {
                    LinkedHashMap<String, String> tagMap = (LinkedHashMap<String, String>) jsonArr.get(j);
                    // tagId is an Integer when the JSON held a number and a String when it held
                    // text, as the serializer writes it; both become a Long, e.g. "42" and 42 both
                    // give 42L.
                    Object obj2 = tagMap.get("tagId"); // ID could be Integer or String
                    Long tagId;
                    if (obj2 instanceof Integer) {
                        Integer tagIdInt = (Integer) obj2;
                        tagId = tagIdInt.longValue();
                    } else {
                        tagId = Long.valueOf((String) obj2);
                    }
                    String tagType = tagMap.get("tagType");

                    // tagType splits the shared tags array back into categories and tags; any
                    // other value aborts the parse.
                    if ("category".equals(tagType)) {
                        ApplicationCategory category = new ApplicationCategory();
                        category.setAppId(tagId);
                        category.setName(tagMap.get("tagName"));
                        afc.getCategories().add(category);
                    } else if ("tag".equals(tagType)) {
                        ApplicationTag tag = new ApplicationTag();
                        tag.setAppId(tagId);
                        tag.setName(tagMap.get("tagName"));
                        afc.getTags().add(tag);
                    } else {
                        logger.error("Unexpected tagType value: " + tagType);
                        throw new ApplicationException("GENERAL.unknownError");
                    }
                }
            }
        }
    }


    /**
     * Returns the live set, not a copy, so changes made through it affect this filter.
     */
    public SortedSet<Application> getApplications() {
        return applications;
    }

    public void setApplications(SortedSet<Application> applications) {
        this.applications = applications;
    }
    public void setConditions(List<ApplicationFilterCondition> conditions) {
        this.conditions = conditions;
    }

    public List<ApplicationFilterCondition> getConditions() {
        return conditions;
    }
}
