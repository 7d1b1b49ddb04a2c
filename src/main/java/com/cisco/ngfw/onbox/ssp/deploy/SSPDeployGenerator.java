package com.cisco.ngfw.onbox.ssp.deploy;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.deploy.DegradedDeployObjectsRepository;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.exceptions.SSPDeploymentException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeployToSSP;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.ssp.models.OnboxInterfaceWrapper;
import com.cisco.ngfw.onbox.ssp.service.BaseService;
import com.cisco.ngfw.onbox.ssp.service.ServiceFactory;
import com.cisco.ngfw.onbox.utils.HAUtils;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SSPDeployGenerator extends DeployGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SSPDeployGenerator.class);
    private static final RepositoryParam REPOSITORY_PARAM = RepositoryParam.internal();
    private static final String PHYSICAL_INTERFACE = "physical interface ";
    @Autowired
    private ServiceFactory serviceFactory;

    @Autowired
    private SSPSqliteDataExporter sspSqliteDataExporter;

    @Autowired
    private HAUtils haUtils;

    @Autowired
    private IdEntityClassNameUtil idEntityClassNameUtil;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private DegradedDeployObjectsRepository degradedDeployObjectsRepository;

    /**
     * @param sqliteFile current sqliteFile where the data are to be added
     * @param deploymentRepository SQLite Repository to read data from
     * @param deltaDeployment generate config for delta deployment
     * @return true if the config is successfully generated
     * @throws SQLException thrown in case of underlying JDBC exception
     */
    @Override
    public boolean generateConfig(String sqliteFile, DeploymentRepository deploymentRepository, boolean deltaDeployment) throws SQLException {
        SSPDeploymentObjectGroupContainer groupContainer = null;
        groupContainer = parseDeployingEntities(deltaDeployment);
        // An empty container means no entity needs sending; the sqlite file is left untouched in
        // that case.
        if (groupContainer.getObjGrpMap().isEmpty()) {
            LOGGER.info("Nothing to be deployed to SSP");
            return false;
        }
        List<SSPDeployConfig> config = generateConfig(groupContainer);
        sspSqliteDataExporter.exportSSPConfigToSqliteFile(sqliteFile, config);
        return true;

    }

    @Override
    public boolean generateInterfaceConfigForHA(String sqliteFile, List<InterfaceBase> interfaceList) throws SQLException {
        OnboxInterfaceWrapper onboxWrapper = new OnboxInterfaceWrapper();
        SSPDeploymentObjectGroupContainer groupContainer = new SSPDeploymentObjectGroupContainer();
        // An empty list would produce no group, so it is reported as nothing deployed instead of
        // writing an empty table.
        if (!interfaceList.isEmpty()) {
            onboxWrapper.setInterfaceBaseList(interfaceList);
            groupContainer.addObject(onboxWrapper);
            List<SSPDeployConfig> config = generateConfig(groupContainer);
            sspSqliteDataExporter.exportSSPConfigToSqliteFile(sqliteFile, config);
            return true;
        }
        LOGGER.info("Nothing to be deployed to SSP");
        return false;
    }

    private SSPDeploymentObjectGroupContainer parseDeployingEntities(boolean deltaDeployment) {
        SSPDeploymentObjectGroupContainer groupContainer = new SSPDeploymentObjectGroupContainer();
        List<InterfaceBase> interfaces = new ArrayList<>();
        boolean hasModifiedInterface = false;

        // Null argument is passed through as is; the result may be null, which is checked before
        // use further down.
        Set<String> haInterfaceUuids = haUtils.getInterfaceUuidsUsedInHA(null);

        Set<String> degradedObjectUuids = degradedDeployObjectsRepository.getCurrentlyDegradedObjectUuids();

        // 1. get ssp Entity types
        Set<Class<? extends IdEntity>> sspEntityTypes = idEntityClassNameUtil.getAllLeafClasses(DeployToSSP.class);

        // 2. using those types get all the entities and add them to a list
        List<ConfigEntity> entities = sspEntityTypes.stream()
                .map(this::getAllEntitiesOfType)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // 3. group the entities by their states
        Map<String, ConfigEntity> deployingEntities = getEntitiesWithState(entities, ObjectState.DEPLOYING)
                .stream()
                .collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));

        // toMap throws on a duplicate uuid, so each uuid must appear at most once per state.
        Map<String, ConfigEntity> deployedEntities = getEntitiesWithState(entities, ObjectState.DEPLOYED)
                .stream()
                .collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));

        Set<String> allDeployingOrDeployedEntities = Sets.union(deployedEntities.keySet(), deployingEntities.keySet());

        for (String uuid : allDeployingOrDeployedEntities) {

            ConfigEntity deployedEntity = deployedEntities.get(uuid);
            // Prefers the DEPLOYING copy when an entity exists in both states, falling back to the
            // DEPLOYED one.
            ConfigEntity deployingOrDeployedEntity = deployingEntities.getOrDefault(uuid, deployedEntity);


            // check if interface is deleted or missing, if so do not include in deploy
            if (PhysicalInterface.class.isAssignableFrom(deployingOrDeployedEntity.getClass())) {

                // if physical interface has been deleted, skip it
                if ((null != deployingOrDeployedEntity.getPredecessor())
                    && deployingOrDeployedEntity.getPredecessor().getAction() == ActionType.DEL) {
                    LOGGER.info(PHYSICAL_INTERFACE + deployingOrDeployedEntity.getUuid() + " is deleted, skipping it for ssp deploy");
                    continue;
                } else if (degradedObjectUuids.contains(deployingOrDeployedEntity.getUuid())) {
                    // also skip if intf is missing.
                    LOGGER.info(PHYSICAL_INTERFACE + deployingOrDeployedEntity.getUuid() + " is missing, skipping it for ssp deploy");
                    continue;
                }
            }

            // Checked after the physical-interface branch, so an entity matching both is filtered
            // by both rules.
            if (EtherChannelInterface.class.isAssignableFrom(deployingOrDeployedEntity.getClass())) {
                // if the eci has been deleted , skip it.
                if ((null != deployingOrDeployedEntity.getPredecessor())
                    && deployingOrDeployedEntity.getPredecessor().getAction() == ActionType.DEL) {
                    LOGGER.info("Skip adding EtherChannel to the interfaceList for Delete action: "
                                + ((EtherChannelInterface) deployingOrDeployedEntity).getHardwareName());
                    // even though we do not send eci, set hasModifiedInterfaceFlag,
                    // so entire interfaceList is sent down again (all interfaces)
                    hasModifiedInterface = true;
                    // The EtherChannel itself is dropped, but the flag forces every remaining
                    // interface to be resent so the removal takes effect.
                    continue;
                } else {
                    LOGGER.info("checking if etherchannel {} has missing intfs", deployingOrDeployedEntity.getUuid());
                    // at this point, it is not deleted, so we need to check
                    // for missing member intfs
                    EtherChannelInterface eci = (EtherChannelInterface) deployingOrDeployedEntity;
                    if (CollectionUtils.isNotEmpty(eci.getMemberInterfaces())) {
                        // Only members that report present are kept; any other member type is
                        // dropped as well.
                        Set<InterfaceBase> filteredIntfSet = new HashSet<>(eci.getMemberInterfaces().size());
                        for (InterfaceBase intfToCheck : eci.getMemberInterfaces()) {
                            if ((PhysicalInterface.class.isAssignableFrom(intfToCheck.getClass())
                                 && ((PhysicalInterface) intfToCheck).getPresent())
                                || (SubInterface.class.isAssignableFrom(intfToCheck.getClass())
                                    && ((SubInterface) intfToCheck).getPresent())) {
                                filteredIntfSet.add(intfToCheck);
                            }
                        }

                        if (filteredIntfSet.size() == eci.getMemberInterfaces().size()) {
                            LOGGER.info("etherchannel {} has no missing interfaces", deployingOrDeployedEntity.getUuid());
                        } else {
                            LOGGER.info("original size was " + eci.getMemberInterfaces().size());
                            LOGGER.info("filtered list has " + filteredIntfSet.size());
                            // Mutates the entity's own member list in place; set order, not
                            // original order, is what remains.
                            eci.getMemberInterfaces().clear();
                            eci.getMemberInterfaces().addAll(filteredIntfSet);
                        }
                        // at this point eci.memberInterfaces contains only the
                        // present ones, so we have fixed it up for ssp.
                    }
                }
            }
            /*
             * collect the interfaces; they are wrapped in an
             * OnboxInterfaceWrapper below and deployed to SSP.
             */
            if (InterfaceBase.class.isAssignableFrom(deployingOrDeployedEntity.getClass())) {
                // the interface list is not checked for emptiness here
                if (ObjectState.DEPLOYED == deployingOrDeployedEntity.getObjectState() && deltaDeployment) {
                    // the interface is already deployed, and this is a delta deploy, so dont resend its config
                    // if an interface has been modified, hasModifiedInterface will be set below
                    // and we will send all the interfaces down at the end
                } else {
                    // A new or changed interface, or any full deploy, forces the whole interface
                    // list to be sent.
                    hasModifiedInterface = true;
                }

                InterfaceBase currentIntf = (InterfaceBase) deployingOrDeployedEntity;
                // we do not need the management interface, so we won't add those
                if (!currentIntf.isManagementInterface()) {
                    // The HA set may be null, so the membership test is guarded.
                    if ((null != haInterfaceUuids) && haInterfaceUuids.contains(currentIntf.getUuid())) {
                        // interfaces used in HA are always enabled
                        currentIntf.setEnabled(true);
                    }
                    // Every non-management interface is collected, even unchanged ones, because
                    // interfaces are sent as one complete list.
                    interfaces.add(currentIntf);
                }
            } else {
                // non-interface entity: skip it only if it is already deployed and this is a delta deploy
                if (ObjectState.DEPLOYED != deployingOrDeployedEntity.getObjectState() || !deltaDeployment) {
                    groupContainer.addObject(deployingOrDeployedEntity);
                }
            }
        }
        LOGGER.info("hasModifiedInterface SSP: " + hasModifiedInterface);
        // Interfaces are only sent when at least one changed; otherwise unchanged interfaces are
        // not sent at all.
        if (hasModifiedInterface) {
            // add every interface to the onboxIntfWrapper and add THAT to groupContainer
            LOGGER.info("result interfaces SSP: " + interfaces.stream().map(IdEntity::getUuid).collect(Collectors.joining(",")));
            OnboxInterfaceWrapper onboxInterfaceWrapper = new OnboxInterfaceWrapper();
            onboxInterfaceWrapper.setInterfaceBaseList(interfaces);
            groupContainer.addObject(onboxInterfaceWrapper);
        }
        return groupContainer;
    }


    @SuppressWarnings("unchecked")
    private List<SSPDeployConfig> generateConfig(SSPDeploymentObjectGroupContainer groupContainer) {
        List<SSPDeployConfig> configList = new ArrayList<>();
        for (Map.Entry<Class<?>, SSPDeploymentObjectGroup<?>> entry : groupContainer.getObjGrpMap().entrySet()) {
            SSPDeployConfig deployConfig = new SSPDeployConfig();
            Class<?> cls = entry.getKey();
            SSPDeploymentObjectGroup<?> objGrp = entry.getValue();

            // One service per entity class supplies the JSON form, dn, merge level and extra keys
            // for its group.
            BaseService<Entity, ?> service = (BaseService<Entity, ?>) serviceFactory.get(cls);
            String json = "";
            for (Entity entity : objGrp.getObjList()) { // loop through here to generate json array
                json = json + service.objectToJson(entity) + ",";
            }
            // Drops the trailing comma, e.g. "{a},{b}," becomes "{a},{b}"; groups are never empty,
            // so there is always one to drop.
            json = json.substring(0, json.length() - 1);
            String dn = service.getDnOfSSPObject();
            Integer level = service.getSSPConfigMergeLevel();
            String otherKeysToReplace = service.getSSPOtherKeysToReplace();
            deployConfig.setJson(json);
            deployConfig.setDn(dn);
            deployConfig.setLevel(level);
            deployConfig.setOtherKeys(otherKeysToReplace);
            configList.add(deployConfig);
        }

        return configList;
    }

    @Override
    public boolean generateConfigToDisableAllInterfaces(String sqliteFile, List<InterfaceBase> interfaceList) throws SQLException {

        // The whole list is checked before any export; one management interface aborts the call,
        // though earlier entries are already disabled.
        for (InterfaceBase intf : interfaceList) {
            if (intf.isManagementInterface()) {
                LOGGER.error("we cannot deal with mgmt intfs, found " + intf.getHardwareName());
                throw new SSPDeploymentException("got a mgmt intf in generateConfigToDisableAllInterfaces");
            }
            LOGGER.info("setting intf " + intf.getHardwareName() + " to disabled");
            intf.setEnabled(false);
        }

        // Reuses the HA path so the disabled interfaces are written as a single interface group.
        return generateInterfaceConfigForHA(sqliteFile, interfaceList);

    }

    private <T extends ConfigEntity> List<T> getAllEntitiesOfType(Class<? extends IdEntity> entityType) {
        @SuppressWarnings("unchecked")
        Class<T> entityClass = (Class<T>)entityType;
        // Copied into a new list so the caller can combine results freely.
        return new ArrayList<>(configurationEntityRepository.getAllObjectsOfType(entityClass, REPOSITORY_PARAM));
    }

    private <T extends ConfigEntity> List<T> getEntitiesWithState(List<T> entities, ObjectState state) {
        return entities.stream().filter(entity -> entity.getObjectState() == state).collect(Collectors.toList());
    }

}
