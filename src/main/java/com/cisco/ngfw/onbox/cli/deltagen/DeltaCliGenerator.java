package com.cisco.ngfw.onbox.cli.deltagen;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.cli.deltagen.commands.DeployingObjectCliFactory;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLinesInMemorySorter;
import com.cisco.ngfw.onbox.cli.deltagen.common.SqliteBackedCliLines;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;
import com.fasterxml.uuid.Generators;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Main generator class which is responsible for generating the delta CLI lines
 * between two different versions
 *
 * @see DeltaCliRuntime
 */
@Component
public class DeltaCliGenerator {

    @Autowired
    private SystemInformationRepository systemInformationRepository;
    
    @Autowired
    private HAStatusRepository haStatusRepository;
    
    /* All the autowired members are initialized by Spring Container at Run time.
     */
    @Autowired
    protected DeployEntriesInspector deployEntriesInspector;

    @Autowired
    private DeployingObjectCliFactory deployingObjectCliFactory;

    @Autowired
    protected ConfigEntityCliVisitorFactory cliVisitorFactory;

    @Autowired
    protected IdEntityClassNameUtil idEntityClassNameUtil;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected DeploymentRepository deploymentRepository;

    @Value("${deploy.linacli.sqlite.root.dir}")
    protected String cliLinesSqliteStoreRootDir = "/ngfw/var/cisco/ngfwWebUi/lina_cli_sqlite_stores";

    @Value("${deploy.linacli.max.memory.lines.size}")
    protected int maxNumCliLinesMemory = 500;

    private static Logger logger = LoggerFactory.getLogger(DeltaCliGenerator.class);

    public IdEntityClassNameUtil getIdEntityClassNameUtil() {
        return idEntityClassNameUtil;
    }

    public ConfigurationEntityRepository getConfigurationEntityRepository() {
        return configurationEntityRepository;
    }

    public ManagementEntityRepository getManagementEntityRepository() { return  managementEntityRepository; }

    public DeploymentRepository getDeploymentRepository() {
        return deploymentRepository;
    }

    public Set<Class<? extends IdEntity>> getAllLeafClasses(Class<?>... fromClasses) {
        return idEntityClassNameUtil.getAllLeafClasses(fromClasses);
    }

    public SystemInformationRepository getSystemInformationRepository() {
        return systemInformationRepository;
    }

    public DeployEntriesInspector.DeployEntriesInspectResult findAllDeployEntries() {
        // An empty user name, not a client request, and one level of references resolved.
        // Inspectors and visitors see only directly referenced entities.
        RepositoryParam repositoryParam = new RepositoryParam()
                .userName("")
                .fromClientRequest(false)
                .numRefLevels(1);

        DeployEntriesInspector.DeployEntriesInspectResult entriesInspectResult =
                deployEntriesInspector.getAllDeployEntriesAndInspect(null, repositoryParam);

        return entriesInspectResult;
    }

    /**
     * The function to generate Delta CLI. It will scan the DB to get all the
     * deploy entries and go through them and generate the lines. The deploy
     * logic correctly shall run at transaction level MANDATORY, as it requires
     * to run in the same transaction the caller controls, and the other option
     * REQUIRES_NEW would start the new transaction and in which the caller's
     * ongoing unfinished changes would just get ignored.
     *
     * @return List of generated Delta CliLines
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public List<CliLine> generateDeltaCliLines() {
        // Delta mode: a null user and isDeltaCli=true, so unchanged, unaffected entries get
        // visitor callbacks but emit no CLI lines.
        DeployEntriesInspector.DeployEntriesInspectResult entriesInspectResult
                = findAllDeployEntries();

        return generateCliLines(entriesInspectResult, null, true);
    }

    /**
     * The function to generate Full CLI. The function operates in a similar
     * fashion as Delta CLI by scanning through the DB to find the deploy
     * entries and simply changes the CLI generation functions to use the
     * active version objects instead of old versions.
     *
     * @return List of all the generated CliLines
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public List<CliLine> generateFullCliLines() {
        DeployEntriesInspector.DeployEntriesInspectResult entriesInspectResult
                = findAllDeployEntries();

        // Full mode emits every non-deleted entry as a create, after the clear-all lines that
        // doGenerateLinesFull writes first.
        return generateCliLines(entriesInspectResult, null, false);
    }

    /**
     * Determine if any changes have been done which cannot be captured in Delta
     * CLI when such scenario is encountered the system returns the true value.
     *
     * @return {@code true} if the deployment operation contains any
     * configuration changes which cannot be mapped into delta CLI,
     * {@code false} otherwise.
     */
    public boolean shouldForceFullCli(DeployEntriesInspector.DeployEntriesInspectResult entriesInspectResult) {

        RepositoryParam param = new RepositoryParam()
                .asDraft(false)
                .userName("")
                .fromClientRequest(false);

        /*
         * Return True if any of the inspectors return true
         */
        List<FullCliInspector> inspectors = cliVisitorFactory.getAllFullCliInspectors();
        // Short-circuits on the first inspector that answers true, so later inspectors are not
        // consulted. With no inspectors registered the result is false and delta CLI is allowed.
        for (FullCliInspector inspector : inspectors) {
            if (inspector.shouldForceFullCli(entriesInspectResult, param)) {
                return true;
            }
        }

        return false;
    }

