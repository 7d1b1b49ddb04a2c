/*
 * An abstract base for bootstrap components that create singleton configuration entities, each
 * found or created under a fixed UUID. Each helper first looks the entity up through
 * ConfigurationEntityService or ManagementEntityService and only creates it when the lookup
 * returns null, so repeated bootstraps do not create duplicates. Subclasses supply the VDB details
 * through updateVDBVersionObject and the access-policy creation through createAccessPolicy.
 * createFilePolicy returns the file policy configuration a subclass can pass to
 * createAccessPolicy. Each helper is independent, and the base class imposes no call order.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.PolicyRuleIdManager;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.FilePolicyConfiguration;
import com.cisco.ngfw.onbox.models.PolicyRuleIdInfo;
import com.cisco.ngfw.onbox.models.VDBVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Class with basic functionality for creating default entity objects.
 *
 */
public abstract class DefaultEntityBootstrapBase extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(DefaultEntityBootstrapBase.class);


    /**
     * Message signifying that an object of the same type already exists in the database.
     */
    protected static final String THERE_IS_ALREADY_A = "There is already a";

    @Autowired
    protected ConfigurationEntityService configurationEntityService;

    @Autowired
    private SnortRepository snortRepository;

    @Autowired
    protected ManagementEntityService managementEntityService;

    @Autowired
    private DeploymentRepository deploymentRepository;

    @Autowired
    private PolicyRuleIdManager policyRuleIdManager;

    /*
     * Update the (old) version object with the latest VDB info.
     */
    public abstract VDBVersion updateVDBVersionObject(VDBVersion oldVDBVersion);

    /**
     * Create access policy with the given File Policy Configuration (optional)
     *
     * @param serviceParam service param
     * @param filePolicyConfiguration instance of FilePolicyConfiguration
     * @throws NGFWApplicationException
     */
    protected abstract void createAccessPolicy(ServiceParam serviceParam, FilePolicyConfiguration filePolicyConfiguration
    ) throws NGFWApplicationException;

    /**
     * Create a DeploymentInfo object which will be responsible for the deployment of all NGFW resources.
     *
     * @throws NGFWApplicationException
     */
    protected void createDeploymentInfo() throws NGFWApplicationException {

        // The lookup uses the same fixed UUID as DeploymentInfoBootstrap, so whichever component
        // runs first creates the record and the other returns early.
        ServiceParam serviceParam = new ServiceParam()
                .userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        /* Check if a DeploymentInfo object already exists. */
        DeploymentInfo deploymentInfo = managementEntityService.getObjectByUuid(DeploymentInfo.class,
                "00000002-0000-0000-0000-000000000001", serviceParam);
        if (null != deploymentInfo) {
            logger.info(THERE_IS_ALREADY_A + " default DeploymentInfo.");
            return;
        }

        // A new record is created with forced deployment set, and it goes through
        // DeploymentRepository rather than the entity service.
        deploymentInfo = new DeploymentInfo();
        deploymentInfo.setForceDeployment(Boolean.TRUE);
        deploymentRepository.createDeploymentInfo(deploymentInfo);

        logger.info("Created DeploymentInfo:" + deploymentInfo);
    }

    /**
     * Get-or-create for the rule-ID singleton. When it already exists, any cached rule-ID lists
     * are cleared and the rule IDs are then de-duplicated. When it is missing, an empty instance
     * is created under the fixed UUID.
     */
    protected void createPolicyRuleIdInfo(ServiceParam serviceParam) throws NGFWApplicationException {
        // check if PolicyRuleIdInfo exists
        PolicyRuleIdInfo policyRuleIdInfo =
                managementEntityService.getObjectByUuid(
                        PolicyRuleIdInfo.class, "a90d1410-c9dd-11e5-9eea-b1b15ae3d187", serviceParam);

        if (null != policyRuleIdInfo) {
            logger.info(THERE_IS_ALREADY_A + " default policyRuleIdInfo.");
            // The update runs only if at least one of the three lists is non-empty. For example,
            // access IDs [5] with the SSL and tunnel lists null leads to all three being set to
            // null and one update. Three null or empty lists cause no write.
            if ((policyRuleIdInfo.getAccessRuleIds() != null && policyRuleIdInfo.getAccessRuleIds().size() > 0) ||
                    (policyRuleIdInfo.getSslRuleIds() != null && policyRuleIdInfo.getSslRuleIds().size() > 0) ||
                    (policyRuleIdInfo.getTunnelRuleIds() != null && policyRuleIdInfo.getTunnelRuleIds().size() > 0)) {
                logger.info("Purging cached all used access/ssl/tunnel-rule IDs as this cache is no longer used since FDM7.0.0");
                policyRuleIdInfo.setAccessRuleIds(null);
                policyRuleIdInfo.setSslRuleIds(null);
                policyRuleIdInfo.setTunnelRuleIds(null);
                managementEntityService.update(PolicyRuleIdInfo.class, policyRuleIdInfo, serviceParam);
            }
            // This runs for every existing singleton, whether or not the purge above ran. It is
            // skipped only on the create path.
            policyRuleIdManager.dedupeAllRuleIds(serviceParam);
        } else {
            // create singleton model
            policyRuleIdInfo = new PolicyRuleIdInfo();
            policyRuleIdInfo.setUuid("a90d1410-c9dd-11e5-9eea-b1b15ae3d187");
            managementEntityService.create(PolicyRuleIdInfo.class, policyRuleIdInfo, serviceParam);
        }
    }

    /**
     * Create a FilePolicyConfiguration object with the default values.
     */
    protected FilePolicyConfiguration createFilePolicy(ServiceParam serviceParam) throws NGFWApplicationException {

        // This is a get-or-create. The caller receives either the stored object or the freshly
        // built default, and the newly created object is returned as built rather than re-read.
        FilePolicyConfiguration filePolicyConfiguration = configurationEntityService.getObjectByUuid(FilePolicyConfiguration.class,
                "00000003-0000-0000-0000-000000000014", serviceParam);
        if (filePolicyConfiguration == null) {
            filePolicyConfiguration = new FilePolicyConfiguration();
            filePolicyConfiguration.setUuid("00000003-0000-0000-0000-000000000014");
            configurationEntityService.create(FilePolicyConfiguration.class, filePolicyConfiguration, serviceParam);
        }
        return filePolicyConfiguration;
    }

    /**
     * Method to create the VDBVersion singleton instance, if one doesn't already exist.
     * If one exists, it is refreshed through updateVDBVersionObject and saved.
     */
    protected void createVDBVersionObject() throws NGFWApplicationException {

        // An internal request with an empty user name, used for both the lookup and the save.
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        /*
         * Check if we already have a VDB version previously created in the database.
         */
        VDBVersion vdbVersionObj = configurationEntityService.getObjectByUuid(VDBVersion.class,
                "00000003-0000-0000-0000-000000000002", serviceParam);

        // Existing VDB versions are refreshed on every run, not left as is. The subclass's
        // updateVDBVersionObject fills in the current package details, and the result is written
        // back with update.
        if (null != vdbVersionObj) {
            logger.info(THERE_IS_ALREADY_A + " VDBVersion.");
            // The returned object replaces the reference, so an implementation may return a
            // different instance from the one passed in.
            vdbVersionObj = updateVDBVersionObject(vdbVersionObj);
            configurationEntityService.update(VDBVersion.class, vdbVersionObj, serviceParam);
            logger.info("Updated VDBVersion from package: " + vdbVersionObj.getVdbCurrentVersion() + "-"
                    + vdbVersionObj.getVdbCurrentBuild() + " Rel Date:" + vdbVersionObj.getVdbReleaseDate());
            return;
        }

        // The UUID is set before updateVDBVersionObject runs, so the subclass receives an object
        // that already carries its singleton identity.
        vdbVersionObj = new VDBVersion();
        vdbVersionObj.setUuid("00000003-0000-0000-0000-000000000002");

        vdbVersionObj = updateVDBVersionObject(vdbVersionObj);

        // Store this in the database
        configurationEntityService.create(VDBVersion.class, vdbVersionObj, serviceParam);

        logger.info("Initialized VDBVersion from package: " + vdbVersionObj.getVdbCurrentVersion() + "-"
                + vdbVersionObj.getVdbCurrentBuild() + " Rel Date:" + vdbVersionObj.getVdbReleaseDate());
    }
}
