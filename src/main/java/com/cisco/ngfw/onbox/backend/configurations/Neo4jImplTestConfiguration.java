/*
 * Replaces the production database beans under the "test" profile. The database is impermanent and
 * in memory, so each context starts empty. Transactions use Spring proxies instead of AspectJ
 * weaving. Procedures are always registered, and no auto index manager is run.
 */
package com.cisco.ngfw.onbox.backend.configurations;

import com.cisco.ngfw.onbox.backend.repositories.ProcedureRegistrar;
import com.cisco.ngfw.onbox.backend.repositories.transactions.Neo4jTransactionManager;

import org.neo4j.backup.OnlineBackupSettings;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.ogm.drivers.embedded.driver.EmbeddedDriver;
import org.neo4j.ogm.session.SessionFactory;
import org.neo4j.test.TestGraphDatabaseFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Profile;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@Profile("test")
@EnableAspectJAutoProxy
@EnableTransactionManagement(mode = AdviceMode.PROXY)
public class Neo4jImplTestConfiguration
{
    private static Logger logger = LoggerFactory.getLogger(Neo4jImplTestConfiguration.class);

    @Autowired
    private ProcedureRegistrar procedureRegistrar;

    /**
     * The bean is named configuration but returns the driver. Online backup is switched off so
     * that tests open no backup listener.
     */
    @Bean
    public EmbeddedDriver configuration()
    {
        logger.info("configuring impermanent Embedded driver");

        GraphDatabaseService db = new TestGraphDatabaseFactory().newImpermanentDatabaseBuilder()
                .setConfig( OnlineBackupSettings.online_backup_enabled, "false" )
                .newGraphDatabase();

        EmbeddedDriver driver = new EmbeddedDriver(db);

        return driver;
    }

    @Bean
    public SessionFactory sessionFactory()
    {
        // In a @Configuration class, calling configuration() directly returns the container's
        // singleton rather than starting a second database.
        SessionFactory sessionFactory = new SessionFactory(configuration(),
                "com.cisco.ngfw.onbox.models", "com.cisco.ngfw.onbox.relations");
        procedureRegistrar.register(sessionFactory);
        return sessionFactory;
    }

    @Bean
    public Neo4jTransactionManager transactionManager()
    {
        // The sessionFactory() call likewise resolves to the single managed factory, so
        // transactions and sessions share one database.
        return new Neo4jTransactionManager(sessionFactory());
    }

}
