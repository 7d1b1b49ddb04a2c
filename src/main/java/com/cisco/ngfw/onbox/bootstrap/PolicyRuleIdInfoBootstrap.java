/*
 * Ensures that a single PolicyRuleIdInfo record exists under a fixed UUID in the management store.
 * On a first run it creates an empty record. On later runs it clears any leftover access, SSL and
 * tunnel rule-ID lists from the record, then asks PolicyRuleIdManager to deduplicate all rule IDs.
 * The purge and the dedupe run only when the record already existed, so a record created in this
 * pass is not deduplicated until the next bootstrap.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.PolicyRuleIdManager;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.PolicyRuleIdInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "PolicyRuleIdInfoBootstrap", description = "Setting up Policy rule identifiers")
public class PolicyRuleIdInfoBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(PolicyRuleIdInfoBootstrap.class);

    @Autowired
    private ManagementEntityService managementEntityService;

    @Autowired
    private PolicyRuleIdManager policyRuleIdManager;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // initializing service params
        final ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        PolicyRuleIdInfo policyRuleIdInfo = managementEntityService.getObjectByUuid(PolicyRuleIdInfo.class, "a90d1410-c9dd-11e5-9eea-b1b15ae3d187", serviceParam);

        if (null != policyRuleIdInfo) {
            LOGGER.info("There is already a default policyRuleIdInfo.");

            // Purge ruleIds from cache if it exists from earlier releases
            if ((policyRuleIdInfo.getAccessRuleIds() != null && policyRuleIdInfo.getAccessRuleIds().size() > 0) ||
                (policyRuleIdInfo.getSslRuleIds() != null && policyRuleIdInfo.getSslRuleIds().size() > 0) ||
                (policyRuleIdInfo.getTunnelRuleIds() != null && policyRuleIdInfo.getTunnelRuleIds().size() > 0)) {
                // The update is written only if at least one of the three lists has entries; null
                // and empty lists count the same, so a record that is already cleared causes no
                // write.
                LOGGER.info("Purging cached all used access/ssl/tunnel-rule IDs as this cache is no longer used since FDM7.0.0");
                // All three lists are nulled together even if only one had entries; for example,
                // access IDs present with empty SSL and tunnel lists still ends with all three
                // null.
                policyRuleIdInfo.setAccessRuleIds(null);
                policyRuleIdInfo.setSslRuleIds(null);
                policyRuleIdInfo.setTunnelRuleIds(null);
                managementEntityService.update(PolicyRuleIdInfo.class, policyRuleIdInfo, serviceParam);
            }

            // Deduplication runs on every bootstrap that finds the record, whether or not a purge
            // happened just above.
            policyRuleIdManager.dedupeAllRuleIds(serviceParam);
            return;
        }

        policyRuleIdInfo = new PolicyRuleIdInfo();
        // No rule-ID lists are set on the new record, which matches the purged state that the
        // branch above leaves on older records.
        policyRuleIdInfo.setUuid("a90d1410-c9dd-11e5-9eea-b1b15ae3d187");
        managementEntityService.create(PolicyRuleIdInfo.class, policyRuleIdInfo, serviceParam);
    }
}
