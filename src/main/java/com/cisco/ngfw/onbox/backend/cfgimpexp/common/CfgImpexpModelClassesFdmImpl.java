/*
 * Supplies the device-specific hooks that the config import/export code calls through
 * ConfigImpexpModelClasses. It reports which entity classes to exclude, include or skip in
 * validation. It also adds software version and hardware model to export metadata and records a
 * parentName for entities held in a container. For import, it checks the deployment state
 * beforehand, forwards create/edit/delete actions to the syncer resolver, delegates NAT
 * pre-validation and deployment scheduling, and records which network object groups nest other
 * groups. Collaborators arrive as Spring-injected fields, and the class-set constants are static
 * and shared by every instance.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.common;

import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.IdEntityReferenceDetail;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ManualNatRuleCfgImportHandler;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImporterParam;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.IdEntityReferenceResolver;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDataRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.DefaultDeploymentService;
import com.cisco.ngfw.onbox.backend.services.NGFWSyncerResolver;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.DeploymentData;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.models.IPSRuleClassification;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.NTP;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.SpecialRealm;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.models.URLReputation;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.models.facregistration.FirepowerAnalyticsCenter;
import com.cisco.ngfw.onbox.models.filepolicy.AMPServer;
import com.cisco.ngfw.onbox.models.filepolicy.FileList;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicySnortRestartCounter;
import com.cisco.ngfw.onbox.models.filepolicy.FileType;
import com.cisco.ngfw.onbox.models.filepolicy.FileTypeCategory;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameFeedCategory;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeedCategory;
import com.cisco.ngfw.onbox.models.securityintelligence.SystemFeedObject;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeedCategory;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableNetworkGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariablePortGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariables;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.rest.services.converters.UnmaskedRESTSimpleModule;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.javers.common.collections.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * ConfigImpexpModelClasses implementation class for FDM.
 */
public class CfgImpexpModelClassesFdmImpl implements ConfigImpexpModelClasses {

    private static final Logger LOGGER = LoggerFactory.getLogger(CfgImpexpModelClassesFdmImpl.class);

    /**
     * Used only by populateExportMetaInfoMap to read the FTDSystemInformation record.
     */
    @Autowired
    SystemInformationRepository systemInformationRepository;

    /**
     * Target of every sync action dispatched by callEntitySyncer.
     */
    @Autowired
    protected NGFWSyncerResolver ngfwSyncerResolver;

    @Autowired
    protected PendingChangesAnalyser pendingChangesAnalyser;

    /**
     * Read by checkDbBeforeImport to get the "default" DeploymentData record.
     */
    @Autowired
    protected DeploymentDataRepository deploymentDataRepository;

    @Autowired
    protected ManualNatRuleCfgImportHandler manualNatRuleCfgImportHandler;

    @Autowired
    protected DefaultDeploymentService deploymentService;

    /**
     * Config entity classes reported by getExcludeConfigEntityClasses; LinkedHashSet keeps
     * iteration in the listed order.
     */
    private static final Set<Class<? extends ConfigEntity>> EXCLUDE_CONFIG_ENTITY_CLASSES = new LinkedHashSet<Class<? extends ConfigEntity>>(
            Arrays.asList(
                    SnortVersion.class,
                    FlowBit.class,
                    IPSRuleClassification.class,
                    SRUVersion.class,
                    SRUIntrusionPolicy.class,
                    IntrusionRule.class,
                    IPSVariables.class,
                    IPSVariableNetworkGroup.class,
                    IPSVariablePortGroup.class,
                    Application.class,
                    ApplicationCategory.class,
                    ApplicationTag.class,
                    VDBVersion.class,
                    Continent.class,
                    Country.class,
                    GeolocationVersion.class,
                    DeployedConfigChecksum.class,
                    NetworkFeedCategory.class,
                    URLFeedCategory.class,
                    URLCategory.class,
                    URLReputation.class,
                    SystemFeedObject.class,
                    LocalIdentitySource.class,
                    SpecialRealm.class,
                    HAConfiguration.class,
                    AMPServer.class,
                    FilePolicySnortRestartCounter.class,
                    FileList.class,
                    FileType.class,
                    FileTypeCategory.class,
                    DomainNameFeedCategory.class
            ));

    /**
     * Only these three management entity classes are reported as included; there is no exclude set
     * for management entities.
     */
    private static final Set<Class<? extends ManagementEntity>> INCLUDE_MGMT_ENTITY_CLASSES = new LinkedHashSet<Class<? extends ManagementEntity>>(
            Arrays.asList(
                    ManagementIP.class,
                    NTP.class,
                    FirepowerAnalyticsCenter.class
            ));

    /**
     * Id entity classes reported by getSkipValidationIdEntityClasses.
     */
    private static final Set<Class<? extends IdEntity>> SKIP_VALIDATION_ID_ENTITY_CLASSES = Sets.asSet(
            IntrusionPolicyRuleUpdate.class,
            IntrusionRule.class);

