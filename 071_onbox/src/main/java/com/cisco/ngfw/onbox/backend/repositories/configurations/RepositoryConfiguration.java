/*
 * Builds the persistence beans. It picks a Neo4j OGM driver from the db.driver property, wraps it
 * in one SessionFactory, and hands that factory to the transaction manager and to NgfwTemplate.
 * With the embedded driver it also opens the database in-process with page cache, query logging,
 * APOC auto-index and online backup settings. It also defines a one-thread task scheduler. Several
 * pairs of beans share a name but have opposite profiles, so exactly one of each pair exists
 * depending on whether server-mode is active.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.audit.daemon.AuditLogPruneDaemon;
import com.cisco.ngfw.onbox.backend.daemons.SmartLicensingSyncDaemon;
import com.cisco.ngfw.onbox.backend.daemons.SmartLicensingSyncDaemonMock;
import com.cisco.ngfw.onbox.backend.licensing.handlers.CloudNotificationListener;
import com.cisco.ngfw.onbox.backend.licensing.handlers.CloudNotificationListenerMock;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepositoryImpl;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.util.AuditDataSourceService;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.util.DataSourceService;
import com.cisco.ngfw.onbox.backend.repositories.neo4jhack.Neo4jTransactionManager;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.JobExecutionBeanManager;
import com.cisco.ngfw.onbox.backend.repositories.util.JobExecutionBeanManagerMock;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;

import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.neo4j.backup.OnlineBackupSettings;
import org.neo4j.configuration.Description;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.config.Setting;
import org.neo4j.graphdb.factory.EnterpriseGraphDatabaseFactory;
import org.neo4j.graphdb.factory.GraphDatabaseSettings;
import org.neo4j.kernel.configuration.Settings;
import org.neo4j.metrics.MetricsSettings;
import org.neo4j.ogm.config.AutoIndexMode;
import org.neo4j.ogm.driver.Driver;
import org.neo4j.ogm.drivers.bolt.driver.BoltDriver;
import org.neo4j.ogm.drivers.embedded.driver.EmbeddedDriver;
import org.neo4j.ogm.session.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@ComponentScan(value = "com.cisco.ngfw.onbox")
@EnableTransactionManagement(mode = AdviceMode.PROXY)
@EnableAspectJAutoProxy
public class RepositoryConfiguration {
  private static final Logger logger = LoggerFactory.getLogger(RepositoryConfiguration.class);
  /**
   * Compared against dbDriver by exact, case-sensitive equality, so any other value, such as
   * "embedded" or "Bolt", falls through to the embedded driver.
   */
  private static final String BOLT_DRIVER = "bolt";
  /**
   * Together with the next constant, this names the packages the SessionFactory scans for mapped
   * relationship and entity classes.
   */
  private static final String PACKAGE_PATH_RELATIONS = "com.cisco.ngfw.onbox.relations";
  private static final String PACKAGE_PATH_MODELS = "com.cisco.ngfw.onbox.models";
  /**
   * These credentials are passed only to the Bolt configuration; the embedded database never reads
   * them.
   */
  private static final String BOLT_DB_USERNAME = "admin";
  private static final String BOLT_DB_PASSWORD = "<bolt-db-password>";

  /**
   * Declaring these keys as typed settings lets the embedded builder accept the APOC options.
   * Their defaults matter only when no value is given, and configureEmbeddedDriver always supplies
   * one from the properties below.
   */
  @Description("Enabling Apoc auto indexing functionality for full text search")
  public static final Setting<Boolean> autoIndexingEnabled =
      Settings.setting("apoc.autoIndex.enabled", Settings.BOOLEAN, "true");

  @Description("Setting Apoc auto indexing asynchronous functionality for full text search")
  public static final Setting<Boolean> autoIndexingAsync =
      Settings.setting("apoc.autoIndex.async", Settings.BOOLEAN, "false");

  /**
   * Kept as strings and passed to the two APOC settings above; like the page cache and location
   * values, they are read only on the embedded path.
   */
  @Value("${db.autoIndexEnabled:true}")
  String autoIndexEnabled;

  @Value("${db.indexAsyncMode:false}")
  String indexAsyncMode;

  @Value("${db.driver}")
  String dbDriver;

  /**
   * This is a relative path, so java.io.File resolves it against the process working directory.
   */
  @Value("${db.location:db/ngfw.db}")
  String dbLocation;

  /**
   * Passed to pagecache_memory unparsed, for example the default "75M".
   */
  @Value("${db.pagecache:75M}")
  String dbPagecache;

  @Autowired private Neo4jLabelsProvider neo4jLabelsProvider;

  /**
   * Used only on the embedded path, to register procedures on the newly built SessionFactory.
   */
  @Autowired private ProcedureRegistrar procedureRegistrar;

  /**
   * This is a plain helper rather than a bean, so each call builds a new driver. sessionFactory()
   * is its only caller, and because sessionFactory is a singleton bean, the driver, and for
   * embedded the database, is created once.
   */
  @Profile("!test")
  public Driver driver() {
    Driver driver;
    if (BOLT_DRIVER.equals(dbDriver)) {
      logger.info("configuring Bolt driver");
      driver = configureBoltDriver();
    } else {
      logger.info("configuring Embedded driver at " + dbLocation);
      driver = configureEmbeddedDriver();
    }

    return driver;
  }

  @Profile("!test")
  @Bean
  public SessionFactory sessionFactory() {
    // The driver is created inside this constructor call, so a failure to reach Bolt or open the
    // embedded store surfaces as a failure to create this bean.
    SessionFactory sessionFactory =
        new SessionFactory(driver(), PACKAGE_PATH_MODELS, PACKAGE_PATH_RELATIONS);
    // Registered before the factory is returned, so sessions opened from it, including those of
    // the transaction manager and template below, fire both listeners on save.
    sessionFactory.register(new UUIDPreSaveListener());
    sessionFactory.register(new IndexStringPreSaveListener());

    // Procedure registration runs only when the database lives inside this process; with Bolt it
    // is skipped.
    if (!BOLT_DRIVER.equals(dbDriver)) {
      procedureRegistrar.register(sessionFactory);
    }

    // Run AutoIndexManager
    org.neo4j.ogm.config.Configuration justForAutoIndexManager =
        new org.neo4j.ogm.config.Configuration.Builder()
            .autoIndex(AutoIndexMode.ASSERT.getName())
            .build();

    // The index manager uses a separate configuration that carries only ASSERT mode. ASSERT makes
    // OGM reconcile the database's indexes and constraints with the annotated classes. The call is
    // synchronous between these two log lines, so startup waits for it.
    logger.info("Running auto index manager - start");
    sessionFactory.runAutoIndexManager(justForAutoIndexManager);
    logger.info("Running auto index manager - end");
    return sessionFactory;
  }

  @Bean
  public Neo4jTransactionManager transactionManager() {
    // Inside a @Configuration class, Spring's proxy intercepts this call to sessionFactory() and
    // returns the singleton. The transaction manager and neo4jTemplate therefore share one factory
    // and one driver.
    return new Neo4jTransactionManager(sessionFactory());
  }

  @Bean
  public EntityRepository entityRepository() {
    return new EntityRepositoryImpl();
  }

  @Bean
  @Profile("!test")
  public NgfwTemplate neo4jTemplate() {
    logger.info("initializing NGFWProductionTemplate instance");
    // Excluded under the test profile, like the session factory it depends on.
    return new NgfwTemplate(sessionFactory(), neo4jLabelsProvider);
  }

  /**
   * Schedules tasks with a single worker for Spring's Scheduling mechanism. <br>
   * WARNING: Handle the exceptions in thread code.
   */
  @Bean(name = "NGFWTaskScheduledExecutorSingleThread", destroyMethod = "shutdown")
  @Profile({"server-mode", "dev", "test"})
  public ThreadPoolTaskScheduler ngfwScheduledExecutorServiceSingleThread() {
    // With one worker, scheduled tasks run one at a time, so a long or hung task delays every
    // other task on this scheduler.
    final int MAX_POOL_SIZE = 1;
    final long KEEP_ALIVE = 5L;

    ThreadPoolTaskScheduler threadPoolsTaskScheduler = new ThreadPoolTaskScheduler();
    threadPoolsTaskScheduler.setThreadNamePrefix("NGFW_Sched-1");
    threadPoolsTaskScheduler.setPoolSize(MAX_POOL_SIZE);
    // initialize() must come before getScheduledThreadPoolExecutor(), which throws
    // IllegalStateException on an uninitialized scheduler. The two shutdown settings set after it
    // are read only at shutdown, so setting them late still takes effect.
    threadPoolsTaskScheduler.initialize();
    // At shutdown, queued tasks are dropped instead of drained, and the destroy method then waits
    // up to 5 seconds for running ones.
    threadPoolsTaskScheduler.setWaitForTasksToCompleteOnShutdown(false);
    threadPoolsTaskScheduler.setAwaitTerminationSeconds((int) KEEP_ALIVE);

    ScheduledThreadPoolExecutor executor =
        threadPoolsTaskScheduler.getScheduledThreadPoolExecutor();
    // Core and maximum are pinned to the same value, so the executor never grows past one thread.
    executor.setCorePoolSize(MAX_POOL_SIZE);
    executor.setMaximumPoolSize(MAX_POOL_SIZE);
    executor.setKeepAliveTime(KEEP_ALIVE, TimeUnit.SECONDS);

    return threadPoolsTaskScheduler;
  }

  /**
   * This bean and the next share a name but have opposite profiles: server-mode gets
   * JobExecutionBeanManager and any other profile set gets the Mock class. Only one registers, so
   * lookups by name or type never see both. The next two pairs follow the same rule.
   */
  @Bean(name = "jobExecutionBeanManager")
  @Profile("server-mode")
  public JobExecutionBeanManager getJobExecutionBeanManager() {
    return new JobExecutionBeanManager();
  }

  @Bean(name = "jobExecutionBeanManager")
  @Profile("!server-mode")
  public JobExecutionBeanManager getJobExecutionBeanManagerMock() {
    return new JobExecutionBeanManagerMock();
  }

  @Bean(name = "cloudNotificationListener")
  @Profile("server-mode")
  public CloudNotificationListener getCloudNotificationListener() {
    return new CloudNotificationListener();
  }

  @Bean(name = "cloudNotificationListener")
  @Profile("!server-mode")
  public CloudNotificationListener getCloudNotificationListenerMock() {
    return new CloudNotificationListenerMock();
  }

  /**
   * Here the !server-mode variant is declared first; order does not matter because the two
   * profiles exclude each other.
   */
  @Bean(name = "smartLicensingSyncDaemon")
  @Profile("!server-mode")
  public SmartLicensingSyncDaemon getSmartLicensingSyncDaemonMock() {
    return new SmartLicensingSyncDaemonMock();
  }

  @Bean(name = "smartLicensingSyncDaemon")
  @Profile("server-mode")
  public SmartLicensingSyncDaemon getSmartLicensingSyncDaemon() {
    return new SmartLicensingSyncDaemon();
  }

  @Bean
  @Profile("!test")
  public DataSourceService getDataSourceService() {
    // Declared as the DataSourceService interface but built as AuditDataSourceService; it is
    // absent under the test profile.
    return new AuditDataSourceService();
  }

  /**
   * Defined only under server-mode and has no fallback, so in other profiles no bean of this name
   * exists.
   */
  @Bean(name = "auditLogPruneDaemon")
  @Profile("server-mode")
  public AuditLogPruneDaemon getAuditLogPruneDaemon() {
    return new AuditLogPruneDaemon();
  }

  /**
   * The URI gives no port, so the Bolt driver's default applies. ASSERT here belongs to the driver
   * configuration and is separate from the one sessionFactory passes to the index manager.
   */
  private Driver configureBoltDriver() {
    org.neo4j.ogm.config.Configuration config =
        new org.neo4j.ogm.config.Configuration.Builder()
            .uri("bolt://localhost")
            .credentials(BOLT_DB_USERNAME, BOLT_DB_PASSWORD)
            .autoIndex(AutoIndexMode.ASSERT.getName())
            .build();
    Driver boltDriver = new BoltDriver();
    boltDriver.configure(config);

    return boltDriver;
  }

  private Driver configureEmbeddedDriver() {

    // Opens the store in-process at dbLocation. log_queries is false, so the threshold, detail,
    // rotation and archive settings below take effect only if query logging is switched on.
    // Metrics are off, and online backup listens only on the loopback interface at port 9090.
    final GraphDatabaseService db =
        new EnterpriseGraphDatabaseFactory()
            .newEmbeddedDatabaseBuilder(new File(dbLocation))
            .setConfig(GraphDatabaseSettings.pagecache_memory, dbPagecache)
            .setConfig("indexes.auto", "assert")
            .setConfig(GraphDatabaseSettings.log_queries, "false")
            .setConfig(MetricsSettings.metricsEnabled, "false")
            .setConfig(GraphDatabaseSettings.log_queries_threshold, "0s")
            .setConfig(GraphDatabaseSettings.log_queries_page_detail_logging_enabled, "true")
            .setConfig(GraphDatabaseSettings.log_queries_allocation_logging_enabled, "true")
            .setConfig(GraphDatabaseSettings.log_queries_detailed_time_logging_enabled, "true")
            .setConfig(GraphDatabaseSettings.log_queries_rotation_threshold, "5M")
            .setConfig(GraphDatabaseSettings.log_queries_max_archives, "5")
            .setConfig(GraphDatabaseSettings.node_auto_indexing, "true")
            .setConfig(RepositoryConfiguration.autoIndexingAsync, indexAsyncMode)
            .setConfig(RepositoryConfiguration.autoIndexingEnabled, autoIndexEnabled)
            .setConfig(OnlineBackupSettings.online_backup_enabled, "true")
            .setConfig(OnlineBackupSettings.online_backup_server, "127.0.0.1:9090")
            .newGraphDatabase();
    // EmbeddedDriver uses this already-open database instance directly.
    return new EmbeddedDriver(db);
  }
}
