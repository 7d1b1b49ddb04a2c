/*
 * Sets up SSL cipher configuration at bootstrap. The default data SSL cipher settings depend on
 * the crypto compliance status, and a system-defined recommended cipher (TLS 1.2, HIGH) is created
 * if it is missing. On a delta bootstrap of a compliant device, it also scans every stored
 * SSLCipher and removes DES_CBC_SHA from ciphers that allow TLSV1 at LOW or CUSTOM security level.
 * A cipher is saved only when the removal actually changed its suite set. All calls share one
 * internal ServiceParam field.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.license.CryptoComplianceChecker;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLProtocolVersionType;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLSecurityLevelType;
import com.cisco.ngfw.onbox.utils.SSLCipherUtils;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "DefaultSSLCipherBootstrap", timeUnit = 2L,
                    description = "Installing recommended SSL Cipher Settings")
public class DefaultSSLCipherBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSSLCipherBootstrap.class);
    protected final SSLCipherUtils sslCipherUtils;
    private final ConfigurationEntityService configurationEntityService;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final CryptoComplianceChecker cryptoComplianceChecker;
    /**
     * An internal request with no user name set, shared by every read and write in this class.
     */
    private final ServiceParam serviceParam = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    @Autowired
    public DefaultSSLCipherBootstrap(
                    SSLCipherUtils sslCipherUtils, ConfigurationEntityService configurationEntityService,
                    ConfigurationEntityRepository configurationEntityRepository,
                    CryptoComplianceChecker cryptoComplianceChecker) {
        this.sslCipherUtils = sslCipherUtils;
        this.configurationEntityRepository = configurationEntityRepository;
        this.configurationEntityService = configurationEntityService;
        this.cryptoComplianceChecker = cryptoComplianceChecker;
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        /*
         * Configure the default DataSSLCipherSettings according to the crypto compliance status.
         */
        boolean isCryptoCompliant = cryptoComplianceChecker.isCryptoCompliant();
        LOGGER.info("Bootstrapping Data SSL Cipher setting for crypto complaint status " + isCryptoCompliant);
        // This always runs, on both fresh and delta bootstraps, before the recommended cipher is
        // checked.
        sslCipherUtils.configureDefaultDataSSLCipherSettings(isCryptoCompliant);

        // Create Cisco Recommended SSL cipher.
        createCiscoRecommendedCipher();

        //Perform recurring bootstrap tasks like scanning objects and removing unsupported algorithms
        if (deltaBootstrap && isCryptoCompliant) {
            // The scan happens after createCiscoRecommendedCipher, so the list includes that
            // object. Its TLSV1_2/HIGH settings keep it out of both filters.
            Collection<SSLCipher> allCiphers =
                            configurationEntityService.getAll(SSLCipher.class, serviceParam).getEntities();
            removeUnsupportedLowAlgorithms(allCiphers);
            removeUnsupportedCustomAlgorithms(allCiphers);
        }
    }

    /**
     * Creates the system-defined recommended cipher under a fixed UUID only when the lookup
     * returns null. An existing object is left unchanged and still produces the info log.
     */
    private void createCiscoRecommendedCipher() throws NGFWApplicationException {
        try {
            SSLCipher ciscoRecommendedCipher = configurationEntityService.getObjectByUuid(SSLCipher.class,
                                            "00000017-0000-0000-0000-000000000001", serviceParam);

            if (ciscoRecommendedCipher == null) {
                ciscoRecommendedCipher = new SSLCipher();
                ciscoRecommendedCipher.setName("CiscoRecommendedCipher");
                ciscoRecommendedCipher.setUuid("00000017-0000-0000-0000-000000000001");
                ciscoRecommendedCipher.setIsSystemDefined(true);
                ciscoRecommendedCipher.setProtocolVersions(Sets.newHashSet(SSLProtocolVersionType.TLSV1_2));
                ciscoRecommendedCipher.setSecurityLevel(SSLSecurityLevelType.HIGH);

                configurationEntityService.create(SSLCipher.class, ciscoRecommendedCipher, serviceParam);
            }
            LOGGER.info("Configured Cisco Recommended SSLCipher object.");
        } catch (NGFWApplicationException e) {
            LOGGER.error("Error creating Cisco recommended SSL cipher.", e);
            // The exception is rethrown after logging, so a failure here stops bootstrapEntities
            // before the delta scan.
            throw e;
        }
    }

    private void removeUnsupportedLowAlgorithms(Collection<SSLCipher> allSslCiphers) {
        // A cipher qualifies only if its protocol versions include TLSV1 and its level is exactly
        // LOW. A LOW cipher allowing only TLSV1_2 is not touched.
        allSslCiphers.stream().filter(c -> ((c.getProtocolVersions().contains(SSLProtocolVersionType.TLSV1))
                                            && c.getSecurityLevel() == SSLSecurityLevelType.LOW)).forEach(cipher -> {
                                                // A null suite set becomes an empty set. Removing
                                                // from it returns false, so such a cipher is never
                                                // saved.
                                                Set<SSLCipher.SslCipherEncryptionType> suites =
                                                                Optional.ofNullable(cipher.getCipherSuites())
                                                                        .orElse(Collections.emptySet());
                                                // remove returns true only when DES_CBC_SHA was
                                                // present, and that boolean alone decides whether
                                                // the cipher is saved.
                                                updateCipherIfNeeded(cipher, suites,
                                                                     suites.remove(
                                                                                     SSLCipher.SslCipherEncryptionType.DES_CBC_SHA));
                                            });
    }

    private void removeUnsupportedCustomAlgorithms(Collection<SSLCipher> allSslCiphers) {
        // Same selection as the LOW pass but for CUSTOM-level ciphers that allow TLSV1. The
        // removal goes through removeUnsupportedCustomEncryptionTypes.
        allSslCiphers.stream().filter(c -> ((c.getProtocolVersions().contains(SSLProtocolVersionType.TLSV1))
                                            && c.getSecurityLevel() == SSLSecurityLevelType.CUSTOM))
                        .forEach(cipher -> {
                            Set<SSLCipher.SslCipherEncryptionType> suites = Optional.ofNullable(cipher.getCipherSuites())
                                                                          .orElse(Collections.emptySet());
                            updateCipherIfNeeded(cipher, suites, removeUnsupportedCustomEncryptionTypes(suites));
                        });
    }

    /**
     * Puts the modified suite set back on the cipher and persists it through
     * ConfigurationEntityRepository rather than the service, but only when the caller reports a
     * change.
     */
    private void updateCipherIfNeeded(SSLCipher cipher, Set<SSLCipher.SslCipherEncryptionType> suites, boolean needsUpdate) {
        if (needsUpdate) {
            cipher.setCipherSuites(suites);
            configurationEntityRepository.update(SSLCipher.class, cipher, serviceParam);
        }
    }

    /**
     * Returns true only if DES_CBC_SHA was in the collection. This is the sole suite removed here,
     * so it has the same effect as the LOW pass.
     */
    private static boolean removeUnsupportedCustomEncryptionTypes(Collection<SSLCipher.SslCipherEncryptionType> suites) {
        return suites.remove(SSLCipher.SslCipherEncryptionType.DES_CBC_SHA);
    }
}
