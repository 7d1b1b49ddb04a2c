/*
 * Wraps one member device of an HA pair and keeps, from construction, its parent's reference uid,
 * its own uid, its resolved address and its multi-device role. Each of these except the address
 * can be replaced later through its setter.
 */
package com.cisco.smx.device;

import java.net.InetAddress;
import java.net.UnknownHostException;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HADevice {

    private static final Class<HADevice> clazz = HADevice.class;
	private Long parentUid;
	private Long uid;
	private InetAddress ipAddress;
	private Model.Device.Multi_device_role currentRole;
	private Model.Device originalDevice;
	private static Logger logger = LoggerFactory.getLogger(HADevice.class);

	public HADevice(Model.Device device) {
		this.parentUid = device.getParentDevice().getRefUid();
		this.uid = device.getUid();
		try {
			// If the name address cannot be resolved, the error is logged, ipAddress stays null
			// and construction still completes.
			this.ipAddress = InetAddress.getByName(device.getNameAddress());
		} catch (UnknownHostException e) {
            logger.error("Device address invalid:" + e.getMessage(), clazz);
		}
		// Starts as the device's own role; after setCurrentRole it may differ from the role stored
		// in originalDevice.
		this.currentRole = device.getMultiDeviceRole();
		this.originalDevice = device;

	}
	
	public Model.Device.Multi_device_role getCurrentRole() {
		return currentRole;
	}
	
	public void setCurrentRole(Model.Device.Multi_device_role currentRole) {
		this.currentRole = currentRole;
	}
	
	public Model.Device getActualDevice() {
		return originalDevice;
	}
	
	public void setActualDevice(Model.Device fullDeviceObject) {
		this.originalDevice = fullDeviceObject;
	}

	public Long getParentUid() {
		return parentUid;
	}

	public void setParentUid(Long parentUid) {
		this.parentUid = parentUid;
	}

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

}
