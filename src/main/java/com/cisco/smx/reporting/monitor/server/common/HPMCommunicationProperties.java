/*
 * Serves HPM polling, threading and device access settings, read once from the
 * hpmcommunication.properties classpath resource into a shared static Properties table. The static
 * initializer fills that table when the class is first used. Each getter then looks up one key,
 * returns a fixed default when the key is absent and otherwise parses the stored text, so later
 * edits to the file are not seen until the class is loaded again. A load failure is logged and
 * leaves the table empty, which makes every getter fall back to its default.
 */
package com.cisco.smx.reporting.monitor.server.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMCommunicationProperties {

    private static Logger logger = LoggerFactory.getLogger(HPMCommunicationProperties.class);
    private static final String hpmPropertiesFile = "hpmcommunication.properties";
    private static final Class<?> clazz = HPMCommunicationProperties.class;

    /**
     * These are the key names looked up in the loaded table; lookups are case-sensitive, and all
     * keys are upper-case except the certificate validation key.
     */
    private static final String HPM_COLLECTOR_SLEEP_INTERVAL = "HPM_COLLECTOR_SLEEP_INTERVAL";

    private static final String HPM_ACTIVE_DEVICE_INTERVAL = "HPM_ACTIVE_DEVICE_INTERVAL";
    private static final String HPM_PASSIVE_DEVICE_INTERVAL = "HPM_PASSIVE_DEVICE_INTERVAL";

    private static final String HPM_ACTIVE_LAZY_SKIPCYCLE = "HPM_ACTIVE_LAZY_SKIPCYCLE";
    private static final String HPM_PASSIVE_LAZY_SKIPCYCLE = "HPM_PASSIVE_LAZY_SKIPCYCLE";

    private static final String HPM_SCHEDULER_THREADCOUNT = "HPM_SCHEDULER_THREADCOUNT";
    private static final String HPM_NUM_PARALLEL_CONNS = "HPM_NUM_PARALLEL_CONNS";
    private static final String HPM_NUM_PARALLEL_CONTEXTS = "HPM_NUM_PARALLEL_CONTEXTS";
    private static final String HPM_NUM_PARALLEL_CONNS_CONTEXT = "HPM_NUM_PARALLEL_CONNS_CONTEXT";
    private static final String HPM_ASA_SERIAL_ACCESS_VERSIONS = "HPM_ASA_SERIAL_ACCESS_VERSIONS";

    private static final String HPM_ASA_SERIAL_NUMBER_FETCH_RETRY_INTERVAL = "HPM_ASA_SERIAL_NUMBER_FETCH_RETRY_INTERVAL";
    private static final String HPM_ENABLE_ASA_CERT_VALIDATION = "enableASACertificateValidation";
    private static final String HPM_MULTICONTEXT_DELAY_BETWEEN_CONTEXTS = "HPM_MULTICONTEXT_DELAY_BETWEEN_CONTEXTS";

    private static final String HPM_PROCESSOR_THREADS = "HPM_PROCESSOR_THREADS";
    
    private static final String HPM_PROCESSOR_EOP_THREAD_SLEEP_INTERVAL = "HPM_PROCESSOR_EOP_THREAD_SLEEP_INTERVAL";

    private static String nmsRoot = null;
    /**
     * Shared by all getters; only the static initializer writes to it, and afterwards it is only
     * read.
     */
    private static Properties hpmProperties = new Properties();

    static {
        // Load the properties from the properties file
        nmsRoot = System.getProperty("NMSROOT");
        InputStream in = null;
        try {
            in = HPMCommunicationProperties.class.getClassLoader().getResourceAsStream(hpmPropertiesFile);
            // A missing resource leaves the properties empty so the defaults apply
            if (in != null) {
                // load reads key=value lines; when a key appears twice the later value wins.
                hpmProperties.load(in);
            }
        } catch (FileNotFoundException e) {
            logger.error(clazz.getName(), e.getMessage());
        } catch (IOException e) {
            logger.error(clazz.getName(), e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The amount of sleep introduced between polls
     */
    public static long getHPMCollectorSleepInterval() {
        String value = hpmProperties.getProperty(HPM_COLLECTOR_SLEEP_INTERVAL);
        if (value == null) {
            return 60000L;
        } else {
            // A present but blank or non-numeric value makes parseLong throw NumberFormatException
            // to the caller rather than using the default; the same holds for every numeric getter
            // below.
            return Long.parseLong(value);
        }
    }

    /**
     * How often active devices are polled?
     */
    public static long getHPMActiveDeviceInterval() {
        String value = hpmProperties.getProperty(HPM_ACTIVE_DEVICE_INTERVAL);
        if (value == null) {
            return 60000L;
        } else {
            return Long.parseLong(value);
        }
    }

    /**
     * How often passive devices are polled?
     */
    public static long getHPMPassiveDeviceInterval() {
        String value = hpmProperties.getProperty(HPM_PASSIVE_DEVICE_INTERVAL);
        if (value == null) {
            // The passive default of 900000 is fifteen times the 60000 used for active devices.
            return 900000L;
        } else {
            return Long.parseLong(value);
        }
    }

    /**
     * If polling is lazy, this is the interval when a device is not polled
     */
    public static int getActiveLazyPollSkipCycle() {
        String value = hpmProperties.getProperty(HPM_ACTIVE_LAZY_SKIPCYCLE);
        if (value == null) {
            // With no value set, active and passive lazy polling both use a skip cycle of 3.
            return 3;
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * If polling is lazy, this is the interval when a device is not polled
     */
    public static int getPassiveLazyPollSkipCycle() {
        String value = hpmProperties.getProperty(HPM_PASSIVE_LAZY_SKIPCYCLE);
        if (value == null) {
            return 3;
        } else {
            return Integer.parseInt(value);
        }
    }

    public static int getHPMSchedulerCount() {
        String value = hpmProperties.getProperty(HPM_SCHEDULER_THREADCOUNT);
        if (value == null) {
            // Without a configured value the scheduler uses 10 threads.
            return 10;
        } else {
            return Integer.parseInt(value);
        }
    }

    public static int getHPMParallelConnsToDevice() {
        String value = hpmProperties.getProperty(HPM_NUM_PARALLEL_CONNS);
        if (value == null) {
            return 5;
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * The number of parallel contexts on the device that are polled at a given time
     */
    public static int getHPMParallelContextsPerDevice() {
        String value = hpmProperties.getProperty(HPM_NUM_PARALLEL_CONTEXTS);
        if (value == null) {
            return 5;
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * This is the actual number of parallel connections to a context.
     */
    public static int getHPMParallelConnsPerContext() {
        String value = hpmProperties.getProperty(HPM_NUM_PARALLEL_CONNS_CONTEXT);
        if (value == null) {
            // Defaults to 1, against the defaults of 5 parallel contexts and 5 parallel
            // connections per device.
            return 1;
        } else {
            return Integer.parseInt(value);
        }
    }

    public static int getHpmProcessorThreads() {
        String value = hpmProperties.getProperty(HPM_PROCESSOR_THREADS);
        if (value == null) {
            // Two processor threads are used when the key is absent.
            return 2;
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * @return the sleep interval of the Processor EOP threads
     */
    public static int getHpmProcessorEopThreadSleepInterval() {
        String value = hpmProperties.getProperty(HPM_PROCESSOR_EOP_THREAD_SLEEP_INTERVAL);
        if (value == null) {
            return 5;
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * When polling multiple contexts one after the other, this is the delay introduced between 2 context polls.
     */
    public static long getHPMMultiContextDelayBetweenContexts() {
        String value = hpmProperties.getProperty(HPM_MULTICONTEXT_DELAY_BETWEEN_CONTEXTS);
        if (value == null) {
            return 500L;
        } else {
            return Long.parseLong(value);
        }
    }

    public static boolean isASAVersionForSequentialAccess(String version) {
        String value = hpmProperties.getProperty(HPM_ASA_SERIAL_ACCESS_VERSIONS);
        // An absent or empty list means no version is marked for sequential access, so the result
        // is false.
        if (value != null && value.length() > 0) {
            // Iterate over all the values
            String[] versions = value.split(",");
            for (int i = 0; i < versions.length; i++) {
                // Entries are split on commas and trimmed, so a list of "8.4, 9.1" matches the
                // version "9.1"; the match is exact and case-sensitive, and version must be
                // non-null once the list is set, or equals throws NullPointerException.
                if (version.equals(versions[i].trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static long getASASerialNumberRetryInterval() {
        String value = hpmProperties.getProperty(HPM_ASA_SERIAL_NUMBER_FETCH_RETRY_INTERVAL);
        if (value == null) {
            // The retry interval defaults to 300000, five times the default active polling
            // interval.
            return 300000L;
        } else {
            return Long.parseLong(value);
        }
    }

    public static boolean isASACertValidationEnabled() {
        String value = hpmProperties.getProperty(HPM_ENABLE_ASA_CERT_VALIDATION);
        if (value == null) {
            return false;
        } else {
            boolean isCertValidationEnabled = false;
            // Only a case-insensitive "true" enables validation; values such as "yes", "1" or an
            // empty string give false, as does an absent key.
            if (value.equalsIgnoreCase("true")) {
                isCertValidationEnabled = true;
            }
            return isCertValidationEnabled;
        }
    }
}
