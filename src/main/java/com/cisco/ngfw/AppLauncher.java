/*
 * Runs pluggable applications inside one JVM and keeps them in step with a comma-separated class
 * list in a properties file. main loads logging, watches the parent directories of both properties
 * files, installs a shutdown hook and then loops. A change to the config file re-runs loadConfig,
 * which stops unlisted apps and creates and starts new ones, retrying after a delay if a start
 * fails. A change to the logging file reapplies log4j settings. appsMap is the shared registry of
 * live apps, and setupSessionFactory also reads it to gather each app's Hibernate mapping files.
 */
package com.cisco.ngfw;

import com.cisco.ngfw.db.DBUtils;
import com.cisco.ngfw.utils.Util;
import com.cisco.ngfw.utils.logger.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.jdbc.Work;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;

public class AppLauncher{

    final static Logger logger = LogUtil.getLogger(AppLauncher.class.getName());
    /**
     * Holds the command-line arguments once main stores them and stays empty until then.
     */
    static String[] arguments = new String[]{};

    /**
     * Registry of live apps keyed by fully qualified class name. The watch loop, the restart timer
     * thread and the shutdown hook thread all read and change it.
     */
    static ConcurrentHashMap<String, NgfwApplication> appsMap = new ConcurrentHashMap<String, NgfwApplication>();

    final static String CONFIG_FILE = Util.relocate("/etc/cisco/ngfw.properties");
    final static String LOGGING_FILE = Util.relocate("/var/cisco/ngfwManager/log4j.properties");

    final static String APP_KEY = "apps";
    static File propertiesFile = new File(CONFIG_FILE);
    /**
     * A watch service registers directories, not files, so main watches the parent directory and
     * filters events by file name.
     */
    static Path propertiesPath = propertiesFile.getParentFile().toPath();
    static File loggerPropertiesFile = new File(LOGGING_FILE);
    static Path loggerPropertiesPath = loggerPropertiesFile.getParentFile().toPath();
    /**
     * Delay before loadConfig is retried after an app fails to start: 5 × 60 × 1000 = 300000 ms.
     */
    final static long APP_RESTART_DELAY = 5 * 60 * 1000; // 5 mins

    private static SessionFactory sessionFactory;
    private static ServiceRegistry serviceRegistry;

    static {
        // The runtime MXBean name has the form pid@host on common JVMs, so removing everything
        // from @ onward leaves the process id for log layouts under the PID key.
        String pid = ManagementFactory.getRuntimeMXBean().getName().replaceAll("@.*", "");
        MDC.put("PID", pid);
    }
    
    /**
     * Chooses which base mapping list setupSessionFactory loads; main sets it to true, so the
     * launcher uses the off-box list.
     */
    public static boolean isOffBox = false;
    
    private static String[] onBoxMappingFiles = {"SensorData.hbm.xml", "SspRollbackRecord.hbm.xml", "ConfigDispatcher.hbm.xml"};
    
    /**
     * The on-box list plus DeploymentDatabaseRecord.hbm.xml.
     */
    private static String[] offBoxMappingFiles = { "DeploymentDatabaseRecord.hbm.xml", "SensorData.hbm.xml", "SspRollbackRecord.hbm.xml", "ConfigDispatcher.hbm.xml" };

