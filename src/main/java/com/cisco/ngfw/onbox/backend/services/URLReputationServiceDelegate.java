package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.URLReputation;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Wraps the generic URL reputation listing so entries that are variants of "Unknown" are hidden.
 */
@Component
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)
public class URLReputationServiceDelegate implements EntityServiceDelegate<URLReputation> {
    static private final String UNKNOWN = "Unknown";

    /**
     * Filters the entity list by name: keeps the entry named exactly 'Unknown'
     * and drops every other entry whose name contains 'Unknown'.
     * @param entityClass
     * @param sortBy
     * @param skip
     * @param limit
     * @param param
     * @param entityService
     * @return the filtered list with its count updated
     * @throws NGFWApplicationException
     */
    @Override
    public EntityList<URLReputation> getAll(@NotNull Class<URLReputation> entityClass,
                                               Collection<String> sortBy, Long skip, Long limit, @NotNull ServiceParam param,
                                               NgfwCallable<EntityList<URLReputation>> entityService) throws NGFWApplicationException {

        EntityList<URLReputation> urlReputationEntityList = entityService.call();
        // The entry named exactly "Unknown" is kept. Other names containing it are dropped, for
        // example "Unknown Risk". The match is case-sensitive.
        Collection<URLReputation> urlRepList = urlReputationEntityList.getEntities().stream()
                .filter(urlReputation -> urlReputation.getName().equals(UNKNOWN) ||
                        !urlReputation.getName().contains(UNKNOWN))
                .collect(Collectors.toList());
        // The count is reset to the size of the filtered list, so it no longer reflects a total
        // before paging.
        urlReputationEntityList.setCount(urlRepList.size());
        urlReputationEntityList.setEntities(urlRepList);
        return urlReputationEntityList;
    }
}
