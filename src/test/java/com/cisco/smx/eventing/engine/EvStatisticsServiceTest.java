package com.cisco.smx.eventing.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.smx.eventing.engine.component.EvRunnableComponent;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.stats.EvStatistics;
import com.cisco.smx.eventing.event.QueryRecord;

import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class EvStatisticsServiceTest {

    @Test
    void syslogParserCountsAreReadAfterAnUpdate() throws Exception {
        EvRunnableComponent<QueryRecord> parser = new EvRunnableComponent<QueryRecord>(EvSystemComponent.SYSLOG_PARSER.toString()) {
            public void run() {
            }
        };
        parser.compStats.setEventCountOut(EvStatistics.Op.SET, 5);
        parser.compStats.setEventDropCount(EvStatistics.Op.SET, 2);
        EvEventSystem system = EvEventSystem.getInstance();
        system.addComponent(parser);
        try {
            EvStatisticsService service = new EvStatisticsService(false, 1000, null, 0, 0, 1000);
            service.setEvEventSystem(system);
            service.setComponents(new ConcurrentHashMap<>());
            service.new UpdateValues().run();
            assertEquals(5, service.getSysLogParserEventCount());
            assertEquals(2, service.getSysLogParserEventDropCount());
        } finally {
            system.removeComponent(parser);
        }
    }
}
