/*
 * Replaces the dispatcher query with a fixed set of http CLI lines and runs them through the
 * inherited parseCliLines, ignoring deltaBootstrap. Parse and model-construction errors are
 * printed to standard error and swallowed, while an NGFWApplicationException still propagates.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParseConfigException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.transaction.annotation.Transactional;

public class DataInterfaceManagementAccessMockBootstrap extends DataInterfaceManagementAccessBootstrap {

    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // Both address rules name inside1. Each parsed address must equal one of the two
        // any-address keys, or parseCliLines throws.
        String[] cliLines = new String[] {"http server enable", "http 0.0.0.0 0.0.0.0 inside1", "http ::/0 inside1",
                "http server basic-auth-client ASDM", "http server basic-auth-client CSM", "http server basic-auth-client REST API Agent"};

        try {
            this.parseCliLines(cliLines);
        } catch (ParseConfigException | ModelDataConstructIf.ModelConstructError e) {
            e.printStackTrace();
        }
    }
}
