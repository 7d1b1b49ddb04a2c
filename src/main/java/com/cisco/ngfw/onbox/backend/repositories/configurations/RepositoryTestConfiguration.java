/*
 * Spring configuration for the "test" profile that runs the persistence layer against an in-memory
 * Neo4j database and swaps hardware-, licensing- and cloud-facing beans for mock implementations.
 * configuration() builds the impermanent embedded database. sessionFactory() wraps that database
 * and registers the pre-save listeners and procedures, and neo4jTemplate() and
 * transactionManager() both build on that session factory. Because this is a @Configuration class,
 * those inner @Bean calls resolve to the container's singletons, so the template and the
 * transaction manager share one session factory and one database.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.URLFiltering.URLFilteringManager;
import com.cisco.ngfw.onbox.backend.URLFiltering.URLFilteringManagerMock;
import com.cisco.ngfw.onbox.backend.daemons.SmartLicensingSyncDaemon;
import com.cisco.ngfw.onbox.backend.daemons.SmartLicensingSyncDaemonTestMock;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManagerImplMock;
import com.cisco.ngfw.onbox.backend.repositories.CommandAutoCompleteRepository;
import com.cisco.ngfw.onbox.backend.repositories.CommandAutoCompleteRepositoryMockData;
import com.cisco.ngfw.onbox.backend.repositories.CommandRepository;
import com.cisco.ngfw.onbox.backend.repositories.CommandRepositoryMockData;
import com.cisco.ngfw.onbox.backend.repositories.DiskUsageRepository;
import com.cisco.ngfw.onbox.backend.repositories.DiskUsageRepositoryMockData;
import com.cisco.ngfw.onbox.backend.repositories.ExternalIntrusionRepositoryAPI;
import com.cisco.ngfw.onbox.backend.repositories.ExternalIntrusionRepositoryAPIMockImpl;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepositoryMockDev;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberMockData;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepositoryMock;
import com.cisco.ngfw.onbox.backend.repositories.TrendingReportRepository;
import com.cisco.ngfw.onbox.backend.repositories.TrendingReportRepositoryMockData;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingClientRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingServerRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.util.AuditDataSourceServiceMock;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.util.DataSourceService;
import com.cisco.ngfw.onbox.backend.repositories.neo4jhack.Neo4jTransactionManager;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerMockUtils;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.backend.repositories.util.SSLCipherUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.SSLCipherUtilsMock;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileMockUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.backend.services.audit.AuditServiceImpl;
import com.cisco.ngfw.onbox.backend.util.telemetry.populator.SystemHealthPopulator;
import com.cisco.ngfw.onbox.backend.util.telemetry.populator.SystemHealthPopulatorMock;
import com.cisco.ngfw.onbox.utils.security.EncryptionKeyMockData;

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
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
@Profile("test")
@EnableAspectJAutoProxy
@EnableTransactionManagement(mode = AdviceMode.PROXY)
public class RepositoryTestConfiguration {
	private static final Logger logger = LoggerFactory.getLogger(RepositoryTestConfiguration.class);

	/**
	 * Handed to NgfwTemplate when the template bean is built.
	 */
	@Autowired
	private Neo4jLabelsProvider neo4jLabelsProvider;

	@Autowired
	private ProcedureRegistrar procedureRegistrar;

	@Bean
	public EmbeddedDriver configuration() {
		logger.info("configuring impermanent Embedded driver");
		// An impermanent database keeps its data only in memory, so each new context starts empty.
		// Online backup is switched off, so the test database does not start the backup service.
		GraphDatabaseService db = new TestGraphDatabaseFactory()
				.newImpermanentDatabaseBuilder()
				.setConfig(OnlineBackupSettings.online_backup_enabled, "false")
				.newGraphDatabase();
		EmbeddedDriver driver = new EmbeddedDriver(db);
		return driver;
	}

	@Bean
	public SessionFactory sessionFactory() {
		// Entities are mapped only from the models and relations packages. Listeners are
		// registered before the factory is returned, so every session opened from it runs both on
		// save. UUIDPreSaveListener gives a time-based UUID to each IdEntity, or each IdEntity
		// element of a saved collection, whose UUID is null.
		SessionFactory sessionFactory = new SessionFactory(configuration(), new String[] {"com.cisco.ngfw.onbox.models", "com.cisco.ngfw.onbox.relations"});
		sessionFactory.register(new UUIDPreSaveListener());
		sessionFactory.register(new IndexStringPreSaveListener());
		// Procedures are registered against the fully configured factory, after its listeners.
		procedureRegistrar.register(sessionFactory);
		return sessionFactory;
	}

	@Bean
	public NgfwTemplate neo4jTemplate() {
		logger.info("initializing NgfwTemplate instance");
		// Calls sessionFactory() and gets the container's singleton, not a second factory.
		return new NgfwTemplate(sessionFactory(), neo4jLabelsProvider);
	}

	@Bean
	public Neo4jTransactionManager transactionManager() {
		// Bound to the same SessionFactory as the template, so transactions it manages cover the
		// template's sessions.
		return new Neo4jTransactionManager(sessionFactory());
	}

	@Bean
	public UpgradeFileUtils getUpgradeFileUtils() {
		return new UpgradeFileMockUtils();
	}

	@Bean
	public LicenseRepositoryMockDev getLicenseRepositoryMockDevData() {
		return new LicenseRepositoryMockDev();
	}

	@Bean
	public EncryptionKeyMockData getEncryptionKeyMockData() {
		return new EncryptionKeyMockData();
	}

	@Bean
	public SmartAgentManager getSmartAgentManager() {
		return new SmartAgentManagerImplMock();
	}

	@Bean
	public SerialNumberRepository getSerialNumberRepository() {
		// A single mock under the default bean name. This profile has no platform split, so tests
		// need no platform profile.
		return new SerialNumberMockData();
	}

	@Bean
	public TrendingReportRepository getTrendingReportRepository() {
		return new TrendingReportRepositoryMockData();
	}
	@Bean
	public DiskUsageRepository getDiskUsageRepository() {
		return new DiskUsageRepositoryMockData();
	}

    @Bean
    public ExternalIntrusionRepositoryAPI externalIntrusionRepositoryAPI(){
        return new ExternalIntrusionRepositoryAPIMockImpl();
    }

    @Bean
	public CommandRepository getCommandRepository() {
		return new CommandRepositoryMockData();
	}
	@Bean
	public URLFilteringManager getURLFilteringManager() {
		return new URLFilteringManagerMock();
	}

	@Bean
	public CloudManagementManagerUtils getCloudManagementManagerUtils() {
		return new CloudManagementManagerMockUtils();
	}

	@Bean
	public SnortRepository snortRepository() {
		return new SnortRepositoryMock();
	}

	@Bean
	public CommandAutoCompleteRepository getCommandAutoCompleteRepository(){
		return new CommandAutoCompleteRepositoryMockData();
	}
	
	@Bean(name = "systemHealthPopulator")
    public SystemHealthPopulator getSystemHealthPopulator() {
        return new SystemHealthPopulatorMock();
    }

	@Bean
	@Primary
    public AuditService auditService(){
        return new AuditServiceImpl();
    }

    @Bean
	public DataSourceService getDataSourceService() { return new AuditDataSourceServiceMock(); }

    @Bean
	public HAMessagingClientRepository getHAMessagingClientRepository() {
    	// Registered without init or destroy methods, so no messaging client is started during
    	// tests.
    	return new HAMessagingClientRepository();
	}

	@Bean
	public HAMessagingServerRepository getHAMessagingServerRepository() {
		// Likewise, the messaging server is created but never started.
		return new HAMessagingServerRepository();
	}

	@Bean
	public SmartLicensingSyncDaemon smartLicensingSyncDaemon() {
		// Mock sync daemon stands in for the licensing sync daemon.
		return new SmartLicensingSyncDaemonTestMock();
	}

	@Bean(name = "SSLCipherUtils", initMethod = "initialize")
	public SSLCipherUtils getSSLCipherUtils() {
		// initMethod still names initialize, so SSLCipherUtilsMock must provide that method or
		// context startup fails. The bean name matches the production one, so name-based lookups
		// still resolve.
		return new SSLCipherUtilsMock();
	}

}
