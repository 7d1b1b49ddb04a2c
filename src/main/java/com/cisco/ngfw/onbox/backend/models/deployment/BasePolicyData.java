/*
 * Base for policy data objects that, from a list of exported object records, store the policy's
 * name and description, collect the policies it references, and build its geo-blocking lists.
 * Subclasses supply the object types that count as policies through getPolicyEoTypes, then call
 * initAttrs to fill this shared state. Each initAttrs call rebuilds the geo-blocking section from
 * scratch, while the referenced-policy set and the UUID set only grow across calls.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.deploy.sqlite.exporters.PolicyExporterBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BasePolicyData {
    protected String name;
    protected String description;
    private GeoBlocking geoBlocking;

    // These are the policies referred to in this policy.
    protected Set<PolicyRef> referredPolicyRefList = new HashSet<>();

    // This stores the UUIDs of the policies added to referredPolicyRefList.
    protected Set<String> policyUuidsAdded = new HashSet<String>();

    /**
     * Captures a digit run after a quoted code key, with optional whitespace around the colon. One
     * compiled Pattern is shared across threads, and each call creates its own Matcher.
     */
    private static Pattern countryCodePattern = Pattern.compile("\"code\"\\s*:\\s*([0-9]+)");

    /**
     * objectInfo must be non-null. Each record is checked two independent ways: by eoType, where
     * GeoLocation goes to the geo object set and a policy type becomes a reference, and by
     * javaType, where Country contributes a code. One record can therefore land in both places.
     */
    protected void initAttrs(final String _name,
                             final String _description,
                             final List<PolicyExporterBase.ObjectInfo> objectInfo) {

        this.name = _name;
        this.description = _description;

        // The LinkedHashSet drops repeated UUIDs but keeps first-seen order; for example, A, B, A
        // yields A, B.
        Set<String> uniqueGeoObjects = new LinkedHashSet<>();
        Set<String> policyEoTypes = getPolicyEoTypes();
        List<String> geoLiterals = new ArrayList<>();

        for(PolicyExporterBase.ObjectInfo info: objectInfo) {
            String objUuid = info.getUuid();
            String eoType = info.getEoType();
            String javaType = info.getJavaType();

            if("GeoLocation".equals(eoType)) {
                uniqueGeoObjects.add(objUuid);
            } else if (policyEoTypes.contains(eoType)) {
                // Adds through the overridable getter, and records the UUID separately so the
                // plain-string set can be queried later.
                getReferredPolicyRefList().add(new PolicyRef(objUuid));
                policyUuidsAdded.add(objUuid);
            }

            if("Country".equals(javaType)) {
                String data = info.getData();
                if(data != null) {
                    Matcher m = countryCodePattern.matcher(data);
                    // Only the first match counts: data {"code" : 42, "code": 7} adds "42". Null
                    // data or no match adds nothing, and repeated codes across records are all
                    // kept.
                    if(m.find()) {
                        geoLiterals.add(m.group(1));
                    }
                }
            }
        }

        // A new GeoBlocking replaces any earlier one, whereas the reference and UUID sets keep
        // entries from earlier calls.
        geoBlocking = new GeoBlocking();
        GeoBlockingMasterList geoList = new GeoBlockingMasterList();

        // Copying into a list keeps the set's first-seen order in the stored geo objects.
        List<String> uniqueGeoObjectList = new ArrayList<>(uniqueGeoObjects.size());
        for (String uuid : uniqueGeoObjects) {
            uniqueGeoObjectList.add(uuid);
        }

        geoList.setGeo_objects(uniqueGeoObjectList);
        geoList.setGeo_literals(geoLiterals);
        geoBlocking.setMaster_list(geoList);
    }

    /**
     * Must return a non-null set. It is fetched once per initAttrs call and consulted for every
     * record whose eoType is not GeoLocation.
     */
    public abstract Set<String> getPolicyEoTypes();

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

    /**
     * Non-static inner classes, so initAttrs creates them bound to the enclosing policy instance.
     */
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
        private List<String> geo_literals;
        private List<String> geo_objects;

        public GeoBlockingMasterList() {
            this.geo_literals = new ArrayList<String>(0);
            this.geo_objects = new ArrayList<String>(0);
        }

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

    /**
     * Returns the live set, so callers see additions made by later initAttrs calls.
     */
    public Set<String> getPolicyUuidsAdded() {
        return policyUuidsAdded;
    }
}
