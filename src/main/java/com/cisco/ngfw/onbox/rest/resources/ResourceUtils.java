/*
 * Works out a Locale from the request's Accept-Language preferences, limited to keys found in
 * NgfwResourceRouter.SUPPORTED_LOCALES.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.rest.NgfwResourceRouter;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.restlet.Request;
import org.restlet.data.Language;
import org.restlet.data.Preference;

public class ResourceUtils {
    public static Locale getLocale(Request request) {
        List<Preference<Language>> preferences = request.getClientInfo().getAcceptedLanguages();
        // Each tag is normalised by swapping hyphens for underscores and lowercasing, so "en-US"
        // becomes "en_us". The first normalised tag found in the map, in the order the client
        // listed them, wins. If none match, the key "default" is used. The map's value for that
        // key is the string that gets split next.
        String currentLocale = NgfwResourceRouter.SUPPORTED_LOCALES.get(preferences.stream()
                .map(p -> p.getMetadata().getName()
                        .replace("-", "_").toLowerCase())
                .filter(preferredLocale -> Objects.nonNull(NgfwResourceRouter.SUPPORTED_LOCALES.get(preferredLocale)))
                .findFirst().orElse("default"));
        // The value is split on underscores, and the first two parts become language and country;
        // a value such as "en_US" gives new Locale("en", "US").
        String[] setLocale = currentLocale.split("_");
        return new Locale(setLocale[0], setLocale[1]);
    }
}
