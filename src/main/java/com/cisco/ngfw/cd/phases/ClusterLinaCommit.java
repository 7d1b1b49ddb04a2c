/*
 * Delays the inherited Lina commit for cluster deployments: it waits lina_commit_sleep_time
 * milliseconds (5000 when unset) before saving the running Lina config as startup config, and an
 * interrupted wait propagates as an exception.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.utils.NgfwMgrPropUtil;

import org.apache.log4j.Logger;

public class ClusterLinaCommit extends LinaCommit {
    private static Logger logger = Logger.getLogger(ClusterLinaCommit.class);

    public ClusterLinaCommit() {

    }

    protected String commitLinaConfig() throws Exception {
        logger.debug("Delay in a lina commit for WA cluster bootstrap property value:"
                + NgfwMgrPropUtil.getInt("lina_commit_sleep_time", 5 * 1000));
        final int sleepDuration = NgfwMgrPropUtil.getInt("lina_commit_sleep_time", 5 * 1000);
        Thread.sleep(sleepDuration);
        return saveLinaConfigAsStartupConfig(true);
    }

}
