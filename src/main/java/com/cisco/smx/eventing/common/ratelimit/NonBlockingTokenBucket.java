package com.cisco.smx.eventing.common.ratelimit;

/**
 * 
 * <b>Synopsis:</b>
 * <p>Rate limiting & control mechanism
 * <p><b>Description:</b>
 * <p>e.g. bucketDepth reflects the number of maximum tokens
 * 
 */
public class NonBlockingTokenBucket  extends TokenBucketInterface
{

	public NonBlockingTokenBucket()
	{
		super();
	}

	public NonBlockingTokenBucket(long bucketDepth)
	{
		this.setBucketDepth(bucketDepth);
	}
	/***
	 * gets a single token, returns false if none is available
	 */
	public boolean getToken()
	{
		// Reading without the lock is a fast path only; the decision is made again under the lock.
		if (_token == 0) //check without synchronized code to offer fast return
			return false;
		synchronized(this)
		{
			if (_token > 0)
			{
				this._token--;
				return true;
			}
		}
		return false;
		
	}

	/***
	 * gets multitple tokens, returns false if the requested token count is not available
	 */
	public boolean getTokens(int tokencount)
	{
		// Only an empty bucket returns early; a positive but smaller balance still takes the lock
		// and is then refused.
		if (_token == 0) //fast return for non-synchronized block
			return false;
		synchronized(this)
		{
			if (_token >= tokencount)
			{

				_token -= tokencount;
				return true;
			}
		}
		return false;
	}

	/***
	 * gets only the requested token if that much as available, otherwise
	 * returns all remaining tokens
	 */
	public synchronized int getTokensPartial(int tokencount)
	{
			// Never blocks; an empty bucket returns 0.
			if (_token >= tokencount)
			{
				_token -= tokencount;
				return tokencount;
			} else
			{
				int retval=(int)_token;
				_token=0;
				return retval;
			}
	}

	protected synchronized void addTokens(int tokencount)
	{
		// Same cap at the depth as the blocking bucket, but no waiters need waking here.
		if (_token + tokencount > _bucketDepth)
			_token = _bucketDepth;
		else
			_token += tokencount;
	}

}
