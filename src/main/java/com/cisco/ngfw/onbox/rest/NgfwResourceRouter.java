/*
 * Spring-configured Restlet router that holds its declared finders and, once they are resolved,
 * attaches each at its path. NgfwResourceRouterMappingResolver reads getResourceMappings, reduces
 * them with NgfwResourceFinders and passes the result to setResourceAttachments.
 */
package com.cisco.ngfw.onbox.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.ext.spring.SpringRouter;

public class NgfwResourceRouter extends SpringRouter {

    /**
     * Maps short and full locale codes, and "default", to the full lower-case code; e.g. "ja" and
     * "ja_jp" both give "ja_jp". Lookups are case-sensitive.
     */
    public static final Map<String, String> SUPPORTED_LOCALES = Collections.unmodifiableMap(
            new HashMap<String, String>() {
                {
                    put("en", "en_us");
                    put("en_us", "en_us");

                    put("ja", "ja_jp");
                    put("ja_jp", "ja_jp");

                    put("zh_cn", "zh_cn");
                    put("zh", "zh_cn");

                    put("ko", "ko_kr");
                    put("ko_kr", "ko_kr");

                    put("default", "en_us");
                }
            });
    private List<NgfwResourceFinder> resourceMappings = new ArrayList<>();

    public NgfwResourceRouter() {
        super();
    }

    public NgfwResourceRouter(Context context) {
        super(context);
    }

    public NgfwResourceRouter(Restlet parent) {
        super(parent);
    }

    public List<NgfwResourceFinder> getResourceMappings() {
        return resourceMappings;
    }

    /**
     * Appends to the current list rather than replacing it, so repeated calls accumulate.
     */
    public void setResourceMappings(List<NgfwResourceFinder> resourceMappings) {
        this.resourceMappings.addAll(resourceMappings);
    }


    /**
     * Replaces the held list, so getResourceMappings afterwards returns the attached finders.
     */
    public void setResourceAttachments(List<NgfwResourceFinder> resourceMappings) {
        this.resourceMappings = resourceMappings;

        // A LinkedHashMap keeps the resolved order for SpringRouter's setAttachments; a repeated
        // path would keep only its last finder.
        setAttachments(resourceMappings.stream()
                .collect(LinkedHashMap::new, (map, resourceFinder) -> map.put(resourceFinder.getPath(), resourceFinder), Map::putAll));
    }


}
