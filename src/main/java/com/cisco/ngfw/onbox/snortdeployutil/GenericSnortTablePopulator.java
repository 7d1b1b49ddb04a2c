package com.cisco.ngfw.onbox.snortdeployutil;

import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.SQLException;

/**
 * Interface to Populate SQLITE database with Snort data to be exported to sensor.
 */
public interface GenericSnortTablePopulator {

    /**
     * Only the key name is defined here; what the map holds depends on the populators that use it.
     */
    public static final String ACCESS_RULE_REFERRED_INTRUSION_POLICY_MAP ="REFERRED_INTRUSION_POLICY";
    /**
     * Key names are plain strings, so a typo at a use site silently targets a different map.
     */
    public static final String DEPLOYING_INTRUSION_POLICY_MAP = "DEPLOYING_INTRUSION_POLICY";

    /**
     * Interface to add data to the tables in the snorts SQLITE database.
     * @param sqliteFile -- sqlite database file
     * @param deployRuntime -- DeployRuntime
     * @throws SQLException
     */
    void populateTables(String sqliteFile, DeployRuntime deployRuntime) throws SQLException, JsonProcessingException;

    /**
     * This method defines the order in which the tables are populated.
     * Populators run in ascending order; each populator must return a distinct value.
     */
    public int getOrder();
}
