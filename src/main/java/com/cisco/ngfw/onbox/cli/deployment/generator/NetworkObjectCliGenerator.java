/*
 * Turns the create, update or delete of one network object into CLI commands. Create emits an
 * "object network <name>" command followed by a sub-command holding the typed definition. Delete
 * emits a single "no object network <name>" line. Update first renames through a transient name if
 * the name changed, then re-issues the definition only when the subtype, the value or, for FQDN
 * objects, the DNS resolution differs. Every name goes through getLinaCliName, which the group
 * generator in the same package also calls for group and member names.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deltagen.utils.NetworkObjectCliUtils;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.exceptions.CliGenerationException;
import com.cisco.ngfw.onbox.models.FQDNDNSResolution;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressRangeAndPoolUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class delta-generates CLIs for committed and deployed NetworkObjects.
 *
 */
@Component
public class NetworkObjectCliGenerator extends ConfigEntityCliGenerator<NetworkObject> {
    private static Logger logger = LoggerFactory.getLogger(NetworkObjectCliGenerator.class);

    public static String getLinaCliName(NetworkObjectBase networkObjectBase) {
        String ipVal = networkObjectBase.getName() == null ? "" : networkObjectBase.getName().trim();
        IPAddress ipAddr = null;
        if (ipVal.length() > 0) {
            int idx = ipVal.indexOf("/");
            // Remove the invalid prefix length value only when name starts with an IP
            // address
            // ex1: name is 1.1.1.1-2.2.2.2/32 leave it as-is
            // ex2: name is 1.1.1.1/32 it should be changed to 1.1.1.1 and given reverse
            // obj group name |1.1.1.1
            // ex3: name is 1.1.1.1-java.com/32 leave it as-is
            if (idx > 0) {
                ipVal = ipVal.substring(0, idx);
            }
            // Any exception from the IPAddress constructor means the text is not an IP address; it
            // is logged only at trace level and ipAddr stays null.
            try {
                ipAddr = new IPAddress(ipVal);
            }
            catch (Exception e) {
                logger.trace("Invalid IP address: {}", ipVal);
            }
        }

        // If it is not an IP address name, it doesn't need this naming convention.
        if (ipAddr == null) {
            // This is the original untrimmed, uncut name, so a name that failed to parse keeps its
            // "/suffix".
            return networkObjectBase.getName();
        }

        // If it is IP address, prepend the name with |.
        return "|" + ipVal;
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(NetworkObject committedObject, DeltaGenContext context) {
        // The true flag selects NEW_OBJECT. The update path reuses the same builder with
        // EDIT_OBJECT.
        return generateCreateOrUpdateLines(committedObject, true);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(NetworkObject committedObject, NetworkObject deployedObject,
            DeltaGenContext context) {
        return generateEditLines(committedObject, deployedObject);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(NetworkObject deployedObject, DeltaGenContext context) {
        // The deployed object's name is used because that is the name present on the device.
        return Collections.singletonList(CliCommand.newCommand(deployedObject.getUuid(), CommandType.DELETE_OBJECT,
                "no object network " + getLinaCliName(deployedObject)));
    }

    private List<CliCommand> generateCreateOrUpdateLines(NetworkObject deployingObject, boolean isCreate) {
        CommandType commandType = (isCreate) ? CommandType.NEW_OBJECT : CommandType.EDIT_OBJECT;
        CliCommand createCliCommand = CliCommand.newCommand(deployingObject.getUuid(), commandType,
                "object network " + getLinaCliName(deployingObject));
        // The typed line is a sub-command of the "object network" command, so it runs inside that
        // object's context.
        return Arrays.asList(createCliCommand, createCliCommand.newSubCommand(getTypedCliString(deployingObject)));
    }

    private List<CliCommand> generateEditLines(NetworkObject deployingObject, NetworkObject deployedObject) {
        // Rename commands are computed first and always placed ahead of any re-issued definition,
        // so the definition is entered under the new name.
        List<CliCommand> renameCliCommands = generateRenameCliCommands(deployingObject, deployedObject);
        // If subtype or values are not the same then re-issue the object definition
        if (deployingObject.getSubType() != deployedObject.getSubType()
                || !equalStrings(deployingObject.getValue(), deployedObject.getValue(), false)) {
            // Subtypes are compared by identity, which holds for enum constants.
            return concatCommands(renameCliCommands, generateCreateOrUpdateLines(deployingObject, false));
        }
        else if (deployingObject.getSubType() == NetworkObjectType.FQDN) {
            // DNS resolution only affects the "fqdn v4/v6" qualifier, so it is checked only for
            // FQDN objects.
            if (deployingObject.getDnsResolution() != deployedObject.getDnsResolution()) {
                // If DNS Resolution type changes then re-issue the object definition.
                return concatCommands(renameCliCommands, generateCreateOrUpdateLines(deployingObject, false));
            }
        }
        // Empty when neither the name nor the definition changed.
        return renameCliCommands;
    }

    /**
     * Both commands carry the deploying object's uuid. Going old name, then transient, then new
     * name lets the new name be taken even when another deployed object still uses it, as the log
     * message below notes.
     */
    private List<CliCommand> generateRenameCliCommands(NetworkObject deployingObject, NetworkObject deployedObject) {
        if (equalStrings(deployingObject.getName(), deployedObject.getName(), false)) {
            return Collections.emptyList();
        }

        logger.info(
                "Renaming deployed NetworkObject with name {} to new name {} -  the new name re-using another deployed NetworkObjectBase",
                deployedObject.getName(), deployingObject.getName());
        // We need to first rename the deployed NetworkObjectBase to some transient name
        String transientName = getTransientName(deployedObject);
        return Arrays.asList(
                CliCommand.newCommand(deployingObject.getUuid(), CommandType.RENAME_OBJECT_TRANSIENT,
                        "object network " + getLinaCliName(deployedObject) + " rename " + transientName),
                CliCommand.newCommand(deployingObject.getUuid(), CommandType.RENAME_OBJECT,
                        "object network " + transientName + " rename " + getLinaCliName(deployingObject)));
    }

    /**
     * Builds the body of the definition sub-command; the switch picks the keyword from the
     * subtype.
     */
    private String getTypedCliString(NetworkObject deployingObject) {
        StringBuilder buf = new StringBuilder();

        // Get the type and value.  Value may have mixed case so don't convert to uppercase.
        NetworkObjectType type = deployingObject.getSubType();
        String value = deployingObject.getValue();

        // Compose the typed line (e.g., "host 1.2.3.4")
        switch (type) {
            case HOST:
                buf.append("host ");
                buf.append(value.trim());
                break;
            case RANGE:
                // The start and end addresses come from this pool parser. A value it reports as
                // invalid is logged, but the line is still built from what it returns.
                IPAddressRangeAndPoolUtils.IpAddressPoolData data = new IPAddressRangeAndPoolUtils.IpAddressPoolData(value);
                if (!data.hasValidFormat()) {
                    logger.error("Invalid RANGE value: {}", value);
                }
                buf.append("range ").append(data.getStartIpValue()).append(" ").append(data.getEndIpValue());
                break;
            case NETWORK:
                // The subnet value is passed through NetworkObjectCliUtils to get the decimal
                // notation the "subnet" keyword is given.
                buf.append("subnet ").append(convertToDecimalNotation(value));
                break;
            case FQDN:
                buf.append("fqdn ");
                // Any other resolution adds no qualifier. For example, IPV4_ONLY with value
                // "example.com" and fqdnId 5 gives "fqdn v4 example.com id 5".
                if (deployingObject.getDnsResolution() == FQDNDNSResolution.IPV4_ONLY) {
                    buf.append("v4 ");
                }
                else if (deployingObject.getDnsResolution() == FQDNDNSResolution.IPV6_ONLY) {
                    buf.append("v6 ");
                }
                buf.append(value).append(" id ").append(deployingObject.getFqdnId());
                break;
            default:
                logger.error("Unknown network-object type: " + type);
                // The exception carries only a message key and an empty argument array; the
                // unknown type goes to the log.
                throw new CliGenerationException("DEPLOY.deltaCliError", new String[0]);
        }

        return buf.toString();
    }

    private static String convertToDecimalNotation(String value) {
        return NetworkObjectCliUtils.convertSubnetValueToDecimalNotation(value);
    }
}
