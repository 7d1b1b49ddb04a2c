/*
 * Turns deploying entities whose model is a leaf class of DeployToSSP, or a given interface list,
 * into per-class JSON config records and writes them to a SQLite file through the autowired
 * exporter. Entities are first grouped by class in an SSPDeploymentObjectGroupContainer. The
 * private generateConfig then asks the ServiceFactory for each class's service to serialize the
 * group and supply its DN, merge level and extra keys. The HA and disable-all paths wrap a
 * supplied interface list as one group, and each public method returns true only when it exported
 * something.
 */
package com.cisco.ngfw.onbox.ssp.deploy;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.utils.HAUtils;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.exceptions.SSPDeploymentException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeployToSSP;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.ssp.models.OnboxInterfaceWrapper;
import com.cisco.ngfw.onbox.ssp.service.BaseService;
import com.cisco.ngfw.onbox.ssp.service.ServiceFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * To generate deploy config that can be transfered to SSP platform
 */
public class SSPDeployGenerator extends DeployGenerator{

    private static Logger logger = LoggerFactory.getLogger(SSPDeployGenerator.class);

    /**
     * Resolves the BaseService for each grouped class; that service does the JSON serialization
     * and supplies the SSP target metadata.
     */
    @Autowired
    ServiceFactory serviceFactory;

    @Autowired
    SSPSqliteDataExporter sspSqliteDataExporter;

    @Autowired
    HAUtils hautils;

    @Autowired
    IdEntityClassNameUtil idEntityClassNameUtil;


    /**
     * Returns false without touching sqliteFile when grouping yields no class at all; otherwise it
     * writes one SSPDeployConfig per grouped class.
     */
    @Override
    public boolean generateConfig(String sqliteFile, DeployRuntime deployRuntime, DeploymentRepository deploymentRepository, boolean deltaDeployment) throws SQLException {
        //parse node-graph and get all DeployingEntities of model SSP and parse them to generate the SSPDeployConfig
        SSPDeploymentObjectGroupContainer groupMap = parseDeployingEntities(deployRuntime, deploymentRepository,deltaDeployment);
        if (groupMap.getObjGrpMap().isEmpty()) {
            logger.info("Nothing to be deployed to SSP");
            return false;
        } else {
            List<SSPDeployConfig> config = generateConfig(groupMap);
            sspSqliteDataExporter.exportSSPConfigToSqliteFile(sqliteFile, config);
            return true;
        }
    }


    /**
     * All given interfaces go into a single OnboxInterfaceWrapper, so they serialize as one group
     * with one DN; an empty list writes nothing and returns false.
     */
    @Override
    public boolean generateInterfaceConfigForHA(String sqliteFile, List<InterfaceBase> interfaceList) throws SQLException {
        OnboxInterfaceWrapper onboxWrapper = new OnboxInterfaceWrapper();
        SSPDeploymentObjectGroupContainer groupMap = new SSPDeploymentObjectGroupContainer();

        if(!interfaceList.isEmpty()){
            onboxWrapper.setInterfaceBaseList(interfaceList);
            groupMap.addObject(onboxWrapper);

            List<SSPDeployConfig> config = generateConfig(groupMap);
            sspSqliteDataExporter.exportSSPConfigToSqliteFile(sqliteFile, config);
            return true;
        } else {
            //if interfaceList is empty then nothing is there to be deployed.
            logger.info("Nothing to be deployed to SSP");
            return false;
        }

    }

