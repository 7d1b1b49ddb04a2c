/*
 * Turns the difference between a deployed and a deploying SSL cipher setting into "ssl cipher" CLI
 * lines, which it appends to the runtime's shared line list. The constructor stores both objects
 * and the action, and generateDeltaCliLines dispatches to the create, edit or delete builder. A
 * non-custom security level yields one line per protocol version that names only the level. The
 * custom level filters the user's cipher suites per protocol version through SSLCipherUtils and
 * lists them on each line. An edit that changes the level negates every deployed version and then
 * recreates all of them; otherwise only added and removed versions are written, plus a full custom
 * re-push when the cipher set changes.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.utils.SSLCipherUtils;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLProtocolVersionType;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLSecurityLevelType;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SSLCipherCliGenerator extends GenericDeployingObjectCli<SSLCipher> {

    /**
     * Create SSLCipher CliGenerator
     */
    public SSLCipherCliGenerator(SSLCipher deployedSSLCipherObj, SSLCipher deployingSSLCipherObj, ActionType actionType) {
        // Create reads only the deploying object and delete reads only the deployed one, while
        // edit dereferences both, so each object must be non-null for the actions that use it.
        this.deployingObject = deployingSSLCipherObj;
        this.deployedObject = deployedSSLCipherObj;
        this.deployingAction = actionType;
    }

    /**
     * Generate delta lines CLI lines
     */
    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // Any action other than CREATE, EDIT or DEL adds no lines.
        if (deployingAction == ActionType.CREATE) {
            generateCreateSSLCipherCliList(cliLines);
        } else if (deployingAction == ActionType.EDIT) {
            generateUpdatedSSLCipherCliList(cliLines);
        } else if (deployingAction == ActionType.DEL) {
            generateDeletedSSLCipherCliList(cliLines);
        }
    }

    /**
     * Generate create SSLCipher CLI lines
     *
     * @param cliLines
     */
    private void generateCreateSSLCipherCliList(List<CliLine> cliLines) {
        Set<SSLProtocolVersionType> protocolVersions = deployingObject.getProtocolVersions();
        // In the non-custom case the cipher suites passed below are ignored by the line builder,
        // so two protocol versions at one level give exactly two level-only lines.
        if (deployingObject.getSecurityLevel() != SSLSecurityLevelType.CUSTOM) {
            for (SSLProtocolVersionType protocolVersion : protocolVersions) {
                cliLines.add(generateSSLCliForProtocolToSecurityLevel(protocolVersion,
                        deployingObject.getSecurityLevel(), deployingObject.getCipherSuites()));
            }
        } else {
            generateCreateSSLCipherCliListForCustomSecurityLevel(cliLines);
        }
    }

    /**
     * Generate update SSLCipher CLI lines
     *
     * @param cliLines
     */

    private void generateUpdatedSSLCipherCliList(List<CliLine> cliLines) {

        Set<SSLProtocolVersionType> existingProtocolVersions = deployedObject.getProtocolVersions();
        Set<SSLProtocolVersionType> updateProtocolVersions = deployingObject.getProtocolVersions();

        // Negations must come before creations: a "no ssl cipher" for a version written after its
        // new line would wipe that version out again.
        if (deployedObject.getSecurityLevel() != deployingObject.getSecurityLevel()) {
            // remove the existing SSL configurations and create the ones requested
            generateDeletedSSLCipherCliList(cliLines);
            generateCreateSSLCipherCliList(cliLines);

        } else {
            // Plain set differences; for example, deployed versions {A,B} and deploying versions
            // {B,C} give added {C} and deleted {A}.
            Set<SSLProtocolVersionType> addedProtocolVersions = updateProtocolVersions.stream()
                    .filter(protocolVersion -> !existingProtocolVersions.contains(protocolVersion)).collect(Collectors.toSet());

            Set<SSLProtocolVersionType> deletedProtocolVersions = existingProtocolVersions.stream()
                    .filter(protocolVersion -> !updateProtocolVersions.contains(protocolVersion)).collect(Collectors.toSet());

            // Removed versions are negated before any added version is written.
            if ((null != deletedProtocolVersions) && !deletedProtocolVersions.isEmpty()) {
                for (SSLProtocolVersionType deletedProtocolVersion : deletedProtocolVersions) {
                    cliLines.add(generateNegateCliForProtocolVersion(deletedProtocolVersion));
                }
            }

            if ((null != addedProtocolVersions) && !addedProtocolVersions.isEmpty()) {
                boolean custom = deployingObject.getSecurityLevel() == SSLSecurityLevelType.CUSTOM;
                Map<SSLProtocolVersionType, Set<String>> customCiphersMapping = custom
                        ? mapUserConfiguredCustomCiphersToProtocolVersions(addedProtocolVersions,
                                deployingObject.getCipherSuites())
                        : null;
                // In the custom case the mapping covers only the added versions that
                // SSLCipherUtils knows. An unmapped version is skipped rather than passed on with
                // a null cipher set, which String.join could not handle.
                for (SSLProtocolVersionType addProtocolVersion : addedProtocolVersions) {
                    // Changed custom ciphers regenerate every protocol version below, added ones included.
                    if (custom && (!customCiphersMapping.containsKey(addProtocolVersion)
                            || !deployedObject.getCipherSuites().equals(deployingObject.getCipherSuites()))) {
                        continue;
                    }
                    // The level is unchanged on this path, so a non-custom line names only the
                    // shared level.
                    cliLines.add(generateSSLCliForProtocolToSecurityLevel(addProtocolVersion,
                            deployingObject.getSecurityLevel(), custom ? customCiphersMapping.get(addProtocolVersion)
                                    : deployingObject.getCipherSuites()));
                }
            }

            // check for updated ciphers only for the custom security level
            if (deployingObject.getSecurityLevel() == SSLSecurityLevelType.CUSTOM) {

                Set<String> exitingCipherSuites = deployedObject.getCipherSuites();
                Set<String> updatedCipherSuites = deployingObject.getCipherSuites();

                // A difference in either direction triggers the re-push; for example, deployed
                // {a,b} and deploying {b,c} give added {c} and deleted {a}.
                Set<String> addedCipherSuites = updatedCipherSuites.stream()
                        .filter(cipher -> !exitingCipherSuites.contains(cipher)).collect(Collectors.toSet());

                Set<String> deletedCipherSuites = exitingCipherSuites.stream()
                        .filter(cipher -> !updatedCipherSuites.contains(cipher)).collect(Collectors.toSet());

                // if any cipher suite is added or removed create all cipher suites to config
                if (((null != addedCipherSuites) && !addedCipherSuites.isEmpty())
                        || ((null != deletedCipherSuites) && !deletedCipherSuites.isEmpty())) {
                    // Both sides are custom here because the level did not change. Every mapped
                    // version is rewritten, unchanged ones included, which is why the
                    // added-version loop above skipped them.
                    generateCreateSSLCipherCliListForCustomSecurityLevel(cliLines);
                }
            }
        }
    }

    /**
     * Writes one custom line per deploying protocol version that the cipher mapping contains;
     * versions missing from the mapping get no line. Line order across versions follows HashMap
     * key iteration and is not fixed.
     */
    private void generateCreateSSLCipherCliListForCustomSecurityLevel(List<CliLine> cliLines) {
        Map<SSLProtocolVersionType, Set<String>> customCiphersMapping = mapUserConfiguredCustomCiphersToProtocolVersions(
                deployingObject.getProtocolVersions(), deployingObject.getCipherSuites());

        for (SSLProtocolVersionType protocolVersion : customCiphersMapping.keySet()) {
            // For custom ciphers config needs to be pushed for all protocol versions even
            // if protocol versions were just a single change
            cliLines.add(generateSSLCliForProtocolToSecurityLevel(protocolVersion, SSLSecurityLevelType.CUSTOM,
                    customCiphersMapping.get(protocolVersion)));
        }
    }

    /*
     * Retrieves applicable SSL ciphers from user configured SSL ciphers
     */
    private Map<SSLProtocolVersionType, Set<String>> mapUserConfiguredCustomCiphersToProtocolVersions(
            Set<SSLProtocolVersionType> protocolVersions, Set<String> userConfiguredCiphers) {
        Map<SSLProtocolVersionType, Set<String>> customCiphersToProtocolVersionMap = new HashMap<>();
        for (SSLProtocolVersionType protocolVersion : protocolVersions) {
            // Each version is checked against every cipher SSLCipherUtils knows for it at the ALL
            // level, so only the user's ciphers that version supports are kept.
            Set<String> openSSLCiphers = SSLCipherUtils.getAlgorithmsListForSSLProtocolAndSecurityLevel(protocolVersion,
                    SSLSecurityLevelType.ALL);
            // A version for which the utility returns null is left out of the map, while an empty
            // intersection still gets an entry with an empty set; for example, user {x,y,z}
            // against known {y,z,w} maps to {y,z}.
            if (openSSLCiphers != null) {
                Set<String> applicableCiphers = userConfiguredCiphers.stream().filter(cipher -> openSSLCiphers.contains(cipher))
                        .collect(Collectors.toSet());
                customCiphersToProtocolVersionMap.put(protocolVersion, applicableCiphers);
            }
        }

        return customCiphersToProtocolVersionMap;
    }

    /**
     * Generate delete CLI list for SSLCipher
     *
     * @param cliLines
     * @return
     */
    private List<CliLine> generateDeletedSSLCipherCliList(List<CliLine> cliLines) {
        // One negation per deployed version; the same list that was passed in is returned.
        Set<SSLProtocolVersionType> protocolVersions = deployedObject.getProtocolVersions();
        for (SSLProtocolVersionType protocolVersion : protocolVersions) {
            cliLines.add(generateNegateCliForProtocolVersion(protocolVersion));
        }
        return cliLines;
    }

    /**
     * Generate SSL Cipher CliLine
     *
     * @param protocolVersion
     * @param securityLevel
     * @param sslCiphers
     * @return
     */
    private CliLine generateSSLCliForProtocolToSecurityLevel(SSLProtocolVersionType protocolVersion,
            SSLSecurityLevelType securityLevel, Set<String> sslCiphers) {

        // The deploying object's level decides the form, not the securityLevel argument, so
        // sslCiphers must be non-null whenever the deploying level is custom. The result has the
        // form "ssl cipher <version name> <level name> a,b".
        if (deployingObject.getSecurityLevel() == SSLSecurityLevelType.CUSTOM) {
            String sslCipherString = String.join(",", sslCiphers);
            return new CliLine(0,
                    "ssl cipher " + protocolVersion.getSSlProtocolVersionName() + " " + securityLevel.getSSLSecurityLevelName()
                            + " " + sslCipherString,
                    CliLine.CommandType.NEW_OBJECT);
        } else {
            return new CliLine(0, "ssl cipher " + protocolVersion.getSSlProtocolVersionName() + " "
                    + securityLevel.getSSLSecurityLevelName(), CliLine.CommandType.NEW_OBJECT);
        }
    }

    /**
     * Generate negate SSL Cipher CliLine for a protocol version
     *
     * @param protocolVersion
     * @return
     */
    private CliLine generateNegateCliForProtocolVersion(SSLProtocolVersionType protocolVersion) {
        // The negation names only the protocol version, so it removes whatever level and ciphers
        // that version carried.
        return new CliLine(0, "no ssl cipher " + protocolVersion.getSSlProtocolVersionName(),
                CliLine.CommandType.DELETE_OBJECT);
    }

}
