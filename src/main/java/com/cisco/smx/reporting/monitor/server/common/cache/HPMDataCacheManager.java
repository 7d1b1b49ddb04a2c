package com.cisco.smx.reporting.monitor.server.common.cache;

import com.cisco.smx.reporting.monitor.server.common.HPMServerConfigProperties;
import com.cisco.smx.reporting.monitor.shared.data.HPMData;
import com.cisco.smx.reporting.monitor.shared.data.HPMValueObjectKeys;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom data cache implementation to maintain various caches like data collection layer cache, data processing layer cache
 * .etc.
 *
 */
public class HPMDataCacheManager {

    private static Logger logger = LoggerFactory.getLogger(HPMDataCacheManager.class);

    private static final String serverCacheLocation = "/var/tmp/hpm/temp";
    private static final String serverCacheXML = "hpm-ehcache.xml";

	/**
	 * The single instance is created when the class loads, so getInstance always returns this same
	 * object.
	 */
	private static HPMDataCacheManager hpmCacheMgr = new HPMDataCacheManager();

	/**
	 * caches
	 */
	private static HPMDataCollectionCache dataCollectionCache;

	private static HPMDataProcessingCache dataProcssingCache;

	private static HPMGuiValueObjectCache guiValueObjectCache;

	/**
	 * Stays null until createDataCaches builds it, so createDataCaches must run before getCache or
	 * shutDownCache.
	 */
	CacheManager cacheMgr = null;

	final static String clazz = HPMDataCacheManager.class.getName();

	/**
	 * Create instance of HPMDataCacheManager class
	 */
	private HPMDataCacheManager() {

	}

	/**
	 * Get the instance of data cache manager.
	 *
	 * @return Instance of data cache manager
	 */
	public static synchronized HPMDataCacheManager getInstance() {
		return hpmCacheMgr;
	}

	/**
	 * Get a cache by its name, creating it if the cache manager does not have it.
	 *
	 * @param cacheName
	 *            specifying the name of the cache to be retrieved.
	 * @return cache object
	 */
    private Cache getCache(String cacheName)
    {
        Ehcache cache = null;
        // A cache named in the configuration XML is reused as configured. Only a missing name gets
        // the built-in defaults.
        cache = cacheMgr.getEhcache(cacheName);
        if (cache == null)
        {
            cache = createEncache(cacheName);
            // Ehcache's addCache rejects a name that is already registered, so any entry under
            // this name is removed first.
            cacheMgr.removeCache(cacheName);
            cacheMgr.addCache(cache);
        }
        return (Cache) cache;
    }

    private Cache createEncache(String cacheName)
    {
        // Arguments in order: 1000 elements in memory, overflow to disk on, not eternal, 60 s time
        // to live, 30 s time to idle.
        Cache cache = new Cache(cacheName, 1000, true, false, 60, 30);
        return cache;
    }

