/*
 * Loads security intelligence feed categories from two YAML files and stores them as domain-name,
 * URL and network category entities. Afterwards it stamps the feeds-info record with the refresh
 * time and the MD5 checksums of both files. parseAndSaveFeedsData drives the whole path: it reads
 * the YAML documents, collects the "categories" entries into FeedCategoryData holders, and builds
 * entities for only those UUIDs not already stored. Then it creates them and finally updates the
 * metadata. The network and URL entities come from the same file, and getFeedUuid shifts the URL
 * and domain-name UUIDs so that the types built from one feed entry get different ids.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.securityintelligence;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceFeedsInfo;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameFeedCategory;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedCategoryBase;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeedCategory;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeedCategory;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

@Component
public class CategoryFeedsSync {
    private static Logger logger = LoggerFactory.getLogger(CategoryFeedsSync.class);

    private static final String CATEGORIES = "categories";
    private static final String UUID = "UUID";
    private static final String LONG_DESCRIPTION = "long";
    private static final String SHORT_DESCRIPTION = "short";
    /**
     * Shared by every repository call in this class, so all reads and writes run as the internal
     * "system-user" request.
     */
    private final RepositoryParam repositoryParam = new RepositoryParam()
        .userName("system-user").requestSource
            (RepositoryParam.RequestSourceType.INTERNAL);


    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Value("${categoryFeeds.location}")
    private String networkAndUrlCategoryLocation;

    @Value("${domainNameCategoryFeeds.location}")
    private String domainNameCategoryLocation;

    /**
     * Both files are parsed and all three entity sets are built before any create, so a read or
     * parse failure in either file stores nothing. The metadata update runs last, after the
     * creates.
     */
    public void parseAndSaveFeedsData() throws NGFWApplicationException {
        Set<FeedCategoryData> domainNameFeedCategoriesData = parseFeedCategoriesYaml(domainNameCategoryLocation);
        Set<FeedCategoryData> networkUrlCategoriesData = parseFeedCategoriesYaml(networkAndUrlCategoryLocation);

        Set<DomainNameFeedCategory> domainNameFeedCategories = createFeedCategories(domainNameFeedCategoriesData, DomainNameFeedCategory.class);
        // networkUrlCategoriesData feeds both the URL and the network sets. Only the UUID
        // derivation differs between them, so each feed entry yields one entity of each type.
        Set<URLFeedCategory> urlFeedCategories = createFeedCategories(networkUrlCategoriesData, URLFeedCategory.class);
        Set<NetworkFeedCategory> networkFeedCategories = createFeedCategories(networkUrlCategoriesData, NetworkFeedCategory.class);

        configurationEntityRepository.create(DomainNameFeedCategory.class, domainNameFeedCategories, repositoryParam);
        configurationEntityRepository.create(URLFeedCategory.class, urlFeedCategories, repositoryParam);
        configurationEntityRepository.create(NetworkFeedCategory.class, networkFeedCategories, repositoryParam);

        updateFeedCategoriesMetaDate();
    }

    private Set<FeedCategoryData> parseFeedCategoriesYaml(String yamlPath) throws NGFWApplicationException {
        List<Object> yamlObjects = readFromYaml(yamlPath);
        return createFeedCategoriesDataFromYamlObjects(yamlObjects);
    }

    private List<Object> readFromYaml(String yamlPath) throws NGFWApplicationException {
        // The try-with-resources closes the stream on every path. Any IOException, including a
        // missing file, becomes an NGFWApplicationException that carries the file path as its
        // argument.
        try (InputStream inputStream = new FileInputStream(yamlPath)){
            List<Object> data = new ArrayList<>();
            Yaml yaml = new Yaml();
            // loadAll yields one object per YAML document in the stream (documents are separated
            // by "---"), so a file with three documents gives a three-element list.
            yaml.loadAll(inputStream).forEach(data::add);
            return data;
        } catch (IOException ex) {
            throw new NGFWApplicationException(
                    new ApplicationException("VAL.sysInfoFileNotFound", new String[]{yamlPath}));
        }
    }

    private Set<FeedCategoryData> createFeedCategoriesDataFromYamlObjects(List<Object> yamlObjects) {
        Set<FeedCategoryData> feedCategories = new HashSet<>();

        for (Object yamlObject : yamlObjects) {
            // Each document must be a map, or the cast fails. Only the "categories" key is used
            // and other keys are ignored. The loop over keys matches the key at most once per
            // document.
            Map<String, Object> feedData = (Map<String, Object>) yamlObject;
            for (String key : feedData.keySet()) {
                if (CATEGORIES.equals(key)) {
                    final Set<FeedCategoryData> feedCategoriesData = createFeedCategoriesData(feedData.get(CATEGORIES));
                    // FeedCategoryData does not override equals, so this HashSet compares by
                    // identity. The same category appearing in two documents therefore stays in
                    // the set twice.
                    feedCategories.addAll(feedCategoriesData);
                }
            }
        }
        return feedCategories;
    }

    private Set<FeedCategoryData> createFeedCategoriesData(Object feedCategoriesObject) {
        // The "categories" value maps each category name to its attribute map, and each entry
        // becomes one FeedCategoryData whose name is the map key.
        Map<String, Map<String, Object>> feedCategories = (Map<String, Map<String, Object>>) feedCategoriesObject;
        return feedCategories.entrySet()
                .stream()
                .map(entry -> new FeedCategoryData(entry))
                .collect(Collectors.toSet());
    }

    private <T extends FeedCategoryBase> Set<T> createFeedCategories(Set<FeedCategoryData> categoriesData, Class<T> categoryClass) {
        Set<T> feedCategories = new HashSet<>();
        // The stored entities are fetched once, before the loop. The existence check therefore
        // sees only what was stored before this run, not entries added earlier in the same loop.
        Collection<? extends FeedCategoryBase> actualCategories = configurationEntityRepository.getAll(categoryClass, repositoryParam).getEntities();
        try {
            for (FeedCategoryData data : categoriesData) {
                String uuid = getFeedUuid(data.uuid, categoryClass);
                // Skipping stored UUIDs means a rerun adds only new categories. Names and
                // descriptions of categories that are already stored are never updated here.
                if (isCategoryAlreadyExist(actualCategories, uuid)) {
                    continue;
                }
                feedCategories.add(createFeedCategory(categoryClass, uuid, data));
            }
            return feedCategories;
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error(String.format("Failed to instantiate a new object of %s class", categoryClass.getSimpleName()));
            throw new ApplicationException("GENERAL.unknownError", new String[]{});
        }
    }

    private boolean isCategoryAlreadyExist(Collection<? extends FeedCategoryBase> actualCategories, String uuid) {
        // This is a linear scan per category. Objects.equals tolerates a null UUID on a stored
        // entity.
        return actualCategories.stream().anyMatch(o -> Objects.equals(o.getUuid(), uuid));
    }

    private <T extends FeedCategoryBase> T createFeedCategory(Class<T> categoryClass, String uuid, FeedCategoryData data)
            throws InstantiationException, IllegalAccessException {
        // newInstance needs an accessible no-argument constructor on each category class.
        T feedCategory = categoryClass.newInstance();
        feedCategory.setUuid(uuid);
        feedCategory.setName(data.name);
        feedCategory.setShortDescription(data.shortDescription);
        feedCategory.setLongDescription(data.longDescription);
        return feedCategory;
    }

    private void updateFeedCategoriesMetaDate() {
        logger.info("Starting Security Intelligence Feeds Info update.");
        // Produces text such as "2021-03-04 17:05:09Z". The literal 'Z' is appended after the time
        // formatted in the JVM's default time zone.
        String siLastRefreshedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'").format(new Date());
        EntityList<SecurityIntelligenceFeedsInfo> siLastUpdateList = managementEntityRepository
                .getAll(SecurityIntelligenceFeedsInfo.class, EntityRepository.NO_SORT, -1L, -1L, repositoryParam);
        // Only the first feeds-info record is updated. When none exists, nothing is created and
        // the checksums are not computed.
        if (0 < siLastUpdateList.getCount()) {
            logger.info("Updating the existing Security Intelligence Feeds Info Object");
            SecurityIntelligenceFeedsInfo securityIntelligenceFeedsInfo = siLastUpdateList.getEntities().iterator().next();
            securityIntelligenceFeedsInfo.setLastFeedsUpdateDate(siLastRefreshedTime);
            // These checksums are taken from the same two files parsed at the start of
            // parseAndSaveFeedsData.
            String dnsFileChecksum = NGFWFileUtils.getMd5Checksum(new File(domainNameCategoryLocation));
            String networkAndUrlFileChecksum = NGFWFileUtils.getMd5Checksum(new File(networkAndUrlCategoryLocation));

            securityIntelligenceFeedsInfo.setDnsFeedsUpdateChecksum(dnsFileChecksum);
            securityIntelligenceFeedsInfo.setNetworkAndUrlFeedsUpdateChecksum(networkAndUrlFileChecksum);

            managementEntityRepository.update(SecurityIntelligenceFeedsInfo.class, securityIntelligenceFeedsInfo, repositoryParam);
            logger.info("Updated Security Intelligence Feeds Info Object.");
        } else {
            logger.info("No Security Intelligence Feeds Info Object present.");
        }
    }

    /*
    Derives a category-type specific UUID: for URL and domain name categories a fixed offset is added to the
    last four hex digits of the feed UUID and the first four hex digits of the sum replace them. Other
    categories keep the feed UUID unchanged.
     */
    private String getFeedUuid(String uuid, Class<? extends FeedCategoryBase> categoryClass) {
        int offset;
        // isAssignableFrom means subclasses of the URL or domain-name category classes get the
        // same offset. Network categories and any other class fall through unchanged.
        if (URLFeedCategory.class.isAssignableFrom(categoryClass)) {
            offset = 0x3131;
        } else if (DomainNameFeedCategory.class.isAssignableFrom(categoryClass)) {
            offset = 0x1313;
        } else {
            return uuid;
        }

        // The sum always has four or five hex digits: it is at least 0x1313 and at most 0xffff +
        // 0x3131 = 0x13130. For example, with the URL offset "0000" becomes 0x3131, giving "3131",
        // while "ffff" becomes 0x13130, whose first four digits are "1313".
        String last4 = uuid.substring(uuid.length() - 4);
        // A suffix that is not valid hex makes parseInt throw NumberFormatException. toHexString
        // gives lower-case digits, so an upper-case suffix comes back lower-case.
        int lastHex = Integer.parseInt(last4,16);
        lastHex += offset;
        String first4 = Integer.toHexString(lastHex);
        return uuid.substring(0,uuid.length() - 4) + first4.substring(0,4);
    }

    /**
     * Plain holder for one YAML category entry. It uses identity equality, since equals and
     * hashCode are not overridden.
     */
    private class FeedCategoryData {
        String uuid;
        String name;
        String longDescription;
        String shortDescription;

        FeedCategoryData(Map.Entry<String, Map<String, Object>> entry) {
            // A missing UUID, short or long key makes get return null, and toString then throws
            // NullPointerException. A value of any YAML type, such as a number, is turned into its
            // string form.
            this.uuid = entry.getValue().get(UUID).toString();
            this.name = entry.getKey();
            this.shortDescription = entry.getValue().get(SHORT_DESCRIPTION).toString();
            this.longDescription = entry.getValue().get(LONG_DESCRIPTION).toString();
        }
    }

}
