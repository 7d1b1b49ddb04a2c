/*
 * Serves read-only cloud region lookups. Every lookup goes through getCloudRegions, which returns
 * the list held in NGFWCache under a fixed key. On a cache miss it fetches an array over HTTPS
 * from the connector domain through a freshly built Retrofit client. A response converter copies
 * each region's region name into its uuid, so uuid and region name are interchangeable in lookups.
 * A non-empty fetch is cached; a failed or empty fetch yields a one-element list with a default
 * region that is not cached, so the next call retries the server.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.external.http.cloudregion.CloudRegionApi;
import com.cisco.ngfw.onbox.external.sse.configuration.ConnectorPropertiesReader;
import com.cisco.ngfw.onbox.models.CloudRegion;
import com.cisco.ngfw.onbox.retrofit.RetrofitProvider;
import com.cisco.ngfw.utils.RetrofitUtils;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * {@inheritDoc}. Gets cloud regions from the remote cloud server, caches them and provides method for searching by
 * Domain. Provides method to get connector domain.
 *
 * @see CloudRegion
 */
@Component
public class CloudRegionRepository extends OperationalEntityRepository<CloudRegion> {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Key shared with any other user of NGFWCache; whatever is stored under it is cast to
     * List<CloudRegion> by getCachedCloudRegions.
     */
    private static final String CLOUD_REGIONS_CACHE_KEY = "cloud-regions";
    /**
     * Passed as the timeout argument of forBaseUrlWithTimeout on every fetch.
     */
    private static final int HTTP_TIMEOUT = 15;

    private final RetrofitProvider retrofitProvider;
    private final ConnectorPropertiesReader connectorPropertiesReader;
    private final NGFWCache cache;

    /**
     * Injected by Spring after construction; read only when the default region is first built, not
     * in the constructor.
     */
    @Value("${cloudRegions.defaultRegion.description}")
    private String defaultCloudRegionDescription;

    @Value("${cloudRegions.defaultRegion.region}")
    private String defaultCloudRegionRegion;

    /**
     * Built on the first getDefaultCloudRegion call and reused afterwards, so its domain is the
     * connector domain at that moment and later domain changes are not reflected.
     */
    private CloudRegion defaultCloudRegion;

    @Autowired
    public CloudRegionRepository(
            final RetrofitProvider retrofitProvider,
            final NGFWCache cache,
            final ConnectorPropertiesReader connectorPropertiesReader) {
        this.retrofitProvider = retrofitProvider;
        this.cache = cache;
        this.connectorPropertiesReader = connectorPropertiesReader;
    }

    @Override
    public CloudRegion getEntity(final String uuid, final RepositoryParam<?> param) {
        // The uuid is matched against the region name. This works because the converter sets uuid
        // to region for fetched regions and newDefaultCloudRegion does the same for the default.
        final String regionOfCloudRegionToGet = uuid;
        // Returns null when no region matches; param is not used.
        return getCloudRegions().stream()
                .filter(cr -> Objects.equals(cr.getRegion(), regionOfCloudRegionToGet))
                .findFirst()
                .orElse(null);
    }

    /**
     * sortBy, skip, limit and param are not applied; the full list is returned and count equals
     * its size, for example 1 when only the default fallback is present.
     */
    public EntityList<CloudRegion> getAll(@NotNull final Class<CloudRegion> entityClass,
            final Collection<String> sortBy,
            final Long skip, final Long limit,
            @NotNull final RepositoryParam param) {

        final List<CloudRegion> cloudRegionList = getCloudRegions();

        final EntityList<CloudRegion> cloudRegionEntityList = new EntityList<>();
        cloudRegionEntityList.setEntities(cloudRegionList);
        cloudRegionEntityList.setCount(cloudRegionList.size());

        return cloudRegionEntityList;
    }

    @Override
    public CloudRegion createEntity(@NotNull final Class<CloudRegion> entityClass,
            @NotNull final CloudRegion newObject,
            @NotNull final RepositoryParam param) {
        // Regions come only from the remote server, so creating one is rejected.
        throw new ApplicationException("VAL.cloudRegionUnsupportedMethod");
    }

    public void delete(@NotNull final Class<CloudRegion> entityClass, @NotNull final String uuidToDelete,
            @NotNull final RepositoryParam param) {
        throw new ApplicationException("VAL.cloudRegionUnsupportedMethod");
    }

