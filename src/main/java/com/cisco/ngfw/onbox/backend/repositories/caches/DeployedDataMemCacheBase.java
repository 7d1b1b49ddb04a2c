package com.cisco.ngfw.onbox.backend.repositories.caches;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DbCacheEntityBase;
import com.cisco.ngfw.onbox.models.DeploymentInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class provides interface for the caches that needs to be updated/deleted from
 * memory or db based on deployed data.
 * 
 *
 */
public abstract class DeployedDataMemCacheBase {
     private static final Logger logger =
          LoggerFactory.getLogger(DeployedDataMemCacheBase.class);

     @Autowired
     protected ManagementEntityRepository managementEntityRepository;

     /**
      * Gets the milliseconds corresponding to the number of days provided
      * 
      * @param numDays
      * @return numberOfMilliSeconds
      */
     protected long getMilliSecondsFromDays(long numDays) {
          // For example, 2 days gives 2 * 60000 * 60 * 24 = 172800000 ms.
          return (numDays * DateUtils.MILLIS_PER_MINUTE * 60 * 24);
     }

     /**
      * Removes and returns the most recent db cache entry from the list. Useful
      * for deployed db-cache objects where deployed timestamp is used to get
      * the recent deployment cache.
      * 
      * @param dbCaches
      * @return dbCache
      */
     protected <T extends DbCacheEntityBase> T removeYougestDbCache(List<T> dbCaches) {
          // Null or empty input returns null; otherwise the chosen entry is removed from the
          // caller's list, which must be mutable.
          if (dbCaches != null && !dbCaches.isEmpty()) {
               if (dbCaches.size() == 1) {
                    return dbCaches.remove(0);
               } else {
                    // Find the index of cache with the youngest timestamp
                    int idx = -1;
                    long timestampIdx = -1;
                    for (int i = 0; i < dbCaches.size(); i++) {
                         if (idx == -1) {
                              idx = i;
                              timestampIdx = dbCaches.get(i).getTimestamp();
                         } else {
                              T cacheI = dbCaches.get(i);
                              // Strict greater-than keeps the first entry among equal timestamps.
                              if (cacheI.getTimestamp() > timestampIdx) {
                                   idx = i;
                                   timestampIdx = cacheI.getTimestamp();
                              }
                         }
                    }

                    // return the object at the identified index
                    return dbCaches.remove(idx);
               }
          } else {
               return null;
          }
     }

     /**
      * Returns the name associated with a ConfigEntity object. Note, hardcoded "getName" is used as it has to
      * be used for all implementing entities.
      *
      * @param configEntity
      * @return name, or null if it cannot be read
      */
     protected <T extends ConfigEntity> String getNameOfObject(T configEntity) {
          // Hack to get name of objects that is used for id
          String name = null;
          try {
               // getMethod finds only public methods, so a class without a public getName ends in
               // the catch and returns null.
               Method method = configEntity.getClass().getMethod("getName");
               method.setAccessible(true);

               name = (String) method.invoke(configEntity);
          } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                  | InvocationTargetException e) {
               logger.error("Failed to get name value from object of type " + configEntity.getClass().getName(), e);
               name = null;
          }

          return name;
     }

     /**
      * Read and purge caches
      * 
      * @param modelClass
      * @param deployingCaches
      * @param deployedCaches
      * @param historicCaches
      * @param deletedHistoricCaches
      * @param cutOffTime
      * @param repositoryParam
      */
     protected <T extends DbCacheEntityBase> void readAndPurgeDbCaches(
           Class<T> modelClass, List<T> deployingCaches, List<T> deployedCaches,
           List<T> historicCaches, List<T> deletedHistoricCaches, long cutOffTime,
           RepositoryParam<?> repositoryParam) {
          // A null list is replaced by a local one, so results for that category never reach the
          // caller; pass non-null lists to receive them.
          if (deployingCaches == null) {
               deployingCaches = new ArrayList<>(1);
          }
          if (deployedCaches == null) {
               deployedCaches = new ArrayList<>(1);
          }
          if (historicCaches == null) {
               historicCaches = new ArrayList<>();
          }
          if (deletedHistoricCaches == null) {
               deletedHistoricCaches = new ArrayList<>();
          }	   

          // Read and categorize caches
          EntityList<T> eList = managementEntityRepository
                .getAll(modelClass, null, null, null, repositoryParam);
          if (eList != null) {
               // Load the state of db caches into memory
               for (T cache : eList.getEntities()) {
                    if (cache != null) {
                         // DEPLOYING and DEPLOYED entries are kept regardless of age; only other
                         // states are checked against cutOffTime.
                         if (cache.getState() == DbCacheEntityBase.DbCacheState.DEPLOYING) {
                              deployingCaches.add(cache);
                         } else if (cache.getState() == DbCacheEntityBase.DbCacheState.DEPLOYED) {
                              deployedCaches.add(cache);
                         } else if (cache.getTimestamp() < cutOffTime) {
                              deletedHistoricCaches.add(cache);
                         } else {
                              historicCaches.add(cache);
                         }
                    }
               }
          }
          logger.info(
               "Number of deploying-dbCaches: {}, number of deployed-dbCaches: {}",
               deployingCaches.size(), deployedCaches.size());
          logger.info(
               "Number of historic-dbCaches: {}, number of expired-historic-dbCaches: {}",
               historicCaches.size(), deletedHistoricCaches.size());

          // Purge historic DbCaches older than cutOffTime
          for (T dbCacheDel : deletedHistoricCaches) {
               logger.info("Deleting expired historic {}, uuid={}",
                     modelClass.getSimpleName(), dbCacheDel.getUuid());
               managementEntityRepository.delete(modelClass, dbCacheDel.getUuid(),
                     repositoryParam);
          }
     }

     /**
      * Initializes the mem cache when the cache implementation is loaded
      * 
      */
     public abstract void initMemCache(RepositoryParam<?> repositoryParam);

     /**
      * Action to be performed post deployment completion
      */
     public abstract void postDeploymentComplete(DeploymentInfo deploymentInfo, boolean isSuccess,
           RepositoryParam<?> repositoryParam);
     
     /**
      * Action to be performed after data copy tasks to snort config
      */
     public abstract void postDataExport(String sqliteFilePath, RepositoryParam<?> repositoryParam);
}
