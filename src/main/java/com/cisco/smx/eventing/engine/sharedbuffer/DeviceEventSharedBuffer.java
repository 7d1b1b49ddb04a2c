package com.cisco.smx.eventing.engine.sharedbuffer;

import com.cisco.smx.eventing.engine.EventIdGenerator;
import com.cisco.smx.eventing.engine.common.EvThrottleLevel;
import com.cisco.smx.eventing.engine.component.EvEventReader;
import com.cisco.smx.eventing.engine.stats.EvComponentStatistics;
import com.cisco.smx.eventing.event.Event;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceEventSharedBuffer extends SharedEvObjectBuffer {

    public static int INPUT_PORT = 0;

    public static int STORE_OUTPUT = 1;
    public static int RULE_OUTPUT = 2;
    public static int REPORT_OUTPUT = 3;
    public static int HPM_OUTPUT = 4;

    public static int NUM_FIXED_READER_PORTS = 4;

    public static String bufferName = "DeviceEventSharedBuffer";
    private static Logger logger = LoggerFactory.getLogger(DeviceEventSharedBuffer.class);

    Date logTime = new Date();
    boolean storeReads = false;

    // percentage of max number of blocks
    // which is aligned with the current depth of the buffer
    // numberOfBlocks.get() * 100 / MAX_Number_Of_Blocks
    public int stopSendingLow = 80;
    public int startSendingLow = 75;
    public int stopSendingMedium = 90;
    public int startSendingMedium = 85;
    public int startSendingAfterBufferFull = 75;

    public static final int THROTTLE_OFF = 0;
    public static final int THROTTLE_LOW_SEVERITY = 1;
    public static final int THROTTLE_MEDIUM_SEVERITY = 2;
    public static final int THROTTLE_ALL_SEVERITY = 3;
    public static volatile int throttle = THROTTLE_OFF;

    public EventIdGenerator idGenerator = null;
    
    public DeviceEventSharedBuffer(int maxBlocks, int size, int numberOfRealTimeReaders, int minFreeMemoryPercentage) {
        super(bufferName, maxBlocks, size, numberOfRealTimeReaders, minFreeMemoryPercentage);
        logger.info(mClazz, "Initialized shared buffer with maximum of ", maxBlocks, " blocks, each of capacity ", size, null);
    }

    public long getEvCount() {
        return ((EvComponentStatistics) getStatistics(EvComponentStatistics.class)).getEventCountIn();
    }

    @Override
    public Event giveEvent(int port_number) {
        Event retVal = null;
        SharedBufferOutputPort<Event> sbPort = getOutputPort(port_number);
        if (sbPort != null) {
            // The port has caught up when it is reading the block currently being written and its
            // index has reached the write position. In that case it returns null and reports a lag
            // of 0.
            if ((sbPort.readBlock == writeBlock) && (sbPort.readIndex >= writeIndex)) {
                // No entries to read at this port on last block
                readerMap.get(port_number).setLag(0);

                // log at most once a minute that the store has caught up
                if (storeReads && port_number == STORE_OUTPUT) {
                    Date now = new Date();
                    if (now.after(logTime)) {
                        logger.debug(getClass().getName(), "The Store has read all events in the buffer.");
                        storeReads = false;
                        logTime = new Date(now.getTime() + 60000);
                    }
                }
            } else {
                retVal = sbPort.readBlock.getObject(sbPort.readIndex);
                sbPort.readIndex++;
                // Once a block is used up, lag is taken as the number of blocks between this port
                // and the writer, as a percentage of the current block count. For example, 3
                // pending out of 12 gives 25.
                if (sbPort.readIndex >= blockSize) {
                    // move to the next block
                    int blocksPending = 0;
                    SharedBufferBlock<Event> b = sbPort.readBlock;
                    while (b != writeBlock) {
                        b = b.next;
                        blocksPending++;
                    }
                    int lag = 0;
                    // This guard avoids dividing by zero when the block count is 0.
                    if (numberOfBlocks.get() > 0) {
                        lag = (blocksPending * 100) / numberOfBlocks.get();
                    }
                    readerMap.get(port_number).setLag(lag);
                    // The successor is captured before the flag is cleared, because a block whose
                    // last flag is cleared has its next link set to null right after.
                    SharedBufferBlock<Event> nextReadBlock = sbPort.readBlock.next;

                    /*
                     * On getting on to the next block,
                     * 1. clear the read flag for this port and block 
                     * 2. if the read mask of this block is completely
                     * cleared then remove the block from the buffer
                     */
                    synchronized (maskLock) {
                        sbPort.readBlock.clearFlag(port_number);
                        // A block is dropped from the chain only when every port registered on it
                        // has moved past it. The count then shrinks, and throttling may ease.
                        if (sbPort.readBlock.getFlags().isEmpty()) {
                            sbPort.readBlock.next = null;
                            // TODO: queue prune based on time
                            numberOfBlocks.decrementAndGet();

                            // update the throttle on reducing the queue
                            updateThrottleValues();
                        }
                    }

                    // the last block on queue is never pruned therefore, this scope is assured of having the
                    // valid latest readBlock
                    sbPort.readBlock = nextReadBlock;
                    sbPort.readIndex = 0;
                    readerMap.get(port_number).compStats.setLagPercentage(getLag(sbPort));
                }
            }
        }
        return retVal;
    }

    @Override
    public boolean unregisterReader(EvEventReader<Event> reader) {
        boolean result = super.unregisterReader(reader);
        // update the throttle on reducing the queue
        if (result) {
            updateThrottleValues();
        }
        return result;
    }

    // Stop sending Low Severity Events
    public int getStopSendingLow() {
        return stopSendingLow;
    }

    public void setStopSendingLow(int stopSendingLow) {
        this.stopSendingLow = stopSendingLow;
    }

    // Start sending Low Severity Events
    public int getStartSendingLow() {
        return startSendingLow;
    }

    public void setStartSendingLow(int startSendingLow) {
        this.startSendingLow = startSendingLow;
    }

    // Stop sending Medium Severity Events
    public int getStopSendingMedium() {
        return stopSendingMedium;
    }

    public void setStopSendingMedium(int stopSendingMedium) {
        this.stopSendingMedium = stopSendingMedium;
    }

    // Start sending Medium Severity Events again below this percentage (0-100)
    public int getStartSendingMedium() {
        return startSendingMedium;
    }

    public void setStartSendingMedium(int startSendingMedium) {
        this.startSendingMedium = startSendingMedium;
    }

    // Percentage below which throttling backs off after the buffer was full
    public int getStartSendingAfterBufferFull() {
        return startSendingAfterBufferFull;
    }

    public void setStartSendingAfterBufferFull(int startSendingAfterBufferFull) {
        this.startSendingAfterBufferFull = startSendingAfterBufferFull;
    }



    /*
     * Calculate the number of blocks in percent of the max capacity. If there
     * are not max number of blocks, the output for queue counts would be much
     * smaller than max percentage (10800/66000 = 16%), which should be
     * accounted for when configuring.
     */
    private int getValueAsPercentOfMaxBlocks(int noOfBlocks) {
        // The count is clamped to the range 0 to maxNumberOfBlocks, so the result always lies
        // between 0 and 100.
        if (noOfBlocks < 0) {
            // can't have negative block
            noOfBlocks = 0;
        } else if (noOfBlocks > maxNumberOfBlocks) {
            // can't have more than the defined max blocks
            noOfBlocks = maxNumberOfBlocks;
        }
        int retValue = noOfBlocks * 100 / maxNumberOfBlocks;
        return retValue;
    }

    public int getThrottle() {
        return throttle;
    }

    public void setIdGenerator(EventIdGenerator evIdGenerator) {
    		idGenerator = evIdGenerator;
    }

		/**
		 * These fields are touched only inside addEvent, which runs under insertLock, so the rate
		 * log needs no extra synchronization.
		 */
		private long lastTimestamp = 0;
		private long lastEventID = 0;
		
    private boolean addEvent(Event event, int port_num) {
    		if (idGenerator != null) {
            // Any id the sender set is replaced with one from the generator. The old id is kept
            // only for the rate log.
            long oldID = event.getId();
            event.setId(idGenerator.getId());
            long timeNow = System.currentTimeMillis();
            // The insert rate is logged once every 100000 generated ids, and the first such id
            // only sets the baseline. If two of these ids fall in the same millisecond, timeDelta
            // is 0 and the division throws ArithmeticException.
            if (event.getId() % 100000 == 0) {
                if ((lastTimestamp != 0) && (lastEventID != 0)) {
                    long timeDelta = timeNow - lastTimestamp;
                    long eventCountDelta = event.getId() - lastEventID;
                    lastTimestamp = timeNow;
                    lastEventID = event.getId();
                    long rate = ((eventCountDelta * 1000) / timeDelta);
                    logger.info("SB Insert rate: " + rate + " events/second. send id: " + oldID + " currentID: " + event.getId());
                } else {
                    lastTimestamp = timeNow;
                    lastEventID = event.getId();
                }
            }
            logger.trace("Shared buffer received event id: " + event.getId() + " from device: " + event.getEventSrcId());
            return super.takeEvent(event, port_num);
        }
    		return false;
    }

    protected ReentrantLock insertLock = new ReentrantLock();
    @Override
    public boolean takeEvent(Event event, int port_num) {
    		// Without an id generator, this overload silently refuses the event, while the timed
    		// overload throws instead.
    		if (idGenerator != null) {
            insertLock.lock();
            try {
                return addEvent(event, port_num);

            } finally {
                insertLock.unlock();
            }
        }
    	return false;
    }

    @Override
    public boolean takeEvent(Event event, int port_num, long timeout, TimeUnit unit) throws InterruptedException {

    	if (idGenerator != null) {
            try {
                if (insertLock.tryLock(timeout, unit)) {
                    return addEvent(event, port_num);
                }

                logger.debug(mClazz, "Failed to add event to shared buffer within timeout: ", unit.toMillis(timeout), "ms", null);
                return false; // if we cannot acquire the lock within timeout we just return false.
            } finally {
                // The unlock is done only if this thread actually got the lock. If tryLock times
                // out, there is nothing to release.
                if (insertLock.isHeldByCurrentThread()) {
                    insertLock.unlock();
                }
            }
        }else {
            // there should be no way that idGenerator is not set event sending can begin.
            throw new RuntimeException("Event Id Generator not initialized!");
        }
    }

    @Override
    protected void addBlock() {
        // The new block is built outside moveWriteLock, and only linking it and counting it happen
        // under the lock.
        SharedBufferBlock<Event> newBlock = new SharedBufferBlock<Event>(this.blockSize, this.writeBlock);
        synchronized (moveWriteLock) {
            this.writeBlock.next = newBlock;
            numberOfBlocks.incrementAndGet();

            // update the throttle on each addition of a new block
            updateThrottleValues();
        }
    }

    /**
     * This is a hysteresis state machine over the buffer fill percentage. Each call moves it at
     * most one level. With the defaults, it goes from off to low above 80% and back below 75%, and
     * from low to medium above 90% and back below 85%. From all, it returns to medium below 75%.
     */
    private void updateThrottleValues() {
        int noOfBlocks = numberOfBlocks.get();
        int val = getValueAsPercentOfMaxBlocks(noOfBlocks);
        switch (throttle) {
            case THROTTLE_OFF:
                if (val > stopSendingLow)
                    throttle = THROTTLE_LOW_SEVERITY;
                break;
            case THROTTLE_LOW_SEVERITY:
                if (val < startSendingLow)
                    throttle = THROTTLE_OFF;
                else if (val > stopSendingMedium)
                    throttle = THROTTLE_MEDIUM_SEVERITY;
                break;
            case THROTTLE_MEDIUM_SEVERITY:
                if (val < startSendingMedium)
                    throttle = THROTTLE_LOW_SEVERITY;
                else if (noOfBlocks >= (maxNumberOfBlocks - 1))
                    throttle = THROTTLE_ALL_SEVERITY;
                break;
            case THROTTLE_ALL_SEVERITY:
            default:
                // back off from all severity only if the percentage is
                // less than startSendingAfterBufferFull
                if (val < startSendingAfterBufferFull)
                    // drop it back down to medium
                    throttle = THROTTLE_MEDIUM_SEVERITY;

        }
        qStats.setThrottleLevel(getThrottleLevel(throttle));
        qStats.setQueueSize(noOfBlocks);
    }

    private EvThrottleLevel getThrottleLevel(int throttle) {
        EvThrottleLevel throttleLevel = EvThrottleLevel.ZERO;
        switch (throttle) {
            case THROTTLE_LOW_SEVERITY:
                throttleLevel = EvThrottleLevel.LOW;
                break;
            case THROTTLE_MEDIUM_SEVERITY:
                throttleLevel = EvThrottleLevel.MEDIUM;
                break;
            case THROTTLE_ALL_SEVERITY:
                throttleLevel = EvThrottleLevel.ALL;
                break;
            default:
                throttleLevel = EvThrottleLevel.ZERO;

        }
        return throttleLevel;
    }

    // overriding it to update device shared buffer queue statistics
    @Override
    public void updateStats(long updateTime) {
        compStats.setLastUpdateTime(updateTime);
        qStats.setQueueMaxSize(maxNumberOfBlocks);
    }
    
    /**
     * Package-private setter for the insertion lock
     * 
     * @param lock - ReentrantLock to use for event ingestion
     */
    void setInsertionLock(ReentrantLock lock) {
    		insertLock = lock;
    }
    
    private static final String mClazz = DeviceEventSharedBuffer.class.getName();

}
