/*
 * Checks the SSL cipher objects that a deployment would leave in effect for protocol versions that
 * SSLProtocolVersionType reports as deprecated. The set of ciphers is built from the pending
 * (DEPLOYING) objects plus any DEPLOYED object that has no pending copy with the same UUID. Both
 * are read through the repository with the context's parameter. Failing ciphers are gathered into
 * one message that lists the unsupported versions and the cipher names. When isKentonModel reports
 * true, nothing is checked and an empty list is returned.
 */
package com.cisco.ngfw.onbox.deploy.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLProtocolVersionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.PlatformUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Checks if deprecated protocol versions are being used in SSLCipher objects during deployment.
 */
@Component
public class SslCipherOnDeploymentValidator implements OnDeploymentValidator {
    /**
     * Separates the items in both joined lists of the message, e.g. "c1, c2".
     */
    private static final String VALIDATION_MESSAGE_ITEMS_SEPARATOR = ", ";

    private final ConfigurationEntityRepository configurationEntityRepository;
    private final PlatformUtils platformUtils;

    @Autowired
    public SslCipherOnDeploymentValidator(
            final ConfigurationEntityRepository configurationEntityRepository,
            final PlatformUtils platformUtils
    ) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.platformUtils = platformUtils;
    }

    @Override
    @Transactional
    public List<MessageData> validate(DeploymentContext deploymentContext) {
        // For these platforms no violations are ever reported, so this validator never blocks
        // their deployment.
        if (this.platformUtils.isKentonModel()) {
            return Collections.emptyList();
        }
        final Collection<SSLCipher> deployingCiphers = this.fetchDeployingCiphers(deploymentContext);
        final Collection<SSLCipher> deployedCiphers = this.fetchDeployedCiphers(deploymentContext);
        // UUIDs of the pending ciphers; a deployed cipher with one of these UUIDs is replaced by
        // its pending version.
        final Set<String> uuids =
                deployingCiphers
                        .stream()
                        .map(IdEntity::getUuid)
                        .collect(Collectors.toSet());

        for (final SSLCipher deployedCipher : deployedCiphers) {
            if (!uuids.contains(deployedCipher.getUuid())) {
                // Example of the merge: pending {A'} and deployed {A, B}, where A' and A share a
                // UUID, give {A', B}, so A is judged by its new state. The loop adds into the
                // collection that the repository returned.
                deployingCiphers.add(deployedCipher);
            }
        }

        final Collection<SSLCipher> deprecatedCiphers =
                deployingCiphers
                        .stream()
                        .filter(SSLProtocolVersionType::hasDeprecatedProtocols)
                        .collect(Collectors.toList());

        // At most one message is produced, however many ciphers fail.
        final List<MessageData> violations =
                CollectionUtils.isNotEmpty(deprecatedCiphers)
                        ? Collections.singletonList(generateViolationMessage(deprecatedCiphers))
                        : Collections.emptyList();

        return violations;
    }

    private static MessageData generateViolationMessage(final Collection<SSLCipher> violations) {
        final String cipherNames = violations.stream()
                .map(SSLCipher::getName)
                .collect(Collectors.joining(VALIDATION_MESSAGE_ITEMS_SEPARATOR));
        final String unsupportedVersions = SSLProtocolVersionType
                .unsupportedVersions()
                .stream()
                .map(Object::toString)
                .collect(Collectors.joining(VALIDATION_MESSAGE_ITEMS_SEPARATOR));
        // The expression variables come in this order: the joined unsupported versions first, then
        // the joined cipher names.
        return MessageData.forKeyWithExpressionVariables("VAL.deprecatedSecurityProtocolTypeIsUsedInSslCiphers", new String[]{unsupportedVersions, cipherNames});
    }


    private Collection<SSLCipher> fetchDeployingCiphers(DeploymentContext deploymentContext) {
        return this.configurationEntityRepository.getObjsByState(SSLCipher.class, ObjectState.DEPLOYING, deploymentContext.getParam());
    }

    private Collection<SSLCipher> fetchDeployedCiphers(DeploymentContext deploymentContext) {
        return this.configurationEntityRepository.getObjsByState(SSLCipher.class, ObjectState.DEPLOYED, deploymentContext.getParam());
    }
}
