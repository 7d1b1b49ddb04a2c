package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.yaml.snakeyaml.Yaml;

/**
 * Bootstrap mechanism for installing default system defined port objects
 */
@BootstrapComponent(name = "PortObjectsBootstrap", description = "Installing Default Port objects")
public class PortObjectsBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(PortObjectsBootstrap.class);
    private static final String UUID = "uuid";
    private static final String NAME = "name";
    private static final String PORT = "port";

    @Value("${tcpPortObjects.location}")
    private String tcpPortObjectsLocation;

    @Value("${udpPortObjects.location}")
    private String udpPortObjectsLocation;

    @Autowired
    protected ConfigurationEntityService configurationEntityService;

    @Override
    @SuppressWarnings("unchecked")
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // bootstrap port objects
        LOGGER.info("PortObjectsBootstrap bootstrap - start");

        // TCP objects are saved before UDP is read; a failure in the UDP pass leaves the TCP
        // objects already stored.
        bootStrapPortObjects(TCPPortObject.class);
        bootStrapPortObjects(UDPPortObject.class);

        LOGGER.info("PortObjectsBootstrap bootstrap - end");
    }

    @SuppressWarnings("unchecked")
    private <T extends GenericPortObject> void bootStrapPortObjects(Class<T> entityClass) throws NGFWApplicationException {


        // bootstrap port objects
        LOGGER.info("{} bootstrap - start", entityClass.getSimpleName());

        ServiceParam serviceParam = new ServiceParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // Stays null when the store holds no objects of this type, and every parsed entry is then
        // created.
        HashSet<String> existingUuids = null;

        // read the existing port objects
        EntityList<T> el = configurationEntityService.getAll(entityClass, ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
        if (null != el && 0 < el.getCount()) {
            LOGGER.info("There are already " + el.getCount() + " instances of " + entityClass);
            // Sized to the stored count; duplicate uuids in the store collapse into one entry.
            existingUuids = new HashSet<>((int)el.getCount());

            for (T port : el.getEntities()) {
                existingUuids.add(port.getUuid());
            }
        }

        // parse the port objects from yaml file
        List<T> portObjects = new ArrayList<>();

        // The resource path is chosen by class: TCPPortObject and its subclasses read the TCP
        // file, every other GenericPortObject type reads the UDP file.
        try (InputStream input = this.getClass().getResourceAsStream(
                TCPPortObject.class.isAssignableFrom(entityClass) ? tcpPortObjectsLocation : udpPortObjectsLocation)) {

            Yaml yaml = new Yaml();
            // Each YAML document is one top-level map whose values are the port definitions; its
            // keys are never read, so only the inner maps matter.
            for (Object data : yaml.loadAll(input)) {
                Map<String, Map<String, Object>> objDataMap = (Map<String, Map<String, Object>>) data;

                if (StringUtils.isEmpty(objDataMap)) {
                    LOGGER.error("yaml string is empty");
                    continue;
                }

                String uuid = null;
                String name = null;
                String port = null;

                T portObject = null;
                for (Map<String, Object> objData : objDataMap.values()) {
                    try {
                        portObject = entityClass.newInstance();
                    } catch (InstantiationException|IllegalAccessException e) {
                        LOGGER.error("unable to instantiate new object", e);
                        // A failed instantiation skips only this entry; the rest of the file is
                        // still processed.
                        continue;
                    }

                    // A missing uuid, name or port key makes get return null and toString throws,
                    // so an absent field fails the bootstrap just as an empty one does below.
                    uuid = objData.get(UUID).toString();
                    name = objData.get(NAME).toString();
                    port = objData.get(PORT).toString();

                    // Blank mandatory fields abort the whole type rather than skipping the entry,
                    // so nothing from this file is saved.
                    if (StringUtils.isEmpty(uuid) || StringUtils.isEmpty(name) || StringUtils.isEmpty(port)) {
                        LOGGER.error("one of the mandatory fields is empty. name: {}, uuid: {}, port: {}",
                                name, uuid, port);
                        throw new ApplicationException("GENERAL.unknownError");
                    }

                    // check if the object being read is already saved in the DB.
                    if (null != existingUuids && existingUuids.contains(uuid)) {
                        continue;
                    }

                    portObject.setIsSystemDefined(Boolean.TRUE);
                    portObject.setUuid(uuid);
                    portObject.setName(name);

                    if (TCPPortObject.class.isAssignableFrom(entityClass)) {
                        ((TCPPortObject)portObject).setPort(port);
                    } else {
                        ((UDPPortObject)portObject).setPort(port);
                    }

                    portObjects.add(portObject);
                }
            }
        } catch (FileNotFoundException fne) {
            LOGGER.error("PortObject yaml file not found ", fne);
            ApplicationException appExp = new ApplicationException("GENERAL.unknownError");
            throw new NGFWApplicationException(appExp);
        } catch (IOException ioe) {
            // Other read errors, including YAML I/O during loadAll, are only logged, and whatever
            // was parsed before the error is still saved.
            LOGGER.error("Error while closing yaml file inputStream ", ioe);
        }

        // Bulk save Port Objects
        LOGGER.info("parsed {} port objects, saving them", portObjects.size());
        // Nothing is created when every entry already exists, so running again over an unchanged
        // file makes no writes.
        if (0 < portObjects.size()) {
            configurationEntityService.create(entityClass, portObjects,
                    new ServiceParam().userName("").numRefLevels(1)
                            .requestSource(RepositoryParam.RequestSourceType.INTERNAL));
            LOGGER.info("saved " + portObjects.size() + " port objects successfully");
        }

        LOGGER.info("{} bootstrap - end", entityClass.getSimpleName());
    }
}
