/*
 * On delta bootstrap only, decides which single follow-up job to schedule after an upgrade. It
 * reads the deployed HA configuration, then schedules a snort-only future deployment when both the
 * Snort and DAQ versions changed or the Snort configuration file is absent. Otherwise it creates
 * an immediate HA resume job if the node has an HA role, or logs that nothing is needed. The
 * Snort-disabled check builds a file path from three injected properties plus a detection engine
 * directory read from a separate configuration file. HAConfigurationBootstrap and
 * SRUBootstrapDelegate are declared as requirements.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.DeploymentService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.HaResumeImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.sru.service.SRUDBUpdateService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.ResourceUtils;

@BootstrapComponent (name = "FutureTaskSchedulerBootstrap",
                    description = "Identifying if system upgraded to resume High Availability (HA)",
                    requires = {"HAConfigurationBootstrap", "SRUBootstrapDelegate"})
public class FutureTaskSchedulerBootstrap extends EntityBootstrap {

    @Autowired
    DeploymentService deploymentService;

    @Autowired
    SRUDBUpdateService srudbUpdateService;

    @Autowired
    SnortRepository snortRepository;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    JobExecutionRepository jobExecutionRepository;

    // File name of the Snort configuration, appended last when isSnortDisabled builds the path.
    @Value("${futuretaskbootstrap.snort.conf}")
    String snortConf;

    // Base path prefix; it is concatenated directly with the detection engine directory name, with
    // no separator added between them.
    @Value("${futuretaskbootstrap.snort.conf.location}")
    String detectionEnginePath;

    // Location, resolved through ResourceUtils, of the file whose detection_engine line names the
    // engine directory.
    @Value("${futuretaskbootstrap.de.conf}")
    String deConfPath;

    private static final Logger LOGGER = LoggerFactory.getLogger(FutureTaskSchedulerBootstrap.class);

    /**
     * Runs only during delta bootstrap. Checks if snort is updated or disabled, or if the node is in HA,
     * and schedules a job accordingly.
     *
     * @param deltaBootstrap signifies if we need to check the setup state or not
     * @throws NGFWApplicationException triggered if any error occurs during database interaction
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        if(deltaBootstrap) {
            // The same system-user param is used for the HA lookup, the DAQ version check and the
            // HA resume job creation.
            RepositoryParam param = new RepositoryParam().userName("system-user");
            // Reads the deployed HAConfiguration under the same fixed UUID that
            // HAConfigurationBootstrap creates.
            HAConfiguration haConfiguration =
                    configurationEntityRepository.getDeployedObjectByUuid(HAConfiguration.class,
                    "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);

            // By Java precedence this is (Snort updated AND DAQ updated) OR Snort disabled, so a
            // Snort update without a DAQ change does not pick this branch unless the configuration
            // file is missing. isDaqVersionUpdated runs only when isSnortUpdated returns true.
            if(srudbUpdateService.isSnortUpdated() && snortRepository.isDaqVersionUpdated(param)
                    || isSnortDisabled()) {
                // Snort version is changed or snort is disabled; schedule a snort-only deployment
                DeploymentSchedule deploymentSchedule = deploymentService.createFutureDeploymentJob(
                        "Rewriting Snort configuration due to system upgrade", DeploymentType.SNORT_ONLY_DEPLOYMENT,
                        new ServiceParam().userName("system-user"));
                LOGGER.info("Successfully scheduled the deployment job as part of system upgrade: " +
                        deploymentSchedule.getUuid());
            } else if (haConfiguration.getNodeRole() != null) {
                // Resume only if the node was in HA
                HaResumeImmediate haResumeImmediate = new HaResumeImmediate();
                // The HA resume job is built only when no snort-only deployment was scheduled, so
                // each run schedules at most one of the two jobs; IMMEDIATE execution type.
                haResumeImmediate.setScheduleType(JobExecutionType.IMMEDIATE);

                try {
                    // The persisted job returned by create replaces the local object so its UUID
                    // can be logged. Both job exceptions are only logged, so a failure to schedule
                    // the HA resume does not fail the bootstrap.
                    haResumeImmediate = jobExecutionRepository.create(HaResumeImmediate.class, haResumeImmediate, param);
                    LOGGER.info("Successfully scheduled HAResume schedule job as part of patch upgrade: " +
                            haResumeImmediate.getUuid());
                } catch (JobExceptions.JobCreateException e) {
                    LOGGER.error("Failed to schedule HA resume task. Job create exception", e);
                } catch (JobExceptions.JobAlreadyExistsException e) {
                    LOGGER.error("Failed to schedule HA resume task. Job already exists", e);
                }
            } else {
                // Reached on delta bootstrap when the Snort/DAQ condition is false, the
                // configuration file exists and the node has no HA role.
                LOGGER.info("skipping FutureTaskSchedulerBootstrap as there are no tasks to schedule");
            }
        }

    }

    // Snort is treated as disabled when its configuration file is missing
    protected boolean isSnortDisabled(){
        // Example: with base "/base/", engine directory "de1" and file "snort.conf", the checked
        // path is "/base/de1" + separator + "snort.conf". If getDEDir returns "", the file is
        // looked for directly under the base.
        File snortConfFile = new File(detectionEnginePath + getDEDir() + File.separator + snortConf);
        return !snortConfFile.exists();
    }

    private String getDEDir(){
        // try-with-resources closes the stream from Files.lines, which keeps the file open until
        // the stream is closed.
        try(Stream<String> stream = Files.lines(ResourceUtils.getFile(deConfPath).toPath())){
            List<String> detection_engine = stream.filter(s -> s.startsWith("detection_engine")).collect(Collectors.toList());
            // Takes the first line that starts with "detection_engine" and returns its second
            // space-separated token, e.g. "detection_engine de1" gives "de1". Only IOException is
            // caught here.
            return detection_engine.get(0).split(" ")[1];
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, once the stack trace has been printed.
        return "";
    }
}