    public List<CliLine> generateCliLines(
            DeployEntriesInspector.DeployEntriesInspectResult entriesInspectResult, String user, boolean isDeltaCli) {

        DeltaCliRuntime deltaCliRuntime = generateCliLinesAndGetRuntime(entriesInspectResult, user, isDeltaCli);
        return deltaCliRuntime.getCliLines();
    }

    /**
     * This function generates the Cli Lines as well as returns the runtime object.
     * Please make sure to use it only when needed, since the runtime holds the
     * SqliteBackedCliLines used for the generation.
     * @return DeltaCliRuntime containing the list of CliLines generated along with other data members
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public DeltaCliRuntime generateCliLinesAndGetRuntime(
            DeployEntriesInspector.DeployEntriesInspectResult entriesInspectResult,
            String user, boolean isDeltaCli) {
        DeltaCliRuntime deltaCliRuntime = newDeltaCliRuntime(entriesInspectResult, user, isDeltaCli);
        generateLines(deltaCliRuntime);
        return deltaCliRuntime;
    }

    public DeltaCliRuntime newDeltaCliRuntime(
            DeployEntriesInspector.DeployEntriesInspectResult entriesInspectResult,
            String user, boolean isDeltaCli) {
        // Fails fast here. The runtime constructor reads the entries and the name-reuse and BVI
        // sets directly from this result.
        if (entriesInspectResult == null) {
            throw new IllegalStateException("entriesInspectResult cannot be null!");
        }
        
        // HA handling is enabled only when this node is the active HA node. A missing status, or
        // any other node state, leaves it off.
        boolean isHaConfigured = false;
        RepositoryParam param = new RepositoryParam();
        HAStatus haStatus = haStatusRepository.getEntity("default", param);
        if (haStatus != null && haStatus.getNodeState() == HANodeState.HA_ACTIVE_NODE) {
            isHaConfigured = true;
        }
        
        // Constructing with haConfigured=true resolves the HA configuration right away, so the
        // constructor can throw DeploymentException before any CLI store is created.
        DeltaCliRuntime runtime = new DeltaCliRuntime(this,
                entriesInspectResult.configEntityDeployEntries,
                entriesInspectResult.deployingUuidsReuseDeployedName,
                entriesInspectResult.deployedUuidsNameReused,
                entriesInspectResult.interfaceUuidsWithBviMembershipChange,
                user, isDeltaCli,
                isHaConfigured);

        // A time-based UUID gives each run its own SQLite file under the root directory, so runs
        // do not share a line store. The runtime keeps that store, so callers of
        // generateCliLinesAndGetRuntime own it.
        UUID uuid = Generators.timeBasedGenerator().generate();
        File sqliteFile = new File(cliLinesSqliteStoreRootDir, uuid.toString() + ".db");
        // Lines stay in memory up to maxNumCliLinesMemory (500 by default) and move to the SQLite
        // file beyond that.
        SqliteBackedCliLines cliLines = new SqliteBackedCliLines(sqliteFile, maxNumCliLinesMemory);
        runtime.cliLines = cliLines;
        return runtime;
    }
    
    @Transactional(propagation = Propagation.MANDATORY)
    protected void generateLines(DeltaCliRuntime deltaCliRuntime) {
        // First add the appropriate start marker line
        String startLine = LinaCliDelimiterUtils.getFdmCliStartLine();
        // The start marker is added first and the end marker last, at level 0. This brackets every
        // generated line, including the clear-all lines in full mode and the lines added in
        // postCliGenAction.
        deltaCliRuntime.getCliLines().add(new CliLine(0, startLine, CliLine.CommandType.FDM_CLI_START_MARKER));

        // Now add all the lines
        if (deltaCliRuntime.isDeltaCli()) {
            doGenerateLinesDelta(deltaCliRuntime);
        } else {
            doGenerateLinesFull(deltaCliRuntime);
        }

        //=====================================
        // Now add the appropriate end marker
        //=====================================
        String endLine = LinaCliDelimiterUtils.getFdmCliEndLine();
        deltaCliRuntime.getCliLines().add(new CliLine(0, endLine, CliLine.CommandType.FDM_CLI_END_MARKER));
    }

    private boolean isObjectRequiredForCliGen(ConfigEntityDeployEntry entry) {
        Class<? extends ConfigEntity> modelClass = entry.getModelClass();

        //=====================================================
        // First check for any Visitors registered for this
        // model class; otherwise a CLI deploy class is needed
        //=====================================================
        List<ConfigEntityCliVisitor> cliVisitors = cliVisitorFactory.getCliVisitorsFor(modelClass);
        // A registered visitor makes an entry required even when its model class has no CLI deploy
        // class. Such an entry can still reach invokeCliGen, where a null generator is skipped.
        if (cliVisitors != null && !cliVisitors.isEmpty()) {
            return true;
        }

        if (!DeployingObjectCliFactory.hasCliClass(modelClass)) {
            logger.debug("Model class {} has no visitors and no cli deploy class", modelClass.getSimpleName());
            return false;
        }

        return true;
    }

    // Generates the CLI lines for Delta CLI
    private void doGenerateLinesDelta(DeltaCliRuntime deltaCliRuntime) {
        for (ConfigEntityDeployEntry entry : deltaCliRuntime.getConfigEntityDeployEntriesProcessor().getConfigEntityDeployEntries()) {

            /*
             * First, check if we need to pass this Object at all for Cli Gen?
             * If any of the Visitor is forcing us to process then do so.
             */
            if (!isObjectRequiredForCliGen(entry)) {
                continue;
            }

