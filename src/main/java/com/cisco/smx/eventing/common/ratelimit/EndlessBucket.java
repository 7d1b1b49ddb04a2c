package com.cisco.smx.eventing.common.ratelimit;

/**
 * 
 * <b>Synopsis:</b>
 * <p>Rate limiting & control mechanism
 * <p><b>Description:</b>
 * <p>Always returns true.  Supports endless size bucket.
 * 
 */
public class EndlessBucket  extends TokenBucketInterface
{

	public EndlessBucket()
	{
		super();
	}


	/***
	 * always grants a single token
	 */
	public boolean getToken()
	{
			return true;
	}

	/***
	 * always grants the requested token count
	 */
	public boolean getTokens(int tokencount)
	{
			return true;
	}

	/***
	 * always returns the requested token count
	 */
	public int getTokensPartial(int tokencount)
	{
			return tokencount;
	}

	/**
	 * Nothing to track, because every request is always granted.
	 */
	protected void addTokens(int tokencount)
	{

	}

}
