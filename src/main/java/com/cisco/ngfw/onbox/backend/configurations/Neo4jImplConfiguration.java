/*
 * Wires the graph database layer for every profile except "test": Spring builds a Driver bean
 * first, then an OGM SessionFactory over it, then a transaction manager over that factory. The
 * db.driver property chooses the path. When it equals "bolt", the code connects to a server on
 * localhost. Any other value, including the default "embedded", opens an enterprise embedded
 * database on disk at db.location. The @Value properties tune page cache, APOC auto indexing and
 * online backup, but only on the embedded path. Procedure registration also happens only on that
 * path.
 */
package com.cisco.ngfw.onbox.backend.configurations;

import com.cisco.ngfw.onbox.backend.repositories.ProcedureRegistrar;
import com.cisco.ngfw.onbox.backend.repositories.transactions.Neo4jTransactionManager;

import java.io.File;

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
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Profile;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The scan covers the whole base package except classes matching the bootstrap and rest patterns,
 * so those stay out of this context. Transactional advice is woven with AspectJ at order 20.
 */
@Configuration
@ComponentScan(value = "com.cisco.ngfw.onbox",
        excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = {
                "com.cisco.ngfw.onbox.bootstrap.*", "com.cisco.ngfw.onbox.rest.*"}))
@EnableTransactionManagement(mode = AdviceMode.ASPECTJ, order = 20)
@EnableAspectJAutoProxy
public class Neo4jImplConfiguration
{
    private static Logger logger = LoggerFactory.getLogger(Neo4jImplConfiguration.class);

    private static final String BOLT_DRIVER = "bolt";


    private static final String PACKAGE_PATH_RELATIONS = "com.cisco.ngfw.onbox.relations";

    private static final String PACKAGE_PATH_MODELS = "com.cisco.ngfw.onbox.models";


    private static final String BOLT_DB_USERNAME = "admin";

    private static final String BOLT_DB_PASSWORD = "<BOLT_DB_PASSWORD>";

    // These typed settings let the embedded builder accept APOC keys. The defaults shown here are
    // not what the database receives, because configureEmbeddedDriver sets them from the
    // autoIndexEnabled and indexAsyncMode properties.
    @Description("Enabling Apoc auto indexing functionality for full text search")
    public static final Setting<Boolean> autoIndexingEnabled =
            Settings.setting("apoc.autoIndex.enabled", Settings.BOOLEAN, "true");

    @Description("Setting Apoc auto indexing asynchronous functionality for full text search")
    public static final Setting<Boolean> autoIndexingAsync =
            Settings.setting("apoc.autoIndex.async", Settings.BOOLEAN, "false");


    // These values are held as raw strings and handed straight to setConfig, which takes string
    // values.
    @Value("${db.autoIndexEnabled:true}")
    String autoIndexEnabled;

    @Value("${db.indexAsyncMode:false}")
    String indexAsyncMode;

    @Value("${db.driver:embedded}")
    String dbDriver;

    @Value("${db.location:db/ngfw.db}")
    String dbLocation;

    @Value("${db.pagecache:75M}")
    String dbPagecache;

    @Value("${dbms.backup.enabled:true}")
    String dbmsBackupEnabled;

    @Value("${dbms.backup.address:127.0.0.1:9090}")
    String dbmsBackupAddress;

    @Autowired
    private ProcedureRegistrar procedureRegistrar;

    @Profile("!test")
    @Bean
    public Driver driver()
    {
        Driver driver;

        // The comparison is exact and case-sensitive, so "Bolt" or "BOLT" falls through to the
        // embedded branch.
        if (BOLT_DRIVER.equals(dbDriver))
        {
            logger.info("configuring Bolt driver");
            driver = configureBoltDriver();
        }
        else
        {
            logger.info("configuring Embedded driver at " + dbLocation);
            driver = configureEmbeddedDriver();
        }

        return driver;
    }

