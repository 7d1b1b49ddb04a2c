/*
 * Spring configuration for the backend application context. It scans the code base, turns on
 * proxy-based transactions and AspectJ auto-proxying, and loads property files in two ways: fixed
 * classpath files through annotations, and META-INF files matched per active profile through a
 * static placeholder configurer. It builds a Hibernate Validator factory that uses the injected
 * constraint validator factory, registers a JMX logger MBean, and sets up a one-thread scheduler
 * for the cache service. Profiles pick the Retrofit wiring: dev and test add a preset-response
 * interceptor to every built client, while production and cloudmgr build clients without it.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.RuntimeLoggerServer;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityServiceImpl;
import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.backend.services.ContainerEntityServiceImpl;
import com.cisco.ngfw.onbox.backend.services.factories.NGFWConstraintValidatorFactory;
import com.cisco.ngfw.onbox.retrofit.PresetResponseInterceptor;
import com.cisco.ngfw.onbox.retrofit.RetrofitBuilderConfigurer;
import com.cisco.ngfw.onbox.retrofit.RetrofitProvider;
import com.cisco.ngfw.onbox.utils.security.DefaultEncryptionTool;
import com.cisco.ngfw.onbox.utils.security.EncryptionTool;
import com.cisco.ngfw.utils.RetrofitUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.HibernateValidatorConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.context.annotation.Scope;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Anything under the bootstrap and rest packages is skipped by the scan even though it sits inside
 * the scanned root. Transaction advice is applied through proxies at order 20, so its nesting with
 * other ordered advice depends on that value.
 */
@Configuration
@ComponentScan(value = "com.cisco.ngfw.onbox",
               excludeFilters = {@ComponentScan.Filter(type = FilterType.REGEX,
                                                       pattern = {"com.cisco.ngfw.onbox.bootstrap.*",
                                                                  "com.cisco.ngfw.onbox.rest.*"
                                                                  })})
@EnableTransactionManagement(mode = AdviceMode.PROXY, order = 20)
@EnableAspectJAutoProxy
@PropertySources({
    // A missing file is skipped instead of failing startup. When application.profile is unset the
    // dev file is tried, and when platform.tier is unset the hi file is tried. For a key present
    // in several of these files, the last source processed wins.
    @PropertySource(value = "classpath:/com/cisco/ngfw/onbox/application-${application.profile:dev}.properties",
                    ignoreResourceNotFound = true),
    @PropertySource(value = "classpath:/com/cisco/ngfw/onbox/application.properties", ignoreResourceNotFound = true),
    @PropertySource(value = "classpath:/com/cisco/ngfw/onbox/platform-${platform.tier:hi}.properties",
                    ignoreResourceNotFound = true)
                 })
