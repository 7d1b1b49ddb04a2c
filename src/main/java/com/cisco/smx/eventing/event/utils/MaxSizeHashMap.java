package com.cisco.smx.eventing.event.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map object that limits the number of entries in the map. When the limit is crossed,
 * the eldest entry in the collection is evicted. 
 */
public class MaxSizeHashMap<K,V> extends LinkedHashMap<K,V> {

	private int maxSize;

	/**
	 * Creates a MaxSizeHashMap of the specified size.
	 * @param maxSize the maximum size of the hash table, must be > 1.
	 */
	public MaxSizeHashMap(int maxSize) {
		setMaxSize(maxSize);
	}

	public MaxSizeHashMap( int maxSize, int initCapacity) {
		super( initCapacity);
		setMaxSize(maxSize);
	}

	public MaxSizeHashMap( int maxSize, int initCapacity, float loadFactor) {
		super( initCapacity, loadFactor);
		setMaxSize(maxSize);
	}
	
	public MaxSizeHashMap( int maxSize, int initCapacity, float loadFactor, boolean accessOrder) {
		super( initCapacity, loadFactor, accessOrder);
		setMaxSize(maxSize);
	}

	/**
	 * Sets the max size of the map.
	 * @param maxSize the max size of the map, should be > 1
	 */
	public void setMaxSize(int maxSize) {
		// Sizes of 0 or 1 are rejected, so the map always holds at least two entries before
		// eviction starts.
		if( maxSize <=1) {
			throw new IllegalArgumentException( "Max size should be greater than 1");
		}
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
		// Called after each insert; removing the eldest once size exceeds maxSize keeps the map at
		// no more than maxSize entries. With accessOrder true, the eldest is the least recently
		// accessed.
		return size() > maxSize;
	}
	

}
