/*
 * Process-wide singleton that resolves an IP address, uid or label to a Device, including members
 * of a multi-device logical group such as an H/A pair. insertDevice fills maps by IP, uid and
 * label, and for group members also an IP map of HADevice role wrappers and a map of the standby
 * ASA per group. deleteDevice and updateDevice undo and redo those entries. A member's IP resolves
 * to its logical parent, so traffic from either box of a pair maps to the group. Mutators are
 * synchronized, and with lookups turned off several getters return a fixed placeholder device or
 * null instead of consulting the maps.
 */
package com.cisco.smx.eventing.engine.common;

import com.cisco.smx.device.DeviceUtils;
import com.cisco.smx.device.HADevice;
import com.cisco.smx.eventing.engine.util.EvSystemProps;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import model.Model.Device;
import model.Model.Device.Multi_device_role;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the mapping of IP addresses, ids and names to devices,
 * including the case when the ASA GW box is in H/A mode.
 */
public class DeviceInventory {
	private static final String _clazz = DeviceInventory.class.getName();
	private static Logger logger = LoggerFactory.getLogger(DeviceInventory.class);
	/**
	 * Keyed by resolved address; for a member of a logical group the value is the logical parent,
	 * not the member itself.
	 */
	private HashMap<InetAddress, Device> _ipToDeviceMap;
	/**
	 * Only group members appear here, each wrapped with its own current role, which
	 * addStandbyASADeviceByIdInHA flips.
	 */
	private HashMap<InetAddress, HADevice> _ipToDeviceMapInHA;
	/**
	 * Holds at most one standby ASA per logical parent, because adding a new one evicts the
	 * previous one with the same parent.
	 */
	private HashMap<Long, Device> _idToStandbyASADeviceMapInHA;
	private HashMap<Long, Device> _idToDeviceMap;
	private HashMap<String, Device> _nameToDeviceMap;
	private final Device _dummyDevice;
	private boolean _doLookup = true;
	private long _localDeviceUid = 0;

	private DeviceInventory(){
		Device.Builder devBuilder = Device.newBuilder();
		devBuilder.setUid(0);
		devBuilder.setNameAddress("0.0.0.0");
		devBuilder.setHwType(Device.Hw_type.ASA);
		_dummyDevice = devBuilder.build();
		
		
		_ipToDeviceMap = new HashMap<InetAddress, Device>();
		_ipToDeviceMapInHA = new HashMap<InetAddress, HADevice>();
		_idToStandbyASADeviceMapInHA = new HashMap<Long, Device>();
		_idToDeviceMap = new HashMap<Long, Device>();
		_nameToDeviceMap = new HashMap<String, Device>();
	}
	
	private static DeviceInventory inventory = new DeviceInventory();

	public static DeviceInventory getInstance() {
		return inventory;
	}

	public void setDoLookup(boolean doLook){
		_doLookup = doLook;
	}
	/**
	 * The string may be a literal address or a host name; an unresolvable one is logged and yields
	 * null.
	 */
	public Device getDeviceByIpAddr(String ip) {
		Device ret = null;
		try{
			InetAddress inet = InetAddress.getByName(ip);
			ret = getDeviceByInetAddr(inet);
		} catch (UnknownHostException e){
			logger.error(_clazz, "Namelookup failed for " + ip + ". Not adding this device.", e);
        }
		return ret;
	}
	
	public Device getDeviceByInetAddr(InetAddress inet) {
		// Returns null for an unknown address while lookups are on.
		return _doLookup ? _ipToDeviceMap.get(inet) : _dummyDevice;
	}
	
	public HADevice getDeviceByInetAddrInHA(InetAddress inet) {
		return _doLookup ? _ipToDeviceMapInHA.get(inet) : null;
	}
	
	/**
	 * Returns the member's own device record, not its logical parent, and only while that member's
	 * current role is HA standby.
	 */
	public Device getStandbyCXByInetAddrInHA(InetAddress inet) {
		if(_doLookup)
		{
			HADevice device = _ipToDeviceMapInHA.get(inet);
			if(device != null && device.getCurrentRole().equals(Multi_device_role.HA_STANDBY)){
				return  device.getActualDevice();
			}
			return null;
		}
		return null;
	}

	public Device getStandbyDeviceByIdInHA(Long uid) {
		return _doLookup ? _idToStandbyASADeviceMapInHA.get(uid) : _dummyDevice;
	}

