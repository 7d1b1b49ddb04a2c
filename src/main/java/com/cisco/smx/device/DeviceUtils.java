package com.cisco.smx.device;

import com.cisco.smx.eventing.engine.common.DeviceInventory;

import model.Model;

/**
 * This class contains helper methods for dealing with devices.
 * 
 */
public class DeviceUtils {

	public static final String UNKNOWN_DEVICE_LABEL = "0.0.0.0";

	/**
	 * Utility method for determining if a device is part of an HA logical pair
	 * and is the Active device. A device that is not part of an HA
	 * logical pair will always return false.
	 * 
	 * @param - the device of interest
	 * @return true if the device is an Active HA device
	 */
	public static boolean isDeviceHAActive(Model.Device device) {

		// The parent check runs first, so a device without a logical parent returns false without
		// looking at its role.
		return (device.hasMultiDeviceLogicalParent() && device
				.getMultiDeviceRole().equals(
						Model.Device.Multi_device_role.HA_ACTIVE));
	}

	/**
	 * Utility method for determining if a device is part of an HA logical pair
	 * and is the Standby device. A device that is not part of an HA
	 * logical pair will always return false.
	 * 
	 * @param - the device of interest
	 * @return true if the device is a Standby HA device
	 */
	public static boolean isDeviceHAStandby(Model.Device device) {

		return (device.hasMultiDeviceLogicalParent() && device
				.getMultiDeviceRole().equals(
						Model.Device.Multi_device_role.HA_STANDBY));

	}

	/**
	 * Utility method for determining this is a Parent device for an HA pair and
	 * not a pseudo device.
	 * 
	 * @param - the device of interest
	 * @return true if the device is a Parent HA device.
	 */
	public static boolean isLogicalDevice(Model.Device device) {

		// Unlike the role checks, this does not check hasMultiDeviceLogicalParent; only the type
		// has to equal HA.
		return device.getMultiDeviceType().equals(
				Model.Device.Multi_device_type.HA);
	}
	
	/**
	 * Utility method for getting a human readable device id given a device id<br/></br>
	 * Note: get this from the in memory store
	 * @param deviceId
	 * @return the human readable device id, UNKNOWN_DEVICE_LABEL if nothing can be found
	 */
	public static String getTextDescriptionForDevice(long deviceId) {
		String description = null;
		// Reads the in-memory inventory only; an unknown id gives null and falls through to the
		// placeholder label.
		Model.Device device = DeviceInventory.getInstance().getDeviceByDeviceId(deviceId);
		if(device != null) {
			// set a non null value here if possible
			if(device.hasLabel()) {
				description = device.getLabel();
			} 
			// An empty label counts as missing, so the name address is used in its place.
			if((description == null || description.isEmpty()) && 
					device.hasNameAddress()) {
				description = device.getNameAddress();
			}
		}
		// Never returns null or empty; callers receive UNKNOWN_DEVICE_LABEL instead.
		return (description == null || description.isEmpty()) ? UNKNOWN_DEVICE_LABEL : description;
				
	}

}
