/*
 * Builds the licenseActivated telemetry section by reading every license from the license
 * repository and turning each one into a small type/count map. The maps are collected into an
 * items list, wrapped under an items key, and written into the caller's map under
 * licenseActivated, for example {"licenseActivated": {"items": [{"type":"THREAT","count":5}]}}.
 */
package com.cisco.ngfw.onbox.backend.util.telemetry.populator;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.util.telemetry.utils.TelemetryPopulator;
import com.cisco.ngfw.onbox.models.smartlicensing.License;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("utilLicenseActivatedPopulator")
public class LicenseActivatedPopulator implements TelemetryPopulator {

    @Autowired
    LicenseRepository licenseRepository;

    private static Logger logger = LoggerFactory.getLogger(LicenseActivatedPopulator.class);

    private static String ITEMS = "items";
    private static String LICENSE_ACTIVATED = "licenseActivated";
    private static String COUNT = "count";

    private static String TYPE = "type";

    @Override
    /**
     * Populate License Activated
     * {"licenseActivated": { "items": [{"type":"THREAT","count":5}]}}
     */
    public void populateObject(LinkedHashMap<String, Object> jsonToFill) {
        logger.info("populateObject from LicenseActivatedPopulator");

        ArrayList<LinkedHashMap> licenseInfoList = new ArrayList<LinkedHashMap>();

        EntityList<License> licenses = licenseRepository.getAll(License.class, null, null, null, new RepositoryParam<>());
        // A null result writes no licenseActivated key at all. An empty entity list still writes
        // an empty items array.
        if (null != licenses) {

            Iterator<License> licenseIterator = licenses.getEntities().iterator();
            while (licenseIterator.hasNext()) {
                License license = licenseIterator.next();
                // One item is added per license in iteration order, with no merging by type, so
                // two THREAT licenses produce two separate items.
                licenseInfoList.add(getLicenseInfo(license));
            }

            LinkedHashMap<String, Object> licensesInfo = new LinkedHashMap<String, Object>();
            licensesInfo.put(ITEMS, licenseInfoList);
            jsonToFill.put(LICENSE_ACTIVATED, licensesInfo);
        }

    }

    private LinkedHashMap<String, Object> getLicenseInfo(License license) {
        logger.info("getLicenseInfo from LicenseActivatedPopulator");

        LinkedHashMap<String, Object> licenseInfo = new LinkedHashMap<String, Object>();

        // The type must be non-null, since toString would otherwise throw and stop the whole
        // population.
        licenseInfo.put(TYPE, license.getType().toString());
        licenseInfo.put(COUNT, license.getCount());

        return licenseInfo;
    }

}