    /**
     * Create the caches from the configuration XML found on the classpath at configXMLPath. If the system property
     * TEST_EHCACHE is set, its value is used as the configuration path instead.
     *
     * @param configXMLPath - Path to the config xml file.
     * @param serverCacheLocation - Path to the location where caches need to be saved. It must be a valid path
     */
    public void createDataCaches(String configXMLPath, String serverCacheLocation)
    {
        // Directory where EHCache keeps its disk store.
        System.setProperty("ehcache.disk.store.dir", serverCacheLocation);

        // When TEST_EHCACHE is set, it replaces the configuration path passed in. main relies on
        // this.
        String testXML = System.getProperty("TEST_EHCACHE");
        if (testXML != null) {
            configXMLPath = testXML;
        }
        InputStream stream = null;

        // create the server cache dir if it does not exist, otherwise empty it
        createOrCleanCacheFolder(new File(serverCacheLocation));
        // The disk store folder is created or emptied before the CacheManager is built, so the
        // manager starts on an empty directory.
        try
        {
            // The path is resolved through the class loader, so it is relative to the classpath
            // root, not the working directory.
            stream = this.getClass().getClassLoader().getResourceAsStream(configXMLPath);
            cacheMgr = new CacheManager(stream);
        }
        catch (Exception e)
        {
            logger.error(clazz, "Failed to initialyze EH cache", e);
        }


        // These caches are fetched from cacheMgr, so this must come after the manager is created
        // above.
        dataCollectionCache = new HPMDataCollectionCache();
        dataCollectionCache.setCache(getCache(HPMDataCollectionCache.DATA_COLLECTION_CACHE));
        dataProcssingCache = new HPMDataProcessingCache();
        dataProcssingCache.setCache(getCache("dataProcessingCache"));
        guiValueObjectCache = new HPMGuiValueObjectCache();
        guiValueObjectCache.setCache(getCache(HPMGuiValueObjectCache.GUI_VALUE_OBJECT));

        // set the cache configuration.
        try {
            // Property values override the XML settings. If one property is missing or not a
            // number, parsing throws and the caches after it keep their XML settings. The
            // exception is logged below.
            setCacheConfiguration(dataCollectionCache.getCache().getCacheConfiguration(),
                    HPMServerConfigProperties.getConfigProperty("hpm.dataCollectionCache.maxElementsInMemory"),
                    HPMServerConfigProperties.getConfigProperty("hpm.dataCollectionCache.maxElementsOnDisk"),
                    HPMServerConfigProperties.getConfigProperty("hpm.dataCollectionCache.eternal"),
                    HPMServerConfigProperties.getConfigProperty("hpm.dataCollectionCache.overflowToDisk"),
                    HPMServerConfigProperties.getConfigProperty("hpm.dataCollectionCache.diskPersistent"));

            setCacheConfiguration(dataProcssingCache.getCache().getCacheConfiguration(),
                    HPMServerConfigProperties.getConfigProperty("hpm.dataProcessingCache.maxElementsInMemory"),
                    HPMServerConfigProperties.getConfigProperty("hpm.dataProcessingCache.maxElementsOnDisk"),
                    HPMServerConfigProperties.getConfigProperty("hpm.dataCollectionCache.eternal"),
                    HPMServerConfigProperties.getConfigProperty("hpm.dataProcessingCache.overflowToDisk"),
                    HPMServerConfigProperties.getConfigProperty("hpm.dataProcessingCache.diskPersistent"));


            setCacheConfiguration(guiValueObjectCache.getCache().getCacheConfiguration(),
                    HPMServerConfigProperties.getConfigProperty("hpm.guiValueObjectCache.maxElementsInMemory"),
                    HPMServerConfigProperties.getConfigProperty("hpm.guiValueObjectCache.maxElementsOnDisk"),
                    HPMServerConfigProperties.getConfigProperty("hpm.dataCollectionCache.eternal"),
                    HPMServerConfigProperties.getConfigProperty("hpm.guiValueObjectCache.overflowToDisk"),
                    HPMServerConfigProperties.getConfigProperty("hpm.guiValueObjectCache.diskPersistent"));
        }
        catch (Exception e)
        {
            logger.error(clazz, "Error while setting cahe properties. Properties from hpm-ehcache.xml will be used", e);
        } finally  {

            // The configuration stream is closed only after all cache setup is done.
            if (stream != null) {
                 try  {
                    stream.close();
                 } catch (IOException e) {
                     logger.error(clazz, "Error closing the stream", e);
                 }
            }

        }

        logger.debug(clazz, "Created caches", Arrays.toString(cacheMgr.getCacheNames()), null);
    }

    private void setCacheConfiguration (CacheConfiguration cacheConfiguration,
            String maxEleInMemory, String maxEleInDisk, String eternal, String overFlowToDisk, String diskPersistent) {

        // parseInt throws on null or non-numeric text. parseBoolean returns false for null or for
        // anything other than "true" in any case.
        cacheConfiguration.setMaxElementsInMemory(Integer.parseInt(maxEleInMemory));
        cacheConfiguration.setMaxElementsOnDisk(Integer.parseInt(maxEleInDisk));
        cacheConfiguration.setEternal(Boolean.parseBoolean(eternal));
        cacheConfiguration.setOverflowToDisk(Boolean.parseBoolean(overFlowToDisk));
        cacheConfiguration.setDiskPersistent(Boolean.parseBoolean(diskPersistent));

    }

	/**
	 * Creates server caches using a custom server cache location.
	 *
	 * @param serverCacheLocation
	 *            is the disk path on which the server cache will be saved to.
	 */
	public void createDataCaches(String serverCacheLocation)
	{
		// Uses the default configuration file name with the caller's disk location.
		createDataCaches(serverCacheXML, serverCacheLocation);
	}