    @Override
    public Set<Class<? extends ConfigEntity>> getExcludeConfigEntityClasses() {
        // Returns the shared static set itself, not a copy, so a caller that changes it changes it
        // for every instance.
        return EXCLUDE_CONFIG_ENTITY_CLASSES;
    }

    @Override
    public Set<Class<? extends ConfigEntity>> getIncludeConfigEntityClasses() {
        // Returns null rather than an empty set, so callers of this getter must handle null.
        return null;
    }

    @Override
    public Set<Class<? extends ManagementEntity>> getIncludeManagementEntityClasses() {
        return INCLUDE_MGMT_ENTITY_CLASSES;
    }

    @Override
    public Set<Class<? extends ManagementEntity>> getExcludeManagementEntityClasses() {
        // Also null, unlike the include getter for management entities, which returns a set.
        return null;
    }

    @Override
    public Set<Class<? extends IdEntity>> getSkipValidationIdEntityClasses() {
        return SKIP_VALIDATION_ID_ENTITY_CLASSES;
    }

    @Override
    public void populateExportMetaInfoMap(Map<String, Object> exportedMetaInfo) {
        // If no FTDSystemInformation record exists, the error is logged inside the supplier and an
        // ApplicationException with key GENERAL.unknownError is thrown, so export metadata is
        // never partly filled from this record.
        FTDSystemInformation ftdSystemInformation =
                systemInformationRepository.getObjectForClass(FTDSystemInformation.class).orElseThrow(() -> {
            LOGGER.error("Error in getting System Information object of type FTDSystemInformation");
            return new ApplicationException("GENERAL.unknownError", new String[] {});
        });
        // Writes two fixed keys into the caller's map, replacing any earlier values under
        // softwareVersion or hardwareModel.
        exportedMetaInfo.put("softwareVersion", ftdSystemInformation.getSoftwareVersion());
        exportedMetaInfo.put("hardwareModel", ftdSystemInformation.getPlatformModel());
    }

    @Override
    public void updateObjectMapper(ObjectMapper objectMapper) {
        // Mutates the mapper passed in, so every later read or write through that mapper uses
        // UnmaskedRESTSimpleModule.
        objectMapper.registerModule(new UnmaskedRESTSimpleModule());
    }

    @Override
    public void populateExportedParamMap(IdEntity idEntity,
                                         ContainerObject<?> containerObj,
                                         Map<String, String> paramMap) {
        // Entities without a container leave paramMap untouched, so no parentName key is added for
        // them.
        if (containerObj == null) {
            return;
        }
        // The cast requires every container object to be a ConfigEntity; any other container type
        // throws ClassCastException here.
        String parentName = ((ConfigEntity) containerObj).getName();
        // isBlank is true for null, empty or whitespace-only names.
        if (StringUtils.isBlank(parentName)) {
            // If the parent ConfigEntity has empty name, try to
            // export parentName other than empty.
            if (containerObj instanceof AddressableNetworkInterface) {
                // For an interface with a blank name, its hardware name is used instead; that
                // value may itself be blank.
                parentName = ((AddressableNetworkInterface) containerObj).getHardwareName();
            }
            else {
                // Any other container keeps its blank name, which is still stored below after this
                // log line.
                LOGGER.error("Container-object has blank name field: {}", containerObj);
            }
        }
        // Stores whatever parentName ended up as, which can be null or blank in the cases above.
        paramMap.put("parentName", parentName);
    }

    @Override
    public <T extends IdEntity> void callEntitySyncer(Class<T> modelClass,
                                                      T entity,
                                                      EntitySyncAction action) {
        // Each action maps to exactly one syncer call with the same model class and entity; a null
        // action makes the switch throw NullPointerException.
        switch (action) {
        case CREATE:
            ngfwSyncerResolver.create(modelClass, entity);
            break;
        case EDIT:
            ngfwSyncerResolver.update(modelClass, entity);
            break;
        case DELETE:
            ngfwSyncerResolver.delete(modelClass, entity);
            break;
        // Any other EntitySyncAction value calls nothing.
        default:
            // Do nothing.
            break;
        }
    }

    @Override
    public void discardPendingChanges(RepositoryParam param, boolean abortIfSyncerFails) throws NGFWApplicationException {
        // Pure delegation; the abortIfSyncerFails flag is passed through unchanged.
        pendingChangesAnalyser.discardPendingChanges(param, abortIfSyncerFails);
    }