    /**
     * Matches on the region field, not the description; Objects.equals means a null name matches a
     * region whose region is null.
     */
    public Optional<CloudRegion> getCloudRegionWithName(final String name) {
        return getCloudRegions().stream()
                .filter(cloudRegion -> Objects.equals(cloudRegion.getRegion(), name))
                .findAny();
    }

    /**
     * When the server cannot be reached, the fallback default region carries the connector domain,
     * so passing that domain still resolves to the default region.
     */
    public Optional<CloudRegion> getCloudRegionWithDomain(final String fqdn) {
        return getCloudRegions().stream()
                .filter(cloudRegion -> Objects.equals(cloudRegion.getDomain(), fqdn))
                .findAny();
    }

    public List<CloudRegion> getCloudRegions() {
        final Optional<List<CloudRegion>> cachedRegions = getCachedCloudRegions();
        // orElseGet defers the network call until the cache misses.
        return cachedRegions.orElseGet(this::fetchCloudRegions);
    }

    public CloudRegion getDefaultCloudRegion() {
        if (defaultCloudRegion == null) {
            defaultCloudRegion = newDefaultCloudRegion();
        }
        return defaultCloudRegion;
    }

    public String getConnectorDomain() {
        return connectorPropertiesReader.getDomain();
    }

    public String getSudiRegistrationDomain() {
        return connectorPropertiesReader.getSudiRegistrationDomain();
    }

    private Optional<List<CloudRegion>> getCachedCloudRegions() {
        @SuppressWarnings("unchecked")
        final List<CloudRegion> cachedCloudRegions = (List<CloudRegion>) cache.getKey(CLOUD_REGIONS_CACHE_KEY);
        return Optional.ofNullable(cachedCloudRegions);
    }

    private List<CloudRegion> fetchCloudRegions() {
        final Optional<List<CloudRegion>> fetchedCloudRegions = executeCallToCloudRegionsServer();
        // Only a successful non-empty list is cached; the fallback is left out so a later call
        // tries the server again.
        fetchedCloudRegions.ifPresent(list -> cache.setKey(CLOUD_REGIONS_CACHE_KEY, list));
        // orElse evaluates its argument eagerly, so the default region is built on the first fetch
        // even when the server answered. The fallback is a mutable one-element list.
        return fetchedCloudRegions.orElse(Lists.newArrayList(getDefaultCloudRegion()));
    }

    private Optional<List<CloudRegion>> executeCallToCloudRegionsServer() {
        try {
            final CloudRegion[] cloudRegions = RetrofitUtils.execute(getCloudRegionApi().fetchCloudRegions());
            // A null or empty array becomes an empty Optional, which sends the caller to the
            // default region; Arrays.asList gives a fixed-size list backed by the array.
            return ArrayUtils.isNotEmpty(cloudRegions) ? Optional.of(Arrays.asList(cloudRegions)) : Optional.empty();
        } catch (final Exception e) {
            LOGGER.error("Failed to fetch available regions from the remote server.", e);
            return Optional.empty();
        }
    }

    private CloudRegion[] convertServerResponse(final CloudRegion[] cloudRegionResponse) {
        // A null body becomes an empty array. peek then sets each uuid to its region name, for
        // example a region "eu" gets uuid "eu".
        return Arrays.stream(Optional.ofNullable(cloudRegionResponse).orElse(new CloudRegion[0]))
                .peek(cr -> cr.setUuid(cr.getRegion())).toArray(CloudRegion[]::new);
    }

    private CloudRegionApi getCloudRegionApi() {
        // A new client is built for each fetch, so the base URL reflects the current connector
        // domain on every cache miss.
        return retrofitProvider.forBaseUrlWithTimeout(getBaseUrl(), HTTP_TIMEOUT)
                .addResponseConverter(CloudRegion[].class, CloudRegion[].class, this::convertServerResponse)
                .build()
                .create(CloudRegionApi.class);
    }

    private String getBaseUrl() {
        return "https://" + connectorPropertiesReader.getDomain() + "/";
    }

    private CloudRegion newDefaultCloudRegion() {
        final CloudRegion region = new CloudRegion();
        // uuid equals region so getEntity, which matches uuid against region, finds the default as
        // well.
        region.setUuid(defaultCloudRegionRegion);
        region.setRegion(defaultCloudRegionRegion);
        region.setDescription(defaultCloudRegionDescription);
        region.setDomain(connectorPropertiesReader.getDomain());
        return region;
    }
}
