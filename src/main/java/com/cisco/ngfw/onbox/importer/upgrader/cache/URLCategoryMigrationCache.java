/*
 * A Spring component. The uuid-to-old-id map is filled only through the live map its getter
 * returns. The two lookup maps are loaded lazily from URLCategoryHelper on the first conversion
 * and kept from then on. A conversion goes from uuid to old id, from old id to current ids, and
 * from current id to category.
 */
package com.cisco.ngfw.onbox.importer.upgrader.cache;

import com.cisco.ngfw.onbox.backend.helpers.URLCategoryHelper;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.models.URLCategoryMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Carries the URL categories of an imported older configuration (category uuid to its old category
 * id) and turns matchers on old categories into matchers on the current categories they map to.
 */
@Component
public class URLCategoryMigrationCache {

    private final Map<String, Integer> brightCloudUrlCategoriesMap = new HashMap<>();

    private Map<Integer, List<Integer>> brightCloudToBeakerIdMap;

    private Map<Integer, URLCategory> beakerCategoriesById;

    @Autowired
    URLCategoryHelper urlCategoryHelper;

    public Map<String, Integer> getBrightCloudUrlCategoriesMap() {
        return brightCloudUrlCategoriesMap;
    }

    /**
     * One matcher per current category that the old category of each given matcher maps to, with
     * that matcher's reputation. Matchers on categories the maps do not know are dropped.
     */
    public synchronized List<URLCategoryMatcher> generateBeakerUrlCategoryMatchersFromBrightCloud(
            List<URLCategoryMatcher> brightCloudMatchers) {
        // Loaded once under the method's lock; both lookup maps are set together, and putIfAbsent
        // keeps the first category seen for each id.
        if (brightCloudToBeakerIdMap == null) {
            brightCloudToBeakerIdMap = urlCategoryHelper.processBrightCloudToBeakerIdMap();
            beakerCategoriesById = new HashMap<>();
            urlCategoryHelper.parseURLCategoryInfo().values()
                    .forEach(category -> beakerCategoriesById.putIfAbsent(category.getUrlCategoryId(), category));
        }
        List<URLCategoryMatcher> beakerMatchers = new ArrayList<>();
        // The lookups load even for a null list, which just yields an empty result.
        if (brightCloudMatchers == null) {
            return beakerMatchers;
        }
        for (URLCategoryMatcher matcher : brightCloudMatchers) {
            // A matcher with no category, or with an unknown uuid, gets a null id, and
            // getOrDefault then yields the empty list. Example: uuid u maps to 5, 5 maps to [10,
            // 11], and only 10 is a known category, so one matcher on 10 comes out with the old
            // reputation.
            Integer brightCloudId = matcher.getUrlCategory() == null ? null
                    : brightCloudUrlCategoriesMap.get(matcher.getUrlCategory().getUuid());
            for (Integer beakerId : brightCloudToBeakerIdMap.getOrDefault(brightCloudId, Collections.emptyList())) {
                URLCategory category = beakerCategoriesById.get(beakerId);
                if (category != null) {
                    URLCategoryMatcher beakerMatcher = new URLCategoryMatcher();
                    beakerMatcher.setUrlCategory(category);
                    beakerMatcher.setUrlReputation(matcher.getUrlReputation());
                    beakerMatchers.add(beakerMatcher);
                }
            }
        }
        return beakerMatchers;
    }
}
