package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import java.sql.SQLException;
import java.util.Map;

/**
 * The Snort 3 intrusion rules as the deployment sees them.
 */
public interface Snort3IntrusionDeployRepository {

    /**
     * @return the uuid of each rule, keyed by "gid:sid"
     */
    Map<String, String> getSignaturesUuidHash() throws SQLException;
}
