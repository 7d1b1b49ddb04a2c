/*
 * Jackson deserializer that builds an EmbeddedAppFilter by walking the JSON tree by hand. It reads
 * three optional top-level arrays in turn: applicationFilters give name and uuid pairs,
 * applications give named numeric ids, and applicationFilterConditions give conditions made of
 * risk, productivity, type, tag and filter values. Entries are appended, in array order, to the
 * lists the new EmbeddedAppFilter already holds. An unknown type or tag kind aborts the whole
 * parse with an ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.cisco.ngfw.onbox.models.ApplicationFilterCondition;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.ApplicationType;
import com.cisco.ngfw.onbox.models.EmbeddedAppFilter;
import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.cisco.ngfw.onbox.models.ProductivityRank;
import com.cisco.ngfw.onbox.models.RiskCondition;
import com.cisco.ngfw.onbox.models.RiskRank;
import com.cisco.ngfw.onbox.models.TypeCondition;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedAppFilterDeserializer extends JsonDeserializer<EmbeddedAppFilter> {

  private static Logger logger = LoggerFactory.getLogger(EmbeddedAppFilterDeserializer.class);

  @Override
  public EmbeddedAppFilter deserialize(JsonParser jp, DeserializationContext ctxt)
      throws IOException, JsonProcessingException {
    // Reads the whole value into a tree first, so keys can be looked up in any order rather than
    // consumed as a stream.
    JsonNode node = jp.getCodec().readTree(jp);
    EmbeddedAppFilter embeddedAppFilter = new EmbeddedAppFilter();
    JsonNode appFiltersNode = node.get("applicationFilters");
    // A missing key skips the section and leaves that list empty; each entry must have both name
    // and value, or asText() is called on null.
    if (appFiltersNode != null) {
      for (int i = 0; i < appFiltersNode.size(); i++) {
        JsonNode appFilterNode = appFiltersNode.get(i);
        ApplicationFilter appFilter = new ApplicationFilter();
        appFilter.setName(appFilterNode.get("name").asText());
        appFilter.setUuid(appFilterNode.get("value").asText());
        embeddedAppFilter.getApplicationFilters().add(appFilter);
      }
    }
    
    JsonNode appsNode = node.get("applications");
    if (appsNode != null) {
      for (int i = 0; i < appsNode.size(); i++) {
        JsonNode appNode = appsNode.get(i);
        Application app = new Application();
        // For applications, value is the numeric id; asLong also accepts numeric text.
        app.setAppId(appNode.get("value").asLong());
        app.setName(appNode.get("name").asText());
        embeddedAppFilter.getApplications().add(app);
      }
    }

    JsonNode conditionsNode = node.get("applicationFilterConditions");
    if (conditionsNode != null) {
      for (int i = 0; i < conditionsNode.size(); i++) {
        ApplicationFilterCondition condition = new ApplicationFilterCondition();
        JsonNode conditionNode = conditionsNode.get(i);

        // Unlike filter below, risks, productivities, types and tags are read without a presence
        // check, so every condition must include all four arrays, even if empty.
        JsonNode risksNode = conditionNode.get("risks");
        for (int j = 0; j < risksNode.size(); j++) {
          JsonNode riskNode = risksNode.get(j);
          RiskCondition riskCondition = new RiskCondition();
          String riskRank = riskNode.get("risk").asText();
          // The rank is taken as text and then parsed, so both 3 and "3" in the JSON give the
          // integer 3 for RiskRank.fromInt; non-numeric text throws NumberFormatException.
          Integer risk = Integer.valueOf(riskRank);
          riskCondition.setRisk(RiskRank.fromInt(risk));
          condition.getRisks().add(riskCondition);
        }

        JsonNode productivitiesNode = conditionNode.get("productivities");
        for (int j = 0; j < productivitiesNode.size(); j++) {
          JsonNode productivityNode = productivitiesNode.get(j);
          ProductivityCondition productivityCondition = new ProductivityCondition();
          String productivityRank = productivityNode.get("productivity").asText();
          Integer productivity = Integer.valueOf(productivityRank);
          productivityCondition.setProductivity(ProductivityRank.fromInt(productivity));
          condition.getProductivities().add(productivityCondition);
        }

        JsonNode typesNode = conditionNode.get("types");
        for (int j = 0; j < typesNode.size(); j++) {
          JsonNode typeNode = typesNode.get(j);
          TypeCondition typeCondition = new TypeCondition();
          String type = typeNode.get("type").asText();
          // Only isClient, isServer and isWebApp are accepted, and the match is exact and
          // case-sensitive.
          if ("isClient".equals(type)) {
            typeCondition.setApplicationType(ApplicationType.CLIENT);
          } else if ("isServer".equals(type)) {
            typeCondition.setApplicationType(ApplicationType.SERVER);
          } else if ("isWebApp".equals(type)) {
            typeCondition.setApplicationType(ApplicationType.WEBAPP);
          } else {
            logger.error("Unexpected app type: " + type);
            // Any other type aborts the whole deserialization, discarding entries already built,
            // and reports only a generic error key to the caller.
            throw new ApplicationException("GENERAL.unknownError", new String[] {});
          }
          condition.getTypes().add(typeCondition);
        }

        JsonNode tagsNode = conditionNode.get("tags");
        for (int j = 0; j < tagsNode.size(); j++) {
          JsonNode tagNode = tagsNode.get(j);
          String idStr = tagNode.get("tagId").asText();
          // Tag ids may be numbers or numeric text; both are parsed to Long.
          Long id = Long.valueOf(idStr);
          String name = tagNode.get("tagName").asText();
          String tagType = tagNode.get("tagType").asText();

          // tagType decides which list gets the entry: category goes to getCategories, tag goes to
          // getTags, and anything else is rejected the same way as an unknown app type.
          if ("category".equals(tagType)) {
            ApplicationCategory tag = new ApplicationCategory();
            tag.setAppId(id);
            tag.setName(name);
            condition.getCategories().add(tag);
          } else if ("tag".equals(tagType)) {
            ApplicationTag tag = new ApplicationTag();
            tag.setAppId(id);
            tag.setName(name);
            condition.getTags().add(tag);
          } else {
            logger.error("Unexpected app type: " + tagType);
            throw new ApplicationException("GENERAL.unknownError", new String[] {});
          }
        }

        JsonNode filterNode = conditionNode.get("filter");
        if (filterNode != null) {
          String filter = filterNode.asText();
          // A JSON null filter comes back as a NullNode whose asText() is the string null, so it
          // is skipped here and the condition's filter stays unset; a missing key is skipped by
          // the null check above.
          if (!"null".equals(filter)) {
            condition.setFilter(filter);
          }
        }

        embeddedAppFilter.getApplicationFilterConditions().add(condition);
      }
    }

    return embeddedAppFilter;
  }
}
