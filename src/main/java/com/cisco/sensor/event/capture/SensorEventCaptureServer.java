/*
 * Event capture server that pulls events from its receiver, tags each one with source id 1, and
 * counts it in the component-level statistics.
 */
package com.cisco.sensor.event.capture;

import com.cisco.smx.eventing.engine.stats.EvComponentStatistics;
import com.cisco.smx.eventing.engine.stats.EvStatistics;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.capture.EventCaptureServer;
import com.cisco.smx.eventing.event.capture.EventReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorEventCaptureServer extends EventCaptureServer
{
    
    private static Logger logger = LoggerFactory.getLogger(SensorEventCaptureServer.class);
    
    protected final static String clazz = SensorEventCaptureServer.class.getName();

    private EvComponentStatistics evComponentStatistics = null;
    
    public SensorEventCaptureServer(String componentName, EventReceiver eventReceiver)
    {
        super(componentName, eventReceiver);
        
        // Looked up once at construction; getNextEvent uses it for every event it counts.
        evComponentStatistics = (EvComponentStatistics) getStatistics(EvComponentStatistics.class);
    }

    @Override
    protected Event getNextEvent()
    {
        Event event = null;
        try
        {
            // evReceiver is inherited from EventCaptureServer; a null result means no event and
            // leaves the counters unchanged.
            event = evReceiver.getNextEvent();
            if(event != null)
            {
                //Set the event source id
                event.setEventSrcId(1L);
                
                //Increment the events in counter at the component level
                evComponentStatistics.setEventCountIn(EvStatistics.Op.ADD, 1L);
            }
        }
        catch(Exception e)
        {
            // Failures are logged and swallowed, so the caller gets null, or the event if the
            // failure came after it was read.
            logger.error("{}: {}", clazz, e.getMessage());
        }
        
        return event;
    }

}
