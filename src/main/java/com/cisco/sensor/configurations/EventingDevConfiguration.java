/*
 * Spring bean definitions used under the dev or cloudmgr profile, supplying mock health and
 * performance metric sources in place of real ones. The CPU, memory and events-per-second beans
 * are gathered into an HPMEventEngine, alongside a task scheduler, a mock throughput bean and the
 * development startup handler.
 */
package com.cisco.sensor.configurations;

import com.cisco.sensor.event.engine.EventEngineStartupDevImpl;
import com.cisco.sensor.event.engine.EventEngineStartupIf;
import com.cisco.sensor.reporting.hpm.HPMCPUUsage;
import com.cisco.sensor.reporting.hpm.HPMEventEngine;
import com.cisco.sensor.reporting.hpm.HPMEventField;
import com.cisco.sensor.reporting.hpm.HPMEventTaskScheduler;
import com.cisco.sensor.reporting.hpm.HPMEventsPerSec;
import com.cisco.sensor.reporting.hpm.HPMMemoryUsage;
import com.cisco.sensor.reporting.hpm.HPMThroughput;
import com.cisco.sensor.reporting.hpm.MockHPMCPUUsage;
import com.cisco.sensor.reporting.hpm.MockHPMEventsPerSec;
import com.cisco.sensor.reporting.hpm.MockHPMMemoryUsage;
import com.cisco.sensor.reporting.hpm.MockHPMThroughput;
import com.cisco.smx.eventing.event.hpmevent.HPMDiskUsage;
import com.cisco.smx.eventing.event.hpmevent.MockHPMDiskUsage;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile({"dev","cloudmgr"})
public class EventingDevConfiguration {
    

    // Explicit bean names matter: the engine's @DependsOn refers to them, and the production
    // configuration registers the same names so consumers work under either profile.
    @Bean(name="HPMDiskUsage")
    public HPMDiskUsage getDevDiskUsageBean() {
        return new MockHPMDiskUsage();
    }

    @Bean(name="HPMCPUUsage")
    public HPMCPUUsage getCPUUsageBean() {
        return new MockHPMCPUUsage();
    }

    @Bean(name="HPMMemoryUsage")
    public HPMMemoryUsage getMemoryUsageBean() {
        return new MockHPMMemoryUsage();
    }

    @Bean(name="HPMEventsPerSec")
    public HPMEventsPerSec getEPSBean() {
        return new MockHPMEventsPerSec();
    }

    // @DependsOn forces the disk usage bean to be created first even though it is not one of the
    // engine's fields.
    @Bean
    @DependsOn({"HPMDiskUsage","HPMCPUUsage","HPMMemoryUsage","HPMEventsPerSec"})
    public HPMEventEngine getEventEngine(HPMCPUUsage hpmcpuUsage, HPMMemoryUsage
                                        hpmMemoryUsage, HPMEventsPerSec eventsPerSec) {
        // The engine receives fields in this order: CPU usage, memory usage, then events per
        // second.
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
        // Spring calls setStop on this scheduler when the context closes.
        HPMEventTaskScheduler scheduler = new HPMEventTaskScheduler();
        return scheduler;
    }

    @Bean
    public HPMThroughput getHPMThroughputBean() {
        return new MockHPMThroughput();
    }

    // Development variant of the startup handler; production wires EventEngineStartupImpl instead.
    @Bean
    public EventEngineStartupIf getEventEngineStartupHandler() {
        return new EventEngineStartupDevImpl();
    }

}