public class FrameworkConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(FrameworkConfiguration.class);

    // Returns the registered ObjectInstance, or null when there is no platform server or
    // registration fails, so nothing should depend on this bean's value.
    @Bean
    @Scope(value = "singleton")
    public Object registerDynamicLoggerMBean() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectInstance bean = null;
        if (null != mbs) {
            RuntimeLoggerServer runtimeLoggerServer = new RuntimeLoggerServer();
            try {
                // Registering the same object name twice in one JVM, for example from a second
                // context, throws InstanceAlreadyExistsException. The error is only logged and
                // startup continues.
                bean = mbs.registerMBean(runtimeLoggerServer, runtimeLoggerServer.getObjectName());
            } catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
                logger.error("Failed to register the runtime logger MBean", e);
            }
        }
        return bean;
    }

    // Because the configuration class is proxied, this call returns the shared validatorFactory
    // bean rather than building a second factory.
    @Bean
    public Validator validator(NGFWConstraintValidatorFactory factory) {
        return validatorFactory(factory).getValidator();
    }

    // Never returns null. An IO failure or a pattern with no matches gives an empty array, and
    // each of these cases is logged. Every match found is also logged by file name.
    private static Resource[] findResources(PathMatchingResourcePatternResolver resolver, String classPath) {
        Resource[] resources = new Resource[0];
        try {
           resources = resolver.getResources(classPath);
           if( resources.length == 0 )
           {
               logger.warn("No resources found matching the pattern " + classPath);
           }
           Stream.of( resources ).forEach( resource -> logger.info("found resource " + resource.getFilename()));
       }
       catch( IOException e)
       {
           logger.warn("Failed to find the property sources having pattern " + classPath + ". No properties from these sources would be loaded into the context.");
       }
        return resources;
    }

    // Static so the placeholder configurer can be created before this configuration instance and
    // its other beans, which it must process. Profile-specific files are listed first and the
    // generic files last.
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public static PropertySourcesPlaceholderConfigurer getPropertyConfig(@Autowired ApplicationContext context) {
       PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
       PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver();
       List<Resource> resourceList = new ArrayList<>();
       Stream.of(context.getEnvironment().getActiveProfiles()).forEach(
               activeProfile -> {
                   Stream.of(activeProfile.split(",")).map(String::trim).forEach(profile -> {
                       logger.info("Searching for property sources using the active profile: " + profile);
                       Resource[] profileResources = findResources(patternResolver, String.format("classpath*:META-INF/*-application-%s.properties", profile));
                       Optional.of(profileResources).filter(resources -> resources.length > 0).ifPresent(resources -> resourceList.addAll(Arrays.asList(resources)));
                   });
               }
          );
       Resource[] profileResources = findResources(patternResolver, "classpath*:META-INF/*-application.properties");
       Optional.of(profileResources).filter(resources -> resources.length > 0).ifPresent(resources -> resourceList.addAll(Arrays.asList(resources)));

       // If nothing matched, the configurer receives an empty location list.
       configurer.setLocations(resourceList.toArray(new Resource[0]));
       return configurer;
    }

    @Bean
    public ValidatorFactory validatorFactory(NGFWConstraintValidatorFactory factory) {
        return Validation.byProvider(HibernateValidator.class)
                .configure()
                .constraintValidatorFactory(factory)
                .buildValidatorFactory();
    }

    @Bean
    public ConfigurationEntityService getConfigEntityService() {
        return new ConfigurationEntityServiceImpl();
    }

    @Bean
    public ContainerEntityService getContainerEntityService() {
        return new ContainerEntityServiceImpl();
    }

    /*
     * Create a single thread scheduled ThreadPoolTaskScheduler pool to be used by the cache service
     */
     @Bean(name="NGFWCacheScheduledExecutorSingleThread", destroyMethod="destroy")
     public ThreadPoolTaskScheduler ngfwCacheScheduledExecutorServiceSingleThread()  {
         // With one thread, cache tasks run one at a time in scheduling order.
         final int THREAD_POOL_SIZE = 1;
         final int TERMINATION_TIME = 5;
         final int MAX_POOL_SIZE = 1;
         final long KEEP_ALIVE = 5L;

         ThreadPoolTaskScheduler threadPoolsTaskScheduler = new ThreadPoolTaskScheduler();
         threadPoolsTaskScheduler.setThreadNamePrefix("cache-service-%d");
         // static single thread
         threadPoolsTaskScheduler.setPoolSize(THREAD_POOL_SIZE);
         // initialize() creates the underlying executor. It must come before
         // getScheduledThreadPoolExecutor(), which fails on a scheduler that has not been
         // initialized.
         threadPoolsTaskScheduler.initialize();

         // do not wait for pending cache tasks on shutdown, terminate within 5 seconds
         threadPoolsTaskScheduler.setWaitForTasksToCompleteOnShutdown(false);
         // Both shutdown settings are read only when the scheduler is shut down by the destroy
         // method, so setting them after initialize() still takes effect. Queued tasks are
         // dropped, and shutdown waits at most 5 seconds for running ones.
         threadPoolsTaskScheduler.setAwaitTerminationSeconds(TERMINATION_TIME);

         // set executor within TPTS for thread termination to work
         ScheduledThreadPoolExecutor executor = threadPoolsTaskScheduler.getScheduledThreadPoolExecutor();
         // These settings on the executor repeat the single-thread sizing directly on the executor
         // the scheduler wraps.
         executor.setCorePoolSize(THREAD_POOL_SIZE);
         executor.setMaximumPoolSize(MAX_POOL_SIZE);
         executor.setKeepAliveTime(KEEP_ALIVE,TimeUnit.SECONDS);
         
         return threadPoolsTaskScheduler;
     }

    @Bean
    @Profile({"dev", "test"})
    public EncryptionTool defaultEncryptionTool() {
        // Only dev and test get this EncryptionTool from this class.
        return new DefaultEncryptionTool();
    }

    @Bean
    @Profile({"production", "cloudmgr"})
    public RetrofitBuilderConfigurer defaultRetrofitBuilderConfigurer(){
        // The configurer is the builder's own build method, so clients are built with no
        // interceptor added.
        return RetrofitUtils.Builder::build;
    }

    @Bean
    @Profile({"dev", "test"})
    public PresetResponseInterceptor getPresetResponseInterceptor() {
        try {
            return new PresetResponseInterceptor();
        }
        catch (IOException e) {
            // The constructor can throw IOException. Wrapping it makes bean creation fail, which
            // stops the dev or test context from starting.
            throw new RuntimeException(e);
        }
    }

    @Bean
    @Profile({"dev", "test"})
    public RetrofitBuilderConfigurer localRetrofitBuilderConfigurer() {
        // The proxied call returns the single interceptor bean, so every client built through this
        // configurer shares one interceptor.
        return builder ->
                builder.addInterceptor(getPresetResponseInterceptor())
                        .build();
    }

    @Bean
    @Profile({"dev", "test"})
    public RetrofitProvider localRetrofitProvider() {
        // Exactly one RetrofitProvider exists in dev, test, production or cloudmgr. Under any
        // other profile this class defines none.
        return new RetrofitProvider(localRetrofitBuilderConfigurer());
    }

    @Bean
    @Profile({"production", "cloudmgr"})
    public RetrofitProvider defaultRetrofitProvider() {
        return new RetrofitProvider(defaultRetrofitBuilderConfigurer());
    }
}
