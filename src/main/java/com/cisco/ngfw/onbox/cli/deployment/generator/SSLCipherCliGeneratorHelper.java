/*
 * Turns an SSL cipher setting into device CLI lines of the form "ssl cipher <version> <level>",
 * plus "no ssl cipher <version>" negations, with one line per protocol version. Create, update and
 * delete each start from an empty list. Every command is tied to a parent UUID, taken from
 * incoming DataSSLCipherSetting metadata or else from the context's root entity. Updates diff the
 * deployed setting against the committed one: a security level change removes and re-adds every
 * version, otherwise only the versions and ciphers that changed are touched. For the custom level,
 * each version's line lists only those user ciphers that SSLCipherUtils reports for that version
 * under the ALL level.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.devicesettings.DataSSLCipherSetting;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLProtocolVersionType;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLSecurityLevelType;
import com.cisco.ngfw.onbox.utils.SSLCipherUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SSLCipherCliGeneratorHelper implements CliGenerator<SSLCipher> {

    @Override
    public List<CliCommand> generateCreateCliCommands(SSLCipher committedObject, DeltaGenContext context) {
        List<CliCommand> commands = new ArrayList<>();
        String parentUuid = getParentUuid(context);
        generateCreateSSLCipherCliList(parentUuid, committedObject, commands);
        return commands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(SSLCipher committedObject, SSLCipher deployedObject,
                                                      DeltaGenContext context) {
        List<CliCommand> commands = new ArrayList<>();
        String parentUuid = getParentUuid(context);
        generateUpdateCliList(parentUuid, committedObject, deployedObject, commands);
        return commands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(SSLCipher deployedObject, DeltaGenContext context) {
        List<CliCommand> commands = new ArrayList<>();
        String parentUuid = getParentUuid(context);
        generateDeletedSSLCipherCliList(parentUuid, deployedObject, commands);
        return commands;
    }

    private String getParentUuid(DeltaGenContext context) {
        // Only the first metadata entry whose type equals the DataSSLCipherSetting simple class
        // name is used; any later matches are ignored.
        Optional<IncomingEntityMetadata> dataSSLCipherSetting = context.getIncomingEntityMetadataList()
                .stream()
                .filter(metadata -> StringUtils.equals(metadata.getType(),
                                                       DataSSLCipherSetting.class.getSimpleName())).findFirst();
        // With no such entry, the commands fall back to the root entity's UUID.
        return dataSSLCipherSetting.isPresent() ? dataSSLCipherSetting.get().getUuid() : context.getRootEntity().getUuid();
    }

    private void generateUpdateCliList(String parentUuid, SSLCipher committedObject, SSLCipher deployedObject,
                                       List<CliCommand> commands) {
        Set<SSLProtocolVersionType> existingProtocolVersions = deployedObject.getProtocolVersions();
        Set<SSLProtocolVersionType> updateProtocolVersions = committedObject.getProtocolVersions();

        // A level change makes every deployed line stale, so all deployed versions are negated
        // first and the committed setting is then created in full. For example, two versions at
        // one level moving to another level yield two negations followed by two new lines.
        if (deployedObject.getSecurityLevel() != committedObject.getSecurityLevel()) {
            generateDeletedSSLCipherCliList(parentUuid, deployedObject, commands);
            generateCreateSSLCipherCliList(parentUuid, committedObject, commands);
        } else {
            // Set differences on protocol versions. For example, deployed {A,B} and committed
            // {B,C} give added {C} and deleted {A}, and B gets no command.
            Set<SSLProtocolVersionType> addedProtocolVersions = updateProtocolVersions.stream()
                    .filter(protocolVersion -> !existingProtocolVersions.contains(protocolVersion))
                    .collect(Collectors.toSet());

            Set<SSLProtocolVersionType> deletedProtocolVersions = existingProtocolVersions.stream()
                    .filter(protocolVersion -> !updateProtocolVersions.contains(protocolVersion))
                    .collect(Collectors.toSet());
            // Negations are appended before any additions, so a removed version is cleared ahead
            // of the new lines.
            if (null != deletedProtocolVersions && !deletedProtocolVersions.isEmpty()) {
                for (SSLProtocolVersionType deletedProtocolVersion : deletedProtocolVersions) {
                    commands.add(generateNegateCliForProtocolVersion(parentUuid, deletedProtocolVersion));
                }
            }
            if (null != addedProtocolVersions && !addedProtocolVersions.isEmpty()) {
                // The cipher mapping is built only for the added versions and only when the level
                // is custom. Otherwise it stays null and is never read, because every use is
                // guarded by the custom flag.
                boolean custom = committedObject.getSecurityLevel() == SSLSecurityLevelType.CUSTOM;
                Map<SSLProtocolVersionType, Set<String>> customCiphersMapping = custom
                        ? mapUserConfiguredCustomCiphersToProtocolVersions(addedProtocolVersions,
                                committedObject.getCipherSuites())
                        : null;
                for (SSLProtocolVersionType addProtocolVersion : addedProtocolVersions) {
                    // Changed custom ciphers regenerate every protocol version below, added ones included.
                    if (custom && (!customCiphersMapping.containsKey(addProtocolVersion)
                            || !deployedObject.getCipherSuites().equals(committedObject.getCipherSuites()))) {
                        continue;
                    }
                    // For a non-custom level the full cipher set is passed, but the line builder
                    // ignores it and writes only the level name.
                    commands.add(generateSSLCliForProtocolToSecurityLevel(parentUuid,
                            committedObject,
                            addProtocolVersion,
                            committedObject.getSecurityLevel(),
                            custom ? customCiphersMapping.get(addProtocolVersion)
                                    : committedObject.getCipherSuites()));
                }
            }
            // A change in the custom cipher list affects every protocol line, so all custom lines
            // are regenerated, including those for versions just added, which were skipped above.
            if (committedObject.getSecurityLevel() == SSLSecurityLevelType.CUSTOM) {
                Set<String> exitingCipherSuites = deployedObject.getCipherSuites();
                Set<String> updatedCipherSuites = committedObject.getCipherSuites();

                // Only whether either difference is non-empty matters. If so, every committed
                // version gets a fresh custom line, with no negation sent first.
                Set<String> addedCipherSuites = updatedCipherSuites.stream()
                        .filter(cipher -> !exitingCipherSuites.contains(cipher)).collect(Collectors.toSet());
                Set<String> deletedCipherSuites = exitingCipherSuites.stream()
                        .filter(cipher -> !updatedCipherSuites.contains(cipher)).collect(Collectors.toSet());


                if ((null != addedCipherSuites && !addedCipherSuites.isEmpty()) || (null != deletedCipherSuites && !deletedCipherSuites.isEmpty())) {
                    generateCreateSSLCipherCliListForCustomSecurityLevel(parentUuid, committedObject, commands);
                }
            }
        }
    }

    /**
     * Non-custom levels emit one line per committed version. Custom levels go through the
     * per-version cipher filtering, which can emit fewer lines.
     */
    private void generateCreateSSLCipherCliList(String parentUuid, SSLCipher committedObject,
                                                List<CliCommand> commands) {
        Set<SSLProtocolVersionType> protocolVersions = committedObject.getProtocolVersions();
        if (committedObject.getSecurityLevel() != SSLSecurityLevelType.CUSTOM) {
            for (SSLProtocolVersionType protocolVersion : protocolVersions) {
                commands.add(generateSSLCliForProtocolToSecurityLevel(parentUuid,
                        committedObject,
                        protocolVersion,
                        committedObject.getSecurityLevel(),
                        committedObject.getCipherSuites()));
            }
        } else {
            generateCreateSSLCipherCliListForCustomSecurityLevel(parentUuid, committedObject, commands);
        }
    }

    /**
     * Appends to the caller's list and returns that same list. Callers here ignore the return
     * value.
     */
    private List<CliCommand> generateDeletedSSLCipherCliList(String parentUuid, SSLCipher sslCipher,
                                                             List<CliCommand> commands) {
        Set<SSLProtocolVersionType> protocolVersions = sslCipher.getProtocolVersions();
        for (SSLProtocolVersionType protocolVersion : protocolVersions) {
            commands.add(generateNegateCliForProtocolVersion(parentUuid, protocolVersion));
        }
        return commands;
    }

    /**
     * The negation names only the protocol version, so it clears that version's line whatever its
     * level or ciphers.
     */
    private CliCommand generateNegateCliForProtocolVersion(String parentUuid, SSLProtocolVersionType protocolVersion) {
        return CliCommand.newCommand(parentUuid, CommandType.DELETE_OBJECT,
                "no ssl cipher " + protocolVersion.getSSlProtocolVersionName());
    }

    private CliCommand generateSSLCliForProtocolToSecurityLevel(String parentUuid, SSLCipher sslCipher,
                                                                SSLProtocolVersionType protocolVersion, SSLSecurityLevelType securityLevel, Set<String> sslCiphers) {
        // The format is chosen from the setting's own level, not from the securityLevel argument.
        // Ciphers are joined with commas in set iteration order, and an empty set leaves nothing
        // after the level name but the trailing space.
        if (sslCipher.getSecurityLevel() == SSLSecurityLevelType.CUSTOM) {
            String sslCipherString = String.join(",", sslCiphers);
            return CliCommand.newCommand(parentUuid, CommandType.NEW_OBJECT,
                    "ssl cipher " + protocolVersion.getSSlProtocolVersionName() + " " + securityLevel
                            .getSSLSecurityLevelName() + " " + sslCipherString);
        } else {
            return CliCommand.newCommand(parentUuid, CommandType.NEW_OBJECT,
                    "ssl cipher " + protocolVersion.getSSlProtocolVersionName() + " " + securityLevel
                            .getSSLSecurityLevelName());
        }
    }

    private void generateCreateSSLCipherCliListForCustomSecurityLevel(String parentUuid, SSLCipher sslCipher,
                                                                      List<CliCommand> commands) {
        Map<SSLProtocolVersionType, Set<String>> customCiphersMapping = mapUserConfiguredCustomCiphersToProtocolVersions(
                sslCipher.getProtocolVersions(), sslCipher.getCipherSuites());
        // Iterates the map's keys rather than the setting's versions, so a version with no known
        // cipher list gets no line. Output order follows the HashMap.
        for (SSLProtocolVersionType protocolVersion : customCiphersMapping.keySet()) {
            commands.add(generateSSLCliForProtocolToSecurityLevel(parentUuid,
                    sslCipher,
                    protocolVersion,
                    SSLSecurityLevelType.CUSTOM,
                    customCiphersMapping.get(protocolVersion)));
        }
    }

    /**
     * Keeps, for each version, the user ciphers found in that version's ALL-level list. For
     * example, user ciphers {X,Y} where the list has X only give {X}. A version whose lookup
     * returns null gets no entry, while an empty intersection still gets an entry holding an empty
     * set.
     */
    private Map<SSLProtocolVersionType, Set<String>> mapUserConfiguredCustomCiphersToProtocolVersions(
            Set<SSLProtocolVersionType> protocolVersions, Set<String> userConfiguredCiphers) {

        Map<SSLProtocolVersionType, Set<String>> customCiphersToProtocolVersionMap = new HashMap<>();
        for (SSLProtocolVersionType protocolVersion : protocolVersions) {
            Set<String> openSSLCiphers = SSLCipherUtils
                    .getAlgorithmsListForSSLProtocolAndSecurityLevel(protocolVersion, SSLSecurityLevelType.ALL);
            if (openSSLCiphers != null) {
                Set<String> applicableCiphers = userConfiguredCiphers.stream()
                        .filter(cipher -> openSSLCiphers.contains(cipher)).collect(Collectors.toSet());
                customCiphersToProtocolVersionMap.put(protocolVersion, applicableCiphers);
            }
        }
        return customCiphersToProtocolVersionMap;
    }
}