	public void addStandbyASADeviceByIdInHA(Device device) {
		// The caller of this function already checked
		// this device's HW_TYPE and whether it is in H/A Standby.
		Long deviceParentUid = device.getMultiDeviceLogicalParent().getRefUid();
		Long currentStandbyUid = device.getUid();
		Long oldStandbyUid = null;
		// Breaking right after the remove ends the iteration before the modified map is read
		// again.
		for(Entry<Long, Device> itemDevice : _idToStandbyASADeviceMapInHA.entrySet()) {
			Device existingDevice = itemDevice.getValue();
			if(existingDevice.hasMultiDeviceLogicalParent() && deviceParentUid == (existingDevice.getMultiDeviceLogicalParent().getRefUid())) {
				oldStandbyUid = existingDevice.getUid();
				_idToStandbyASADeviceMapInHA.remove(oldStandbyUid);
				break;
			}
		}
		_idToStandbyASADeviceMapInHA.put(currentStandbyUid,  device);
		// Example: if member 7 replaces member 5 as standby of the same group, entries tied to 7
		// by uid or parent uid become HA_STANDBY, entries tied to 5 become HA_ACTIVE, and all
		// others keep their role.
		for(Entry<InetAddress, HADevice> item : _ipToDeviceMapInHA.entrySet()) {
			HADevice itemDevice = item.getValue();
			if(itemDevice.getParentUid().equals(currentStandbyUid) || itemDevice.getUid().equals(currentStandbyUid)) {
				itemDevice.setCurrentRole(Multi_device_role.HA_STANDBY);
			}
			else if(oldStandbyUid != null && (itemDevice.getParentUid().equals(oldStandbyUid) || itemDevice.getUid().equals(oldStandbyUid))) {
				itemDevice.setCurrentRole(Multi_device_role.HA_ACTIVE);
			}
		}
	}

	public Device getDeviceByDeviceId(long id) {
		if(_doLookup){
			// Non-positive ids are treated as absent without touching the map.
			return (id <= 0) ? null : _idToDeviceMap.get(id);
		}
		return _dummyDevice; 
	}

	public void logInventoryDump() {
		if (logger.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder("\n");
			for (Device device : _ipToDeviceMap.values()) {
				sb.append(device.getNameAddress() + "-->" + device.getUid() + "\n");
			}
			logger.info(_clazz, sb.toString());
		}
	}
	
	public synchronized void insertDevice(Device device) {
		logger.debug(_clazz, "INSERTing uid=" + device.getUid() + " name="
				+ device.getHostname());
		
		try{
			InetAddress inet = InetAddress.getByName(device.getNameAddress());
			// Whatever is already mapped at this address is cleared from the maps first, so
			// inserting at the same address replaces the earlier entry.
			Device oldDevice = getDeviceByInetAddr(inet);
			if(oldDevice != null){
				_ipToDeviceMap.remove(inet);
				_idToDeviceMap.remove(oldDevice.getUid());
				_nameToDeviceMap.remove(oldDevice.getLabel());
				_ipToDeviceMapInHA.remove(inet);
			}
			// A logical device adopts members already in the uid map, so members may be inserted
			// before or after their parent; each member's address is remapped to this parent.
			if (DeviceUtils.isLogicalDevice(device))
			{
				for(Entry<Long, Device> itemDevice : _idToDeviceMap.entrySet()) {
					Device addedDevice = itemDevice.getValue();
					if(addedDevice.hasMultiDeviceLogicalParent() && device.getUid() == (addedDevice.getMultiDeviceLogicalParent().getRefUid())) {
						InetAddress inetAddedDevice = InetAddress.getByName(addedDevice.getNameAddress());
						_ipToDeviceMap.put(inetAddedDevice, device);
						HADevice newDevice = new HADevice(addedDevice);
						_ipToDeviceMapInHA.put(inetAddedDevice, newDevice);
						if(addedDevice.getHwType().equals( Device.Hw_type.ASA)) {
							if(DeviceUtils.isDeviceHAStandby(addedDevice))
							{
								addStandbyASADeviceByIdInHA(addedDevice);
							}
						}
					}
				}
			}
			else if(device.hasMultiDeviceLogicalParent())
			{
				// The parent must already be in the uid map. Otherwise the member gets no IP entry
				// yet, but it is still stored by uid and label below, which lets a later insert of
				// the parent pick it up.
				Device logicalParent = getDeviceByDeviceId(device.getMultiDeviceLogicalParent().getRefUid());
				if(logicalParent != null && !logicalParent.equals(_dummyDevice)){
					_ipToDeviceMap.put(inet, logicalParent);
					HADevice newDevice = new HADevice(device);
					_ipToDeviceMapInHA.put(inet, newDevice);
					if(device.getHwType().equals(Device.Hw_type.ASA)) {
						if(DeviceUtils.isDeviceHAStandby(device))
							{
								addStandbyASADeviceByIdInHA(device);
						}
					}
				}
				else
				{
					logger.warn(_clazz, "Logical Parent lookup failed for " + device.getHostname() + "Not adding this device");
				}
			}
			else {
				_ipToDeviceMap.put(inet, device);
			}
			// Every resolved device, logical or not, is indexed by uid and label, replacing any
			// earlier one with the same key.
			_idToDeviceMap.put(device.getUid(), device);
			_nameToDeviceMap.put(device.getLabel(), device);
		} catch (UnknownHostException e){
			logger.error(_clazz, "Namelookup failed for " + device.getHostname() + "Not adding this device", e);
		}

		logInventoryDump();
	}

