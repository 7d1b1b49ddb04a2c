/*
 * Forwards the bootstrap call, with its deltaBootstrap flag unchanged, to the injected
 * UMPDBootstrap; the annotation lists WebUICertificateBootstrap in its requires attribute.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "UMPDBootstrapDelegate", description = "Discovering Network", timeUnit = 2,
requires = "WebUICertificateBootstrap")
public class UMPDBootstrapDelegate extends EntityBootstrap {

    @Autowired
    private UMPDBootstrap umpdBootstrap;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        umpdBootstrap.bootstrapEntities(deltaBootstrap);
    }

}
