/*
 * Loads system-defined application filters from a multi-document YAML resource and creates only
 * those whose UUIDs are not already stored. It first collects the UUIDs of all stored filters. It
 * then treats each YAML document as a map from filter UUID to an entry with a name and a list of
 * app entries. Each app entry becomes one condition holding a filter string plus the productivity,
 * risk, tag, category and type sub-conditions built by the private helpers. New filters are
 * gathered into one list and saved in a single create call, so an ApplicationException thrown by a
 * helper ends the run before anything is saved.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.cisco.ngfw.onbox.models.ApplicationFilterCondition;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.ApplicationType;
import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.cisco.ngfw.onbox.models.ProductivityRank;
import com.cisco.ngfw.onbox.models.RiskCondition;
import com.cisco.ngfw.onbox.models.RiskRank;
import com.cisco.ngfw.onbox.models.TypeCondition;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.yaml.snakeyaml.Yaml;

@BootstrapComponent(
        name = "ApplicationFilterBootstrap",
        description = "Installing Application Filtering Capability",
        timeUnit = 2L,
        requires = {"ApplicationBootstrap"}
)
public class ApplicationFilterBootstrap extends EntityBootstrap {
    private static Logger logger = LoggerFactory.getLogger(ApplicationFilterBootstrap.class);

    // YAML keys read below, for a layout such as `someUuid: {name: X, appEntries: [{filter: f,
    // risks: [{risk: 2}], productivities: [{productivity: 3}], tags: [{tagName: T}], types:
    // [{type: t}]}]}`.
    private static final String APP_ENTRIES = "appEntries";
    private static final String NAME = "name";
    private static final String FILTER = "filter";
    private static final String TYPES = "types";
    private static final String TYPE = "type";
    private static final String TAGS = "tags";
    private static final String TAG_NAME = "tagName";
    private static final String RISKS = "risks";
    private static final String RISK = "risk";
    private static final String PRODUCTIVITIES = "productivities";
    private static final String PRODUCTIVITY = "productivity";

    // Resolved through getResourceAsStream on this class, so a value without a leading slash is
    // taken relative to this class's package.
    @Value("${applicationFilters.location}")
    private String appFiltersLocation;

    @Autowired
    protected ConfigurationEntityService configurationEntityService;

    @Autowired
    protected EntityRepository entityRepository;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // Reads the stored filters so their UUIDs can be skipped when the YAML is processed.
        Collection<ApplicationFilter> el = entityRepository.getAllObjects(ApplicationFilter.class,
                ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
        // Stays null when nothing is stored, and the check inside the loop treats null as having
        // no existing filters.
        HashSet<String> existingUuids = null;
        if(null != el && 0 < el.size()) {
            logger.info("There are already " + el.size() + " ApplicationFilter when bootstrap started.");
            existingUuids = new HashSet<>(el.size());
            for (ApplicationFilter af : el){
                existingUuids.add(af.getUuid());
            }
        }
        logger.info("ApplicationFilters bootstrap - start");
        // try-with-resources closes the stream even when a helper throws part way through parsing.
        try (InputStream input = getClass().getResourceAsStream(appFiltersLocation)) {
            Yaml yaml = new Yaml();
            Map<String, Map<String, Object>> filterData;
            // parent object
            ApplicationFilter appFilter = null;
            String uuid = null;
            List<ApplicationFilter> appFilters = new ArrayList<>();

            // loadAll yields one object per YAML document, so filters may be split across several
            // documents separated by ---.
            for (Object data : yaml.loadAll(input)) {
                filterData = (Map<String, Map<String, Object>>) data;
                // An empty document is logged and skipped.
                if (StringUtils.isEmpty(filterData)) {
                    logger.error("yaml string is empty");
                    continue;
                }
                for (String key : filterData.keySet()) {
                    uuid = key;
                    // Stored filters are left as they are: a UUID already in the database is
                    // neither rebuilt nor updated from the file.
                    if (null != existingUuids && existingUuids.contains(uuid)) {
                        // don't need to create one, it's already in the database.
                        continue;
                    }
                    appFilter = new ApplicationFilter();
                    appFilter.setUuid(uuid);
                    logger.debug("constructing appFilter with uuid: {}", uuid);

                    appFilter.setName((String) (filterData.get(uuid).get(NAME)));
                    // Every filter created here is flagged as system-defined.
                    appFilter.setIsSystemDefined(Boolean.TRUE);
                    ApplicationFilterCondition filterCondition = null;

                    // for each application entry
                    for (Map<String, Object> appEntry : (List<Map<String, Object>>) filterData.get(uuid).get(APP_ENTRIES)) {
                        filterCondition = new ApplicationFilterCondition();
                        filterCondition.setFilter((String)appEntry.get(FILTER));

                        // find risk,productivity,tag,types and add them to the condition
                        filterCondition.getProductivities().addAll(getProductivities(appEntry));
                        filterCondition.getRisks().addAll(getRisks(appEntry));

                        List<ApplicationTag> appTags = new ArrayList<>();
                        List<ApplicationCategory> categories = new ArrayList<>();

                        // tag names may refer to tags or categories
                        getTags(appEntry, appTags, categories);

                        filterCondition.getTags().addAll(appTags);
                        // also add categories which were found above
                        filterCondition.getCategories().addAll(categories);

                        filterCondition.getTypes().addAll(getApplicationTypes(appEntry));

                        appFilter.getApplicationFilterConditions().add(filterCondition);
                    }
                    // now, we have parsed everything in the above loop for this uuid. Add appFilter to all list
                    appFilters.add(appFilter);
                }
            }
            logger.info("parsed {} appFilters, saving them", appFilters.size());
            if (0 < appFilters.size()) {
                // All new filters go to the service in one call; when nothing is new, no create is
                // made.
                configurationEntityService.create(ApplicationFilter.class, appFilters, serviceParam);
                logger.info("saved appFilters successfully");
            }
        } catch (FileNotFoundException fne) {
            logger.error("ApplicationFilters yaml file not found ", fne);
            // A missing file is turned into an NGFWApplicationException with the generic
            // unknown-error key.
            ApplicationException appExp = new ApplicationException("GENERAL.unknownError");
            throw new NGFWApplicationException(appExp);
        } catch (IOException ioe) {
            logger.error("Error while closing yaml file inputStream ", ioe);
        }
        logger.info("ApplicationFilters bootstrap - end");
    }

    // Create List of Application Types
    private List<TypeCondition> getApplicationTypes(Map<String, Object> appEntry) {
        List<TypeCondition> typeConditions = new ArrayList<>();
        List<Map<String, Object>> types = (List<Map<String, Object>>) appEntry.get(TYPES);
        if(types != null) {
            for (Map<String, Object> type : types) {
                String typeName = (String) type.get(TYPE);
                if (StringUtils.isEmpty(typeName)) {
                    logger.error("ignoring tag: {} whose typeName is empty", type);
                    logger.error("TypeName cannot be empty");
                    throw new ApplicationException("GENERAL.unknownError");
                }
                typeConditions.add(new TypeCondition(ApplicationType.fromString(typeName)));
            }
        }
        return typeConditions;
    }

    // Create List of Application Tags and Categories
    private void getTags(Map<String, Object> appEntry, List<ApplicationTag> appTags, List<ApplicationCategory> categories) {
        ServiceParam serviceParam = new ServiceParam().userName("").numRefLevels(1).requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        List<Map<String, Object>> tags = (List<Map<String, Object>>) appEntry.get(TAGS);
        if(tags != null) {
            for (Map<String, Object> tag : tags) {
                String name = (String) tag.get(TAG_NAME);
                if (StringUtils.isEmpty(name)) {
                    logger.error("ignoring tag: {} whose tagName is empty", tag);
                    logger.error("Tag name cannot be empty");
                    throw new ApplicationException("GENERAL.unknownError");
                }
                ApplicationTag tagFromDb = entityRepository.getObjectByName(ApplicationTag.class, name, serviceParam);
                if (tagFromDb == null) {
                    ApplicationCategory category = entityRepository.getObjectByName(ApplicationCategory.class, name, serviceParam);
                    if (category == null) {
                        logger.error("Could not find ApplicationTag/ApplicationCategory with name {}", name);
                        throw new ApplicationException("GENERAL.unknownError");
                    }
                    categories.add(category);
                } else {
                    appTags.add(tagFromDb);
                }
            }
        }
    }

    // Each risk value must load from YAML as an integer: `risk: 2` passes through
    // RiskRank.fromInt, while a quoted `risk: "2"` loads as a String, fails the Integer cast, and
    // is rethrown as ApplicationException.
    private List<RiskCondition> getRisks(Map<String, Object> appEntry) {
        List<RiskCondition> riskConditions = new ArrayList<>();
        List<Map<String, Object>> risks = (List<Map<String, Object>>) appEntry.get(RISKS);
        if(risks != null) {
            for (Map<String, Object> risk : risks) {
                try {
                    RiskCondition riskCondition = new RiskCondition();
                    riskCondition.setRisk(RiskRank.fromInt((Integer) risk.get(RISK)));
                    riskConditions.add(riskCondition);
                } catch (ClassCastException nfe) {
                    logger.error("Could not parse risk: {}", risk.get(RISK));
                    throw new ApplicationException("GENERAL.unknownError");
                }
            }
        }
        return riskConditions;
    }

    // Follows the same rules as getRisks: each productivity value must be a YAML integer, and a
    // non-integer value is rethrown as ApplicationException after being logged.
    private List<ProductivityCondition> getProductivities(Map<String, Object> appEntry) {
        List<ProductivityCondition> productivityConditions = new ArrayList<>();
        List<Map<String, Object>> productivities = (List<Map<String, Object>>) appEntry.get(PRODUCTIVITIES);
        if(productivities != null) {
            for (Map<String, Object> productivity : productivities) {
                try {
                    ProductivityCondition productivityCondition = new ProductivityCondition();
                    productivityCondition.setProductivity(ProductivityRank.fromInt((Integer) productivity.get(PRODUCTIVITY)));
                    productivityConditions.add(productivityCondition);
                } catch (ClassCastException nfe) {
                    logger.error("Could not parse productivity: {}", productivity.get(PRODUCTIVITY));
                    throw new ApplicationException("GENERAL.unknownError");
                }
            }
        }
        return productivityConditions;
    }

}
