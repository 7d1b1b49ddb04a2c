/*
 * Spring bean named "BGPHandler" that adds no behaviour of its own to RoutingProtocolHandler.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("BGPHandler")
public class BGPHandler extends RoutingProtocolHandler {

    /**
     * Only passes the injected repository to the RoutingProtocolHandler constructor.
     */
    @Autowired
    public BGPHandler(ConfigurationEntityRepository configurationEntityRepository) {
        super(configurationEntityRepository);
    }
}
