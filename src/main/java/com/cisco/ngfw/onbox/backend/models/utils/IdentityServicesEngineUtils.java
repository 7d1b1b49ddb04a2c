package com.cisco.ngfw.onbox.backend.models.utils;

import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utils to extract the list of networks to send to Identity Services Engine.
 * 
 */
public class IdentityServicesEngineUtils {

	/**
	 * @param networkObjects the set of networks from which to identify the value of an object to send to ISE.
	 * @return a comma-separated list of values for each identified networks in {@code networkObjects}
	 */
	public static String getNetworkFilters(Set<NetworkObjectBase> networkObjects) {

		return NetworkObjectUtils.extractNetworkObjects(networkObjects)
				.stream()
				.map(IdentityServicesEngineUtils::getNetworkFiltersFromObject)
				.collect(Collectors.joining(","));
	}

	private static String getNetworkFiltersFromObject(NetworkObject networkObject) {

		NetworkObjectType type = networkObject.getSubType();
		String value = networkObject.getValue();

		switch (type) {
			// A host value gets a /32 (IPv6: /128) suffix so every entry is in address/prefix form;
			// other subtypes are sent unchanged.
			case HOST:
				value += NetworkObjectUtils.isIPV6(networkObject) ? "/128" : "/32";
				break;
			default:
				break;
		}

		return value;
	}
}
