/*
 * Seeds system-defined distinguished names and distinguished name groups from two YAML resources
 * into the configuration store, adding only UUIDs that are not already stored. bootstrapEntities
 * runs the names pass first and the groups pass second. That order matters because group members
 * are resolved against the names read back from the store, so names created in the first pass can
 * be found by the second. Each pass indexes the stored entities by UUID through
 * getExistingEntities, builds new entities from every YAML document, and saves them in one batch
 * create call. An IOException from either file becomes an NGFWApplicationException carrying the
 * general unknown-error key.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ssl.DistinguishedName;
import com.cisco.ngfw.onbox.models.ssl.DistinguishedNameBase;
import com.cisco.ngfw.onbox.models.ssl.DistinguishedNameGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.yaml.snakeyaml.Yaml;

/**
 * This class bootstraps DNs and DN Groups
 */

@BootstrapComponent(
        name = "DistinguishedNamesBootstrap",
        description = "Distinguished Name bootstrap",
        immediate = false)
public class DistinguishedNamesBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(DistinguishedNamesBootstrap.class);

    /**
     * Attribute keys looked up inside each UUID's entry in the YAML files; MEMBERS is used only by
     * the groups file.
     */
    private static final String NAME = "name";
    private static final String DN = "dn";
    private static final String MEMBERS = "members";

    /**
     * Resource names passed to getResourceAsStream on this class, so a name without a leading
     * slash resolves relative to this class's package.
     */
    @Value("${distinguishedNames.file.location}")
    private String distinguishedNamesFileLocation;

    @Value("${distinguishedNameGroups.file.location}")
    private String distinguishedNameGroupsFileLocation;

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    /**
     * One shared parameter object, with an empty user name and the INTERNAL request source, is
     * reused for every read and create call in this class.
     */
    private ServiceParam serviceParam = new ServiceParam().userName("")
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL);


    /**
     * Fetches all entities of the given type with NO_SORT and -1 for both paging arguments, and
     * keys them by UUID. A null list or a zero count yields an empty map, so every UUID in the
     * file is then treated as new. If two entities shared a UUID, the later one would replace the
     * earlier in the map.
     */
    private <T extends DistinguishedNameBase> Map<String, T> getExistingEntities(Class<T> entityClass) throws NGFWApplicationException { // NOSONAR

        Map<String, T> existingObjectsMap = new HashMap<String, T>();
        EntityList<T> existingEntities = configurationEntityService.getAll(
                entityClass,
                ConfigurationEntityRepository.NO_SORT,
                Long.valueOf(-1), Long.valueOf(-1),
                serviceParam);

        if (null != existingEntities && 0 < existingEntities.getCount()) {
            for (T distinguishedName : existingEntities.getEntities()) {
                existingObjectsMap.put(distinguishedName.getUuid(), distinguishedName);
            }
        }

        return existingObjectsMap;
    }


    private void bootstrapDistinguishedNames(boolean deltaBootstrap) throws NGFWApplicationException {

        Map<String, DistinguishedName> existingObjectsMap = getExistingEntities(DistinguishedName.class);

        logger.info("There are already " + existingObjectsMap.keySet().size() + " entities when bootstrap started.");

        logger.info("DistinguishedNames bootstrap - start");

        // The stream is closed by try-with-resources, and an IOException from reading or closing
        // it reaches the catch below.
        try (InputStream input = this.getClass().getResourceAsStream(distinguishedNamesFileLocation)) {
            Yaml yaml = new Yaml();

            DistinguishedName distinguishedName = null;
            List<DistinguishedName> distinguishedNames = new ArrayList<DistinguishedName>();

            // loadAll yields one object per YAML document, and each is read as a map from UUID to
            // its attribute map. For example, a document `u1: {name: N1, dn: "CN=a"}` produces a
            // system-defined DistinguishedName with uuid u1, name N1 and dn CN=a.
            for (Object data : yaml.loadAll(input)) {
                Map<String, Map<String, Object>> dnData = (Map<String, Map<String, Object>>) data;
                for (String uuid : dnData.keySet()) {

                    // Entries whose UUID is already stored are skipped and not overwritten, so
                    // running this again adds only new UUIDs and leaves edited stored entries as
                    // they are.
                    if (existingObjectsMap.containsKey(uuid)) {
                        logger.info("DistinguishedName entity with uuid {} already exists in database", uuid);
                        continue;
                    }

                    distinguishedName = new DistinguishedName();
                    distinguishedName.setUuid(uuid);
                    logger.debug("constructing DistinguishedName with uuid: {}", uuid);
                    distinguishedName.setName((String) dnData.get(uuid).get(NAME));
                    distinguishedName.setIsSystemDefined(Boolean.TRUE);
                    distinguishedName.setDn((String) dnData.get(uuid).get(DN));
                    distinguishedNames.add(distinguishedName);
                }
            }

            logger.info("parsed {} distinguishedNames, saving them", distinguishedNames.size());

            // create is called only when at least one new entity was built, so a run where every
            // UUID already exists makes no write.
            if (distinguishedNames.size() > 0) {
                configurationEntityService.create(DistinguishedName.class, distinguishedNames, serviceParam);
                logger.info("saved distinguishedNames successfully");
            }

        } catch (IOException e) {
            logger.error("Error while reading contents from file ", e);
            // The IOException is logged above, and callers receive only the general error key.
            ApplicationException appExp = new ApplicationException("GENERAL.unknownError", new String[0]);
            throw new NGFWApplicationException(appExp);
        }

        logger.info("DistinguishedNames bootstrap - end");
    }


    private void bootstrapDistinguishedNameGroups(boolean deltaBootstrap) throws NGFWApplicationException {

        Map<String, DistinguishedNameGroup> existingObjectsMap = getExistingEntities(DistinguishedNameGroup.class);
        logger.info("There are already " + existingObjectsMap.keySet().size() + " DistinguishedNameGroup entities when bootstrap started.");

        // The distinguished names are read here, after bootstrapDistinguishedNames has run when
        // called from bootstrapEntities, so the names it just created can be resolved as members.
        Map<String, DistinguishedName> existingDNs = getExistingEntities(DistinguishedName.class);

        logger.info("DistinguishedNameGroups bootstrap - start");

        try (InputStream input = this.getClass().getResourceAsStream(distinguishedNameGroupsFileLocation)) {
            Yaml yaml = new Yaml();

            DistinguishedNameGroup distinguishedNameGroup = null;
            List<DistinguishedNameGroup> distinguishedNameGroups = new ArrayList<DistinguishedNameGroup>();

            for (Object data : yaml.loadAll(input)) {
                Map<String, Map<String, Object>> dnData = (Map<String, Map<String, Object>>) data;
                for (String uuid : dnData.keySet()) {

                    if (existingObjectsMap.containsKey(uuid)) {
                        logger.info("DistinguishedNameGroup entity with uuid {} already exists in database", uuid);
                        continue;
                    }

                    distinguishedNameGroup = new DistinguishedNameGroup();
                    distinguishedNameGroup.setUuid(uuid);
                    logger.debug("constructing distinguishedNameGroup with uuid: {}", uuid);
                    distinguishedNameGroup.setName((String) dnData.get(uuid).get(NAME));
                    distinguishedNameGroup.setIsSystemDefined(Boolean.TRUE);

                    // MEMBERS is read as a list of distinguished name UUIDs. A UUID with no stored
                    // name is logged and left out, and the group is still saved. For example,
                    // members [a, b] where only a is stored gives a group with one member.
                    for (String dnUuid : (List<String>) dnData.get(uuid).get(MEMBERS)) {
                        if (existingDNs.containsKey(dnUuid)) {
                            distinguishedNameGroup.getDistiniguishedNames().add(existingDNs.get(dnUuid));
                        } else {
                            logger.error("could not find DN with uuid {}", dnUuid);
                        }
                    }

                    distinguishedNameGroups.add(distinguishedNameGroup);
                }
            }

            logger.info("parsed {} distinguishedNameGroups, saving them", distinguishedNameGroups.size());

            if (distinguishedNameGroups.size() > 0) {
                configurationEntityService.create(DistinguishedNameGroup.class, distinguishedNameGroups, serviceParam);
                logger.info("saved distinguishedNameGroups successfully");
            }

        } catch (IOException ioe) {
            logger.error("Unable tp parse yaml file ", ioe);
            ApplicationException appExp = new ApplicationException("GENERAL.unknownError", new String[0]);
            throw new NGFWApplicationException(appExp);
        }

        logger.info("DistinguishedNameGroups bootstrap - end");
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Names must be created before groups, because group members are looked up among the
        // stored names.
        bootstrapDistinguishedNames(deltaBootstrap);
        bootstrapDistinguishedNameGroups(deltaBootstrap);
    }
}
