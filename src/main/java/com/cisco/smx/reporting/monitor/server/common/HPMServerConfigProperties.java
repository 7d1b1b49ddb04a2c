package com.cisco.smx.reporting.monitor.server.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the HPM server configuration loaded from hpm.properties, with values from
 * hpm-config.properties taking precedence.
 */
public class HPMServerConfigProperties implements HPMServerConfigParams{
    private static Logger logger = LoggerFactory.getLogger(HPMServerConfigProperties.class);
    private static final String hpmDefaultProperties = "hpm.properties";
    private static final String hpmConfigProperties = "hpm-config.properties";
    
    
    /**
     * This points at HPMCommunicationProperties, so errors logged from this class carry that class
     * name.
     */
    private static final Class<?> clazz = HPMCommunicationProperties.class;


    /**
     * The merged view of both files that getConfigProperty reads from.
     */
    private static final Properties hpmFialProperty = new Properties();

    static {
        // Load the properties from the properties file
        InputStream default_in = null;
        InputStream config_in = null;
        try {

            Properties hpmconfigProperty = new Properties();
            Properties hpmDefaultProperty = new Properties();

            default_in = HPMServerConfigProperties.class.getClassLoader().getResourceAsStream(hpmDefaultProperties);
            config_in = HPMServerConfigProperties.class.getClassLoader().getResourceAsStream(hpmConfigProperties);

            // If either resource is missing its stream is null and that file is skipped; the merge
            // below still applies whatever was loaded.
            if (default_in != null)
                hpmDefaultProperty.load(default_in);
            if (config_in != null)
                hpmconfigProperty.load(config_in);

            // we prefer the config to default properties
            hpmFialProperty.putAll(hpmDefaultProperty);
            // Put second so that keys present in both files take the hpm-config.properties value.
            hpmFialProperty.putAll(hpmconfigProperty);
        } catch (FileNotFoundException e) {
            logger.error(clazz.getName(), e.getMessage());
        } catch (IOException e) {
            logger.error(clazz.getName(), e);
        } finally {
            try {
                if (default_in != null)
                    default_in.close();
                if (config_in != null)
                    config_in.close();
            } catch (Exception e) {
                logger.error(clazz.getName(), "Error Closing Stream", e);
            }
        }
    }

    public static String getConfigProperty(String property) {
        // Returns null for an unknown key; no default is applied here.
        return (String) hpmFialProperty.get(property);
    }
    
    public static void main(String[] args) {
        System.setProperty("NMSROOT", "C:/Program Files (x86)/CSCOpx");
        HPMServerConfigProperties.getConfigProperty("hpm.dataCollectionCache.diskPersistent");
    }

}
