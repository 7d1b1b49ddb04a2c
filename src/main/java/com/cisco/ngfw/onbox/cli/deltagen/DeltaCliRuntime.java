package com.cisco.ngfw.onbox.cli.deltagen;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntries;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntriesProcessor;
import com.cisco.ngfw.onbox.backend.util.DeployRuntimeBase;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.SqliteBackedCliLines;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used in runtime to store all the required data by the CLI engine to generate
 * the required Delta or Full CLI. It holds references to the new configuration versions, the
 * system information object and any other details required by the Delta CLI Generator.
 *
 */
public class DeltaCliRuntime extends DeployRuntimeBase {

    private static Logger logger = LoggerFactory.getLogger(DeltaCliRuntime.class);

    //=======================================
    // Keys to get data from super's cache
    //=======================================
    private static final String REAL_LINE_TO_MASKED_LINE_MAP   = "realLineToMaskedLineMap";

    protected Set<String> deployingUuidsReuseDeployedName = new HashSet<>();
    protected Set<String> deployedUuidsNameReused = new HashSet<>();
    /*
     * UUIDs of the interfaces whose Bridge Group membership changed
     * between "deployed" & "deploying" version of an entity
     */
    protected Set<String> interfaceUuidsWithBviMembershipChange = new HashSet<>();

    /**
     * The user who is initiating the deployment
     */
    private String user = null;
    /*
     * Generated CLI lines, backed by an SQLite store when there are a large
     * number of lines to keep in memory.
     */
    protected SqliteBackedCliLines cliLines = null;

    private DeltaCliGenerator deltaCliGenerator = null;
    /**
     * If set true then generates only the delta CLI lines; if set to false
     * then generates the full CLI.
     */
    private boolean deltaCli = false;

    //=====================================================
    // This holds all the File based Transfer Job Objects
    // in Deployment
    //=====================================================
    List<LinaFileDeploymentTableEntry> linaFileDeploymentTableEntries = new ArrayList<>();

    //=====================================================
    // This holds all the DirPurgeTable Job Objects
    //=====================================================
    List<LinaDirPurgeTableEntry> linaDirPurgeTableEntries = new ArrayList<>();

    private boolean haConfigured = false;

    private Set<String> haInterfaces = new HashSet<>();

    DeltaCliRuntime(DeltaCliGenerator deltaCliGenerator, ConfigEntityDeployEntries configEntityDeployEntries,
                    Set<String> deployingUuidsReuseDeployedName, Set<String> deployedUuidsNameReused,
                    Set<String> interfaceUuidsWithBviMembershipChange, String user, boolean deltaCli, boolean haConfigured) {

        this.deltaCliGenerator = deltaCliGenerator;
        this.user = user;
        this.deltaCli = deltaCli;
        this.haConfigured = haConfigured;

        // The processor wraps the entries that both generation loops iterate.
        configEntityDeployEntriesProcessor = new ConfigEntityDeployEntriesProcessor(configEntityDeployEntries);

        // The sets are copied into this runtime's own sets. Null inputs leave them empty, so the
        // lookup methods never see null.
        if (deployingUuidsReuseDeployedName != null) {
            this.deployingUuidsReuseDeployedName.addAll(deployingUuidsReuseDeployedName);
        }
        if (deployedUuidsNameReused != null) {
            this.deployedUuidsNameReused.addAll(deployedUuidsNameReused);
        }
        if(interfaceUuidsWithBviMembershipChange != null) {
            this.interfaceUuidsWithBviMembershipChange.addAll(interfaceUuidsWithBviMembershipChange);
        }
        
        // This must run last in the constructor, after the processor is set, because
        // populateHaInterfaces looks up the deployed HA configuration through it.
        if (haConfigured) {
            populateHaInterfaces();
        }
    }

    public ConfigurationEntityRepository getConfigurationEntityRepository() {
        return deltaCliGenerator.getConfigurationEntityRepository();
    }
    
