package com.cisco.smx.reporting.monitor.server;

import com.cisco.smx.device.DeviceUtils;
import com.cisco.smx.eventing.engine.common.DeviceInventory;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataCacheManager;
import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager;
import com.cisco.smx.reporting.monitor.server.datacollection.HPMDataCollectionServer;

import java.util.List;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Starts the HPM engine: loads the inventory, creates the data caches and seeds the data
 * collection server with devices; shutdown closes the caches.
 */
public class HPMEngine implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(HPMEngine.class);
    private static final String clazz = HPMEngine.class.getName();

    /**
     * Lazily created by getInstance without synchronization, so two threads calling it first at
     * the same time could each build an engine.
     */
    private static HPMEngine instance;
    private HPMDataCacheManager cacheMgr;
    private ApplicationContext context;
    private HPMUTMode utMode;
    
    // Operation codes accepted by updateDataCollectionDevices
    public static final int DEVICE_ADD = 1;
    public static final int DEVICE_UPDATE = 2;
    public static final int DEVICE_DELETE = 3;

    
    private HPMEngine() {

    }

    /**
     * Returns null until getInstance has run once, so callers can test for a running engine
     * without creating one.
     */
    public static HPMEngine getInstanceIfExists() {
        return instance;
    }

    public static HPMEngine getInstance() {
        if (instance == null) {
            instance = new HPMEngine();
        }
        return instance;
    }

    @Override
    public void run() {
        
        // Load HPMInventoryManager and create data cache
        HpmInventoryManager.getInstance().load();
        // The cache manager is stored here, so shutdown must only be called after run has reached
        // this point or cacheMgr is still null.
        cacheMgr = HPMDataCacheManager.getInstance();
        cacheMgr.createDataCaches();
        
        HPMDataCollectionServer dataCollectionServer = HPMDataCollectionServer.getInstance();

        // Start by addding devices to data collection server's device queue
        if ((utMode != null) && utMode.getUnitTestMode().equalsIgnoreCase("true")) {
            // We are in unit test mode for HPM, don't read from cache, create dummy device and use this as the default
            logger.info(clazz, "HPM Engine is in unit test mode");
            Model.Device utDevice = utMode.getUtDevice().getDummyDevice();
            logger.info(clazz, "Adding dummy device: \n" + utMode.getUtDevice().toString());

            // Insert this device into device inventory for other components to use
            DeviceInventory.getInstance().insertDevice(utDevice);
            dataCollectionServer.addDevice(utDevice);
        }
        else {
            logger.debug(clazz, "HPM Engine is NOT in unit test mode");
            // Add devices from the device inventory
            List<Model.Device> asaDevList = DeviceInventory.getInstance().getAllASADevices();
            // A null list means no devices are queued at startup, and an empty list does the same.
            if (asaDevList != null) {
                logger.info(clazz, "+++++++ No. of ASA devices available in the system: " + asaDevList.size());
                for (Model.Device device : asaDevList) {
                    logger.info(clazz, "Adding '"+device.getNameAddress() +"' to data collection server");
                    dataCollectionServer.addDevice(device);
                }
            }
        }
    }
    
    /**
     * Applies one inventory change to the data collection server; a null device is ignored and an
     * unknown operation code is only logged.
     */
    public void updateDataCollectionDevices(Model.Device device, int operation) {
        
        if (device == null) {
            return;
        }

        HPMDataCollectionServer dataCollectionServer = HPMDataCollectionServer.getInstance();
        switch(operation) {
        case DEVICE_ADD:
            // HA active device objects are not added to the data collection server
            if (!DeviceUtils.isDeviceHAActive(device)) {
                logger.info(clazz, "Adding new device: "+ device.getNameAddress());
                dataCollectionServer.addDevice(device);
            } else {
                logger.info(clazz, "Not adding new device because it is Active Device object: "+ device.getNameAddress());
            }
            break;

        case DEVICE_UPDATE:
            logger.info(clazz, "Updating device: "+ device.getNameAddress());
            dataCollectionServer.modifyDevice(device);
            break;

        case DEVICE_DELETE:
            logger.info(clazz, "Deleting device: "+ device.getNameAddress());
            dataCollectionServer.deleteDevice(device);
            break;

        default:
            logger.info(clazz, "Invalid operation type specified: "+ operation);
            break;
        }
    }

    public void shutdown() {
        // Shutdown the memory caches
        logger.info(clazz, "HPM Engine shutting down");
        cacheMgr.shutDownCache();
    }

    public static void main(String[] args) {
        // Builds the engine directly rather than through getInstance, so this instance is not the
        // shared singleton; the test mode comes from the hpm.unittest.mode system property.
        HPMEngine engine = new HPMEngine();
        engine.setUTMode(new HPMUTMode());
        engine.run();

    }

    public void setUTMode(HPMUTMode utMode) {
        this.utMode = utMode;
    }

}
