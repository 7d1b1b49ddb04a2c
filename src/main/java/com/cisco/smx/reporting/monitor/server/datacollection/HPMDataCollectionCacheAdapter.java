/*
 * Singleton adapter that lets the communication layer store a response by handing its text form to
 * the data collection cache of the HPM data cache manager.
 */
package com.cisco.smx.reporting.monitor.server.datacollection;

import com.cisco.smx.reporting.monitor.communication.CommunicationCacheInterface;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataCacheManager;

/**
 * Keeps device responses in the HPM data collection cache, under the key the processor gives
 * (poll key and command id), where the parsers read them.
 */
public class HPMDataCollectionCacheAdapter implements CommunicationCacheInterface {

    private static final HPMDataCollectionCacheAdapter instance = new HPMDataCollectionCacheAdapter();

    private HPMDataCollectionCacheAdapter() {
    }

    public static HPMDataCollectionCacheAdapter getInstance() {
        return instance;
    }

    @Override
    public void store(String key, Object value) {
        // String.valueOf turns a null value into the text "null" rather than failing, and the key
        // is passed on unchanged.
        HPMDataCacheManager.getInstance().getDataCollectionCache().writeCommandReponse(null, key, String.valueOf(value));
    }
}
