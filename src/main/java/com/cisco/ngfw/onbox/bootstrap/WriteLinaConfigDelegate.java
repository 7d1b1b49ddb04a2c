/*
 * Forwards the bootstrap call and its deltaBootstrap flag to the injected WriteLinaConfig; the
 * annotation sets phase 5 and names LinaReadyBootstrapDelegate in its requires attribute.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "WriteLinaConfigDelegate", description = "Saving active configuration of the sensor to flash",
        requires = "LinaReadyBootstrapDelegate",
        phase = 5)
public class WriteLinaConfigDelegate extends EntityBootstrap {

    @Autowired
    private WriteLinaConfig writeLinaConfig;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        writeLinaConfig.bootstrapEntities(deltaBootstrap);
    }
}
