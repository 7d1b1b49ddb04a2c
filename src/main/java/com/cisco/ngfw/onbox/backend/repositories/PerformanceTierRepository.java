/*
 * Serves performance tiers as read-only entities, and only on virtual platforms. The tiers are
 * loaded lazily from a JSON array on first access and then kept in memory for the life of the
 * bean. The configured path is first passed through Utils.relocateFile. If no file exists there,
 * the file's bare name is looked up as a classpath resource relative to this class. getEntity and
 * getAll share the cached list. Creating a tier is always refused.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTier;
import com.cisco.ngfw.onbox.utils.PlatformUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PerformanceTierRepository extends OperationalEntityRepository<PerformanceTier> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerformanceTierRepository.class);

    private  final PlatformUtils platformUtils;
    private final String tierFileLocation;
    /**
     * Null until the first successful load; after that it holds the fixed-size list built by
     * Arrays.asList.
     */
    private List<PerformanceTier> tiers;

    public PerformanceTierRepository(@Value("${performance.tiers.file}")
            String tierFileLocation, PlatformUtils platformUtils) {
        this.tierFileLocation = tierFileLocation;
        this.platformUtils = platformUtils;
    }


    @Override
    public PerformanceTier getEntity(String uuid, RepositoryParam<?> param) {
        // Unlike getAll, which returns an empty list on physical platforms, a single lookup there
        // throws.
        if (!platformUtils.isVirtualPlatform()) {
            throw new ApplicationException("VAL.performanceTierUnsupportedMethod");
        }

        // Matches by UUID with Objects.equals, so a null uuid matches only a tier with a null
        // UUID. If nothing matches, the result is null.
        return getTiers().stream()
                .filter(tier -> Objects.equals(tier.getUuid(), uuid))
                .findFirst()
                .orElse(null);
    }

    @Override
    public PerformanceTier createEntity(@NotNull Class<PerformanceTier> entityClass,
                                        PerformanceTier newObject,
                                        @NotNull RepositoryParam param) {
        // Tiers come only from the file, so every create request is refused.
        throw new ApplicationException("VAL.performanceTierUnsupportedMethod");
    }


    public EntityList<PerformanceTier> getAll(@NotNull Class<PerformanceTier> entityClass,
                                              Collection<String> sortBy,
                                              Long skip,
                                              Long limit,
                                              @NotNull
                                              RepositoryParam param) {
        EntityList<PerformanceTier> entityList = new EntityList<>();

        if (!platformUtils.isVirtualPlatform()) {
            LOGGER.info("Returning empty list for getAll request since platform is not virtual");
            // Only the count is set here, and no tier file is read on this path.
            entityList.setCount(0L);
            return entityList;
        }

        List<PerformanceTier> tiers = getTiers();
        entityList.setCount(tiers.size());
        entityList.setEntities(tiers);
        return entityList;
    }


    private List<PerformanceTier> getTiers() {
        // A failed load leaves the field null, so the next call tries to read the file again.
        if (tiers == null) {
            File tierFile = new File(Utils.relocateFile(tierFileLocation));

            try {
                tiers = readTiersFromFile(tierFile);
            } catch (IOException e) {
                LOGGER.error("Exception while getting tiers from the file {}", e.getMessage());
                // The IOException is logged and replaced by an ApplicationException, so callers
                // see one validation key whatever went wrong.
                throw new ApplicationException("VAL.unableToRetrieveTiers");
            }
        }


        return tiers;
    }

    private List<PerformanceTier> readTiersFromFile(@NotNull File file)
            throws IOException {
        String jsonStringFromFile;
        // A file on disk at the relocated path takes precedence over the bundled resource.
        if (file.exists()) {
            LOGGER.info("Reading tiers from file");
            jsonStringFromFile = new String(Files.readAllBytes(Paths.get(file.getPath())));
        } else {
            LOGGER.info("Performance tier file not found. Reading from the resource file: "
                    + file.getName());
            // The resource is found by file name only, relative to this class's package. Its lines
            // are joined with "\n", and the joining collector keeps line order even though the
            // stream is parallel.
            jsonStringFromFile = new BufferedReader(
                    new InputStreamReader(this.getClass().getResourceAsStream(file.getName()))).lines()
                    .parallel().collect(Collectors.joining("\n"));
        }

        // Gson parses the whole text as a JSON array of PerformanceTier objects.
        PerformanceTier[] tiers = new Gson().fromJson(jsonStringFromFile, PerformanceTier[].class);
        return Arrays.asList(tiers);
    }
}
