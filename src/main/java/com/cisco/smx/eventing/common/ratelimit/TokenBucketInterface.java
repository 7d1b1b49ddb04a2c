package com.cisco.smx.eventing.common.ratelimit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <b>Synopsis:</b>
 * <p>Rate limiting & control mechanism
 * <p><b>Description:</b>
 * <p>e.g. bucketDepth reflects the number of maximum tokens
 * 
 */
public abstract class TokenBucketInterface
{
	/** logger */
	public static Class<TokenBucketInterface> _class = TokenBucketInterface.class;
	private static Logger logger = LoggerFactory.getLogger(TokenBucketInterface.class);
	protected long _bucketDepth = 300000;
	
	/** define TokenBucket default depth, can be overwritten with environment variable 
	 * 	"TOKEN_BUCKET_DEPTH"
	 */
	protected long DEFAULT_TOKEN_BUCKET_DEPTH = 500;
	/** represents the token accounting at runtime */
	protected volatile long _token = _bucketDepth;

	/**
	 * Constructor
	 */
	public TokenBucketInterface()
	{
		super();
	}

	/**
	 * gets a single token
	 */
	public abstract boolean getToken();

	public abstract boolean getTokens(int tokencount);

	public abstract int getTokensPartial(int tokencount);

	protected abstract void addTokens(int tokencount);

	public synchronized void setBucketDepth(long bucketDepth)
	{
		this._bucketDepth = bucketDepth;
		// Changing the depth also refills the bucket to the new depth, discarding the current
		// balance.
		this._token=_bucketDepth;
	}
	public void debug()
	{
		
		logger.debug(_class.getName(), "Number of tokens: " + _token + " Bucket Depth: " + _bucketDepth);
	}
	
	public void setBucketDepth()
	{
		// TOKEN_BUCKET_DEPTH must parse as a long or NumberFormatException is thrown; if it is
		// unset the depth is 500, not the 300000 initial value.
		this._bucketDepth = System.getenv("TOKEN_BUCKET_DEPTH") != null 
				? Long.parseLong(System.getenv("TOKEN_BUCKET_DEPTH"))	
					: DEFAULT_TOKEN_BUCKET_DEPTH ;
				
		this._token=_bucketDepth;
	}
	
}
