package com.cisco.smx.reporting.monitor.server.vpn.parser;

import com.cisco.smx.reporting.monitor.data.processor.HPMDerviedAttrGeneratorIf;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataCacheManager;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataProcessingCache;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class implements methods to generate Processing data for the remaining attributes of HPM VPN client data.
 * i.e. Cert Status, RA Throughput
 */
public class HPMVPNDerivedAttrGenerator implements HPMDerviedAttrGeneratorIf {

	private static Logger logger = LoggerFactory.getLogger(HPMVPNDerivedAttrGenerator.class);
	
	//The minimum time difference (in milliseconds) between the two times which
	//indicates if the Certificate status is Active or Expired
	private static final long MIN_TIME_DIFFERENCE = 4L * 60L * 1000L;	//4 minutes in milliseconds
	
	HashMap<String, Serializable> derivedAttrMap;
	
	private static final String STATUS_EXPIRED = "Expired";
	private static final String STATUS_ACTIVE = "Active";
	
	private Class<HPMVPNDerivedAttrGenerator> clazz = HPMVPNDerivedAttrGenerator.class;
	
	public HashMap<String, Serializable> generateDerivedAttrs(
			String cacheKeyPrefix, Collection<String> remainingDerAttrkeyList) {
		
		derivedAttrMap = new HashMap<String, Serializable>();
		
		//read all the attribs from the cache
		HPMDataProcessingCache dpc = HPMDataCacheManager.getInstance().getDataProcessingCache();
		
		logger.debug(clazz.getName(), "Remaining Derived Attributes to be generated = "+remainingDerAttrkeyList);
		
		// Only TOTAL_THROUGHPUT_BYTES is handled; any other key in the list is ignored.
		for(String key : remainingDerAttrkeyList) {
			
			if(key.equalsIgnoreCase("TOTAL_THROUGHPUT_BYTES")) {

				//generate Attribs for Throughput
				boolean success = generateThroughputAttribs(dpc, cacheKeyPrefix);
				
				if(success) {
					logger.error(clazz.getName(),"Success in generating Throughput attribute");
				}
				
			}
		}
		
		return derivedAttrMap;
	}

	/**
	 * This method checks if the two times : Device Clock and Cert Expiry Date
	 * are within the threshold limit. If they are within the threshold limit,
	 * then the cert status is "Active" else it is "Expired"
	 */
	private boolean generateCACertificateAttribs(HPMDataProcessingCache dpc, String cacheKeyPrefix) {
		
		boolean success = false;
		
		String certEndDate = (String) dpc.readSingleAttr(cacheKeyPrefix, "CERT_EXPIRY_DATE_LONG");
	
		// Null means the attribute has not arrived yet. Returning false lets a later cycle retry
		// without writing a status.
		if (certEndDate == null) {
			// The data processing cache has still not received the updates for
			// this attribute. Continue the polling cycle
			return success;
		}

		// The literal "0L" is compared as text; any other value that is not a number makes
		// parseLong below throw.
		if (certEndDate.equalsIgnoreCase("0L")) {
			// we could not get the valid value for expiry date. Default value
			// for the cert status
			// should be "Unknown"
			derivedAttrMap.put("CERT_STATUS", "Unknown");

			return true;
		}
		
		// get the device clock time
		String deviceClockStr = (String) dpc.readSingleAttr(cacheKeyPrefix, "DEVICE_CLOCK");
	
		if(deviceClockStr == null) {
			//The data processing cache has still not received the updates for this attribute. 
			//Continue the polling cycle
			return success;
		}
		
		long certEndDateLong = Long.parseLong(certEndDate);
		long deviceClockLong = Long.parseLong(deviceClockStr);
		
		// Both values are compared in the same units as MIN_TIME_DIFFERENCE, which is
		// milliseconds. A negative delta means the certificate has already expired.
		long deltaTime = certEndDateLong - deviceClockLong;
		
		if(deltaTime < MIN_TIME_DIFFERENCE) {	
			derivedAttrMap.put("CERT_STATUS", STATUS_EXPIRED);
		}
		else {
			derivedAttrMap.put("CERT_STATUS", STATUS_ACTIVE);
		}
		
		return true;
	}

	/**
	 * This method sums up all the relevant throughput data received in response to the CLI's to calculate the total throughput bytes for the devices.
	 * Returns the boolean = true, if all the attributes used to generate the total throughput bytes value are present in the data collection cache.
	 *   
	 */
	private boolean generateThroughputAttribs(HPMDataProcessingCache dpc, String cacheKeyPrefix) {
		
		
		//get IPSEC Encrypted Bytes
		String ipsecEncryptedBytes = (String) dpc.readSingleAttr(cacheKeyPrefix, "RA_IPSEC_ENCRYPTED_BYTES");
		
		// All four counters must be present; if any is missing, nothing is written and the method
		// returns false.
		if(ipsecEncryptedBytes == null) {
			//one of the input attributes to generate throughput is not present, return false
			return false;
		}
		
		// The "0" defaults from the stats parser parse fine. A non-numeric value throws
		// NumberFormatException.
		long ipsecEncryptedBytesLong = Long.parseLong(ipsecEncryptedBytes);
		
		//get IPSEC Decrypted Bytes
		String ipsecDecryptedBytes = (String) dpc.readSingleAttr(cacheKeyPrefix, "RA_IPSEC_DECRYPTED_BYTES");
		
		if(ipsecDecryptedBytes == null) {
			//one of the input attributes to generate throughput is not present, return false
			return false;
		}
		
		long ipsecDecryptedBytesLong = Long.parseLong(ipsecDecryptedBytes);
		
		//get SSL Encrypted Bytes
		String sslEncryptedBytes = (String) dpc.readSingleAttr(cacheKeyPrefix, "RA_SSL_ENCRYPTED_BYTES");
	
		if(sslEncryptedBytes == null) {
			//one of the input attributes to generate throughput is not present, return false
			return false;
		}
		
		long sslEncryptedBytesLong = Long.parseLong(sslEncryptedBytes);
		
		//get SSL Decrypted Bytes
		String sslDecryptedBytes = (String) dpc.readSingleAttr(cacheKeyPrefix, "RA_SSL_DECRYPTED_BYTES");
	
		if(sslDecryptedBytes == null) {
			//one of the input attributes to generate throughput is not present, return false
			return false;
		}
		
		long sslDecryptedBytesLong = Long.parseLong(sslDecryptedBytes);
		
		//sum up the encrypted/decrypted bytes
		long totalThroughPutBytes = ipsecEncryptedBytesLong + ipsecDecryptedBytesLong + sslEncryptedBytesLong + sslDecryptedBytesLong;
		
		derivedAttrMap.put("TOTAL_THROUGHPUT_BYTES", Long.toString(totalThroughPutBytes));
		
		return true;
	}

}
