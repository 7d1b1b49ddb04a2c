/*
 * Turns a REST URL into a resource key by splitting it on "/". It drops fixed API words,
 * path-template variables, empty segments, UUIDs and backup archive names, then joins the
 * remaining segments with ">". It also wraps an entity list together with its size. The prefix
 * constants give the versioned and "latest" API roots.
 */
package com.cisco.ngfw.utils;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.models.Entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceUtils {
    /**
     * Both cases of hex are accepted. matches() demands the whole segment, so the missing trailing
     * anchor has no effect.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");
    /**
     * Matches a 14-digit number that does not start with 0, then ".NGFW_backup.", then a name of
     * letters, digits, "_", "+" or "-" that does not start with "+" or "-".
     */
    private static final Pattern BACKUP_ARCHIVE_PATTERN = Pattern.compile("[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*");
    public static final String SERVLET_PREFIX = "/api/fdm";
    public static final String LATEST = "latest";
    public static final String API_VERSION = "v6";
    public static final String API_PREFIX = "/api/fdm/v6";
    public static final String LATEST_API_PREFIX = "/api/fdm/" + LATEST;
    /**
     * Matched exactly and case-sensitively, so "API" or "V6" stays in the key.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("api", "fdm", API_VERSION, LATEST,
            "operational", "action", "default", "object", "devices", "managedentity", "policy"));
    private static Logger logger = LoggerFactory.getLogger(ResourceUtils.class);

    public static String getResource(String url) {
        // Example: "/api/fdm/v6/object/networks/{objId}" gives "", api, fdm, v6, object, networks
        // and {objId}. Only "networks" survives. A path such as
        // ".../policy/accesspolicies/<uuid>/accessrules" yields "accesspolicies>accessrules".
        String[] urlSegments = url.split("[/]");
        String resourceString = Arrays.stream(urlSegments)
                .filter(n -> !KEYWORDS.contains(n) && !n.contains("{") && !n.isEmpty() && !UUID_PATTERN.matcher(n).matches() && !BACKUP_ARCHIVE_PATTERN.matcher(n).matches())
                .collect(Collectors.joining(">"));
        return resourceString;
    }

    public static <T extends Entity> EntityList<T> wrapToEntityList(List<T> entities) {
        EntityList<T> entityList = new EntityList<T>();
        entityList.setEntities(entities);
        // The count is the list size at wrapping time, and a null list throws a
        // NullPointerException here.
        entityList.setCount(entities.size());
        return entityList;
    }
}