    @Profile("!test")
    @Bean
    public SessionFactory sessionFactory(Driver driver)
    {
        // Entity and relationship classes are mapped by scanning the models and relations
        // packages.
        SessionFactory sessionFactory = new SessionFactory(driver, PACKAGE_PATH_MODELS, PACKAGE_PATH_RELATIONS);

        // This matches the branch chosen in driver(): procedures are registered only when the
        // driver is not Bolt.
        if(!BOLT_DRIVER.equals(dbDriver))
        {
            procedureRegistrar.register(sessionFactory);
        }

        // This configuration exists only to run the index manager in UPDATE mode once the factory
        // is built. It is separate from the ASSERT mode given to the Bolt driver's own
        // configuration.
        org.neo4j.ogm.config.Configuration justForAutoIndexManager = new org.neo4j.ogm.config.Configuration.Builder()
                .autoIndex(AutoIndexMode.UPDATE.getName())
                .build();
        sessionFactory.runAutoIndexManager(justForAutoIndexManager);

        return sessionFactory;
    }

    @Bean
    @Profile("!test")
    public Neo4jTransactionManager transactionManager(SessionFactory sessionFactory)
    {
        return new Neo4jTransactionManager(sessionFactory);
    }

    // Connects to the default Bolt port on localhost with the fixed credentials above, and asks
    // OGM for ASSERT index handling.
    private Driver configureBoltDriver()
    {
        org.neo4j.ogm.config.Configuration config = new org.neo4j.ogm.config.Configuration.Builder()
                .uri("bolt://localhost")
                .credentials(BOLT_DB_USERNAME, BOLT_DB_PASSWORD)
                .autoIndex(AutoIndexMode.ASSERT.getName())
                .build();

        Driver boltDriver = new BoltDriver();
        boltDriver.configure(config);

        return boltDriver;
    }

    // The database file path is taken relative to the working directory unless db.location is
    // absolute. The lock acquisition timeout (910s) is kept just above the transaction timeout
    // (900s). Query logging is off, yet its detail flags are preset, with a 0s threshold, rotation
    // at 5M and 5 archives kept. The backup server listens on dbms.backup.address, which defaults
    // to loopback.
    private Driver configureEmbeddedDriver()
    {
        GraphDatabaseService db;

        db = new EnterpriseGraphDatabaseFactory().newEmbeddedDatabaseBuilder( new File(dbLocation) )
                .setConfig( GraphDatabaseSettings.pagecache_memory, dbPagecache )
                .setConfig( autoIndexingAsync, indexAsyncMode )
                .setConfig( autoIndexingEnabled, autoIndexEnabled )
                .setConfig( "indexes.auto", AutoIndexMode.UPDATE.getName())
                .setConfig( GraphDatabaseSettings.check_point_policy, "volumetric" )
                .setConfig( GraphDatabaseSettings.keep_logical_logs, "4 files" )
                .setConfig( GraphDatabaseSettings.lock_acquisition_timeout, "910s")
                .setConfig( GraphDatabaseSettings.transaction_timeout, "900s" )

                // query logging configuration
                .setConfig( GraphDatabaseSettings.log_queries, "false")
                .setConfig( GraphDatabaseSettings.log_queries_threshold, "0s")
                .setConfig( GraphDatabaseSettings.log_queries_page_detail_logging_enabled, "true")
                .setConfig( GraphDatabaseSettings.log_queries_allocation_logging_enabled, "true")
                .setConfig( GraphDatabaseSettings.log_queries_detailed_time_logging_enabled, "true")
                .setConfig( GraphDatabaseSettings.log_queries_rotation_threshold, "5M")
                .setConfig( GraphDatabaseSettings.log_queries_max_archives, "5")

                .setConfig( MetricsSettings.metricsEnabled, "false")

                // online backup
                .setConfig( OnlineBackupSettings.online_backup_enabled, dbmsBackupEnabled )
                .setConfig( OnlineBackupSettings.online_backup_server, dbmsBackupAddress )

                .newGraphDatabase();

        // The database is already started by newGraphDatabase, and the driver only wraps it.
        return new EmbeddedDriver(db);
    }

}
