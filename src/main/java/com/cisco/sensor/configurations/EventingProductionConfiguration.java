/*
 * Spring bean definitions active only under the production profile, creating the real disk, CPU,
 * memory, events-per-second and throughput metric sources. Three of them feed an HPMEventEngine,
 * and the file also supplies the task scheduler and the production startup handler.
 */
package com.cisco.sensor.configurations;

import com.cisco.sensor.event.engine.EventEngineStartupIf;
import com.cisco.sensor.event.engine.EventEngineStartupImpl;
import com.cisco.sensor.reporting.hpm.HPMCPUUsage;
import com.cisco.sensor.reporting.hpm.HPMEventEngine;
import com.cisco.sensor.reporting.hpm.HPMEventField;
import com.cisco.sensor.reporting.hpm.HPMEventTaskScheduler;
import com.cisco.sensor.reporting.hpm.HPMEventsPerSec;
import com.cisco.sensor.reporting.hpm.HPMMemoryUsage;
import com.cisco.sensor.reporting.hpm.HPMThroughput;
import com.cisco.smx.eventing.event.hpmevent.HPMDiskUsage;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("production")
public class EventingProductionConfiguration
{

    @Bean(name="HPMDiskUsage")
    public HPMDiskUsage getProductionDiskUsageBean() {
        return new HPMDiskUsage();
    }

    @Bean(name="HPMCPUUsage")
    public HPMCPUUsage getCPUUsageBean() {
        return new HPMCPUUsage();
    }

    @Bean(name="HPMMemoryUsage")
    public HPMMemoryUsage getMemoryUsageBean() {
        return new HPMMemoryUsage();
    }

    @Bean(name="HPMEventsPerSec")
    public HPMEventsPerSec getEPSBean() {
        return new HPMEventsPerSec();
    }

    /**
     * Disk usage must exist before the engine, yet only CPU, memory and events-per-second are
     * passed into its field list, in that order.
     */
    @Bean
    @DependsOn({"HPMDiskUsage","HPMCPUUsage","HPMMemoryUsage","HPMEventsPerSec"})
    public HPMEventEngine getEventEngine(HPMCPUUsage hpmcpuUsage, HPMMemoryUsage
                                        hpmMemoryUsage, HPMEventsPerSec eventsPerSec) {
        List<HPMEventField> evFields = new ArrayList<>();
        evFields.add(hpmcpuUsage);
        evFields.add(hpmMemoryUsage);
        evFields.add(eventsPerSec);
        HPMEventEngine hpmEvEng =  new HPMEventEngine(evFields);
        return hpmEvEng;
    }

    //For proper shutdown of HPMEventTaskScheduler
    @Bean(destroyMethod = "setStop")
    public HPMEventTaskScheduler getHpmEventTaskScheduler()
    {
        // Destroyed through setStop at context shutdown, per the destroyMethod attribute.
        HPMEventTaskScheduler scheduler = new HPMEventTaskScheduler();
        return scheduler;
    }
    
    /**
     * Registered under the default name derived from the method, since no name is given.
     */
    @Bean
    public HPMThroughput getHPMThroughputBean() {
        return new HPMThroughput();
    }

    @Bean
    public EventEngineStartupIf getEventEngineStartupHandler() {
        return new EventEngineStartupImpl();
    }

}
