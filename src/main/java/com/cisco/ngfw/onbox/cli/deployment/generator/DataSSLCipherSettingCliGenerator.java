/*
 * Turns a DataSSLCipherSetting into device CLI for the minimum SSL server version, the DH group,
 * the ECDH group and the SSL ciphers it references. Create emits all four parts. Update emits only
 * the parts whose committed and deployed values differ, unless a cache flag forces the full create
 * output. Delete resets the server version and removes each deployed cipher. Ciphers are matched
 * by UUID in generateCipherCli, and each is handed to a new SSLCipherCliGeneratorHelper for its
 * own create, update or delete commands.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.devicesettings.DataSSLCipherSetting;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of ConfigEntityCliGenerator for DataSSLCipherSetting records. Generates the SSL server version,
 * DH group, ECDH group and SSL cipher CLI commands by comparing the committed setting with the deployed one.
 */
@Component
public class DataSSLCipherSettingCliGenerator extends ConfigEntityCliGenerator<DataSSLCipherSetting> {
    private static Logger logger = LoggerFactory.getLogger(DataSSLCipherSettingCliGenerator.class);
    /**
     * Injected by Spring and read only by generateUpdateCliCommands, to check for a pending
     * license-change deployment.
     */
    @Autowired
    NGFWCache ngfwCache;

