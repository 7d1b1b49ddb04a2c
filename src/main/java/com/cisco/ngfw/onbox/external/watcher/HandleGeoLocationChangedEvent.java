/*
 * Reacts to a change of a fixed geo database file by calling
 * GeoLocationBootstrap.bootstrapEntities(false). An NGFWApplicationException from that call is
 * logged and reported as false; other exceptions propagate to the caller.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.data.GeoLocationBootstrap;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This is responsible for receiving geo location notifications from the OS and bootstrapping the country/continent entities.
 */
@Component
@Qualifier("geolocation")
public class HandleGeoLocationChangedEvent implements HandleChangeEvent {

    /**
     * A fixed path, unlike the CLI sync handlers, which read their paths from properties.
     */
    private static final String fileToBeWatched = "/var/sf/ngfw_GeoDB/geodb.run";

    private static Logger logger = LoggerFactory.getLogger(HandleGeoLocationChangedEvent.class);

    @Autowired
    private GeoLocationBootstrap geoLocationbootstrap;

    @Override
    public boolean isMonitoringForCreation() {
        // Returns false, the only handler in this group that does; the CLI sync handlers all
        // return true.
        return false;
    }

    @Override
    public boolean respondtoEvent(File f) {
        boolean isSuccessful = false;
        try {
            logger.info("received GeoDB update. Updating/adding countries and continents");
            geoLocationbootstrap.bootstrapEntities(false);
            // Set only after bootstrapEntities returns normally, so a caught failure leaves the
            // result false.
            isSuccessful = true;
        } catch (NGFWApplicationException e) {
            logger.error("could not update geolocation info ", e);
        }
        return isSuccessful;
    }

    @Override
    public String getPathOfFileToBeWatched() {
        return fileToBeWatched;
    }
}