            ActionType deployingAction = entry.getAction();

            ConfigEntity deployingEntity = entry.getDeployingEntity();
            ConfigEntity deployedEntity = entry.getDeployedEntity();

            boolean shouldSkipCli = false;

            // No deploying version means the entry is unchanged in this deployment, so the
            // deployed version stands in for both sides.
            if (deployingEntity == null) {

                // This has not been updated in the new deployment, so deploying/active
                // version is same as deployed/running version
                //
                deployingEntity = deployedEntity;

                // Without an explicit action, an unchanged entity is treated as an edit, or as
                // EDIT_CONTAINED for contained objects.
                if (deployingAction == null) {
                    deployingAction = (deployedEntity instanceof ContainedObject) ? ActionType.EDIT_CONTAINED : ActionType.EDIT;
                }

                // Unchanged entities produce CLI only when marked affected, for example by a
                // change elsewhere. Visitors are still notified either way.
                if (!entry.isAffected()) {
                    shouldSkipCli = true;
                }
            } else {
                // Action precedence is the entry's action, then the predecessor's action, then
                // CREATE or CREATE_CONTAINED. A new entity with neither is a create.
                if (deployingAction == null && deployingEntity.getPredecessor() != null) {
                    deployingAction = deployingEntity.getPredecessor().getAction();
                }

                if (deployingAction == null) {
                    deployingAction = (deployingEntity instanceof ContainedObject) ? ActionType.CREATE_CONTAINED : ActionType.CREATE;
                }
            }

            // Now notify all the Visitors about this action
            visitDeployingAndDeployedEntityPair(deployingEntity, deployedEntity, deployingAction, deltaCliRuntime);