    @Override
    public List<CliCommand> generateCreateCliCommands(DataSSLCipherSetting committedObject, DeltaGenContext context) {
        // A setting with no ciphers produces no CLI at all, so not even the server version or the
        // groups are pushed.
        if (isSSLCipherObjectsSetEmpty(committedObject)) {
            logger.debug("No SSL Cipher object referred and hence not generating any SSL Cipher related CLI commands");
            return Collections.emptyList();
        }

        final List<CliCommand> commands = new ArrayList<>();
        commands.add(generateMinSSLProtocolVersionCliCreate(committedObject));
        commands.add(generateDiffieHellmanCli(committedObject));
        commands.add(generateEllipticalCurveDHGroupCli(committedObject));
        // Passing null as the deployed side sends generateCipherCli into its branch that creates
        // every committed cipher.
        commands.addAll(generateCipherCli(context, committedObject, null));

        return commands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(DataSSLCipherSetting committedObject,
                                                      DataSSLCipherSetting deployedObject,
                                                      DeltaGenContext context) {
        // A license change forces a full re-push of the SSL cipher settings
        if (ngfwCache.getKey("sslCipherLicenseChangeDeployment") != null) {
            // The create path reads only the committed object, so on this route deployedObject is
            // ignored entirely.
            return generateCreateCliCommands(committedObject, context);
        }
        // Returns early only when both sides lack ciphers; if either side has any, the server
        // version and groups are still compared below.
        if (isSSLCipherObjectsSetEmpty(committedObject) && isSSLCipherObjectsSetEmpty(deployedObject)) {
            logger.debug("No SSL Cipher object referred and hence not generating any SSL Cipher related CLI commands");
            return Collections.emptyList();
        }

        final List<CliCommand> commands = new ArrayList<>();
        // The edit helper returns null when neither server version changed, and the Optional
        // simply drops that null.
        Optional.ofNullable(generateMinSSLProtocolVersionCliEdit(committedObject, deployedObject))
                .ifPresent(commands::add);
        // A DH group command is added only when the values differ, so an unchanged group yields
        // nothing.
        if (deployedObject.getDiffieHellmanGroup() != committedObject.getDiffieHellmanGroup()) {
            commands.add(generateDiffieHellmanCli(committedObject));
        }
        if (deployedObject.getEllipticalCurveDHGroup() != committedObject.getEllipticalCurveDHGroup()) {
            commands.add(generateEllipticalCurveDHGroupCli(committedObject));
        }
        commands.addAll(generateCipherCli(context, committedObject, deployedObject));

        return commands;
    }

    /**
     * Only the server version is negated and the ciphers removed; no commands are emitted to undo
     * the DH or ECDH group.
     */
    @Override
    public List<CliCommand> generateDeleteCliCommands(DataSSLCipherSetting deployedObject, DeltaGenContext context) {
        if (isSSLCipherObjectsSetEmpty(deployedObject)) {
            logger.debug("No SSL Cipher object referred and hence not generating any SSL Cipher related CLI commands");
            return Collections.emptyList();
        }

        final List<CliCommand> commands = new ArrayList<>();
        commands.add(generateMinSSLProtocolVersionCliDelete(deployedObject));
        commands.addAll(generateCipherCli(context, null, deployedObject));

        return commands;
    }

    /**
     * Example: deployed ciphers {A,B} and committed {B,C} give a delete for A, an update for B,
     * and then a create for C. All deletes and updates come first in deployed order, then creates
     * in committed order.
     */
    private Collection<CliCommand> generateCipherCli(DeltaGenContext context,
                                                     DataSSLCipherSetting committedObject,
                                                     DataSSLCipherSetting deployedObject) {
        final List<CliCommand> commands = new ArrayList<>();
        // With nothing deployed, every committed cipher is created.
        if (isSSLCipherObjectsSetEmpty(deployedObject) && !isSSLCipherObjectsSetEmpty(committedObject)) {
            for (SSLCipher pendingSSLCipher : committedObject.getSslCiphers()) {
                commands.addAll(triggerSSLCipherCliGeneration(context, null,
                        pendingSSLCipher, ActionType.CREATE));
            }
        } else if (isSSLCipherObjectsSetEmpty(committedObject)) {
            // Callers never pass both sides empty, so when committed has no ciphers the deployed
            // side does, and each of its ciphers is deleted.
            for (SSLCipher deployedSSLCipher : deployedObject.getSslCiphers()) {
                commands.addAll(triggerSSLCipherCliGeneration(context, deployedSSLCipher,
                        null, ActionType.DEL));
            }
        } else {
            // Both sides have ciphers: the first pass walks the deployed ciphers to update or
            // delete them.
            for (SSLCipher deployedSSLCipher : deployedObject.getSslCiphers()) {
                boolean foundMatch = false;
                // The deployed cipher is resolved once with the flag false. Committed ciphers are
                // resolved with true inside the inner loop, once for each deployed cipher.
                deployedSSLCipher = resolveEntity(SSLCipher.class, deployedSSLCipher, context, false);
                for (SSLCipher pendingSSLCipher : committedObject.getSslCiphers()) {
                    pendingSSLCipher = resolveEntity(SSLCipher.class, pendingSSLCipher, context, true);
                    // UUIDs match ignoring case, and the first match ends the search.
                    if (deployedSSLCipher.getUuid().equalsIgnoreCase(pendingSSLCipher.getUuid())) {
                        // A matched pair goes straight to a new helper's update, the same work the
                        // EDIT action does in triggerSSLCipherCliGeneration.
                        SSLCipherCliGeneratorHelper sslCipherCliGeneratorHelper = new SSLCipherCliGeneratorHelper();
                        commands.addAll(sslCipherCliGeneratorHelper
                                .generateUpdateCliCommands(pendingSSLCipher, deployedSSLCipher, context));
                        foundMatch = true;
                        break;
                    }
                }

                // No committed cipher shares this UUID, so it is deleted.
                if (!foundMatch) {
                    commands.addAll(triggerSSLCipherCliGeneration(context, deployedSSLCipher,
                            null, ActionType.DEL));
                }
            }

            // The second pass finds committed ciphers with no deployed UUID. It matches on the
            // unresolved objects and passes the unresolved cipher to create.
            for (SSLCipher pendingSSLCipher : committedObject.getSslCiphers()) {
                boolean foundMatch = false;
                for (SSLCipher deployedSSLCipher : deployedObject.getSslCiphers()) {
                    if (pendingSSLCipher.getUuid().equalsIgnoreCase(deployedSSLCipher.getUuid())) {
                        foundMatch = true;
                        break;
                    }
                }

                if (!foundMatch) {
                    commands.addAll(triggerSSLCipherCliGeneration(context, null,
                            pendingSSLCipher, ActionType.CREATE));
                }
            }
        }
        return commands;
    }

    /**
     * Dispatches on actionType to a new helper. EDIT produces commands only when both ciphers are
     * non-null, and any other action value yields an empty list.
     */
    private List<CliCommand> triggerSSLCipherCliGeneration(DeltaGenContext context,
                                                           SSLCipher deployedObject,
                                                           SSLCipher committedObject,
                                                           ActionType actionType) {
        final List<CliCommand> commands = new ArrayList<>();
        SSLCipherCliGeneratorHelper sslCipherCliGeneratorHelper = new SSLCipherCliGeneratorHelper();

        if (actionType == ActionType.CREATE) {
            commands.addAll(sslCipherCliGeneratorHelper.generateCreateCliCommands(committedObject, context));
        } else if (actionType == ActionType.EDIT) {
            if (committedObject != null && deployedObject != null) {
                commands.addAll(sslCipherCliGeneratorHelper
                        .generateUpdateCliCommands(committedObject, deployedObject, context));
            }
        } else if (actionType == ActionType.DEL) {
            commands.addAll(sslCipherCliGeneratorHelper.generateDeleteCliCommands(deployedObject, context));
        }

        return commands;
    }

    /**
     * Returns null when both the SSL and DTLS minimum versions are unchanged. Otherwise it
     * rebuilds the whole command from committed values, even if only one of the two changed.
     */
    private CliCommand generateMinSSLProtocolVersionCliEdit(
            DataSSLCipherSetting committedObject,
            DataSSLCipherSetting deployedObject) {
        if (deployedObject.getMinSSLServerVersion() == committedObject.getMinSSLServerVersion()
                && deployedObject.getMinDTLSVSSLServerVersion() == committedObject.getMinDTLSVSSLServerVersion()) {
            return null;
        }
        // The suffix is empty when the committed DTLS version is null, so the command then carries
        // only the SSL version name.
        String dtlsvProtocol = getDtlsvProtocolIfNeed(committedObject);
        return CliCommand.newCommand(committedObject.getUuid(), CommandType.EDIT_OBJECT,
                String.format("ssl server-version %s%s",
                        committedObject.getMinSSLServerVersion().getSSlProtocolVersionName(), dtlsvProtocol


                ));
    }

    /**
     * Emits "ssl server-version" followed by the SSL version name, and then a space and the DTLS
     * version name when one is set.
     */
    private CliCommand generateMinSSLProtocolVersionCliCreate(DataSSLCipherSetting dataSSLCipherSetting) {
        String dtlsvProtocol = getDtlsvProtocolIfNeed(dataSSLCipherSetting);
        return CliCommand.newCommand(dataSSLCipherSetting.getUuid(), CommandType.NEW_OBJECT,
                String.format("ssl server-version %s%s",
                        dataSSLCipherSetting.getMinSSLServerVersion().getSSlProtocolVersionName(), dtlsvProtocol


                ));
    }

    /**
     * Resets the server version without naming a value, so the deployed versions are not read.
     */
    private CliCommand generateMinSSLProtocolVersionCliDelete(DataSSLCipherSetting dataSSLCipherSetting) {
        return CliCommand.newCommand(dataSSLCipherSetting.getUuid(), CommandType.DELETE_OBJECT,
                "no ssl server-version ");
    }

    private CliCommand generateDiffieHellmanCli(DataSSLCipherSetting dataSSLCipherSetting) {
        return CliCommand.newCommand(dataSSLCipherSetting.getUuid(), CommandType.EDIT_OBJECT,
                String.format("ssl dh-group %s",
                        dataSSLCipherSetting.getDiffieHellmanGroup().getSSLGroupName()));
    }

    private CliCommand generateEllipticalCurveDHGroupCli(DataSSLCipherSetting dataSSLCipherSetting) {
        return CliCommand.newCommand(dataSSLCipherSetting.getUuid(), CommandType.EDIT_OBJECT,
                String.format("ssl ecdh-group %s",
                        dataSSLCipherSetting.getEllipticalCurveDHGroup().getSSLGroupName()));
    }

    /**
     * Null-safe: a null setting, a null cipher set and an empty set all count as empty, which lets
     * callers pass null for a missing side.
     */
    private boolean isSSLCipherObjectsSetEmpty(DataSSLCipherSetting settingObject) {
        return null == settingObject ||
                null == settingObject.getSslCiphers() ||
                settingObject.getSslCiphers().isEmpty();
    }
    /**
     * Returns the suffix with its leading space so that "%s%s" in the format yields "ssl-name
     * dtls-name", or just "ssl-name".
     */
    private String getDtlsvProtocolIfNeed(DataSSLCipherSetting dataSSLCipherSetting) {
        if (isKentonPlatform(dataSSLCipherSetting)) {
            return "";
        }
        return " " + dataSSLCipherSetting.getMinDTLSVSSLServerVersion().getSSlProtocolVersionName();
    }

    private boolean isKentonPlatform(DataSSLCipherSetting dataSSLCipherSetting) {
        // The platform is inferred solely from the minimum DTLS version being null.
        return dataSSLCipherSetting.getMinDTLSVSSLServerVersion() == null;
    }
}
