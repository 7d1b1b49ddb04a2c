package com.cisco.ngfw.onbox.backend.repositories.caches;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.DeploymentInfo;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * This handler manages all the deployed-data mem caches and notifies them on:
 * 1. Cache initialization
 * 
 * 2. Deployment completion
 * 
 * 3. Snort config db export
 */

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NgfwEventingCacheHandler  {
     @Autowired
     ApplicationContext applicationContext;

     @Autowired
     DeploymentRepository deploymentRepository;

     private static final Logger logger =
          LoggerFactory.getLogger(NgfwEventingCacheHandler.class);

     /**
      * This one parameter object is shared by every cache and every callback.
      */
     private RepositoryParam repositoryParam = new RepositoryParam<>().userName("")
             // Only need deployed data objects
             .numRefLevels(1);

     private Map<String, DeployedDataMemCacheBase> deployedDataMemCacheBaseMap;

     /**
      * Collects all cache beans and initializes each of them.
      *
      */
     @Transactional(propagation = Propagation.REQUIRED)
     public void initMemCache() {
          logger.info("Starting initMemCache");

          // All beans extending DeployedDataMemCacheBase are collected here; the other methods use
          // this map and throw if called before initMemCache.
          deployedDataMemCacheBaseMap = applicationContext.getBeansOfType(DeployedDataMemCacheBase.class);

          deployedDataMemCacheBaseMap.values().forEach(cacheBase -> {
               // Caches run in map order, and an exception from one stops those that follow.
               cacheBase.initMemCache(repositoryParam);
          });

          logger.info("initMemCache completed");
     }

    /**
     * Notifies all caches that a deployment has completed.
     * 
     * @param deploymentInfo
     * @param isSuccess
     */
    public void postDeploymentComplete(DeploymentInfo deploymentInfo, boolean isSuccess) {
          logger.info("Starting postDeployment cache update");

          deployedDataMemCacheBaseMap.values().forEach(cacheBase -> {
               cacheBase.postDeploymentComplete(deploymentInfo, isSuccess, repositoryParam);
          });

          logger.info("postDeployment cache update completed");
          //If cache refresh was successful mark the deployment info requiring cache refresh to false.
          if (isSuccess && null != deploymentInfo) {
              deploymentInfo.setRequiresCacheRefresh(Boolean.FALSE);
              deploymentRepository.updateDeploymentInfo(deploymentInfo);
          }
    }

    /**
     * Notifies all caches after data is exported into the snort config db.
     * Runs in a transaction so that a consistent snap-shot of data is used.
     * 
     * @param snortConfigSqliteFile
     */
    @Transactional
    public void postGenerateSnortConfigDb(String snortConfigSqliteFile) {
         logger.info("Started postGenerateSnortConfig");

         // Runs in one transaction so every cache reads the same data as the export.
         deployedDataMemCacheBaseMap.values().forEach(cacheBase -> {
               cacheBase.postDataExport(snortConfigSqliteFile, repositoryParam);
          });

          logger.info("Completed deployedDataMemCache");
    }
}
