/*
 * Turns a policy's list of referenced objects into two outputs: a set of references to other
 * policies, and a GeoBlocking master list of geolocation object uuids and numeric country codes.
 * initAttrs walks the object list once. It sorts each entry by its eoType and, separately, by its
 * javaType, then wraps the collected geo data for export. The abstract getPolicyEoTypes decides
 * which eoTypes count as policy references, so it must return a usable set before initAttrs runs.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.deploy.sqlite.exporters.PolicyExporterBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BasePolicyData {
	/**
	 * Captures the unquoted digits after a "code" key, allowing spaces around the colon; for data
	 * containing "code" : 124, group 1 is "124", while a quoted "124" does not match.
	 */
	private static Pattern countryCodePattern = Pattern.compile("\"code\"\\s*:\\s*([0-9]+)"); 
	protected String name;
	protected String description;
	private GeoBlocking geoBlocking;

	protected Set<PolicyRef> referredPolicyRefList = new HashSet<PolicyRef>();
	/**
	 * Receives the uuid of each policy reference added by initAttrs; a repeated uuid is stored
	 * once.
	 */
	protected Set<String> policyUuidsAdded = new HashSet<String>();
	protected void initAttrs(String _name, String _description, List<PolicyExporterBase.ObjectInfo> objectInfo) {
		this.name = _name;
		this.description = _description;
		LinkedHashSet<String> uniqueGeoObjects = new LinkedHashSet<String>();
		Set<String> policyEoTypes = getPolicyEoTypes();
		List<String> geoLiterals = new ArrayList<String>();
		for (PolicyExporterBase.ObjectInfo info: objectInfo) {
			String objUuid = info.getUuid();
			String eoType = info.getEoType();
			String javaType = info.getJavaType();
			
			if ("GeoLocation".equals(eoType)) {
				uniqueGeoObjects.add(objUuid);
			} else if (policyEoTypes.contains(eoType)) {
				// Goes through the getter, so references land in whatever set
				// setReferredPolicyRefList last installed; a second initAttrs call adds to both
				// sets but replaces geoBlocking.
				getReferredPolicyRefList().add(new PolicyRef(objUuid));
				policyUuidsAdded.add(objUuid);
			}
			// Checked apart from the eoType branch, so one entry can feed both lists; only the
			// first code match in its data is kept, and entries with null data are skipped.
			if ("Country".equals(javaType)) {
				String data = info.getData();
				if(data!=null) {
					Matcher m = countryCodePattern.matcher(data);
					if(m.find()) {
						geoLiterals.add(m.group(1));
					}
				}
			}
		}
		
		geoBlocking = new GeoBlocking();
		GeoBlockingMasterList geoList = new GeoBlockingMasterList();
		List<String> uniqueGeoObjectList = new ArrayList<String>(uniqueGeoObjects.size());
		for (Iterator<String> iterator = uniqueGeoObjects.iterator(); iterator
				.hasNext();) {
			String uniqueGeoObject = (String) iterator.next();
			uniqueGeoObjectList.add(uniqueGeoObject);
			
		}
		geoList.setGeo_objects(uniqueGeoObjectList);
		geoList.setGeo_literals(geoLiterals);
		geoBlocking.setMaster_list(geoList);
		
	}
	public abstract Set<String> getPolicyEoTypes();

	class GeoBlocking implements SqliteObjectData {
		private GeoBlockingMasterList master_list;

		public GeoBlockingMasterList getMaster_list() {
			return master_list;
		}

		public void setMaster_list(GeoBlockingMasterList master_list) {
			this.master_list = master_list;
		}
	}
	class GeoBlockingMasterList implements SqliteObjectData {
		private List<String> geo_literals = new ArrayList<>(0);
		private List<String> geo_objects = new ArrayList<>(0);

		public List<String> getGeo_literals() {
			return geo_literals;
		}

		public void setGeo_literals(List<String> geo_literals) {
			this.geo_literals = geo_literals;
		}

		public List<String> getGeo_objects() {
			return geo_objects;
		}

		public void setGeo_objects(List<String> geo_objects) {
			this.geo_objects = geo_objects;
		}
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public GeoBlocking getGeoBlocking() {
		return geoBlocking;
	}
	public void setGeoBlocking(GeoBlocking geoBlocking) {
		this.geoBlocking = geoBlocking;
	}

	public Set<PolicyRef> getReferredPolicyRefList() {
		return referredPolicyRefList;
	}

	public void setReferredPolicyRefList(Set<PolicyRef> referredPolicyRefList) {
		this.referredPolicyRefList = referredPolicyRefList;
	}
	
}
