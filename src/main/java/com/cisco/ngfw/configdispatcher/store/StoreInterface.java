/*
 * Contract for reading a typed object from a named file and saving one back.
 */
package com.cisco.ngfw.configdispatcher.store;

public interface StoreInterface {
	public abstract <T> T load(String fileName, Class<T> clazz);

	public abstract <T> boolean save(String fileName, T data);
}
