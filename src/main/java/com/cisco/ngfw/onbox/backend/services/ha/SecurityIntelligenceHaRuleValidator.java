/*
 * Compares two Security Intelligence feed checksums between the HA peer and the local node:
 * network plus URL, and DNS. If either differs, it logs all four values and creates an immediate
 * feed-update job through JobExecutionService as an internal request. A failure to create the job
 * is printed and not rethrown, so this validator never throws from job creation.
 */
package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceUpdateFeedsImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityIntelligenceHaRuleValidator implements HaDeployMetaDataValidator {
    private static Logger logger = LoggerFactory.getLogger(SecurityIntelligenceHaRuleValidator.class);

    @Autowired
    JobExecutionService jobExecutionService;

    @Override
    public void validate(HADeployMetaData peerHaDeployMetaData, HADeployMetaData localHaDeployMetaData) {
        // StringUtils.equals treats two nulls as equal, while null against a value counts as out
        // of sync.
        boolean networkUrlOutOfSync = !StringUtils.equals(peerHaDeployMetaData.getSiNetworkAndUrlChecksum(),
                localHaDeployMetaData.getSiNetworkAndUrlChecksum());
        boolean dnsOutOfSync = !StringUtils.equals(peerHaDeployMetaData.getSiDnsChecksum(),
                localHaDeployMetaData.getSiDnsChecksum());

        if (networkUrlOutOfSync || dnsOutOfSync) {
            logSiOutOfSync(peerHaDeployMetaData, localHaDeployMetaData);
            // A new job object is built on each mismatch, with IMMEDIATE as its schedule type.
            SecurityIntelligenceUpdateFeedsImmediate securityIntelligenceUpdateFeedsImmediate = new SecurityIntelligenceUpdateFeedsImmediate();

            securityIntelligenceUpdateFeedsImmediate.setScheduleType(JobExecutionType.IMMEDIATE);
            try {
                jobExecutionService.create(SecurityIntelligenceUpdateFeedsImmediate.class, securityIntelligenceUpdateFeedsImmediate,
                        new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL));
            } catch (NGFWApplicationException e) {
                // The exception goes to standard error rather than the class logger, and
                // validation continues normally.
                e.printStackTrace();
            }
        }
    }

    private void logSiOutOfSync(HADeployMetaData peerHaDeployMetaData, HADeployMetaData localHaDeployMetaData) {
        // Logging comes before job creation, so the mismatch is recorded even if creating the job
        // fails.
        logger.info("Security Intelligence feed checksum mismatch between nodes. Adding SI update to task list.");
        logger.info("Peer Configuration " + "SI Network and URL Feeds Checksum: {}", peerHaDeployMetaData.getSiNetworkAndUrlChecksum());
        logger.info("Local Configuration " + "SI Network and URL Feeds Checksum: {}", localHaDeployMetaData.getSiNetworkAndUrlChecksum());
        logger.info("Peer Configuration " + "SI DNS Feeds Checksum: {}", peerHaDeployMetaData.getSiDnsChecksum());
        logger.info("Local Configuration " + "SI DNS Feeds Checksum: {}", localHaDeployMetaData.getSiDnsChecksum());
    }
}
