/*
 * Supplies the geolocation-specific hooks of BaseObjectSyncer: the model-to-data conversion and
 * the JSON layouts the Perl backend expects. buildObjectData fills objData; the post-parameter
 * builders serialize objWrapper as a one-element list for create and edit, or as that list nested
 * in another list under the delete view for delete. Both response parsers return null.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.GeolocationData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.GeoLocation;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class GeoLocationSyncer extends BaseObjectSyncer<GeoLocation, GeolocationData> {

    /**
     * The single type name is used both for the wrapper and as the value returned by
     * getPerlTypeParameter.
     */
    private static final String GEO_LOCATION = "Geolocation";

    private static Logger logger = LoggerFactory.getLogger(GeoLocationSyncer.class);

    public GeoLocationSyncer() {
        objWrapper = new ObjectWrapper(GEO_LOCATION);
    }

    @Override
    protected void buildObjectData(GeoLocation object) {
        // Jackson maps the model's properties onto GeolocationData by name.
        objData = objMapper.convertValue(object, GeolocationData.class);
    }

    @Override
    protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
        // Edit reuses the create layout unchanged.
        buildCreatePostParameters();
    }

    @Override
    protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {
        ArrayList<ObjectWrapper> geolocations = new ArrayList<>();
        geolocations.add(objWrapper);
        try {
            // The result is [ wrapper ], pretty-printed. A failure is rethrown as
            // PerlSyncException with a generic message key and the cause kept.
            postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(geolocations);
        } catch (Exception ex) {
            logger.error("An error occured while creating the Create/Edit postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }

    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
        ArrayList<ObjectWrapper> geoLocations = new ArrayList<ObjectWrapper>();
        geoLocations.add(objWrapper);
        // Delete expects a list of lists, [[ wrapper ]], serialized with the delete view writer.
        List<ArrayList<ObjectWrapper>> perlGeoLocations = new ArrayList<>();
        perlGeoLocations.add(geoLocations);
        try {
            postParams = objMapperWriterWithDeleteView.writeValueAsString(perlGeoLocations);
        } catch (Exception ex) {
            logger.error("An error occured while creating the Delete postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }

    @Override
    protected List<GeolocationData> convertJsonStrToList(String json) {
        return null;
    }

    @Override
    protected GeolocationData convertJsonStrToObject(String json) {
        return null;
    }

    @Override
    protected String getPerlTypeParameter() {
        return GEO_LOCATION;
    }

}
