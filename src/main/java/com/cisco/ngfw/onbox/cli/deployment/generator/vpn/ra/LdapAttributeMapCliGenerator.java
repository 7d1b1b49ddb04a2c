/*
 * Generates the CLI for an LDAP attribute map. Create emits "ldap attribute-map <name>" and then,
 * as its sub-commands, map-name lines, map-value lines and a closing exit, in a fixed group order.
 * Update does not diff at all: it removes the deployed map by name and then recreates the
 * committed map in full. Delete is a single "no ldap attribute-map <name>" command. The private
 * helpers each turn one mapping set into plain strings, and each returns an empty list for an
 * empty or null set.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.vpn.ravpn.CiscoLdapAttributeName;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapAttributeMap;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapAttributeMapping;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapAttributeToGroupPolicyMapping;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapToCiscoValueMapping;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapToGroupPolicyValueMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;

public class LdapAttributeMapCliGenerator implements CliGenerator<LdapAttributeMap> {

    private static final String NO_COMMAND = "no ";
    private static final String LDAP_ATTRIBUTE_MAP = "ldap attribute-map ";
    private static final String MAP_NAME = "map-name ";
    private static final String MAP_VALUE = "map-value ";
    private static final String EXIT = "exit";

    @Override
    public List<CliCommand> generateCreateCliCommands(LdapAttributeMap committedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // Every later line is attached to this command through newSubCommand, so they belong to
        // the map it opens.
        CliCommand mainCommand = CliCommand.newCommand(committedObject.getUuid(),
                CommandType.ADD_LDAP_ATTRIBUTE_MAP,
                LDAP_ATTRIBUTE_MAP + committedObject.getName());
        cliCommands.add(mainCommand);
        List<String> attributeNameMapCliCommands = generateAttributeNameMap(committedObject.getLdapAttributeMaps());
        List<String> ldapToGroupPolicyNameMapCliCommands = generateLdapToGroupPolicyNameMap(committedObject.getLdapAttributeToGroupPolicyMappings());
        List<String> ldapToCiscoValueCliCommands = generateLdapToCiscoValueCli(committedObject.getLdapAttributeMaps());
        List<String> ldapToGroupPolicyValueCliCommands = generateLdapToGroupPolicyValueCli(committedObject.getLdapAttributeToGroupPolicyMappings());

        // Group order is fixed: attribute name maps, group-policy name maps, attribute value maps,
        // group-policy value maps, then exit. Within a group, lines follow set iteration order. A
        // map with no mappings still yields the main command plus "exit".
        List<CliCommand> subCommands = Stream.of(
                        attributeNameMapCliCommands,
                        ldapToGroupPolicyNameMapCliCommands,
                        ldapToCiscoValueCliCommands,
                        ldapToGroupPolicyValueCliCommands,
                        Collections.singletonList(EXIT))
                .flatMap(Collection::stream)
                .map(mainCommand::newSubCommand)
                .collect(Collectors.toList());
        cliCommands.addAll(subCommands);
        return cliCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(LdapAttributeMap committedObject,
                                                      LdapAttributeMap deployedObject,
                                                      DeltaGenContext context) {
        // The delete list comes first, so the old map is removed before the new one is built, even
        // when the name is unchanged.
        return concatCommands(generateDeleteCliCommands(deployedObject, context),
                generateCreateCliCommands(committedObject, context));
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(LdapAttributeMap deployedObject, DeltaGenContext context) {
        return Collections.singletonList(CliCommand.newCommand(deployedObject.getUuid(),
                CommandType.REMOVE_LDAP_ATTRIBUTE_MAP,
                NO_COMMAND + LDAP_ATTRIBUTE_MAP + deployedObject.getName()));
    }

    private List<String> generateAttributeNameMap(Set<LdapAttributeMapping> ldapAttributeMappings) {
        if (CollectionUtils.isEmpty(ldapAttributeMappings)) {
            return Collections.emptyList();
        }
        // A mapping with LDAP name "memberOf" yields "map-name memberOf " followed by the XML
        // value of its target attribute name.
        return ldapAttributeMappings.stream()
                .map(ldapAttributeMapping ->
                        MAP_NAME + ldapAttributeMapping.getLdapName() + " " + ldapAttributeMapping.getCiscoName().xmlValue())
                .collect(Collectors.toList());
    }

    private List<String> generateLdapToGroupPolicyNameMap(Set<LdapAttributeToGroupPolicyMapping> ldapToGroupPolicyMappings) {
        if (CollectionUtils.isEmpty(ldapToGroupPolicyMappings)) {
            return Collections.emptyList();
        }
        // Every group-policy mapping targets the same GROUP_POLICY attribute name, so only the
        // LDAP name varies from line to line.
        return ldapToGroupPolicyMappings.stream()
                .map(ldapAttributeMapping ->
                        MAP_NAME + ldapAttributeMapping.getLdapName() + " " + CiscoLdapAttributeName.GROUP_POLICY.xmlValue())
                .collect(Collectors.toList());
    }

    private List<String> generateLdapToCiscoValueCli(Set<LdapAttributeMapping> ldapAttributeMappings) {
        if (CollectionUtils.isEmpty(ldapAttributeMappings)) {
            return Collections.emptyList();
        }
        List<String> cliCommands = new ArrayList<>();
        for (LdapAttributeMapping mapping : ldapAttributeMappings) {
            // Mappings with no value mappings add nothing here, though they still got a map-name
            // line.
            if (CollectionUtils.isNotEmpty(mapping.getValueMappings())) {
                for (LdapToCiscoValueMapping valueMapping : mapping.getValueMappings()) {
                    // LDAP name "memberOf" with LDAP value "eng" and target value "v1" gives
                    // "map-value memberOf eng v1".
                    cliCommands.add(MAP_VALUE + mapping.getLdapName() + " " + valueMapping.getLdapValue() + " " + valueMapping.getCiscoValue());
                }
            }
        }
        return cliCommands;
    }

    private List<String> generateLdapToGroupPolicyValueCli(Set<LdapAttributeToGroupPolicyMapping> ldapToGroupPolicyMappings) {
        if (CollectionUtils.isEmpty(ldapToGroupPolicyMappings)) {
            return Collections.emptyList();
        }
        List<String> cliCommands = new ArrayList<>();
        for (LdapAttributeToGroupPolicyMapping ldapToGroupPolicyMapping : ldapToGroupPolicyMappings) {
            if (CollectionUtils.isNotEmpty(ldapToGroupPolicyMapping.getValueMappings())) {
                for (LdapToGroupPolicyValueMapping ldapToGroupPolicyValueMapping : ldapToGroupPolicyMapping.getValueMappings()) {
                    // The last token is the name of the group policy the LDAP value maps to, not a
                    // value of a target attribute.
                    cliCommands.add(MAP_VALUE +
                            ldapToGroupPolicyMapping.getLdapName() + " " +
                            ldapToGroupPolicyValueMapping.getLdapValue() + " " +
                            ldapToGroupPolicyValueMapping.getGroupPolicy().getName());
                }
            }
        }
        return cliCommands;
    }
}