	public synchronized void deleteDevice(Device device) {
		logger.debug(_clazz, "DELETing uid=" + device.getUid());
		// The address comes from the stored record for this uid rather than the passed object, so
		// an update that changes the address still removes the old IP entries; an unknown uid
		// gives null and those removals find nothing.
		InetAddress inet = getInetAddressForDevice(device.getUid());
		
		_ipToDeviceMap.remove(inet);
		_idToDeviceMap.remove(device.getUid());
		_nameToDeviceMap.remove(device.getLabel());
		_ipToDeviceMapInHA.remove(inet);
		_idToStandbyASADeviceMapInHA.remove(device.getUid());
		logInventoryDump();
	}

	public synchronized void updateDevice(Device device) {
		logger.debug(_clazz, "UPDATINGing uid=" + device.getUid() + " name="
				+ device.getHostname());
		// Both calls take the same monitor, which the holding thread may re-enter.
		deleteDevice(device);
		insertDevice(device);
		logInventoryDump();
	}

	private InetAddress getInetAddressForDevice(long uid){
		InetAddress ret = null;
		Device device = _idToDeviceMap.get(uid);
		if(device != null){
			try{
				ret = InetAddress.getByName(device.getNameAddress());
			} catch (UnknownHostException e){
				logger.error(_clazz, "Invalid device address to be deleted: " + device.getNameAddress() 
						+ " Exception " + e.getMessage());
	        }
		}
		return ret;
	}

	public Device getDeviceByDeviceName(String devName) {
		return _nameToDeviceMap.get(devName);
	}
	public List<Device> getAllASADevices() {
		List<Device> asaDevList = new ArrayList<Device>();
		Device device;
		for (Iterator<Device> itr = _idToDeviceMap.values().iterator(); itr.hasNext();) {
			device = itr.next();
			if (device.getHwType() == Device.Hw_type.ASA){
				logger.debug(_clazz, "Adding an ASA device to list: ", device.getNameAddress(), null);
				asaDevList.add(device);
			}
		}
		return asaDevList;		
	}
	public Device getDefaultDevice(){
		if(_ipToDeviceMap.size()>0){
			// HashMap iteration order is unspecified, so with several devices any one of them may
			// be returned.
			return _ipToDeviceMap.values().iterator().next();
		}
		else{
			return _dummyDevice;
		}
	}

	public void setLocalDeviceUid(long deviceUid){
		_localDeviceUid = deviceUid;
	}

	public long getLocalDeviceUid(){
		// FALCON_UNMANAGED uses the default device, which gives 0 from the placeholder when
		// nothing is loaded. MDM uses the first SMX-type device found and falls back to the stored
		// uid if there is none. Other modes use the stored uid.
		if(EvSystemProps.smxMode == EvSystemProps.SmxMode.FALCON_UNMANAGED){
			return getDefaultDevice().getUid();
		}
		else if(EvSystemProps.smxMode == EvSystemProps.SmxMode.MDM){
			Device device;
			for(Iterator<Device> itr = _idToDeviceMap.values().iterator(); itr.hasNext();) {
				device = itr.next();
				if (device.getHwType() == Device.Hw_type.SMX){
					return device.getUid();
				}
			}
			logger.error(_clazz, "None of the devices in the device inventory have HW type = SMX");
		}
		return _localDeviceUid;
	}

	public Long getLicensableIdForDevice(Long deviceId){
		Device device;
		long parentId = deviceId.longValue();
		device = getDeviceByDeviceId(parentId);
		// Climbs parent links to the top, then logical group links. Example: device 12 with parent
		// 4, where 4 is grouped under logical device 2, returns 2. If an id is not in the
		// inventory the last id reached is returned, so an unknown deviceId comes back unchanged.
		while(device != null && device.hasParentDevice()){
			parentId = device.getParentDevice().getRefUid();
			device = getDeviceByDeviceId(parentId);
		}
		while(device != null && device.hasMultiDeviceLogicalParent()){
			parentId = device.getMultiDeviceLogicalParent().getRefUid();
			device = getDeviceByDeviceId(parentId);
		}
		return Long.valueOf(parentId);
	}

}
