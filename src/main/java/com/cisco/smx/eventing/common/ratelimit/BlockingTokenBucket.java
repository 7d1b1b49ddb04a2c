package com.cisco.smx.eventing.common.ratelimit;

/**
 * 
 * <b>Synopsis:</b>
 * <p>Rate limiting & control mechanism
 * <p><b>Description:</b>
 * <p>e.g. bucketDepth reflects the number of maximum tokens
 * 
 */
public class BlockingTokenBucket extends TokenBucketInterface
{

	public BlockingTokenBucket()
	{
		super();
	}

	public BlockingTokenBucket(long bucketDepth)
	{
		// Sets the depth and fills the bucket to that depth, so the first callers are not kept
		// waiting.
		this.setBucketDepth(bucketDepth);
	}

	/***
	 * gets a single token, will block until token is available
	 */
	public synchronized boolean getToken()
	{
		while (true)
		{
			if (_token > 0)
			{
				this._token--;
				return true;
			}
			try
			{
				// Woken by addTokens or setBucketDepth through notifyAll; the loop checks again
				// because another waiter may have taken the tokens first.
				wait();
			} catch (InterruptedException ie)
			{
				// Interruption is reported as a false return and the interrupt flag is not
				// restored.
				return false;
			}
		}
	}

	/***
	 * gets multitple tokens, blocks until all the requested token count is granted
	 */
	public synchronized boolean getTokens(int tokencount)
	{
		while (true)
		{
			// Asking for more than the bucket depth can never be met, and the call waits until
			// interrupted.
			if (_token >= tokencount)
			{

				_token -= tokencount;
				return true;
			}
			try
			{
				wait();
			} catch (InterruptedException ie)
			{
				return false;
			}
		}
	}

	/***
	 * gets only the requested token if that much as available, otherwise
	 * returns all remaining tokens
	 */
	public synchronized int getTokensPartial(int tokencount)
	{
		while (true)
		{
			// Waits only while the bucket is empty; any positive balance returns at once, possibly
			// fewer tokens than asked.
			if (_token >= tokencount)
			{
				_token -= tokencount;
				return tokencount;
			} else if (_token > 0)
			{
				int retval = (int) _token;
				_token = 0;
				return retval;
			}
			try
			{
				wait();
			} catch (InterruptedException ie)
			{
				return 0;
			}
		}
	}

	protected synchronized void addTokens(int tokencount)
	{
		// Caps the balance at the depth. With depth 100, balance 90 and 20 added, the result is
		// 100, not 110.
		if (_token + tokencount > _bucketDepth)
			_token = _bucketDepth;
		else
			_token += tokencount;
		// Wakes every waiter, since each may need a different token count.
		notifyAll();
	}

	public synchronized void setBucketDepth(long bucketDepth)
	{
		super.setBucketDepth(bucketDepth);
		// setBucketDepth refills the bucket, so blocked waiters are woken to retry.
		notifyAll();
	}
	
	public synchronized void setBucketDepth()
	{
		super.setBucketDepth();
		notifyAll();
	}
}
