/*
 * A timer task that publishes HPM metrics as JSON strings over a ZeroMQ PUSH socket bound to a
 * local IPC endpoint. Each run sends one message holding every engine field, then one message per
 * interface with its throughput. connect must be called before the first run so the socket exists.
 * disconnect marks the task shut down under the same lock that run holds, so a run in progress
 * finishes before the socket is closed, and later runs skip publishing.
 */
package com.cisco.sensor.reporting.hpm;

import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

@Component
public class HPMEventTask extends TimerTask {

    private static final String clazz = HPMEventTask.class.getName();
    private static Logger logger = LoggerFactory.getLogger(HPMEventTask.class);
    public static final String CONNECTION_STRING = "ipc:///tmp/onbox-hpm";
    /**
     * Shared by run and disconnect so that sending and closing the socket never overlap.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Set only inside disconnect while the lock is held; run reads it under the same lock.
     */
    private boolean hasShutdown = false;
    @Autowired
    HPMEventEngine engine;
    private ZMQ.Socket client = null;
    private ZContext context = null;
    @Autowired
    HPMThroughput hpmThroughput;

    protected void setEngine(final HPMEventEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        lock.lock();
        if (!hasShutdown) {
            try {
                pushHPMEventFields();
                // Throughput is pushed after the engine fields, so an exception from the first
                // push skips the throughput messages for that tick.
                pushHPMThroughputFields();
            } catch (Exception e) {
                logger.error(clazz, e.getClass().getName() + "while trying to write an HPM event to the shared buffer: " + e.getMessage());
                logger.error(e.getMessage());
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Calls fetchFieldValue directly rather than getEventField and stores each value as a string
     * keyed by field name. A later field with the same name replaces an earlier one.
     */
    protected Map<String, String> getEventFields() {
        Map<String, String> fields = new HashMap<String, String>();
        for (HPMEventField field : engine.getEventFields()) {
            // TODO: bug: field is Integer, but we allow nulls. how do we encode null?
            fields.put(field.getFieldName(), field.fetchFieldValue().toString());
        }
        return fields;
    }

    protected boolean pushHPMData(Map<String, String> fields) throws Exception {

        // The map becomes one flat JSON object of strings, for example
        // {"Cpu_Usage":"25","Memory_Usage":"38"}.
        String json = new GsonBuilder().create().toJson(fields);
        // send reports false when the message was not queued. That case is only logged, and the
        // callers here ignore the return value.
        boolean pushed = client.send(json);

        if (pushed) {
            logger.trace(clazz, "HPM event written. ", fields, null);
        } else {
            logger.error(clazz, String.format("HPM event could not be pushed. %s", fields));
        }
        return pushed;
    }


    protected void pushHPMEventFields() throws Exception {
        pushHPMData(getEventFields());
    }

    /**
     * Sends one message per interface, for example
     * {"Interface_Name":"inside","Device_Throughput":"3400"}. An empty map sends nothing.
     */
    protected void pushHPMThroughputFields() throws Exception {
        Map<String, Long> throughputMap = hpmThroughput.getThroughPutEventFieldMap();
        for (Map.Entry<String, Long> entry : throughputMap.entrySet()) {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put(HPMThroughput.INT_NAME, entry.getKey());
            fields.put(HPMThroughput.THROUGHPUT, entry.getValue().toString());
            pushHPMData(fields);
        }
    }

    public void connect() {

        if (context == null) {
            // The ZeroMQ context is created once and reused for later sockets.
            context = new ZContext();
        }

        logger.debug(clazz, "ZeroMQ context is not null. Hence creating socket and setting properties.");

        // Every connect call creates and binds a new PUSH socket on the IPC endpoint and stores it
        // in client.
        client = context.createSocket(ZMQ.PUSH);
        client.bind(CONNECTION_STRING);
    }

    public void disconnect() {

        // Cleanup after closing our socket
        if (context != null) {
            lock.lock();
            // The flag is raised before the socket and context are closed, so any run that takes
            // the lock afterwards skips sending.
            hasShutdown = true;
            try {
                client.close();
                context.destroy();
                logger.debug(clazz, "ZeroMQ context destroyed");
            } catch (Exception e) {
                logger.debug(clazz, "Exception occurred while destroying ZeroMQ context:" + e.getMessage());
            } finally {
                lock.unlock();
            }
        }
    }

}
