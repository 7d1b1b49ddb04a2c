/*
 * Provides helpers for attaching external CA certificate groups to SSL policies during import.
 * isBelow670Version tests the source release by string prefix. The other two methods work in
 * opposite directions. addDefaultCertGroup loads one group by a fixed UUID and adds it to a policy
 * the caller passes in, without saving that policy. associateWithSSLPolicy loads one policy by a
 * fixed UUID, adds the caller's group and persists the policy. Both create an empty TreeSet when
 * the policy has no collection yet, and both return false only when the repository lookup gives
 * null.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;

import java.util.TreeSet;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SSLPolicyUpgradeHandlerUtil {
    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLPolicyUpgradeHandlerUtil.class);
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Matches prefixes against a fixed list of releases, so "6.4.0-123" gives true while "6.7.0"
     * and "6.2.4" give false; a null argument throws NullPointerException.
     */
    public boolean isBelow670Version(String originalSwVersion) {
        return (originalSwVersion.startsWith("6.1.0") || originalSwVersion.startsWith("6.2.3")
                || originalSwVersion.startsWith("6.2.2") || originalSwVersion.startsWith("6.2.1")
                || originalSwVersion.startsWith("6.2.0") || originalSwVersion.startsWith("6.3.0")
                || originalSwVersion.startsWith("6.4.0") || originalSwVersion.startsWith("6.5.0")
                || originalSwVersion.startsWith("6.6.0"));
    }

    /**
     * Changes the policy only in memory, so the caller must persist it. When the group lookup
     * returns null, the policy is left untouched.
     */
    public boolean addDefaultCertGroup(@NotNull SSLPolicy sslPolicy, ImporterParam param) {
        ExternalCACertificateGroup trustedGroup = configurationEntityRepository
                                .getObjectByUuid(ExternalCACertificateGroup.class,
                                                 "49adf398-c01d-11e6-be59-51eddb69b996", param);
        if (trustedGroup == null) {
            LOGGER.info("could not fetch trusted certs group from database");
            return false;
        }
        if (sslPolicy.getExternalCACertificates() == null) {
            // A TreeSet orders its elements by natural ordering, so adding a group that compares
            // equal to one already present leaves the set unchanged.
            sslPolicy.setExternalCACertificates(new TreeSet<>());
        }
        sslPolicy.getExternalCACertificates().add(trustedGroup);
        return true;
    }

    /**
     * Here the policy is the object fetched by UUID, so this method saves it itself instead of
     * leaving that to the caller.
     */
    public boolean associateWithSSLPolicy(@NotNull ExternalCACertificateGroup certGroup, ImporterParam param) {
        SSLPolicy sslPolicy = configurationEntityRepository.getObjectByUuid(SSLPolicy.class,
                "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f", param);
        if (sslPolicy == null) {
            LOGGER.info("could not fetch ssl policy from database");
            return false;
        }
        if (sslPolicy.getExternalCACertificates() == null) {
            sslPolicy.setExternalCACertificates(new TreeSet<>());
        }
        sslPolicy.getExternalCACertificates().add(certGroup);
        // Persisting after the add writes the new association to the repository; without this
        // call, the change would live only on the fetched object.
        configurationEntityRepository.persist(SSLPolicy.class, sslPolicy, param);
        return true;
    }
}
