/*
 * Maps each fixed system component to the string key it is registered under, and back again.
 * EvSystem.getComponent(EvSystemComponent) looks components up by the value of toString(), so
 * these strings must equal the names the components report.
 */
package com.cisco.smx.eventing.engine.component;

public enum EvSystemComponent {
    
    EVENT_MANAGER("eventManager"),
    EVENT_PRODUCER("falconParser"),
    EVENT_QUERY_MANAGER("eventQueryManager"),
    EVENT_REGENERATE_MANAGER("eventRegenManager"),
    REAL_TIME_MANAGER("realTimeManager"),
    REPORT_QUERY_MANAGER("reportQueryManager"),
    REPORT_READER("reportReader"),
    REPORT_ENGINE_MANAGER("reportEngineManager"),
    SYSTEM("evSystem"),
    SHARED_BUFFER("sharedBuffer"),
    EVENT_STORE_READER("eventStoreReader"),
    SYSLOG_PARSER("syslogParser"),
    FALCON_EVENT_RECEIVER("falconEventReceiver"),
    SDEE_PARSER("sdeeParser"),
    TEST_EV_INJECTOR("sharedBufferEvInjector"),
    VIRTUAL_FIELD_POPULATOR("virtualFieldPopulator"),
    MONITOR_READER("monitoringEvReader"),
    FALCON_EVENT_BACKLOG_MANAGER("falconEventBacklogManager"),
    SYSLOG_EVENT_EXPORTER_ONE("syslogEventExporterOne"),
    SYSLOG_EVENT_EXPORTER_TWO("syslogEventExporterTwo"), 
    SENSOR_EVENT_RECEIVER("sensorEventReceiver");
    
    private String name;
    
    private EvSystemComponent(String name) {
        this.name = name;
    }
    
    
    @Override
    public String toString() {
        // Returns the key rather than the constant name, so EVENT_MANAGER prints as
        // "eventManager". It falls back to the constant name only if the key is null.
        return name == null ? super.toString() : name;
    }
    
    /**
     * Scans the constants in declaration order and matches on the key, not the constant name.
     * getByName("eventManager") returns EVENT_MANAGER, while getByName("EVENT_MANAGER") or
     * getByName(null) returns null.
     */
    public static EvSystemComponent getByName(String name) {
        EvSystemComponent comp = null;
        for (EvSystemComponent tempComp : EvSystemComponent.values()) {
            if (tempComp.toString().equals(name)) {
                comp = tempComp;
                break;
            }
        }
        return comp;
    }

}
