/*
 * Wraps a BlockingDeque of ResponseTrigger so producers append triggers at the tail, preserving
 * the order in which they were put.
 */
package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class TriggerQWriter {
    
    private static final Logger logger = Logger.getLogger(TriggerQWriter.class);

    private BlockingDeque<ResponseTrigger> deque;
    
    public TriggerQWriter(BlockingDeque<ResponseTrigger> deque) {
        this.deque = deque;
    }

    /**
     * putLast blocks while a bounded deque is full; if the thread is interrupted while waiting,
     * the trigger is not added and only an error is logged.
     */
    public void putIntoDeque(ResponseTrigger trigger){
        try {
            deque.putLast(trigger);
        } catch (InterruptedException e) {
            logger.error("Exception occurred when inserting response trigger into Q", e);
        }
    }

    public BlockingDeque<ResponseTrigger> getDeque() {
        return deque;
    }

    public void setDeque(BlockingDeque<ResponseTrigger> deque) {
        this.deque = deque;
    }
}