            if (!shouldSkipCli) {
                // Now invoke the main CLI generating routines to generate the real CLI lines
                invokeCliGen(deployingEntity, deployedEntity, deployingAction, deltaCliRuntime);
            }
        }

        // Runs once after every entry, for all visitors, so visitors can emit lines that depend on
        // the whole set of entries.
        postCliGenAction(deltaCliRuntime);
    }

    // Generates the CLI lines for Full CLI
    private void doGenerateLinesFull(DeltaCliRuntime deltaCliRuntime) {

        List<CliLine> clearAllLines = CliGenUtils.getDefaultClearAllCliLines();
        // Full CLI starts from the default clear-all lines, so every surviving object must be
        // re-created after them.
        deltaCliRuntime.getCliLines().addAll(clearAllLines);

        for (ConfigEntityDeployEntry entry : deltaCliRuntime.getConfigEntityDeployEntriesProcessor().getConfigEntityDeployEntries()) {

            /*
             * First, check if we need to pass this Object at all for Cli Gen?
             * If any of the Visitor is forcing us to process then do so.
             */
            if (!isObjectRequiredForCliGen(entry)) {
                continue;
            }

            // Unlike the delta path, this has no null guard. The entry is expected to have either
            // a deploying or a deployed entity.
            ConfigEntity deployingEntity = entry.getDeployingOrDeployedEntity();

            ActionType deployingAction = entry.getAction();
            if (deployingAction == null && deployingEntity.getPredecessor() != null) {
                deployingAction = deployingEntity.getPredecessor().getAction();
            }
            if (deployingAction == null) {
                deployingAction = (deployingEntity instanceof ContainedObject) ? ActionType.CREATE_CONTAINED : ActionType.CREATE;
            }

            // Deleted objects are dropped entirely, because the clear-all lines have already
            // removed them. Visitors are not told about them.
            if (ActionType.DEL == deployingAction || ActionType.DEL_CONTAINED == deployingAction) {
                continue;
            }

            // When this is a Full Cli Deployment we need to emulate and treat
            // all the objects as new objects hence the Action type must be CREATE
            // instead of EDIT.
            //
            ActionType cliDeployingAction = (deployingEntity instanceof ContainedObject) ? ActionType.CREATE_CONTAINED : ActionType.CREATE;

            // Now notify all the Visitors about this action
            visitDeployingAndDeployedEntityPair(deployingEntity, null, cliDeployingAction, deltaCliRuntime);

            // Now invoke the main CLI generating routines to generate the real CLI lines
            invokeCliGen(deployingEntity, null, cliDeployingAction, deltaCliRuntime);
        }

        postCliGenAction(deltaCliRuntime);
    }

    private void invokeCliGen(ConfigEntity deployingEntity, ConfigEntity deployedEntity,
                              ActionType deployingAction, DeltaCliRuntime deltaCliRuntime) {
        GenericDeployingObjectCli<?> cliGen = deployingObjectCliFactory.getModelCliGenerator(deployingEntity, deployedEntity, deployingAction);
        if (cliGen != null) {
            cliGen.generateDeltaCliLines(deltaCliRuntime);
        }
    }

    private void visitDeployingAndDeployedEntityPair(ConfigEntity deployingEntity, ConfigEntity deployedEntity,
                                                     ActionType deployingAction, DeltaCliRuntime deltaCliRuntime) {
        // The deploying entity wins. In delta mode it is never null at this point, because
        // unchanged entries were given the deployed version.
        ConfigEntity targetEntity = deployingEntity != null ? deployingEntity : deployedEntity;
        List<ConfigEntityCliVisitor> visitors = cliVisitorFactory.getCliVisitorsFor(targetEntity.getClass());
        if (visitors != null && visitors.size() > 0) {
            for (ConfigEntityCliVisitor visitor : visitors) {
                visitor.inspectDeployingAndDeployedEntityPair(deployingEntity, deployedEntity, deployingAction, deltaCliRuntime);
            }
        }
    }

    private void postCliGenAction(DeltaCliRuntime deltaCliRuntime) {
        List<ConfigEntityCliVisitor> visitors = cliVisitorFactory.getAllCliVisitors();
        for (ConfigEntityCliVisitor visitor : visitors) {
            visitor.postCliGenAction(deltaCliRuntime);
        }
    }

    /**
     * Delegates to the default sort algorithm which sorts the lines based on
     * the command sort order.
     * @see CliLinesInMemorySorter#sortCliLines(List) for details
     */
    protected List<CliLine> resolveCliDependencies(DeltaCliRuntime deltaCliRuntime) {
       // Sorts the whole line list by command sort order. With an SQLite-backed list this may read
       // every stored line.
       return CliLinesInMemorySorter.sortCliLines(deltaCliRuntime.getCliLines());
    }
}
