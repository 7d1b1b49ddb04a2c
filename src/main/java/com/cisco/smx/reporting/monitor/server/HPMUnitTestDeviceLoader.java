/*
 * Builds one dummy ASA device from the hpmunittest.properties file for HPM unit test mode.
 * initialize reads the file, parses the id and port, and hands every field to createDummyDevice,
 * which stores the built device in dummyDevice. getDummyDevice and toString only read that field,
 * so initialize or setDummyDevice must run first; toString on an unset device throws
 * NullPointerException.
 */
package com.cisco.smx.reporting.monitor.server;

import com.cisco.smx.common.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMUnitTestDeviceLoader {

    private static Logger logger = LoggerFactory.getLogger(HPMUnitTestDeviceLoader.class);
    private String clazz = "HPMUnitTestDevice.class";

    private Model.Device dummyDevice;

    public Model.Device getDummyDevice() {
        return dummyDevice;
    }

    public void setDummyDevice(Model.Device dummyDevice) {
        this.dummyDevice = dummyDevice;
    }

    public void initialize() {
        String hpmUTPropertiesFile = "hpmunittest.properties";
        // Load the properties from the properties file
        InputStream in = null;
        Properties hpmUnittestProperties = new Properties();

        // A missing file or a read error is only logged, which leaves the properties empty.
        try {
            in = FileUtils.loadFile(hpmUTPropertiesFile);
            hpmUnittestProperties.load(in);
        } catch (FileNotFoundException e) {
            logger.error(clazz,e);
        } catch (IOException e) {
            logger.error(clazz,e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // deviceid and port must be present and numeric, otherwise parseLong or parseInt throws
        // NumberFormatException and no device is built; this includes the case where the file
        // failed to load.
        long deviceId = Long.parseLong(hpmUnittestProperties.getProperty("deviceid"));
        String ipAddress = hpmUnittestProperties.getProperty("ipaddress");
        String hostName = hpmUnittestProperties.getProperty("hostname");
        String userName = hpmUnittestProperties.getProperty("username");
        String password = hpmUnittestProperties.getProperty("password");
        int port = Integer.parseInt(hpmUnittestProperties.getProperty("port"));
        createDummyDevice(deviceId, ipAddress, hostName, userName, password, port);
    }

    private void createDummyDevice(long deviceId, String ipAddress, String hostName, String userName, String password,
            int port) {

        Model.Device.Builder builder = Model.Device.newBuilder();
        builder.setUid(deviceId);
        builder.setNameAddress(ipAddress);
        builder.setHostname(hostName);
        // The hardware type is always ASA, whatever the properties file contains.
        builder.setHwType(Model.Device.Hw_type.ASA);

        builder.setPassword(password);
        builder.setUsername(userName);
        builder.setPort(port);

        // Each call replaces any device set earlier through setDummyDevice or a previous
        // initialize.
        dummyDevice = builder.build();
    }

    @Override
    public String toString() {
        // The hostname is not included in this text, only id, address, username and port.
        String str = "Device ID: " + dummyDevice.getUid();
        str += ", IP Address: " + dummyDevice.getNameAddress();
        str += ", Username: " + dummyDevice.getUsername();
        // The password is masked because this text is written to the log
        str += ", Password: ****";
        str += ", Port: " + dummyDevice.getPort();
        return str;
    }
}
