/*
 * Key-value store contract that a command processor hands out for caching device responses.
 */
package com.cisco.smx.reporting.monitor.communication;

/**
 * Where a command processor keeps device responses, by key.
 */
public interface CommunicationCacheInterface {

    void store(String key, Object value);
}