	/**
	 *
	 * Creates server caches using a default server cache location
	 */
	public void createDataCaches()
	{
		// Uses the default configuration file and the default disk location.
		createDataCaches(serverCacheXML, serverCacheLocation);
	}

	/**
	 * Deletes the files in the cache folder if it exists, otherwise creates it.
	 *
	 * @param dir
	 *            the cache folder
	 */
	private void createOrCleanCacheFolder(File dir)
	{
	    // Only direct entries are deleted, and each delete result is ignored. A non-empty
	    // subdirectory is not removed, because File.delete fails on it.
	    if (dir.isDirectory()) {
	        logger.debug(clazz, serverCacheLocation + " , Directory exists");
	        File[] elements = dir.listFiles();
	        for (File file:elements){
	            file.delete();
	        }

	    }
	    else {
          logger.debug(clazz, serverCacheLocation + " , Directory does not exist, creating now");
          // mkdirs also creates any missing parent folders. It returns false if the folder could
          // not be created.
          boolean created = dir.mkdirs();
          logger.debug(clazz, "Directory creation: " + created);
	    }
	}


	/**
	 * Writes some test entries to the caches and shuts the cache manager down.
	 *
	 * @param args
	 *            not used
	 */
	public static void main(String[] args) {

	    // Must be set before createDataCaches, which reads TEST_EHCACHE.
	    System.setProperty("TEST_EHCACHE", "./src/main/MDC/hpm/config/hpm-ehcache.xml");

		HPMDataCacheManager mgr = getInstance();
		mgr.createDataCaches("C:\\temp");

		mgr.getDataCollectionCache().writeCommandReponse("ABC", "1", "Test1");
		mgr.getDataCollectionCache().writeCommandReponse("ABC", "2", "Tes2t");
		// Same key "ABC_2" as the line before, so "Test2" replaces "Tes2t".
		mgr.getDataCollectionCache().writeCommandReponse("ABC", "2", "Test2");
		mgr.getDataCollectionCache().writeCommandReponse("ABC", "3", "Test3");

		mgr.getDataProcessingCache().cacheAttribute("Mytest", "TEST", "HELLO");

		mgr.getGuiValueObjectCache().cacheValueObject(new HPMData(123456L,123456L, HPMValueObjectKeys.getKeyEnum("IPS_HEALTH")));
        mgr.getGuiValueObjectCache().cacheValueObject(new HPMData(123456L,123456L, HPMValueObjectKeys.TEST_IPS_TRAFFIC));
        mgr.getGuiValueObjectCache().cacheValueObject(new HPMData(123456L,123456L, HPMValueObjectKeys.TEST_ASA_HEALTH));

        mgr.shutDownCache();
	}

    /**
     * @param dataCollectionCache
     *            the dataCollectionCache to set
     */
    public void setDataCollectionCache(HPMDataCollectionCache dataCollectionCache)
    {
        // The field is static, so this replaces the cache seen through every caller of
        // getInstance.
        HPMDataCacheManager.dataCollectionCache = dataCollectionCache;
    }

    /**
     * @return the dataCollectionCache
     */
    public HPMDataCollectionCache getDataCollectionCache()
    {
        return dataCollectionCache;
    }

    /**
     * @param dataProcssingCache
     *            the dataProcssingCache to set
     */
    public void setDataProcssingCache(HPMDataProcessingCache dataProcssingCache)
    {
        HPMDataCacheManager.dataProcssingCache = dataProcssingCache;
    }

    /**
     * @return the dataProcssingCache
     */
    public HPMDataProcessingCache getDataProcessingCache()
    {
        return dataProcssingCache;
    }

    /**
     * @param guiValueObjectCache
     *            the guiValueObjectCache to set
     */
    public void setGuiValueObjectCache(HPMGuiValueObjectCache guiValueObjectCache)
    {
        HPMDataCacheManager.guiValueObjectCache = guiValueObjectCache;
    }

    /**
     * @return the guiValueObjectCache
     */
    public HPMGuiValueObjectCache getGuiValueObjectCache()
    {
        return guiValueObjectCache;
    }

    public void shutDownCache (){
        logger.info(clazz, "Cache manager shutting down.......");
        // Entries of all caches are cleared before the manager is shut down.
        cacheMgr.removalAll();
        cacheMgr.shutdown();
        logger.info(clazz, "Cache manager successfully shut down");

    }

}
