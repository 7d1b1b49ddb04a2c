/*
 * Checked exception signalling a cache load failure, with constructors for a message, a cause,
 * both, or neither.
 */
package com.cisco.smx.eventing.event.fields.cache;

public class LoadCacheException extends Exception
{

	private static final long serialVersionUID = 1L;
	
	public LoadCacheException()
	{
		super();
	}
	
	public LoadCacheException(String message)
	{
		super(message);
	}
	
	public LoadCacheException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public LoadCacheException(Throwable cause)
	{
		super(cause);
	}

}
