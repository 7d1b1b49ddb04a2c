/*
 * Builds the Neo4j object-graph-mapping stack as Spring beans: a driver chosen from the db.driver
 * property, a session factory over the model and relation packages, and a transaction manager
 * wrapping that factory. Spring creates them in the order driver, sessionFactory,
 * transactionManager because each bean method takes the previous bean as its parameter. Embedded
 * mode opens a local enterprise database at db.location, configured from a properties resource
 * plus a computed query cache size. The value "bolt" instead connects to localhost over Bolt.
 * Custom procedures are registered only in embedded mode, and always before indexes are created.
 */
package com.cisco.ngfw.onbox.backend.configurations;

import com.cisco.ngfw.onbox.backend.repositories.ProcedureRegistrar;
import com.cisco.ngfw.onbox.backend.repositories.transactions.Neo4jTransactionManager;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.factory.EnterpriseGraphDatabaseFactory;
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
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.util.StringUtils;

@Configuration
@ComponentScan(value = {"com.cisco.ngfw.onbox"},
               excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = {"com.cisco.ngfw.onbox.bootstrap.*",
                                                                            "com.cisco.ngfw.onbox.rest.*"}))
@EnableTransactionManagement(mode = AdviceMode.ASPECTJ, order = 20)
@EnableAspectJAutoProxy
@Profile("!test")
public class Neo4jImplConfiguration {

    private static Logger logger = LoggerFactory.getLogger(Neo4jImplConfiguration.class);
    private static final String BOLT_DRIVER = "bolt";
    private static final String PACKAGE_PATH_RELATIONS = "com.cisco.ngfw.onbox.relations";
    private static final String PACKAGE_PATH_MODELS = "com.cisco.ngfw.onbox.models";
    private static final String BOLT_DB_USERNAME = "admin";
    private static final String BOLT_DB_PASSWORD = "<BOLT_DB_PASSWORD>";
    // Any value other than exactly "bolt", including a different letter case or a typo, selects
    // the embedded driver.
    @Value("${db.driver:embedded}")
    String dbDriver;

    @Value("${db.location:db/ngfw.db}")
    String dbLocation;

    // Falls back from ext.db.confFile to db.confFile and then to /neo4j.conf; the string is later
    // resolved through the ResourceLoader in getNeo4jProperties.
    @Value("${ext.db.confFile:${db.confFile:/neo4j.conf}}")
    String neo4jConf;

    @Autowired
    private ProcedureRegistrar procedureRegistrar;

    @Autowired
    ResourceLoader resourceLoader;


    @Bean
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

    @Bean
    public SessionFactory sessionFactory(Driver driver) {
        SessionFactory sessionFactory =
            new SessionFactory(driver, PACKAGE_PATH_MODELS, PACKAGE_PATH_RELATIONS);
        // Registration casts the driver to EmbeddedDriver, so it can run only when the embedded
        // branch was chosen; with Bolt, no procedures are registered here.
        if (!BOLT_DRIVER.equals(dbDriver)) {
            procedureRegistrar.register(sessionFactory);
        }

        // Create indexes by running OGM's auto index manager in UPDATE mode.
        org.neo4j.ogm.config.Configuration justForAutoIndexManager = new org.neo4j.ogm.config.Configuration.Builder()
            .autoIndex(AutoIndexMode.UPDATE.getName())
            .build();
        // Runs after procedure registration on the finished factory; this separate configuration
        // exists only to request UPDATE mode, so indexes for the mapped classes are created or
        // updated at startup.
        sessionFactory.runAutoIndexManager(justForAutoIndexManager);
        return sessionFactory;
    }

    @Bean
    public Neo4jTransactionManager transactionManager(SessionFactory sessionFactory) {
        return new Neo4jTransactionManager(sessionFactory);
    }

    private Driver configureBoltDriver() {
        // The Bolt driver's own configuration uses ASSERT auto-index mode, while sessionFactory
        // still runs its separate UPDATE pass afterwards.
        org.neo4j.ogm.config.Configuration config = new org.neo4j.ogm.config.Configuration.Builder()
                .uri("bolt://localhost")
                .credentials(BOLT_DB_USERNAME, BOLT_DB_PASSWORD)
                .autoIndex(AutoIndexMode.ASSERT.getName())
                .build();
        Driver boltDriver = new BoltDriver();
        boltDriver.configure(config);
        return boltDriver;
    }

    private Driver configureEmbeddedDriver() {
        Map<String, String> neo4jProperties = getNeo4jProperties();

        // With no hwprofile system property the cache holds 1000 entries; a profile string
        // containing the desktop platform marker lowers it to 250.
        int queryCacheSize = 1000;
        Object profile = System.getProperties().get("application.hwprofile");
        // The cast assumes the system property holds a String, and the match is a substring test
        // rather than equality.
        if (profile != null && ((String) profile).contains("westminster-desktop-platform")) {
            queryCacheSize = 250;
        }
        // Restrict the query cache size, using a smaller one on the desktop platform.
        neo4jProperties.put("dbms.query_cache_size", String.valueOf(queryCacheSize));

        logger.debug("========== Neo4j Properties Start ==========");
        for (Map.Entry<String, String> e : neo4jProperties.entrySet()) {
            logger.debug("{}: {}", e.getKey(), e.getValue());
        }
        logger.debug("========== Neo4j Properties End ==========");

        // The database opens when the driver bean is created; a relative location such as the
        // default db/ngfw.db resolves against the process working directory.
        GraphDatabaseService db =
            new EnterpriseGraphDatabaseFactory().newEmbeddedDatabaseBuilder(new File(dbLocation))
                .setConfig(neo4jProperties).newGraphDatabase();
        return new EmbeddedDriver(db);
    }

    private Map<String, String> getNeo4jProperties() {
        Properties properties = new Properties();
        try {
            // An empty location or a resource that does not exist yields an empty property map and
            // no error; only a null stream or an IOException raises ApplicationException.
            if (!StringUtils.isEmpty(neo4jConf)) {
                logger.info("Attempting to parse config file from location: " + neo4jConf);
                Resource confResource = resourceLoader.getResource(neo4jConf);
                if (confResource.exists()) {
                    try (InputStream inputStream = confResource.getInputStream()) {
                        if (inputStream != null) {
                            properties.load(inputStream);
                        } else {
                            logger.error("ERROR: Could not find neo4j configuration file for initializing database");
                            throw new ApplicationException("VAL.Neo4JConfFileParsingFailed", new String[]{});
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.error("ERROR: Unable to read neo4j configuration file for initializing database");
            throw new ApplicationException("VAL.Neo4JConfFileParsingFailed", new String[]{});
        }
        // Copied into a mutable HashMap so configureEmbeddedDriver can add the cache-size entry.
        Map<String, String> neo4jProperties = Maps.newHashMap(Maps.fromProperties(properties));
        logger.info("Parsed neo4j configuration successfully.");
        return neo4jProperties;
    }
}
