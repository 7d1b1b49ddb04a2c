/*
 * Upgrades an imported access policy tree, whose access rules are handled as contained entities.
 * For sources starting with 6.2.0, 6.2.1 or 6.2.2, transformTree resolves the default action's
 * ipsPolicy reference to an IntrusionPolicy, creating an SRU intrusion policy and an intrusion
 * policy when none is associated yet, and writes the result as defaultAction.intrusionPolicy. For
 * 6.1.0 sources, updateJson renames attributes before the base update runs. Both overrides finish
 * by calling the superclass with the edited node.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.SRUIntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("AccessPolicyHandler")
public class AccessPolicyHandler extends ContainerEntityHandler<AccessRule> {

    /**
     * Used to create the SRU intrusion policy when an old ipsPolicy has no associated intrusion
     * policy.
     */
    @Autowired
    SRUIntrusionPolicyRepository sruIntrusionPolicyRepository;
    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepository;

    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper,
    		JsonNode jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {
		// This is a prefix match, so any 6.2.0, 6.2.1 or 6.2.2 patch source qualifies, and later
		// versions skip this step entirely.
		if (originalSwVersion.startsWith("6.2.2") ||
				originalSwVersion.startsWith("6.2.1") ||
				originalSwVersion.startsWith("6.2.0")){
            JsonNode ipsPolicy = jsonRepresentation.get("defaultAction").get("ipsPolicy");
            // A JSON null ipsPolicy means there is nothing to migrate, so the default action keeps
            // no intrusionPolicy entry.
            if (!ipsPolicy.isNull()) {
                IntrusionPolicy intrusionPolicy = intrusionPolicyRepository.getAssociatedIntrusionPolicy(ipsPolicy.get("id").asText(),
                        param);
                // With no associated policy, the SRU policy is created first, reusing the old
                // policy's id as its uuid and its name, so that the new IntrusionPolicy has a
                // stored SRU policy to reference.
                if (intrusionPolicy == null) {
                    SRUIntrusionPolicy sruIntrusionPolicy = new SRUIntrusionPolicy();
                    sruIntrusionPolicy.setName(ipsPolicy.get("name").asText());
                    sruIntrusionPolicy.setUuid(ipsPolicy.get("id").asText());
                    sruIntrusionPolicyRepository.create(sruIntrusionPolicy, param);

                    intrusionPolicy = new IntrusionPolicy();
                    intrusionPolicy.setName(sruIntrusionPolicy.getName());
                    intrusionPolicy.setSRUIntrusionPolicy(sruIntrusionPolicy);
                    intrusionPolicyRepository.create(intrusionPolicy, param);
                }

                ((ObjectNode) jsonRepresentation.get("defaultAction")).replace("intrusionPolicy",
                        objectMapper.valueToTree(intrusionPolicy));
            }
        }

		return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, context,
				param);
	}

	/**
	 * For 6.1.0 sources, the attribute pairs accessRules/rules and
	 * identityPolicy/identityPolicySetting are handled by renameAttributeInJsonNode before the
	 * base update sees the node.
	 */
	@Override
	public JsonNode updateJson(JsonNode node, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
			ImporterParam param) throws NGFWApplicationException {
		if (originalSwVersion.startsWith("6.1.0")) {
			renameAttributeInJsonNode(node, "accessRules", "rules");
			renameAttributeInJsonNode(node, "identityPolicy", "identityPolicySetting");
		}
		return super.updateJson(node, originalSwVersion, handlersMap, param);
	}

	@Override
	public Class<AccessRule> getContainedClass() {
		return AccessRule.class;
	}

    @Override
    public String getContainedObjectsFieldName() {
        return "accessRules";
    }
}