    /**
     * Starts the configured applications and reloads them whenever the
     * configuration or logging properties file changes.
     * 
     * @param args command line arguments, made available through getArguments()
     * @throws InterruptedException
     * @throws IOException
     */
    public static void main(String[] args) throws InterruptedException, IOException {

        try {
        	isOffBox = true;

            logger.trace("Main method is called \n");

            // Dynamic log4j reloading
            updateLog4jConfiguration();

		    arguments = args;

		    WatchService watcher = FileSystems.getDefault().newWatchService();

		    propertiesPath.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
		    loggerPropertiesPath.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);

		    // The hook stops every running app when the JVM exits normally or on a termination
		    // signal.
		    Runtime.getRuntime().addShutdownHook(new Thread("AppLauncherTh") {
		    	@Override
		    	public void run() {
		    		AppLauncher.appLauncherShutdown();
		    	}
		    });

		    // The first load runs after the watch is registered, so edits made during startup
		    // still raise an event. A missing config file throws FileNotFoundException, which the
		    // IOException handler logs before main returns.
		    loadConfig();

		    while (true) {
		    	WatchKey key;
		    	key = watcher.take();
		    	for (WatchEvent<?>event: key.pollEvents()) {
		    		WatchEvent.Kind<?> kind = event.kind();

		    		// OVERFLOW means events were dropped and carries no file name, so it is
		    		// skipped.
		    		if (kind == StandardWatchEventKinds.OVERFLOW) {
		    			continue;
		    		}

		    		// The event context is the file name relative to the watched directory, so
		    		// endsWith matches, for example, ngfw.properties against the full CONFIG_FILE
		    		// path.
		    		if (CONFIG_FILE.endsWith(event.context().toString())) {

		    			logger.info("Detected change to " + CONFIG_FILE + "...");
		    			// The pause gives the writer 100 ms to finish before the file is read.
		    			shortSleep();
		    			loadConfig();
		    		} else if (LOGGING_FILE.endsWith(event.context().toString())) {
		    			logger.info("Detected change to " + LOGGING_FILE + "...");
		    			shortSleep();
		    			updateLog4jConfiguration();
		    		}
		    	}

		    	// reset re-arms the key; false means the directory can no longer be watched, which
		    	// ends the loop and main.
		    	boolean valid = key.reset();

		    	if (!valid) {
		    		break;
		    	}
		    }
        } catch (InterruptedException e) {
        	logger.info("watcher interrupted, exiting...");
        } catch (IOException e) {
            logger.error("Exiting", e);
        }
    }

    /**
     * Builds the Hibernate factory only while none exists, combining connection settings, the base
     * mapping list and each registered app's getHbmFiles. Apps added later contribute their
     * mappings only when the factory is rebuilt, and getSessionFactory rebuilds it only after a
     * failed connection check.
     */
    private static synchronized void setupSessionFactory() {
        logger.trace("setupSessionFactory: start");
        if (sessionFactory == null) {
            Configuration configuration = new Configuration();

            // Credentials come from the root entry read by DBUtils; either may be null if that
            // lookup fails.
            String username = DBUtils.getUsername("root");
            String password = DBUtils.getPassword("root");

            configuration.setProperty("hibernate.connection.driver_class", "org.mariadb.jdbc.Driver");
            configuration.setProperty("hibernate.connection.username", username);
            configuration.setProperty("hibernate.connection.password", password);
            configuration.setProperty("hibernate.connection.url", "jdbc:mariadb://localhost:3306/sfsnort");
            configuration.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQLInnoDBDialect");
            configuration.setProperty("hibernate.show_sql", "false");
            configuration.setProperty("hibernate.connection.pool_size", "1");
            configuration.setProperty("hibernate.connection.autocommit", "true");
            
            List<String> lst = new ArrayList<String>();
            if (isOffBox) {
                logger.info("loading offBox mapping files " + Arrays.toString(AppLauncher.offBoxMappingFiles));
            	lst.addAll(Arrays.asList(AppLauncher.offBoxMappingFiles));
            } else {
                logger.info("loading onBox mapping files " + Arrays.toString(AppLauncher.onBoxMappingFiles));
            	lst.addAll(Arrays.asList(AppLauncher.onBoxMappingFiles));
            }
            
            // Apps returning null or an empty list add nothing.
            for (Map.Entry<String, NgfwApplication> eachApplication : appsMap.entrySet()) {
                List<String> eachAppHbmFileLst = eachApplication.getValue().getHbmFiles();
                if (null != eachAppHbmFileLst && !eachAppHbmFileLst.isEmpty()) {
                    lst.addAll(eachAppHbmFileLst);
                }
            }
            
            for (String res : lst) {
                configuration.addResource(res);
            }

			// The registry is built from the same properties, so the connection settings above
			// take effect.
			serviceRegistry = new
			    ServiceRegistryBuilder().applySettings(configuration.getProperties()).buildServiceRegistry();
			sessionFactory = configuration.buildSessionFactory(serviceRegistry);
		} else {
			logger.trace("setupSessionFactory is already configured");
		}
        logger.trace("setupSessionFactory: done");
	}

	/**
	 * Sleeps 100 ms; an interrupt is caught and ignored, so the caller carries on.
	 */
	protected static void shortSleep() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {}
	}

	/**
	 * Reconciles appsMap with the apps property and is synchronized because both the watch loop
	 * and the retry timer call it. Example: with {A,B} running and the property set to "A,C", B is
	 * stopped and removed, C is created and started, and A is left running.
	 */
	protected static synchronized void loadConfig() throws FileNotFoundException, IOException {
		logger.debug("Loading configuration...");
		Properties config = new Properties();
		if (propertiesFile.exists()) {
			logger.debug("Found properties file!");
			try (FileReader reader = new FileReader(propertiesFile)) {
				config.load(reader);
			}
			logger.debug("Loaded file.");
			logger.debug("Looking for apps...");
			String appString = config.getProperty(APP_KEY);

			Set<String> classes = new LinkedHashSet<String>();
			if (null != appString && appString != "") {
				logger.debug("Found apps: " + appString);
				// Only names with the launcher's own package prefix are kept. The set keeps
				// first-seen order and drops duplicates, and entries are not trimmed, so "A, B"
				// yields " B", which fails the prefix test.
				String[] apps = appString.split(",");

				for (String appClassname : apps) {
					if(appClassname.startsWith("com.cisco")) {
						classes.add(appClassname);
					}
				}
			}

			logger.debug("Shutting down apps...");
			// Removing through the iterator is allowed because appsMap is a concurrent map.
			Iterator<String> appIter = appsMap.keySet().iterator();
			while (appIter.hasNext()) {

				String appClassname = appIter.next();
				logger.debug("Found class to process: " + appClassname);

				if (!classes.contains(appClassname)) {
					logger.info("Stopping " + appClassname);
					appsMap.get(appClassname).stop();
					appIter.remove();
				} else {
					logger.debug(appClassname + " should keep running!");
				}
			}

			logger.debug("Starting up apps...");
			Map<String, NgfwApplication> appsToStart = new HashMap<String, NgfwApplication>();
			try {


				// Each new app goes into appsMap before it starts, so later reloads treat it as
				// running; appsToStart tracks the apps not yet started successfully.
				for (String appClassname: classes) {
					if (!appsMap.containsKey(appClassname)) {
						Class<?> clazz = Class.forName(appClassname);
						// newInstance needs a public no-argument constructor. A missing class, a
						// failed construction or a failed cast lands in the catch below.
						NgfwApplication app = (NgfwApplication) clazz.newInstance();
						appsMap.put(appClassname, app);
						appsToStart.put(appClassname, app);
					} else {
						logger.debug(appClassname + " already started!");
					}
				}

				// Iterates over a copy because entries are removed from appsToStart inside the
				// loop.
				for (Map.Entry<String, NgfwApplication> eachAppEntry : new HashMap<String, NgfwApplication>(appsToStart).entrySet()) {
                    String appClassname = eachAppEntry.getValue().getClass().getName();
                    logger.debug("Found class to process: " + appClassname);

                    logger.info("Starting " + appClassname);
					// If a start fails, the remaining applications are not started; the failed and
					// unstarted ones are removed from appsMap so the retry starts them again.
					appsMap.get(appClassname).start();
					appsToStart.remove(eachAppEntry.getKey());
				}

			} catch (Exception e) {
				logger.error("Unable to start app", e);
				appsMap.keySet().removeAll(appsToStart.keySet());
				// One-shot retry that reruns the whole reconciliation on the timer's thread; a
				// further failure schedules another retry, and a missing file there is logged.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							AppLauncher.loadConfig();
						} catch (IOException e) {
							logger.error("Unable to restart app", e);
						}

					}
				}, APP_RESTART_DELAY);
			}
		} else {
			logger.debug("Cannot find properties file!");
			// A missing file raises an error, unlike a missing apps property, which leaves classes
			// empty and stops every app.
			throw new FileNotFoundException("Cannot find " + propertiesFile);
		}
	}

	/**
	 * Stops and unregisters one app; names not in appsMap are ignored.
	 */
	public static void removeApp(String appClassname) {
		if(appsMap.containsKey(appClassname)) {
			logger.info("Stopping " + appClassname);
			appsMap.get(appClassname).stop();
			appsMap.remove(appClassname);
		}
	}

	public static String[] getArguments() {
		return arguments;
	}

	/**
	 * Set up Dynamic reconfiguration for log4j.properties file; the web application's production
	 * configuration calls it too, for the dispatcher it starts in its own JVM.
	 */
	public static void updateLog4jConfiguration() {
		// If the file cannot be read, props stays empty, the FILE property is absent and the
		// current log4j setup is kept. Only when that property exists is its path passed through
		// Util.relocate and the whole configuration replaced.
		Properties props = new Properties();
		try {
			InputStream configStream = new FileInputStream(LOGGING_FILE);
			props.load(configStream);
			configStream.close();
		} catch (IOException e) {
			logger.error("Error: Cannot load configuration file: " + LOGGING_FILE);
		}

		String fileProperty = props.getProperty("log4j.appender.FILE.file");
		if (fileProperty != null) {
			props.setProperty("log4j.appender.FILE.file", Util.relocate(props.getProperty("log4j.appender.FILE.file")));
			LogManager.resetConfiguration();
			PropertyConfigurator.configure(props);
		}
	}

    /**
     * Gracefully shutdown all the running applications
     */
	public static void appLauncherShutdown() {
		logger.info("Notified of shutdown, beginning termination");
		// Stops apps in the map's iteration order and removes each one, so appsMap ends empty.
		Iterator<String> appIter = appsMap.keySet().iterator();
		while (appIter.hasNext()) {

			String appClassname = appIter.next();
			logger.info("Stopping " + appClassname);
			appsMap.get(appClassname).stop();
			appIter.remove();
		}

		logger.info("Completed shutting down of all applications");
	}

	/**
	 * Builds the factory on first use. On later calls it first runs SELECT 1 in a fresh session.
	 * On any failure it closes and discards the factory and calls itself, and that call finds null
	 * and builds without testing, so it recurses at most once. Each rebuild rereads the
	 * credentials and the current app mapping lists.
	 */
	public static synchronized SessionFactory getSessionFactory() {

		if (sessionFactory == null) {
			setupSessionFactory();
		} else {
			Session session = sessionFactory.openSession();
			try {
				session.doWork(new Work() {
					public void execute(Connection connection) throws SQLException {
						Statement stmt = connection.createStatement();
						ResultSet results = stmt.executeQuery("SELECT 1 as RESULT");
						if (results.next()) {
							// The value is discarded; only a successful round trip matters.
							results.getInt("RESULT");
						}
						results.close();
						stmt.close();
					}
				});
				session.close();
			} catch (Exception e) {
				session.close();
				sessionFactory.close();
				sessionFactory = null;
				logger.warn("Lost MYSQL connection, reconnecting...");
				logger.debug("exception is " + e.getMessage());
				return (getSessionFactory());
			}
		}
		return sessionFactory;
	}

	/**
	 * Registers an app without starting it, so shutdown and removeApp still stop it and
	 * setupSessionFactory reads its mappings.
	 */
	public static void updateAppsMapForOnbox(String appClassName, NgfwApplication ngfwApplication) {
		appsMap.put(appClassName, ngfwApplication);
	}
}