    // Collects the hardware names of the failover and stateful failover interfaces
    private void populateHaInterfaces() throws DeploymentException {
        Set<String> haInterfaces = new HashSet<>();
        // Looks up the single HA configuration by its fixed UUID. Running as the active HA node
        // without it is an error.
        HAConfiguration haConfig = (HAConfiguration)getDeployedEntityByUuid("76ha83ga-c872-11f2-8be8-8e45bb1943c0");
        if (haConfig == null) {
            logger.error("HAConfiguration object not found.  This is unexpected since we are running HA.");
            throw new DeploymentException("DEPLOY.missingHaConfiguration", new String[] {} );
        }
        
        // A missing failover or stateful-failover interface is skipped, so the set may hold zero,
        // one or two hardware names. It holds one when both point at the same interface.
        InterfaceBase failoverIntf = resolveReferencedEntity(haConfig.getFailoverInterface(), false);
        InterfaceBase statefulFailoverIntf = resolveReferencedEntity(haConfig.getStatefulFailoverInterface(), false);
        if (null != failoverIntf) {
            haInterfaces.add(failoverIntf.getHardwareName());
        }
        if (null != statefulFailoverIntf) {
            haInterfaces.add(statefulFailoverIntf.getHardwareName());
        }
        
        setHaInterfaces(haInterfaces);
    }

    public DeltaCliGenerator getDeltaCliGenerator() {
        return deltaCliGenerator;
    }

    public String getUser() {
        return user;
    }

    public boolean isDeltaCli() {
        return deltaCli;
    }

    public List<CliLine> getCliLines() {
        return cliLines;
    }

    public SqliteBackedCliLines getSqliteBackedCliLines() {
        return cliLines;
    }

    public List<LinaFileDeploymentTableEntry> getLinaFileDeploymentTableEntries() {
        return linaFileDeploymentTableEntries;
    }

    public List<LinaDirPurgeTableEntry> getLinaDirPurgeTableEntries() {
        return linaDirPurgeTableEntries;
    }

    public boolean isDeployingUuidReuseDeployedName(String deployingUuid) {
        return deployingUuidsReuseDeployedName.contains(deployingUuid);
    }

    public boolean isDeployedUuidNameReused(String deployedUuid) {
        return deployedUuidsNameReused.contains(deployedUuid);
    }

    public boolean isInterfaceUuidWithBviMembershipChange(String interfaceUuid){
        return interfaceUuidsWithBviMembershipChange.contains(interfaceUuid);
    }

    public ActionType getDeployingAction(ConfigEntity deployingEntity) {
        /*
         * First check the Action in the predecessor, based on whether it is a Del
         * then return that as the result.  Otherwise return CREATE if the CLI
         * generation mode is Full, or the predecessor otherwise.
         */
        ActionType deployingAction = (deployingEntity.getPredecessor() == null) ? ActionType.CREATE : deployingEntity.getPredecessor().getAction();
        if (deployingAction == ActionType.DEL || deployingAction == ActionType.DEL_CONTAINED) {
            deployingAction = ActionType.DEL;
        } else {
            // Full mode turns every non-delete action into CREATE, since all objects are
            // re-created after clear-all. Delta mode keeps the predecessor's action, which may be
            // null.
            if (!isDeltaCli()) {
                deployingAction = ActionType.CREATE;
            }
        }

        return deployingAction;
    }

    /**
     * Synchronized so that concurrent callers create and cache only one map. The returned HashMap
     * itself is not synchronized.
     */
    public synchronized Map<String,String> getRealLineToMaskedLineMap() {
        Map<String,String> map = (Map<String,String>)getCachedData(REAL_LINE_TO_MASKED_LINE_MAP);
        if (map == null) {
            map = new HashMap<>();
            putCachedData(REAL_LINE_TO_MASKED_LINE_MAP, map);
        }

        return map;
    }
    
    public boolean isHaConfigured() {
        return haConfigured;
    }

    public Set<String> getHaInterfaces() {
        return haInterfaces;
    }

    public void setHaInterfaces(Set<String> haInterfaces) {
        this.haInterfaces = haInterfaces;
    }
}
