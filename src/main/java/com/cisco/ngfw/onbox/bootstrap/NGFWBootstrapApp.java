/*
 * Command-line entry point for the bootstrap. It builds a Spring context, picks one or more named
 * bootstrap configurations, and for each one loads a YAML file of sections that list bootstrap
 * class names. Sections run in file order: a SERIAL section runs its classes one by one on the
 * calling thread, and a PARALLEL section submits them all to a work-stealing pool and waits for
 * each. Each class that resolves to an EntityBootstrap bean is called with the shared delta flag,
 * and a failing step ends the run with exit code 1.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.bootstrap.configurations.BootstrapConfiguration;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.ArgumentUtils;
import com.cisco.ngfw.onbox.utils.SpringProfilesUtil;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.yaml.snakeyaml.Yaml;

public class NGFWBootstrapApp {

	private Map<String, String> commandOptions = null;
	private AnnotationConfigApplicationContext context = null;
    private static final String EARLY_BOOTSTRAP = "early_bootstrap";
	private static final String LATER_BOOTSTRAP = "later_bootstrap";
	/**
	 * Set once by computeDeltaBootstrap before any step runs, then read by every step, including
	 * those on pool threads.
	 */
	private boolean deltaBootstrap = false;
	private static Logger logger = LoggerFactory.getLogger(NGFWBootstrapApp.class);

	private static final int BOOTSTRAP_TASK_TIMEOUT = 10;

	private NGFWBootstrapApp(Map<String, String> commandOptions) {
		this.commandOptions = commandOptions;
	}

    /**
     * Whether the bootstrap classes of a section run in parallel or one after another
     */
	enum BootstrapSectionType {
		PARALLEL, SERIAL
	}

	public static void main(String[] args) {
		Map<String, String> options = ArgumentUtils.parseCommandArgs(args);
		NGFWBootstrapApp app = new NGFWBootstrapApp(options);
        int exitCode = 0;
        try {
            app.process(options);
        } catch (Exception e) {
            logger.error("Bootstrap failed", e);
            exitCode = 1;
        }
        // The context is closed whether process succeeded or failed, provided it was created;
        // System.exit then ends with 0 or 1.
        if(app.context != null) {
            app.context.close();
        }
        System.exit(exitCode);
	}

	/**
	 * Creates the application context and runs the configured bootstrap sections,
	 * tracking the bootstrap status.
	 * @throws Exception
	 */
	private void process(Map<String, String> options) throws Exception {
		// The database directory is removed before the context exists, so it reads the JVM system
		// property rather than the context environment.
		deleteDB();
		SpringProfilesUtil.setActiveProfiles();
		context = new AnnotationConfigApplicationContext(BootstrapConfiguration.class);
		// The audit database is deleted under the same deletedb flag but only once the context
		// exists, because its location and file name come from the context environment.
		if ("true".equalsIgnoreCase(System.getProperty("deletedb", "false"))) {
			deleteAuditDb();
		}
		disableAudit();
		computeDeltaBootstrap(options);

		List<String> bootstrapConfigurations = computeWhichBootstraps();

		// The check runs before tracking begins for this run, so it sees the status file as left
		// by earlier runs.
		checkIfEarlyBootstrapFailed(bootstrapConfigurations);
		BootstrapStatus.beginTracking(context);

        // Configurations run in the listed order; an exception from one stops the loop, skips
        // later configurations and leaves markComplete uncalled.
        for (String bootstrapConfig : bootstrapConfigurations) {
            doBootstrap(context, bootstrapConfig);
        }

        BootstrapStatus.markComplete(context);
	}

	/**
	 * Refuses to run later_bootstrap alone while a status file exists:
	 * whichBootstrap=later_bootstrap with the file present throws IllegalStateException, while
	 * early_bootstrap,later_bootstrap (size 2) skips the check.
	 */
	private void checkIfEarlyBootstrapFailed(List<String> bootstrapConfigurations) {
		if (bootstrapConfigurations.size() == 1
				&& bootstrapConfigurations.contains(NGFWBootstrapApp.LATER_BOOTSTRAP)
				&& BootstrapStatus.doesStatusFileExist(context)) {
			logger.error("early bootstrap failed, not performing second half of bootstrap, leaving bootstrap failed status file intact");
			throw new IllegalStateException("early bootstrap failed, not executing later bootstrap");
		}
	}

	private List<String> computeWhichBootstraps() {
		// The value is split on commas without trimming, and each entry names a YAML resource; for
		// example, early_bootstrap,later_bootstrap gives two runs in that order. Without the
		// property both run, early first.
		String whichBootstraps = context.getEnvironment().getProperty("whichBootstrap");
		if (whichBootstraps == null) {
			logger.info("Unable to find specified bootstraps to run, defaulting to all");
			return Arrays.asList(NGFWBootstrapApp.EARLY_BOOTSTRAP,
					NGFWBootstrapApp.LATER_BOOTSTRAP);
		} else {
			logger.info("We are bootstrapping the following configurations " + whichBootstraps);
			return Arrays.asList(whichBootstraps.split(","));
		}
	}

	private void disableAudit() {
		AuditService auditManager = context.getBean(AuditService.class);
		auditManager.disable(); // We will not trace any events during bootstrap
	}

	/**
     * Deletes the audit events db file.
     */
    private void deleteAuditDb() {
        // Files.delete throws on a missing file or other IO error; that is only logged, and the
        // bootstrap continues.
        String auditDbFileLocation = context.getEnvironment().getProperty("auditEvents.location");
        String auditDbFileName = context.getEnvironment().getProperty("auditEvents.file");
        Path auditDbFilePath = new File(auditDbFileLocation, auditDbFileName).toPath();
        try {
            Files.delete(auditDbFilePath);
        } catch (IOException e) {
            logger.error("Exception deleting audit db", e);
        }
    }

	/**
	 * Sets up delta bootstrap process
	 * @param options : command line options sent in
	 */
	private void computeDeltaBootstrap(Map<String, String> options) {
		// The context environment property takes precedence, and the command-line option is read
		// only when the property is absent, so a property of false overrides an option of true.
		// Either value is compared with true ignoring case; anything else leaves the flag false.
		String deltaBootstrapOpt = context.getEnvironment().getProperty("deltaBootstrap");
		if(null != deltaBootstrapOpt) {
			logger.info("delta bootstrap property is: {}", deltaBootstrapOpt);
			if ("true".equals(deltaBootstrapOpt.toLowerCase())) {
				deltaBootstrap = true;
			}
		} else {
			deltaBootstrapOpt = options.get("deltaBootstrap");
			logger.info("delta bootstrap option is: {}", deltaBootstrapOpt);
			if (null != deltaBootstrapOpt && "true".equals(deltaBootstrapOpt.toLowerCase())) {
				this.deltaBootstrap = true;
			}
		}
	}

	/**
	 * Deletes the database directory if specified
	 * @throws IOException
	 */
	private void deleteDB() throws IOException {
		String deleteDb = System.getProperty("deletedb", "false");
		if ("true".equalsIgnoreCase(deleteDb)) {
			String dbFilePath = System.getProperty("db.location", null);
            FileUtils.deleteDirectory(new File(dbFilePath));
		}
	}


	/**
	 * Do the bootstrapping using the beans specified in the config file. The config file is the path name written based off of the package name
	 * At every level each bootstrap singleton gives out an EntityBootstrap object.
     */
    private void doBootstrap(AnnotationConfigApplicationContext context, String bootstrapConfiguration) throws Exception {

		Yaml yaml = new Yaml();
        logger.info("Running bootstrap with " + bootstrapConfiguration);

        // The configuration name becomes a classpath resource, for example early_bootstrap gives
        // com/cisco/ngfw/onbox/bootstrap/early_bootstrap.yaml, and Resources.getResource throws if
        // it is absent. The document must be a list of maps from section type to class names.
        List<Map<String, List<String>>> jobSections = yaml.load(Resources.toString(Resources.getResource("com/cisco/ngfw/onbox/bootstrap/" + bootstrapConfiguration + ".yaml"), Charsets.UTF_8));

		// Read for number of threads from env property file. Default is 4 if other is not specified
		int threadPoolSize = Integer.parseInt(context.getEnvironment().getProperty("bootstrap.threadpool.size", "4"));
        // A new pool is created for each configuration; the property sets its target parallelism
        // for PARALLEL sections.
        ExecutorService executorService = Executors.newWorkStealingPool(threadPoolSize);

        try {
            for (Map<String, List<String>> section : jobSections) {

				logger.info("Processing section " + section);
                // Each entry maps a section type to its list of bootstrap class names
                for(Map.Entry<String, List<String>> job : section.entrySet()) {
                    if (job.getKey().equals(BootstrapSectionType.PARALLEL.toString())) {
						// The lock manager is disabled only for a parallel section and re-enabled
						// once executeParallel returns.
						LockManager lockManager = context.getBean(LockManager.class);
						lockManager.disableLockManager();
                        executeParallel(executorService, job.getValue(), context);
						lockManager.enableLockManager();
					} else if (job.getKey().equals(BootstrapSectionType.SERIAL.toString())) {
                        executeSerial(job.getValue(), context);
                    } else {
						logger.error("Unrecognized section string " + job.getKey());
						throw new IllegalArgumentException("Illegal section type found. PARALLEL and SERIAL are the only supported types");
                    }
                }
			}
		} finally {
			// shutdownNow interrupts tasks still running, such as those left behind when one
			// parallel task failed or timed out.
			executorService.shutdownNow();
		}
    }

    private void executeSerial(List<String> bootstrapClasses, AnnotationConfigApplicationContext context)
    {
        for (String className : bootstrapClasses) {
			executeBootstrapStep(context, className);
        }
    }

    private void executeParallel(ExecutorService executorService, List<String> bootstrapClasses,
            AnnotationConfigApplicationContext context) throws Exception {
		// All tasks are submitted before any is awaited, so they run concurrently up to the pool's
		// parallelism.
		List<Future> jobQueueList = new ArrayList<>();

		for (String className : bootstrapClasses) {
			Future<?> result = executorService.submit(() -> {
				executeBootstrapStep(context, className);
			});
			jobQueueList.add(result);
        }

		// Futures are awaited in submission order, and each gets its own 10-minute limit from when
		// its get starts, so a whole section can take longer than 10 minutes. The first failure,
		// timeout or interruption is rethrown at once, and a step's ApplicationException arrives
		// wrapped in ExecutionException.
		for (Future future : jobQueueList) {
			try {
				future.get(BOOTSTRAP_TASK_TIMEOUT, TimeUnit.MINUTES);
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				throw e;
			}
		}
	}

    private void executeBootstrapStep(AnnotationConfigApplicationContext context, String className)
    {
		Class bootstrapClass;
		try {
			// A class name that is not on the classpath, or that has no bean in the context, is
			// logged and skipped rather than failing the section.
			bootstrapClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			logger.error("Bootstrap Class not found - Skipping " + className, e);
            return;
        }
        try {
            Object bean =  context.getBean(bootstrapClass);
            // A bean that exists but is not an EntityBootstrap is a hard failure, because this
            // IllegalStateException is not caught here.
            if (!(bean instanceof EntityBootstrap)) {
                throw new IllegalStateException("Bootstrap bean is not of interface EntityBootstrap: " + bean.getClass().getName());
            }
            logger.info("Start bootstrapping from thread: {} for class: {}", Thread.currentThread().getName(), bean.getClass().getName());
            // Any exception from the step is logged with its cause and replaced by an unchecked
            // ApplicationException that carries only a message key. It escapes the outer try,
            // which catches only NoSuchBeanDefinitionException.
            try {
                ((EntityBootstrap)bean).bootstrapEntities(deltaBootstrap);
            } catch (Exception e) {
                logger.error("Exception occurred while bootstrapping " + className, e);
                throw new ApplicationException("GENERAL.unknownError", new String[0]);
            }
            logger.info("Completed boostrapping: {}", bean.getClass().getName());
        } catch (NoSuchBeanDefinitionException e) {
            logger.error("Bootstrap Bean not found - Skipping " + className, e);
        }
    }
}