    /**
     * Non-interface entities are added only if they changed or the deployment is full. Interfaces
     * are collected apart from them and added as one wrapper only when at least one interface
     * changed.
     */
    private SSPDeploymentObjectGroupContainer parseDeployingEntities(DeployRuntime deployRuntime, DeploymentRepository deploymentRepository, boolean deltaDeployment) {
        SSPDeploymentObjectGroupContainer groupContainer = new SSPDeploymentObjectGroupContainer();
        OnboxInterfaceWrapper onboxInterfaceWrapper = new OnboxInterfaceWrapper();
        List<InterfaceBase> interfaces = new ArrayList<>();
        Boolean hasModifiedInterface = false;

        // A null result is treated as no HA membership by the check below.
        Set<String> haInterfaceUuids = hautils.getInterfaceUuidsUsedInHA(null);

        new RepositoryParam().numRefLevels(4);

        Set<Class<? extends IdEntity>> leafClasses = idEntityClassNameUtil.getAllLeafClasses(DeployToSSP.class);
        Iterator<ConfigEntityDeployEntry> it = deployRuntime.getConfigEntityDeployEntriesProcessor().getEntriesByLeafTypes(leafClasses);

        while (it.hasNext()) {
            ConfigEntityDeployEntry entry = it.next();
            ConfigEntity firstElement = entry.getDeployingOrDeployedEntity();

            if (InterfaceBase.class.isAssignableFrom(entry.getModelClass())) {
                // In a full deployment (deltaDeployment false) every interface counts as modified;
                // in a delta deployment only those not in DEPLOYED state do.
                if ((ObjectState.DEPLOYED != firstElement.getObjectState()) || !deltaDeployment) {
                    hasModifiedInterface = true;
                }

                // A management interface can still set hasModifiedInterface but is never put in
                // the list.
                InterfaceBase currentIntf = (InterfaceBase) firstElement;

                if (!currentIntf.isManagementInterface()) {
                    // This mutates the entity object taken from the deploy runtime, not a copy
                    // made here.
                    if (null != haInterfaceUuids && haInterfaceUuids.contains(currentIntf.getUuid())) {
                        //enabled the HA interface - because it is member of an HA.
                        currentIntf.setEnabled(true);
                    }

                    interfaces.add(currentIntf);
                }
            } else {
                if ((ObjectState.DEPLOYED != firstElement.getObjectState()) || !deltaDeployment) {
                    // In non-delta deployment or delta deployment where entities are 'Not-DEPLOYED state (including modified) - put in the group.
                    groupContainer.addObject(firstElement);
                }
            }
        }

        //If there is at least one modified interface, additionally add all the interfaces
        if (hasModifiedInterface) {
            // Example: in a delta deployment with interface A DEPLOYED and B modified, B sets the
            // flag and both A and B are sent. If both were DEPLOYED, no interface group is added.
            onboxInterfaceWrapper.setInterfaceBaseList(interfaces);
            groupContainer.addObject(onboxInterfaceWrapper);
        }

        return groupContainer;
    }

    /**
     * Each map entry becomes one config record, so the order of records follows the container
     * map's iteration order.
     */
    private List<SSPDeployConfig> generateConfig(SSPDeploymentObjectGroupContainer groupContainer) {
        List<SSPDeployConfig> configList = new ArrayList<>();
        for (Map.Entry<Class<?>, SSPDeploymentObjectGroup<?>> entry : groupContainer.getObjGrpMap().entrySet()) {

            SSPDeployConfig deployConfig = new SSPDeployConfig();

            Class<?> cls = entry.getKey();
            SSPDeploymentObjectGroup<?> objGrp = entry.getValue();

            // Unchecked cast, so the service registered for cls must accept that class's objects
            // as Entity.
            BaseService<Entity, ?> service = (BaseService<Entity, ?>) serviceFactory.get(cls);

            String json = "";
            // Objects are joined with commas, e.g. two objects serializing to {a} and {b} give
            // "{a},{b}" once the trailing comma is cut. That cut removes one character, so each
            // group is expected to hold at least one object.
            for (Iterator iterator = objGrp.getObjList().iterator(); iterator.hasNext(); ) {
                Entity entity = (Entity) iterator.next();
                json = json + service.objectToJson(entity) + ",";
            }
            // drop the trailing separator
            json = json.substring(0, json.length() - 1);

            // The DN, merge level and keys to replace come from the class's service, so they are
            // the same for every object in the group.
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


    /**
     * Sets each interface disabled in place, then reuses the HA export path. A management
     * interface throws SSPDeploymentException partway through, leaving the interfaces before it
     * already disabled and nothing exported. An empty list exports nothing and returns false.
     */
    @Override
    public boolean generateConfigToDisableAllInterfaces(String sqliteFile, List<InterfaceBase> interfaceList) throws SQLException{
        for (InterfaceBase intf : interfaceList){
            if(intf.isManagementInterface()) {
                // management intfs are not handled here
                logger.error("we cannot deal with mgmt intfs, found " + intf.getHardwareName());
                throw new SSPDeploymentException("got a mgmt intf in generateConfigToDisableAllInterfaces" );
            }
            logger.info("setting intf " + intf.getHardwareName() + " to disabled");
            intf.setEnabled(false);
        }

        return generateInterfaceConfigForHA(sqliteFile, interfaceList);
    }
 }