    @Override
    public void checkDbBeforeImport(ConfigImporterParam importParam) throws ConfigImportFailedException {
        // Check DeploymentData.forceDeployment, if TRUE, then throw.
        DeploymentData deploymentData = deploymentDataRepository.getEntity("default", importParam);
        // A null forceDeployment is treated as false. This check runs before the pending-count
        // check, so when both conditions hold, the force-deployment message is the one reported.
        Boolean forceDeploy = deploymentData.getForceDeployment();
        if (forceDeploy != null && forceDeploy) {
            LOGGER.error("DeploymentData.forceDeployment is TRUE, cannot import config!");
            throw new ConfigImportFailedException(
                    "Some critical objects have been created in the system, the config import cannot " +
                    "be started before a deployment is completed!");
        }

        // If there is any pending-deployed objects in DeploymentData, and
        // the importParam (ScheduleConfigImport command) has
        // 'allowPendingChange' set to FALSE, then throw.
        boolean allowPendingChange = importParam.isAllowPendingChange();
        // A null count is treated as 0. For example, a count of 3 with allowPendingChange false
        // throws "Cannot import configuration with 3 objects to be deployed!", while a count of 0
        // passes whatever the flag says.
        long numCommitted = deploymentData.getNumberOfObjectsToDeploy() == null ? 0
                : deploymentData.getNumberOfObjectsToDeploy();
        if (!allowPendingChange &&  numCommitted > 0) {
            LOGGER.error("ScheduleConfigImport.allowPendingChange is FALSE, " +
                    "cannot import config with " + numCommitted + " objects to be deployed");
            throw new ConfigImportFailedException(
                    "Cannot import configuration with " + numCommitted + " objects to be deployed!");
        }
    }

    @Override
    public void beforeValidateAllEntities(CfgImportContext cfgImportContext)
            throws ConfigImportFailedException {
        // Delegates wholly to the manual NAT rule handler, which gets the same import context.
        manualNatRuleCfgImportHandler.beforeValidateAllEntities(cfgImportContext);
    }

    @Override
    public void startDeployment(String msg, ServiceParam serviceParam) throws NGFWApplicationException {
        // Always schedules a NEW-type deployment with a fresh DeploymentStatus; msg and
        // serviceParam are passed through unchanged.
        deploymentService.scheduleDeployment(msg, DeploymentType.NEW, new DeploymentStatus(),
                DeploymentStatus.class, serviceParam);
    }

    @Override
    public void processSepcialObjectsDependencies(CfgImportContext importContext,
                                                  Map<String, String> oneToOneDepMap,
                                                  Map<String, Collection<String>> oneToManyDepMap,
                                                  IdEntityReferenceResolver idEntityReferenceResolver)
            throws ConfigImportFailedException {
        // Only network object group nesting is handled here; oneToOneDepMap is never read or
        // written.
        processAllNetworkObjectGroupDependencies(importContext,
                oneToManyDepMap, idEntityReferenceResolver);
    }

    protected void processAllNetworkObjectGroupDependencies(CfgImportContext importContext,
                                                            Map<String, Collection<String>> oneToManyDepMap,
                                                            IdEntityReferenceResolver idEntityReferenceResolver)
            throws ConfigImportFailedException {
        // Reads every staged row whose type string equals the simple class name
        // NetworkObjectGroup.
        List<SqliteDbHandlerBase.EntityRow> nwgRows =
                importContext.getSqliteDbConverterWriter().getEntityRowsByType(NetworkObjectGroup.class.getSimpleName());
        for (SqliteDbHandlerBase.EntityRow nwgRow : nwgRows) {
            NetworkObjectGroup nwg = null;
            try {
                // A row that cannot be parsed aborts the whole pass with
                // ConfigImportFailedException; entries already added to oneToManyDepMap for
                // earlier rows stay there.
                nwg = importContext.getObjectMapper().readValue(nwgRow.jsonPayload, NetworkObjectGroup.class);
            }
            catch (IOException e) {
                String msg = "Error deserializing JSON string to NetworkObjectGroup object: " +
                        nwgRow.jsonPayload;
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }
            // Groups with a null or empty member list add nothing to the map.
            if (nwg.getNetworkObjects() == null || nwg.getNetworkObjects().isEmpty()) {
                continue;
            }

            for (NetworkObjectBase nwb : nwg.getNetworkObjects()) {
                // Only members that are themselves NetworkObjectGroup instances are recorded;
                // plain network objects are skipped.
                if (!(nwb instanceof NetworkObjectGroup)) {
                    continue;
                }
                NetworkObjectGroup nwgMember = (NetworkObjectGroup) nwb;
                IdEntityReferenceDetail refDetail = null;
                try {
                    // Resolves the member reference to the entity it names; a failure is rethrown
                    // with the parent group's name added to the message, keeping the cause.
                    refDetail = idEntityReferenceResolver.resolveIdEntityReference(nwgMember);
                }
                catch (ConfigImportFailedException e) {
                    String msg = "Failed to resolve NetworkObjectGroup member-ref from " +
                            "NetworkObjectGroup " + nwg.getName() + ": " + e.getMessage();
                    LOGGER.error(msg, e);
                    throw new ConfigImportFailedException(msg, e);
                }
                // Keyed by the parent group's UUID; the list is created on first use, and if the
                // caller's map already holds a collection for that UUID, new entries are appended
                // to it.
                Collection<String> uuids = oneToManyDepMap.get(nwg.getUuid());
                if (uuids == null) {
                    uuids = new ArrayList<String>();
                    oneToManyDepMap.put(nwg.getUuid(), uuids);
                }
                // Adds the resolved entity's UUID. For example, group A containing groups B and C
                // ends up with A's UUID mapped to [B's UUID, C's UUID]; an ArrayList keeps
                // duplicates if a member repeats.
                uuids.add(refDetail.getEntityUuid());
            }
        }
    }
}
