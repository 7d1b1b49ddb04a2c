package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HaNeo4jImportUtils {

    /**
     * UI method to update security zones and interface mapping
     */
    //methods takes a hashmap and update the mysql
    private static String syncronizeSecurityZoneWithInterface =
            "SF::UI::PJB::ObjectManager::SimpleObject::updateInterfacesAndNGFWPolicy";

    /**
     * The name says seconds, but the value is 120 * 1000 = 120000, i.e. milliseconds.
     */
    long TIMEOUT_SECOND = 120 * 1000;

    private static final Logger LOGGER = LoggerFactory.getLogger(HaNeo4jImportUtils.class);

    @Autowired
    ProcessTaskHelper processTaskHelper;

    /**
     * Takes a hashmap of interface to zone uuids and syncs it with the mysql object model
     * This will invoke a perl call with input of hashmap
     */
    public void pushIntefaceToZoneToMysql(HashMap<String, String> interfaceToZoneUuidMap) {
        String perl = Utils.relocateFile("/usr/bin/perl");
        // An empty map returns before any process is started, which also keeps deleteCharAt from
        // running on an empty builder.
        if (interfaceToZoneUuidMap.isEmpty()) {
            LOGGER.info("No security zone to interface updates required");
            return;
        }

        StringBuilder parameterInput = new StringBuilder();
        for (String interfaceUuid : interfaceToZoneUuidMap.keySet()) {
            // Each entry becomes 'ifUuid' => 'zoneUuid',. For example, {a=z} builds {'a' => 'z'}
            // once the trailing comma is removed. Escaping keeps quotes inside values from ending
            // the Perl string.
            parameterInput.append("'").append(quotePerl(interfaceUuid)).append("' => '").append(quotePerl(interfaceToZoneUuidMap.get(interfaceUuid))).append("',");
        }
        parameterInput.deleteCharAt(parameterInput.lastIndexOf(","));
        String methodName = syncronizeSecurityZoneWithInterface + "({" + parameterInput.toString() + "})";

        String[] perlCmd = new String[]{perl, "-MFlyLoader", "-MData::Dumper", "-e", "print Dumper " + methodName};
        // A non-zero exit code is only logged. Callers never see a failure.
        ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT_SECOND, true);
        if (0 == response.getExitCode()) {
            List<String> res = response.getResult();
            for (String line : res) {
                LOGGER.info(line);
            }
            LOGGER.info("Syncronizing securityZone and Interfaces in mysql " + methodName);
        } else {
            LOGGER.error("Unable to syncronize the mysql securityZones" + response.getExitCode());
        }
    }

    // escape a value for use inside a single-quoted perl string
    private static String quotePerl(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, a'b becomes a\'b and a\b becomes a\\b. String.valueOf
        // turns null into the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

}
