package com.cisco.smx.eventing.common.ratelimit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * This classes fills its TokenBucket with tokens. A thread is created to fill the bucket at
 * the constructor rate. TokenFiller periodically add tokens. TokenFiller thread will
 * end on the next loop after stopRunning is called
 * 
 *
 */
public class TokenFiller extends Thread
{
	/** number of slices tokens should be equally distributed in
	 * e.g. 2 => every half second 1/2 rate
	 * 		4 => every 250 milliseconds 1/4 rate
	 * 		10 => every 100 milliseconds 1-10th rate
	 * 		20 => every 50 milliseconds 1-20th rate
	 * 		25 => every 40 milliseconds 1-25th rate
	 * 		50 => every 20 milliseconds 1-50th rate
	 * 		100 => every 10 milliseconds 1-100th rate
	 */
	private int _rate = 0;
	private int  _amountTokensPerTimeslice;
	private int DEFAULT_TOKEN_FILLER_RATE = 500;
	
	private int _divisor=1;
	
	/** run time boolean */
	private boolean 		_isRunning = true;
	private boolean  		_reducedEventRate = false;
	/** token bucket */
	private TokenBucketInterface  _tokenBucket = null;
	
	/** logging */
    public static Class<TokenFiller> _class = TokenFiller.class;
    private static Logger logger = LoggerFactory.getLogger(TokenFiller.class);
    
    /** plumb in spring way of overriding via app properties */
    @Value("${eventing.reduce.deploy.ratebyfactor:10}")
    public int REDUCING_FACTOR;
    
    public TokenFiller(String name, TokenBucketInterface tb)
	{
		setName(name);
		_tokenBucket=tb;
		// TOKEN_FILLER_RATE must be an integer or this throws; if it is unset the rate is 500
		// tokens per second.
		_rate = System.getenv("TOKEN_FILLER_RATE") != null 
				? Integer.parseInt(System.getenv("TOKEN_FILLER_RATE"))	
					: DEFAULT_TOKEN_FILLER_RATE ;
	}
	public TokenFiller(String name, int rate, TokenBucketInterface tb)
	{
		setName(name);
		_rate=rate;
		_tokenBucket=tb;
	}
	
	/**
	 * timeSlices is the divisor applied in run; it must be nonzero, because run divides by it.
	 */
	public TokenFiller(String name, int rate, int timeSlices, TokenBucketInterface tb)
	{
		setName(name);
		_divisor=timeSlices;
		_rate=rate;
		_tokenBucket=tb;
	}


	/**
	 * @return the _amountTokensPerTimeslice
	 */
	public int getAmountTokensPerTimeslice()
	{
		return _amountTokensPerTimeslice;
	}


	/**
	 * @param _amountTokensPerTimeslice the _amountTokensPerTimeslice to set
	 */
	public synchronized void setAmountTokensPerTimeslice(int _amountTokensPerTimeslice)
	{
		this._amountTokensPerTimeslice = _amountTokensPerTimeslice;
	}

	/**
	 * @return the _reducedEventRate
	 */
	public boolean isReducedEventRate()
	{
		return _reducedEventRate;
	}

	/**
	 * @param _reducedEventRate the _reducedEventRate to set
	 */
	public synchronized void setReducedEventRate(boolean _reducedEventRate)
	{
		this._reducedEventRate = _reducedEventRate;
	}


	@Override
	public void run()
	{
		// Integer division; with 3 slices each slice is 333 ms, so the real rate runs slightly
		// fast.
		int timeSliceDuration=1000/_divisor;
		
		// The remainder is dropped: rate 500 with 3 slices gives 166 per slice, or 498 per second;
		// a rate below the divisor gives 0 tokens.
		_amountTokensPerTimeslice=(_rate)/_divisor;
	
		long startTime = System.currentTimeMillis();
		long currentIntervalTime=0;
		currentIntervalTime = System.currentTimeMillis();
		
		 long timeSliceCount =0;
	      long nextIntervalTime = 0;
	      
	        while (_isRunning) {
	            //calculate when the next interval is
	        	timeSliceCount++;
	            // Each deadline builds on the previous deadline rather than on the current clock,
	            // so time spent in addTokens does not accumulate as drift.
	            nextIntervalTime = currentIntervalTime + timeSliceDuration;

	            //Add tokens
	            _tokenBucket.addTokens(_amountTokensPerTimeslice);
	            //update timing of next interval
	            currentIntervalTime=nextIntervalTime ;

	            // If a slice overran, there is no sleep and the next fill comes at once to catch
	            // up.
	            if (System.currentTimeMillis() < nextIntervalTime) {
	                try {
						// The time is read again because some may have passed since the check, so it
						// is clamped to zero; an interrupt from stopRunning ends the sleep early.
						Thread.sleep(Math.max(0L, nextIntervalTime - System.currentTimeMillis()));
					} catch (InterruptedException e) {
						System.out.println("EROR calling sleep: "+e.getMessage());
					}
	            }
	        }
	    	long endTime = System.currentTimeMillis();
	        long elapsedTimeInMilliseconds=endTime-startTime;
	        long elapsedTimeInSeconds=elapsedTimeInMilliseconds/1000;
	        // Uses the last per-slice amount, so a value changed through
	        // setAmountTokensPerTimeslice during the run is applied to every slice.
	        long totalNumberTokensFilled=_amountTokensPerTimeslice * timeSliceCount;
	        // runs shorter than a second report the total filled
	        long rate = elapsedTimeInSeconds > 0 ? totalNumberTokensFilled / elapsedTimeInSeconds : totalNumberTokensFilled;
	        logger.info (this.getName()+ " Rate is: "+rate, _class);

	}
	
	/**
	 * stops thread 
	 */
	public void stopRunning()
	{
		// _isRunning is not volatile; the interrupt that follows wakes the sleeping loop so it
		// checks the flag sooner.
		_isRunning=false;		
		this.interrupt();
	}
	
}
