/*
 * Turns an SNMPUser entity into one snmp-server user command line for create, update and delete
 * deployments. The three overridden entry points log and pass the work to private builders. Create
 * and update format a line from the committed object through getSNMPUserCreateString. Delete
 * formats the same line from the deployed object and puts "no " in front of it. The security level
 * picks one of three templates, and asString turns the encryption enum into the text the CLI
 * expects; each result is a one-element list tagged with the entity uuid and a command type.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.snmp.SNMPEncryptionAlgorithm;
import com.cisco.ngfw.onbox.models.snmp.SNMPSecurityLevel;
import com.cisco.ngfw.onbox.models.snmp.SNMPUser;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SNMPUserCliGenerator extends ConfigEntityCliGenerator<SNMPUser> {
    private static Logger logger = LoggerFactory.getLogger(SNMPUserCliGenerator.class);

    /**
     * All three templates take the user name and security group first. AUTH adds the algorithm and
     * password, and PRIV also adds the encryption algorithm text and encryption password, so the
     * String.format arguments must follow this order.
     */
    private static final String NOAUTH_USER_CLI = "snmp-server user %s %s v3";

    private static final String AUTH_USER_CLI = "snmp-server user %s %s v3 auth %s %s";

    private static final String PRIV_USER_CLI = "snmp-server user %s %s v3 auth %s %s priv %s %s";

    /**
     * Only these four algorithms are accepted; asString throws for any other value, including
     * null, because ImmutableMap.containsKey returns false for it. For example, AES192 is written
     * as "aes 192".
     */
    private static final ImmutableMap<SNMPEncryptionAlgorithm, String> ENCRYPTION_ALGORITHM_MAP =
            ImmutableMap.of(SNMPEncryptionAlgorithm.AES128, "aes 128", SNMPEncryptionAlgorithm.AES192, "aes 192",
                    SNMPEncryptionAlgorithm.AES256, "aes 256", SNMPEncryptionAlgorithm.TRIPLE_DES, "3des");

    @Override
    public List<CliCommand> generateCreateCliCommands(SNMPUser committedObject, DeltaGenContext context) {
        logger.info("SNMPUser generateCreateCliCommands");
        return generateCreateCommands(committedObject);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(SNMPUser committedObject, SNMPUser deployedObject,
            DeltaGenContext context) {
        logger.info("SNMPUser generateUpdateCliCommands");
        // An update only emits the create line built from the committed object again;
        // generateUpdateCommands receives deployedObject and context but never reads them.
        return generateUpdateCommands(committedObject, deployedObject, context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(SNMPUser deployedObject, DeltaGenContext context) {
        logger.info("SNMPUser generateDeleteCliCommands");
        return generateDeleteCommands(deployedObject);
    }

    /**
     * Picks the template by security level. For example, a PRIV user alice with AES256 gives
     * "snmp-server user alice <group> v3 auth <algorithm constant name> <auth password> priv aes
     * 256 <encryption password>". The group comes from SNMPSecurityGroupCliHelper, and the
     * authentication algorithm is written as its enum constant name.
     */
    private String getSNMPUserCreateString(SNMPUser committedObject) {
        String cmd;
        String userName = committedObject.getName();
        String securityGroup = SNMPSecurityGroupCliHelper.getSecurityGroupName(committedObject.getSecurityLevel());
        if (committedObject.getSecurityLevel() == SNMPSecurityLevel.NOAUTH) {
            logger.info("SNMP NOAUTH user cli generate for " + userName);
            cmd = String.format(NOAUTH_USER_CLI, userName, securityGroup);
        } else if (committedObject.getSecurityLevel() == SNMPSecurityLevel.AUTH) {
            logger.info("SNMP AUTH user cli generate for " + userName);
            String authType = committedObject.getAuthenticationAlgorithm().name();
            String authenticationPwd = committedObject.getAuthenticationPassword();
            cmd = String.format(AUTH_USER_CLI, userName, securityGroup, authType, authenticationPwd);
        } else if (committedObject.getSecurityLevel() == SNMPSecurityLevel.PRIV) {
            logger.info("SNMP PRIV user cli generate for " + userName);
            String authType = committedObject.getAuthenticationAlgorithm().name();
            String authenticationPwd = committedObject.getAuthenticationPassword();
            String encryptionPwd = committedObject.getEncryptionPassword();
            String encryptionAlgorithm = asString(committedObject.getEncryptionAlgorithm());
            cmd = String.format(PRIV_USER_CLI, userName, securityGroup, authType, authenticationPwd, encryptionAlgorithm,
                    encryptionPwd);
        } else {
            // Any level other than the three handled ones stops generation with an exception, so
            // no command is emitted.
            throw new IllegalStateException("Unknown SNMP security level: " + committedObject.getSecurityLevel());
        }
        return cmd;
    }

    private String getSNMPUserDeleteString(SNMPUser deployedObject) {
        // The negation repeats the deployed object's full create line, credentials included, so it
        // uses the values last deployed rather than the committed ones.
        return "no " + getSNMPUserCreateString(deployedObject);
    }

    private List<CliCommand> generateCreateCommands(SNMPUser committedObject) {
        logger.info("SNMPUser generateCreateCommands");
        List<CliCommand> cliCommands = new ArrayList<>();

        String cmd = getSNMPUserCreateString(committedObject);
        // Update also goes through this method, so a changed user likewise yields a single
        // SNMP_USER command carrying the committed object's uuid.
        CliCommand command = CliCommand.newCommand(committedObject.getUuid(), CommandType.SNMP_USER, cmd);
        cliCommands.add(command);
        return cliCommands;
    }

    private List<CliCommand> generateUpdateCommands(SNMPUser committedObject, SNMPUser deployedObject,
            DeltaGenContext context) {
        logger.info("SNMPUser generateUpdateCommands");
        logger.info("PUT update for SNMPUser " + committedObject.getName());
        return generateCreateCommands(committedObject);
    }

    private List<CliCommand> generateDeleteCommands(SNMPUser deployedObject) {
        logger.info("SNMPUser generateDeleteCommands");
        List<CliCommand> cliCommands = new ArrayList<>();

        String cmd = getSNMPUserDeleteString(deployedObject);
        // Deletion tags the command with the deployed object's uuid and the SNMP_USER_NEGATE type,
        // unlike the SNMP_USER type used for create.
        CliCommand command = CliCommand.newCommand(deployedObject.getUuid(), CommandType.SNMP_USER_NEGATE, cmd);
        cliCommands.add(command);
        return cliCommands;
    }

    private String asString(SNMPEncryptionAlgorithm algorithm) {
        if (!ENCRYPTION_ALGORITHM_MAP.containsKey(algorithm)) {
            throw new IllegalStateException("Unknown encryption algorithm: " + algorithm);
        }
        return ENCRYPTION_ALGORITHM_MAP.get(algorithm);
    }
}
