/*
 * Validates geolocation objects. Create and update reject a duplicate name and an empty location
 * list. Dependent-change validation reports each country selected both directly and through one of
 * the selected continents. Each entry point returns the violations it gathered in one list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.CountryBase;
import com.cisco.ngfw.onbox.models.GeoLocation;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GeoLocationValidator extends ConfigEntityValidator<GeoLocation> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Loads a continent's country references before that continent's country codes are read.
     */
    @Autowired
    NgfwTemplate ngfwTemplate;

    @Autowired
    CommonRules commonRules;

    @Override
    public List<MessageData> validateDependentChange(GeoLocation entity,
                                                     ConfigEntity target,
                                                     String relName,
                                                     int traversalDepth,
                                                     ValidationContext context) {
        final ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>();

        /* A country must not be selected both directly and through its continent.
        * Algorithm: prepare a list of all countries that have been included directly,
        * and a list of the continents mentioned. Then for each continent intersect the
        * countries in the continent with the list of included countries to
        * produce list of errors.
         */

        Set<Integer> includedCountryCodes = new HashSet<>();
        Set<Continent> includedContinents = new HashSet<>();

        Map<Integer, String> countryIdToNameMap = new HashMap<>();

        // Every location that is not a Country is cast to Continent. Direct countries contribute
        // their codes, plus a code-to-name map that is used for the messages.
        for (CountryBase c : entity.getLocations()) {
            if (c instanceof Country) {
                includedCountryCodes.add(c.getCode());
                // If two listed countries share a code, the set keeps one entry and the map keeps
                // the later name.
                countryIdToNameMap.put(c.getCode(), c.getName());
            } else {
                includedContinents.add((Continent) c);
            }
        }

        // iterate over countries of each continent and check included countries
        Sets.SetView<Integer> commonCountries = null;
        // Example: the locations are Country code 7 named A and Continent E holding codes 7 and 9.
        // That gives one violation naming A and E, and a second continent also holding 7 adds
        // another.
        for (Continent continent : includedContinents) {
            ngfwTemplate.loadAll(continent.getCountries());
            // Sets.intersection returns a live view rather than a copy, which is enough here
            // because the view is only iterated before the next continent replaces it.
            commonCountries = Sets.intersection(includedCountryCodes, continent.getCountryCodes());
            if (commonCountries != null && commonCountries.size() > 0) {
                for (Integer countryCode : commonCountries) {
                    // The message arguments are the direct country's name, looked up by code, and
                    // the continent's name.
                    constraintViolations.add(new MessageData("VAL.InvalidCountryContinentSelection",
                            new String[]{countryIdToNameMap.get(countryCode), continent.getName()}));
                }
            }
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               GeoLocation entity,
                                               ValidationContext context) {
        // Create passes an empty uuid, where update passes the entity's own. The returned list
        // must accept additions, because the empty-locations check appends to it.
        final List<MessageData> constraintViolations = commonRules.checkForDuplicateName(GeoLocation.class, entity.getName(),
                "", context);

        checkForEmptyLocations(entity, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               GeoLocation entity,
                                               ValidationContext context) {
        final List<MessageData> constraintViolations = commonRules.checkForDuplicateName(GeoLocation.class, entity.getName(),
                entity.getUuid(), context);

        checkForEmptyLocations(entity, constraintViolations);

        return constraintViolations;
    }

    private void checkForEmptyLocations(GeoLocation entity,
                                        List<MessageData> constraintViolations) {

        // An empty location list adds one violation, on top of any duplicate-name result.
        if (entity.getLocations().size() == 0 ) {
            constraintViolations.add(new MessageData ("VAL.emptyLocations"));
        }
    }

}
