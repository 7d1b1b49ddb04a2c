package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.event.QueryRecord;

/**
 Provide an interface for service the query requests. 
 A callback is required that handles the records as they are retrieved.
 To enable this we implement this interface. 
 As records are retrieved from each part of the query the will
 be passed into the processRecord method. it returns a boolean that tells the callee 
 if it wants more records or not. if false is returned we should stop the query process.
 For instance if the request limits are breached we just return false.
 */
public interface RecordHandler
{
    /**
     * Process the record as it is recieved, based on your implementation.
     * @param qrecord - the record to be processed
     * @return false to stop processing - will cause all further processing to stop.
     */
    public boolean processRecord( QueryRecord qrecord );
    
    /**
     * Count the hit to ensure it is within a defined limit.
     * @return - true if it is allowed or false if it is outside of it's limit.
     */
    public boolean countHit();
}
