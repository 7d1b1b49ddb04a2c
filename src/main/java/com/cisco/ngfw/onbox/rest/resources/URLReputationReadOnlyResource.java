package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.models.URLReputation;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Read-only resource for URL reputations; the default limit is NO_LIMIT.
 */
@Component
@Scope("prototype")
public class URLReputationReadOnlyResource extends ConfigEntityReadOnlyResource<URLReputation> {

    public static final long NO_LIMIT = -1L;

    /**
     * The default limit is NO_LIMIT (-1), so requests without a limit return every reputation
     * entry instead of one page.
     */
    protected Long defaultLimit() {
        return NO_LIMIT;
    }
}
