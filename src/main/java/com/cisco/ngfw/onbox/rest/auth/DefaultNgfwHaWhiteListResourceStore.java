/*
 * Builds the set of resource paths allowed on an HA standby unit once the resource router reports
 * it is ready. Each route whose metadata marks it for the standby whitelist contributes its path,
 * converted by ResourceUtils.getResource. The finished set is handed to a private holder that
 * getHaWhiteListedUrls reads. Before that event, getHaWhiteListedUrls returns null.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.rest.NgfwResourceFinder;
import com.cisco.ngfw.onbox.rest.NgfwResourceRouter;
import com.cisco.ngfw.onbox.rest.NgfwResourceRouterReady;
import com.cisco.ngfw.utils.ResourceUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class DefaultNgfwHaWhiteListResourceStore implements NgfwHaWhiteListResourceStore,
        ApplicationListener<NgfwResourceRouterReady> {
    Set<String> haStandbyUrlWhitelist;
    private HAStandbyWhitelistURLStore haWhiteListResourceStore = new HAStandbyWhitelistURLStore();
    private static Logger logger = LoggerFactory.getLogger(DefaultNgfwHaWhiteListResourceStore.class);
    private static final String HA_WHITELIST = "ha_standby_url_whitelist";
    private static final String UN_CATEGORIZED_GROUP = "uncategorized";

    // at this point routes would already loaded
    @Override
    public void onApplicationEvent(NgfwResourceRouterReady event) {
        logger.info("Obtaining the list of HA Whitelisted URLs");
        // A fresh set on each event means a repeated event rebuilds the whitelist instead of
        // adding to the old one.
        haStandbyUrlWhitelist = new HashSet<>();
        NgfwResourceRouter router = event.getSource();
        getHaWhiteListUrlsFromResources(router.getResourceMappings());
        saveHaStandbyUrlWhitelistToStore();
    }

    private void getHaWhiteListUrlsFromResources(List<NgfwResourceFinder> resourceFinders) {
        resourceFinders.forEach(finder -> {
            // A missing key falls back to "uncategorized", which never equals "true", so untagged
            // routes are left out. Only the exact lowercase string "true" qualifies. The cast
            // throws ClassCastException if the metadata value is not a String.
            String valueOfHAWhitelist =  (String)finder.getMetadata().getOrDefault(HA_WHITELIST, UN_CATEGORIZED_GROUP);
            boolean isHAWhiteList = valueOfHAWhitelist.equals("true");
            if (isHAWhiteList)
                haStandbyUrlWhitelist.add(ResourceUtils.getResource(finder.getPath()));
        });
    }

    @Override
    public Set<String> getHaWhiteListedUrls() {
        // Returns the stored set itself, so callers see the same instance the event handler built.
        return haWhiteListResourceStore.getWhitelistedURLs();
    }

    private void saveHaStandbyUrlWhitelistToStore() {
        haWhiteListResourceStore.setWhiteListedURLs(haStandbyUrlWhitelist);
    }

    /**
     * Holds the latest whitelist. Its reference is swapped in one assignment once the set is fully
     * built.
     */
    private static class HAStandbyWhitelistURLStore {
        private Set<String> urls;
        Set<String> getWhitelistedURLs() {
            return urls;
        }
        void setWhiteListedURLs(Set<String> whiteListedURLs) {
            urls = whiteListedURLs;
        }
    }

}
