package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLProtocolVersionType;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLSecurityLevelType;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.PlatformUtils;
import com.cisco.ngfw.onbox.utils.SSLCipherUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validate addition, update or deletion of SSLCipher configuration.
 */
@Component
public class SSLCipherValidator extends ConfigEntityValidator<SSLCipher> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLCipherValidator.class);
    private static final String CIPHER_SUITES_LOCATION = "cipherSuites";
    private static final String CIPHER_SECURITY_LEVEL_LOCATION = "securityLevel";
    private static final String CIPHER_PROTOCOL_VERSIONS_LOCATION = "protocolVersions";

    @Autowired
    private CommonRules commonRules;

    @Autowired
    private PlatformUtils platformUtils;

    /**
     * Validate new SSLCipher configuration. User-specified action(s) on SSLCipher configuration
     * are validated against validate* methods of this class for the request to proceed to
     * next stage.
     * @param action
     * @param entity config object that was changed
     * @param context
     * @return list of MessageData describing each violation
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, SSLCipher entity,
            ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(
                commonRules.checkForDuplicateName(SSLCipher.class, entity.getName(), "",
                        context));
        return validateSSLCipher(entity, constraintViolations, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SSLCipher entity,
            ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(
                commonRules.checkForDuplicateName(SSLCipher.class, entity.getName(), entity.getUuid(),
                        context));
        return validateSSLCipher(entity, constraintViolations, context);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SSLCipher entity,
            ValidationContext context) {
        // System-defined ciphers can never be deleted; user-defined ones fall through to the base
        // class rules.
        if (entity.getIsSystemDefined()) {
            ArrayList<MessageData> constraintViolations = new ArrayList<>();
            MessageData violationData = new MessageData("VAL.systemDefinedObject", new String[0]);
            constraintViolations.add(violationData);
            return constraintViolations;
        }
        return super.validateDelete(action, entity, context);
    }

    @Override
    protected List<MessageData> validateDependentChange(SSLCipher entity, ConfigEntity target,
            String relName, int traversalDepth, ValidationContext context) {
        // Changes to related objects never produce SSLCipher violations.
        return null;
    }

    /**
     * Validate SSLCipher configuration change.
     * @param entity config object that was changed
     * @param violations list of Violations to add to
     * @param context
     * @return List of Violation
     */
     private List<MessageData>
            validateSSLCipher(SSLCipher entity, List<MessageData> violations, ValidationContext context) {
        validateSupportedSecurityLevelForProtocolVersion(entity, violations);

        // Upgrade and import/export requests skip the deprecated-protocol check so older stored
        // ciphers can still be loaded; the Kenton model also skips it, while the other checks
        // always run.
        if (context.getParam().isFromEitherOf(
                new RepositoryParam.RequestSourceType[]{RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT})) {
            LOGGER.info("Validation of deprecated SSLCipher protocols is disabled during upgrade.");
        } else if (!platformUtils.isKentonModel()) {
            validateSecurityProtocolVersion(entity, violations);
        }

        validateCustomCipherAlgorithms(entity, violations);
        validateSupportedProtocolVersionsForDeviceModel(entity, violations);
        return violations;
    }

    // Check to see if the protocolVersions and securityLevel configuration has a combination that's invalid
    private void validateSupportedSecurityLevelForProtocolVersion(SSLCipher cipher,
            List<MessageData> constraintViolations) {
        Set<SSLProtocolVersionType> protocolVersions = cipher.getProtocolVersions();
        //checking if the SSLProtocolVersion does not support the SSLCipher securityLevel
        //the filter gives us a list with all the unsupported ones
        List<SSLProtocolVersionType> unsupportedLevelsList = protocolVersions.stream()
            .filter(protocol -> !protocol.getSupportedSecurityLevels().contains(cipher.getSecurityLevel()))
            .collect(Collectors.toList());

        // The stream collector never yields null, so only the empty check matters; the list holds
        // every protocol version whose supported levels exclude the configured security level.
        if (unsupportedLevelsList != null && !unsupportedLevelsList.isEmpty()) {
            StringBuilder unSupportedVersionsString = new StringBuilder();
            unsupportedLevelsList.forEach(version -> unSupportedVersionsString.append(",").append(version.name()));

            MessageData validationMessage = new MessageData("VAL.SSLCipherInvalidSecurityLevelForProtocolVersion",
                "securityLevel", null,
                new String[]{cipher.getSecurityLevel().name(), unSupportedVersionsString.deleteCharAt(0).toString()});
            constraintViolations.add(validationMessage);
        }
    }

    //For a CUSTOM security level, check that every protocol version has at least one matching algorithm
    //and that every configured algorithm is supported by at least one protocol version
    private void validateCustomCipherAlgorithms(SSLCipher cipher,
            List<MessageData> constraintViolations) {
        Set<SSLProtocolVersionType> supportedProtocolVersions = cipher.getProtocolVersions();
        if (cipher.getSecurityLevel() == SSLSecurityLevelType.CUSTOM) {
            // here we have to loop through all given algorithms individually and only proceed further
            List<SSLProtocolVersionType> missingAlgorithmProtocolsList = new ArrayList<>();
            // A copy is taken so that matched algorithms can be removed while the original cipher
            // suites are still iterated for every protocol version; whatever remains after the
            // loop matched no protocol.
            Set<String> configuredCipherSuites = new HashSet<>(cipher.getCipherSuites());
            for (SSLProtocolVersionType protocolVersion : cipher.getProtocolVersions()) {
                Set<String> allAlgorithmsForProtcolVersion = SSLCipherUtils
                        .getAlgorithmsListForSSLProtocolAndSecurityLevel(protocolVersion, SSLSecurityLevelType.ALL);
                Set<String> applicableAlgorithms = new HashSet<>();
                cipher.getCipherSuites().forEach(algorithm -> {
                    // The algorithm table lookup may return null for a protocol version, which is
                    // treated as having no algorithms, so that version is reported as missing
                    // algorithms.
                    if (allAlgorithmsForProtcolVersion != null && allAlgorithmsForProtcolVersion.contains(algorithm)) {
                        applicableAlgorithms.add(algorithm);
                        // removing the algorithm from the main list once we determined it applies to 1 or more protocols
                        // later after we looped through all we can use this variable to find the unmatched algorithms
                        configuredCipherSuites.remove(algorithm);
                    }
                });

                // A protocol version with none of the configured suites is collected so all such
                // versions go into one message instead of one per version.
                if (applicableAlgorithms == null || applicableAlgorithms.isEmpty()) {
                    missingAlgorithmProtocolsList.add(protocolVersion);
                }
            }
            if (!missingAlgorithmProtocolsList.isEmpty()) {
                StringBuilder unSupportedVersionsString = new StringBuilder();
                missingAlgorithmProtocolsList.forEach(version -> unSupportedVersionsString.append(",").append(version.name()));

                MessageData messageData = new MessageData("VAL.SSLCipherProtocolMissingAlgorithms",
                        new String[] { unSupportedVersionsString.deleteCharAt(0).toString() });
                messageData.setLocation(CIPHER_SUITES_LOCATION);
                constraintViolations.add(messageData);
            }

            // Suites left in the copy are supported by none of the selected protocol versions, for
            // example a suite valid only for TLS 1.3 when only TLS 1.2 is selected.
            if (!configuredCipherSuites.isEmpty()) {
                MessageData messageData = new MessageData("VAL.SSLCipherUnsupportedAlgorithms",
                        new String[] { String.join(",", configuredCipherSuites) });
                messageData.setLocation(CIPHER_SUITES_LOCATION);
                constraintViolations.add(messageData);
            }
        }
    }

    /**
     * Kenton does not support DTLS 1.2, if we are on Kenton we validate that they are not using new SSLCipher objects with DTLS in them
     * @param cipher
     * @param constraintViolations
     */
    private void validateSupportedProtocolVersionsForDeviceModel(SSLCipher cipher,
            List<MessageData> constraintViolations) {
        // Only the Kenton model rejects DTLS 1.2; the model name is passed as the message
        // argument.
        if (platformUtils.isKentonModel() && cipher.getProtocolVersions().contains(SSLProtocolVersionType.DTLSV1_2)) {
            MessageData validationMessage = new MessageData("VAL.SSLCipherUnsupportedProtocolVersions",
                            CIPHER_PROTOCOL_VERSIONS_LOCATION, null, new String[]{platformUtils.getCurrentPlatformModel()});
                    constraintViolations.add(validationMessage);
        }
    }

    private static void validateSecurityProtocolVersion(SSLCipher entity, List<MessageData> constraintViolations) {
        // Each deprecated protocol found in the cipher produces its own violation; collecting into
        // a set means the order of these messages is not fixed.
        Set<SSLProtocolVersionType> foundDeprecatedProtocols = SSLProtocolVersionType.unsupportedVersions().stream()
                .filter(version -> entity.getProtocolVersions().contains(version))
                .collect(Collectors.toSet());

        if (!foundDeprecatedProtocols.isEmpty()) {
            Set<MessageData> violations = foundDeprecatedProtocols.stream()
                    .map(version -> MessageData.forKeyWithExpressionVariables("VAL.securityProtocolIsDeprecated",
                            new String[]{version.toString()}))
                    .collect(Collectors.toSet());
            constraintViolations.addAll(violations);
        }
    }
}
