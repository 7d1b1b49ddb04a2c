/*
 * Takes events from the inherited reader in a loop, drops any that fail an optional constraint
 * filter, passes each result to a Store and updates the component statistics. run resets the
 * counters, starts a daemon timer and builds the filter, then loops until the inherited stop flag
 * is set. After the loop it shuts the store down and cancels the timer. processEvent runs on the
 * reader thread. The CalculateEPS task runs on the timer thread every ten seconds, reads the same
 * statistics and writes events-per-second figures to the same store.
 */
package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.engine.component.EvEventReader;
import com.cisco.smx.eventing.engine.stats.EvComponentStatistics;
import com.cisco.smx.eventing.engine.stats.EvStatistics;
import com.cisco.smx.eventing.event.EvSeverity;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.fields.constraint.ConstraintHelper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreReader extends EvEventReader<Event>
{
	private Store mStore = null;
	private static Logger logger = LoggerFactory.getLogger(StoreReader.class);
	private String mCondition = null;
	
	private Timer mEpsTimer;
	private  Event mLastEvent = null;
	
	private long mRateEventID = 0;
	private long mRateTimestamp = 0;

	private  CalculateEPS mTimerTask = null;
	
	private AtomicLong mProgressIndicator = new AtomicLong();

	public StoreReader(String name, Store store, String condition)
	{
		super(name);
		mStore = store;
		mCondition = condition;
	}
	
	protected void processEvent()
	{
		try
		{
			Event currentEvent = getEvent();
			
			if(currentEvent != null) {
				
				logger.trace("Processing event: " + currentEvent);
				// Only a forward gap of more than one id is logged; equal or lower ids pass
				// silently. mLastEvent is set before filtering, so events the filter later drops
				// still take part in this check.
				if( null != mLastEvent && ((currentEvent.getId() - mLastEvent.getId()) > 1)){
					
					String mssg = "Detected out of seq event !!! CurrEvId=" + currentEvent.getId()
								+ " PrevEvId=" + mLastEvent.getId();							
								
					logger.error(mssg);
				}
				mLastEvent = currentEvent;
				if(getConstraints() != null && !getConstraints().match(currentEvent))
					currentEvent = null;
			}
			
			if(currentEvent != null){
				// The rate is sampled only at ids that are multiples of 100000, and the first such
				// id just records a baseline. Example: a baseline at id 100000 and id 200000
				// reached 9999 ms later give timeDelta 10000 and rate 100000*1000/10000 = 10000
				// per second. The +1 keeps the divisor above zero.
				if (currentEvent.getId() % 100000 == 0){
					if(mRateEventID != 0  &&  mRateTimestamp != 0 ){
						long eventDelta = currentEvent.getId() - mRateEventID;
						long timeDelta = (System.currentTimeMillis() - mRateTimestamp) + 1;
						long rate = (eventDelta * 1000)/timeDelta;
												
						mRateEventID = currentEvent.getId();
						mRateTimestamp =  System.currentTimeMillis();
						
						logger.info("Current store rate: " + rate + " Current event ID: " + currentEvent.getId());
					}else{
						mRateEventID = currentEvent.getId();
						mRateTimestamp = System.currentTimeMillis();
					}
				}
			}
			
			// This call is made even when currentEvent is null, which happens when no event was
			// returned or the filter rejected it.
			mStore.processQueryRecord(currentEvent);
			
			if(currentEvent != null) {
				if(currentEvent.getNormalizedSeverity() == EvSeverity.HIGH)
				{
					((EvComponentStatistics) getStatistics(EvComponentStatistics.class)).setEventHighPriority(EvStatistics.Op.ADD,1);
				}
				
				((EvComponentStatistics) getStatistics(EvComponentStatistics.class)).setEventCountOut(EvStatistics.Op.ADD,1);
			}
			
		}
		catch(InterruptedException e)
		{
			logger.error("Interrupt received in StoreReader: " + e.getMessage());
		}
		catch ( Exception ex){
			logger.error("Exception:" + ex.getMessage());
		}
	}
	

	@Override
    public boolean supportsProgressMonitoring() {
        return true;
    }
 
    @Override
    public long getProgressIndicator() {
        return mProgressIndicator.get();
    }
    
	@Override
	public void run()
	{
		logger.info("Starting Store Reader Thread");
		((EvComponentStatistics) getStatistics(EvComponentStatistics.class)).setEventHighPriority(EvStatistics.Op.SET,0);
		((EvComponentStatistics) getStatistics(EvComponentStatistics.class)).setEventCountIn(EvStatistics.Op.SET,0);
		((EvComponentStatistics) getStatistics(EvComponentStatistics.class)).setEventCountOut(EvStatistics.Op.SET,0);
		mEpsTimer = new  Timer(true);
		mTimerTask = new CalculateEPS();
		// The first run is after 100 ms, then one every 10000 ms; CalculateEPS divides its deltas
		// by this ten-second period.
		mEpsTimer.schedule(mTimerTask, 100, 10000);
		
		if(mCondition != null)
			setConstraints(ConstraintHelper.getFilter(mCondition,false));
		while(! stop)
		{
			// This counts loop iterations, not stored events, so it advances even when no event is
			// returned.
			mProgressIndicator.getAndIncrement();
			processEvent();
		}
		
		// The store is shut down only after the loop has exited.
		mStore.shutdown();
		
		mEpsTimer.cancel();
		mEpsTimer = null;
		
		logger.info("StoreReader stopped.");
	}
	
	public long getEps()
	{
		// Returns 0 until run has created the timer task.
		if(mTimerTask != null) return mTimerTask.getEps();
		else return 0;
	}
	
	public Store getStore()
	{
		return mStore;
	}
	
	class CalculateEPS extends TimerTask{
		long mLastTotalCount = 0;
		long mLastHighCount = 0 ;
		private int mEps;

		@Override
		public void run() {
			long totalCount = getEvCount();
			long highCount = ((EvComponentStatistics) getStatistics(EvComponentStatistics.class)).getEventHighPriority();
			// The counts are deltas over the ten-second period, so the formula reduces to
			// delta/10; 5000 new events since the last run give 500.
			mEps =  (int) (( 1000 * (totalCount  - mLastTotalCount)) / (10 * 1000));	
			int epsHigh =  (int) (( 1000 * (highCount  - mLastHighCount)) / (10 * 1000));
			setEvEps(mEps);
			mLastTotalCount = totalCount;
			mLastHighCount = highCount;
			
			try {
				if(StoreReader.this.mStore != null){
					StoreReader.this.mStore.writeEPS(System.currentTimeMillis(), mEps, epsHigh);
				}
			} catch (Exception e) {
				logger.error("Failed while writing eps.", e);
			}
		}
		
		public int getEps(){
			return mEps;
		}
		
	}
	
}
