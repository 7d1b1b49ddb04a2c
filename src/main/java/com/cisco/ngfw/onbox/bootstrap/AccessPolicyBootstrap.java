/*
 * Ensures one access policy with a fixed UUID exists at startup. When it is absent, the policy is
 * created with a deny default action that logs nothing, a file policy configuration looked up by
 * its own fixed UUID, and advanced settings left at constructor defaults. When it is present, only
 * a missing file policy reference or missing advanced settings are filled in and saved. The
 * required list names the file policy configuration bootstrap among the components this one
 * depends on.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessDefaultAction;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AdvancedSettings;
import com.cisco.ngfw.onbox.models.FilePolicyConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(
        name = "AccessPolicyBootstrap",
        description = "Installing default Access Policy",
        timeUnit = 3L,
        requires = {"FilePolicyConfigurationBootstrap","PolicyRuleIdInfoBootstrap","SnortVersionBootstrap","SystemPolicyBootstrap"}
)
public class AccessPolicyBootstrap extends EntityBootstrap
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AccessPolicyBootstrap.class);

    @Autowired
    private ConfigurationEntityService configurationEntityService;


    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Built once and reused for every lookup, update and create below, with an empty user name
        // and the INTERNAL request source.
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // Looking the policy up by a fixed UUID makes repeated runs find the same record instead
        // of creating a second policy.
        AccessPolicy ap = configurationEntityService.getObjectByUuid(AccessPolicy.class,"c78e66bc-cb57-43fe-bcbf-96b79b3475b3",serviceParam);
        if (null != ap)
        {
            // Access Policy with given name is already present no need to install
            LOGGER.info("There is already an Access Policy named NGFW-Access-Policy");
            // The lookup result is assigned as it is, so if the file policy configuration is not
            // found the field stays null and the next run tries again.
            if(ap.getFilePolicyConfiguration() == null){
                FilePolicyConfiguration filePolicyConfiguration = configurationEntityService.getObjectByUuid(FilePolicyConfiguration.class, "00000003-0000-0000-0000-000000000014",serviceParam);
                LOGGER.info("Updating the File Policy Configuration reference to AccessPolicy");
                ap.setFilePolicyConfiguration(filePolicyConfiguration);
                configurationEntityService.update(AccessPolicy.class,ap,serviceParam);
            }
            // Each missing reference triggers its own update, so a policy missing both is saved
            // twice, and the second save carries both fields.
            if (ap.getAdvancedSettings() == null) {
                LOGGER.info("Updating the Advanced Settings reference to AccessPolicy");
                AdvancedSettings advancedSettings = new AdvancedSettings();
                // DNS reputation enforcement is set off explicitly only on this path; the create
                // path below leaves AdvancedSettings unset beyond its constructor.
                advancedSettings.setDnsReputationEnforcementEnabled(Boolean.FALSE);
                ap.setAdvancedSettings(advancedSettings);
                configurationEntityService.update(AccessPolicy.class, ap, serviceParam);
            }
        }
        else {
            FilePolicyConfiguration filePolicyConfiguration = configurationEntityService.getObjectByUuid(FilePolicyConfiguration.class, "00000003-0000-0000-0000-000000000014",serviceParam);
            ap = new AccessPolicy();
            ap.setName("NGFW-Access-Policy");
            ap.setUuid("c78e66bc-cb57-43fe-bcbf-96b79b3475b3");

            AccessDefaultAction defaultAction = new AccessDefaultAction();
            // Traffic that matches no rule is denied, and no event is logged for it.
            defaultAction.setAction(AccessControlRuleBase.AcRuleAction.DENY);
            defaultAction.setEventLogAction(AccessControlRuleBase.EventLogAction.LOG_NONE);

            AdvancedSettings advancedSettings = new AdvancedSettings();

            ap.setDefaultAction(defaultAction);
            ap.setFilePolicyConfiguration(filePolicyConfiguration);
            ap.setAdvancedSettings(advancedSettings);
            configurationEntityService.create(AccessPolicy.class,ap,serviceParam);
        }
    }
}
