/*
 * Validates an LDAP attribute map, which holds two sets of mappings keyed by LDAP attribute name:
 * attribute mappings with value pairs, and mappings from LDAP values to group policies. Create
 * checks several rules: the map name is set and not used by another stored map, and at least one
 * mapping exists. No attribute name may repeat across both sets, and each mapping and value pair
 * must be filled in. Values must be unique within one mapping, and each group policy must exist in
 * the stored non-draft configuration. Update reruns the create checks, and every finding goes into
 * one list returned whole.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.ravpn.CiscoLdapAttributeName;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapAttributeMap;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapAttributeMapping;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapAttributeToGroupPolicyMapping;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapToCiscoValueMapping;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapToGroupPolicyValueMapping;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class LdapAttributeMapValidator extends ConfigEntityValidator<LdapAttributeMap> {
    /**
     * Validates an LDAP attribute map: its name, its attribute mappings and its group policy
     * mappings.
     *
     * @param action - action type CREATE, UPDATE, DELETE, VALIDATE, READ
     * @param entity entity to be added
     * @param context - The validation context
     * @return list of validation violations; empty if no validations are violated.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, LdapAttributeMap entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        String ldapName = entity.getName();

        validateNameForLdapAttributeMap(entity, constraintViolations, ldapName);

        Set<LdapAttributeMapping> ldapAttributeMappings = entity.getLdapAttributeMaps();
        Set<LdapAttributeToGroupPolicyMapping> ldaptoGroupPolicymappings =
                entity.getLdapAttributeToGroupPolicyMappings();

        // This fails only when both sets are null or empty; one non-empty set is enough. The later
        // checks still run, and each of them tolerates null sets.
        if ((ldapAttributeMappings == null || ldapAttributeMappings.isEmpty())
                && (ldaptoGroupPolicymappings == null || ldaptoGroupPolicymappings.isEmpty())) {
            MessageData violationData = new MessageData("VAL.emptyMappings", entity,
                    new String[]{entity.getName()});
            constraintViolations.add(violationData);
        }
        validateUniqueNameForLdapAttributeMap(entity, ldapAttributeMappings, ldaptoGroupPolicymappings,
                constraintViolations);
        validateLdapAttributeMappings(entity, ldapAttributeMappings, constraintViolations, context);
        validateGroupPolicyMappings(entity, ldaptoGroupPolicymappings, constraintViolations, context);

        return constraintViolations;
    }

    /**
     * Both loops share one name set, so a name counts as a duplicate whether it repeats inside one
     * set or appears in both. For example, "memberOf" in an attribute mapping and in a group
     * policy mapping gives one violation. Each duplicate name is reported once however often it
     * repeats, because the duplicates are gathered in a set.
     */
    private void validateUniqueNameForLdapAttributeMap(LdapAttributeMap ldapAttributeMap,
            Set<LdapAttributeMapping> ldapAttributeMappings,
            Set<LdapAttributeToGroupPolicyMapping> ldaptoGroupPolicymappings, List<MessageData> constraintViolations) {
        Set<String> nameSet = new HashSet<String>();
        boolean isPresent = Boolean.FALSE;

        Set<String> duplicateAttributeSet = new HashSet<String>();

        if (ldapAttributeMappings != null && !ldapAttributeMappings.isEmpty()) {
            for (LdapAttributeMapping mapping : ldapAttributeMappings) {
                isPresent = !nameSet.add(mapping.getLdapName());
                if (isPresent) {
                    duplicateAttributeSet.add(mapping.getLdapName());
                }
            }

        }

        if (ldaptoGroupPolicymappings != null && !ldaptoGroupPolicymappings.isEmpty()) {
            for (LdapAttributeToGroupPolicyMapping mapping : ldaptoGroupPolicymappings) {
                isPresent = !nameSet.add(mapping.getLdapName());
                if (isPresent) {
                    duplicateAttributeSet.add(mapping.getLdapName());
                }
            }
        }

        if (!duplicateAttributeSet.isEmpty()) {
            for (String duplicateAttr : duplicateAttributeSet) {
                MessageData violationData = new MessageData("VAL_duplicateAttributeName", ldapAttributeMap,
                        duplicateAttr, ldapAttributeMap.getName());
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * An empty name gets a violation and returns early, skipping the repository lookup.
     */
    private void validateNameForLdapAttributeMap(LdapAttributeMap entity, List<MessageData> constraintViolations,
                                                 String ldapName) {
        if (StringUtils.isEmpty(ldapName)) {
            MessageData violationData = new MessageData("VAL.emptyLdapName", entity, new String[0]);
            constraintViolations.add(violationData);
            return;
        }

        // The lookup reads the non-draft configuration.
        RepositoryParam param = new RepositoryParam();
        param.asDraft(false).userName("").numRefLevels(1);
        LdapAttributeMap ldapAttributeMap = configurationEntityRepository.getObjectByName(
                        LdapAttributeMap.class, ldapName, param);
        // A stored map with this name clashes only if its uuid differs from the entity's, so a map
        // that keeps its own name passes. Example: stored "map1" with uuid A and an entity named
        // "map1" with uuid B gives VAL_duplicateLdapName.
        if (ldapAttributeMap != null && ldapAttributeMap.getUuid() != null
                && !ldapAttributeMap.getUuid().equals(entity.getUuid())) {
            MessageData violationData = new MessageData("VAL_duplicateLdapName", entity, ldapName);
            constraintViolations.add(violationData);
        }
    }

    /**
     * Each group policy mapping needs a non-empty attribute name. Its value pairs are checked
     * separately, so value uniqueness applies per mapping, not across the whole map.
     */
    private void validateGroupPolicyMappings(LdapAttributeMap entity, Set<LdapAttributeToGroupPolicyMapping> ldaptoGroupPolicymappings, List<MessageData> constraintViolations, ValidationContext context) {
        if (ldaptoGroupPolicymappings != null && !ldaptoGroupPolicymappings.isEmpty()) {
            for (LdapAttributeToGroupPolicyMapping ldapToGroupPolicyMapping : ldaptoGroupPolicymappings) {
                String ldapName = ldapToGroupPolicyMapping.getLdapName();
                validateLdapAttributeName(entity, constraintViolations, ldapName);
                Set<LdapToGroupPolicyValueMapping> groupPlolicyValueMappings = ldapToGroupPolicyMapping.getValueMappings();
                validateGroupPolicyValueMappings(groupPlolicyValueMappings, entity, constraintViolations, context);

            }
        }
    }

    /**
     * The repository parameter is built once and reused for every group policy lookup in this set.
     */
    private void validateGroupPolicyValueMappings(Set<LdapToGroupPolicyValueMapping> groupPlolicyValueMappings, LdapAttributeMap entity, List<MessageData> constraintViolations, ValidationContext context) {
        if (groupPlolicyValueMappings != null && !groupPlolicyValueMappings.isEmpty()) {
            RepositoryParam param = new RepositoryParam();
            param.asDraft(false).userName("").numRefLevels(1);
            Set<String> ldapAttributeValueSet = new HashSet<String>();
            Set<String> duplicateAttributeSet = new HashSet<String>();

            for (LdapToGroupPolicyValueMapping groupPolicyMapping : groupPlolicyValueMappings) {
                String ldapValue = groupPolicyMapping.getLdapValue();
                validateLdapValue(entity, constraintViolations, ldapValue);
                validateLdapttributeValue(entity, constraintViolations, ldapAttributeValueSet, duplicateAttributeSet,
                        ldapValue);

                RaVpnGroupPolicy groupPolicy = groupPolicyMapping.getGroupPolicy();
                validateGroupPolicy(entity, constraintViolations, param, ldapValue, groupPolicy);
            }

        }

    }

    /**
     * There are three outcomes. No policy gives emptyGroupPolicyForLdap. A policy with no uuid, or
     * one whose uuid is not found in the non-draft configuration, gives invalidGroupPolicy. Only
     * the uuid of the supplied policy is used to resolve it.
     */
    private void validateGroupPolicy(LdapAttributeMap entity, List<MessageData> constraintViolations, RepositoryParam param, String ldapValue, RaVpnGroupPolicy groupPolicy) {
        if (groupPolicy == null) {
            MessageData violationData = new MessageData("VAL.emptyGroupPolicyForLdap", entity, ldapValue,
                    entity.getName());
            constraintViolations.add(violationData);
        } else {
            if (StringUtils.isEmpty(groupPolicy.getUuid())) {
                MessageData violationData = new MessageData("VAL.invalidGroupPolicy", entity, ldapValue, entity.getName());
                constraintViolations.add(violationData);
            } else {
                groupPolicy = configurationEntityRepository.getObjectByUuid(RaVpnGroupPolicy.class, groupPolicy.getUuid(), param);
                if (groupPolicy == null) {
                    MessageData violationData = new MessageData("VAL.invalidGroupPolicy", entity, ldapValue, entity.getName());
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * The first occurrence of a value is recorded. The second adds one violation and marks the
     * value, so later repeats add nothing more. Example: values "a", "a", "a" give a single
     * duplicateLdapValue violation. Empty or null values are tracked like any other, so two empty
     * values also count as duplicates.
     */
    private void validateLdapttributeValue(LdapAttributeMap entity, List<MessageData> constraintViolations, Set<String> ldapAttributeValueSet, Set<String> duplicateAttributeSet, String ldapValue) {
        if (ldapAttributeValueSet.contains(ldapValue)) {
            if (!duplicateAttributeSet.contains(ldapValue)) {
                MessageData violationData = new MessageData("VAL.duplicateLdapValue", entity, ldapValue, entity.getName());
                constraintViolations.add(violationData);
                duplicateAttributeSet.add(ldapValue);
            }
        } else {
            ldapAttributeValueSet.add(ldapValue);
        }
    }

    private void validateLdapValue(LdapAttributeMap entity, List<MessageData> constraintViolations, String ldapValue) {
        if (StringUtils.isEmpty(ldapValue)) {
            MessageData violationData = new MessageData("VAL.emptyLdapValue", entity, entity.getName());
            constraintViolations.add(violationData);
        }
    }

    private void validateLdapAttributeName(LdapAttributeMap entity, List<MessageData> constraintViolations, String ldapName) {
        if (StringUtils.isEmpty(ldapName)) {
            MessageData violationData = new MessageData("VAL_emptyLdapAttributeName", entity, entity.getName());
            constraintViolations.add(violationData);
        }
    }

    /**
     * Each attribute mapping is checked for a name, for a mapped attribute name with a non-empty
     * xmlValue, and for its value pairs. Violations from every mapping accumulate.
     */
    private void validateLdapAttributeMappings(LdapAttributeMap ldapAttributeMap,
            Set<LdapAttributeMapping> ldapAttributeMappings, List<MessageData> constraintViolations,
            ValidationContext context) {

        if (ldapAttributeMappings != null && !ldapAttributeMappings.isEmpty()) {

            for (LdapAttributeMapping ldapAttributeMapping : ldapAttributeMappings) {
                String ldapName = ldapAttributeMapping.getLdapName();
                validateLdapAttributeName(ldapAttributeMap, constraintViolations, ldapName);

                CiscoLdapAttributeName ciscoAttributeName = ldapAttributeMapping.getCiscoName();
                if (ciscoAttributeName == null || StringUtils.isEmpty(ciscoAttributeName.xmlValue())) {
                    MessageData violationData = new MessageData("VAL_emptyCiscoAttributeName", ldapAttributeMap,
                            ldapName, ldapAttributeMap.getName());
                    constraintViolations.add(violationData);

                }

                validateAttributeValueMappings(ldapAttributeMap, ldapAttributeMapping, constraintViolations, context);

            }
        }
    }

    /**
     * Each pair needs a non-empty LDAP value and a non-empty mapped value, and LDAP values must be
     * distinct within this one mapping's set.
     */
    private void validateAttributeValueMappings(LdapAttributeMap ldapAttributeMap,
            LdapAttributeMapping ldapAttributeMapping, List<MessageData> constraintViolations,
            ValidationContext context) {
        Set<LdapToCiscoValueMapping> ldapToCiscoValueMappings = ldapAttributeMapping.getValueMappings();

        if (ldapToCiscoValueMappings != null && !ldapToCiscoValueMappings.isEmpty()) {
            Set<String> ldapAttributeValueSet = new HashSet<String>();
            Set<String> duplicateAttributeSet = new HashSet<String>();

            for (LdapToCiscoValueMapping ldapValueMapping : ldapToCiscoValueMappings) {
                String ldapValue = ldapValueMapping.getLdapValue();
                validateLdapValue(ldapAttributeMap, constraintViolations, ldapValue);

                String ciscoValue = ldapValueMapping.getCiscoValue();
                if (StringUtils.isEmpty(ciscoValue)) {
                    MessageData violationData = new MessageData("VAL_emptyCiscoValue", ldapAttributeMap,
                            ldapAttributeMap.getName());
                    constraintViolations.add(violationData);
                }

                validateLdapttributeValue(ldapAttributeMap, constraintViolations, ldapAttributeValueSet, duplicateAttributeSet,
                        ldapValue);

            }
        }

    }

    /**
     * Update runs exactly the create checks. Because the name clash test excludes the entity's own
     * uuid, keeping the current name or renaming to an unused one both pass.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, LdapAttributeMap entity, ValidationContext context) {

        List<MessageData> constraintViolations = validateCreate(action, entity, context);

        return constraintViolations;
    }

    /**
     * Adds no checks when a related entity changes and returns null instead of a list.
     */
    @Override
    protected List<MessageData> validateDependentChange(LdapAttributeMap entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }
}
