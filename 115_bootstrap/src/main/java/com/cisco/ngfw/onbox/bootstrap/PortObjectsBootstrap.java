/*
 * Seeds system-defined TCP and UDP port objects from YAML resources at startup, skipping any whose
 * uuid is already stored. bootstrapEntities runs the TCP class and then the UDP class through one
 * generic method. That method first loads every stored entity of the class to collect their uuids.
 * It then reads each YAML document from the resource chosen by the class, builds one entity per
 * inner map, and persists all new entities in a single create call. A mandatory field that is
 * empty throws before anything is saved for that class.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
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
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.yaml.snakeyaml.Yaml;

@Component
public class PortObjectsBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(PortObjectsBootstrap.class);

    /**
     * Keys read from each inner YAML map; each must hold a non-empty value.
     */
    private static final String UUID = "uuid";
    private static final String NAME = "name";
    private static final String PORT = "port";

    /**
     * Resource path read through getResourceAsStream, so without a leading slash it resolves
     * relative to this class's package.
     */
    @Value("${tcpPortObjects.location}")
    private String tcpPortObjectsLocation;

    @Value("${udpPortObjects.location}")
    private String udpPortObjectsLocation;

    @Autowired
    protected ConfigurationEntityService configurationEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        LOGGER.info("PortObjectsBootstrap bootstrap - start");
        // TCP runs first; an exception from the TCP pass propagates and the UDP pass does not run.
        bootStrapPortObjects(TCPPortObject.class);
        bootStrapPortObjects(UDPPortObject.class);
        LOGGER.info("PortObjectsBootstrap bootstrap - end");
    }

    private <T extends GenericPortObject> void bootStrapPortObjects(Class<T> entityClass)
            throws NGFWApplicationException {

        LOGGER.info("{} bootstrap - start", entityClass.getSimpleName());

        ServiceParam serviceParam = new ServiceParam().userName("").fromClientRequest(false);
        // Check if there are already port objects
        EntityList<T> el = configurationEntityService.getAll(entityClass, ConfigurationEntityRepository.NO_SORT,
                -1L, -1L, serviceParam);

        // Stays null when nothing is stored, and the uuid check below treats null as nothing to
        // skip.
        HashSet<String> existingUuids = null;

        if ((null != el) && (0 < el.getCount())) {
            LOGGER.info("There are already " + el.getCount() + " instances of " + entityClass);
            // The stored count sizes the set; each stored entity's uuid is added so the YAML
            // entries can be matched against it.
            existingUuids = new HashSet<String>((int) el.getCount());
            for (T port : el.getEntities()) {
                existingUuids.add(port.getUuid());
            }
        }

        // Read port object data from yaml file
        List<T> portObjects = new ArrayList<T>();

        // The class selects the resource: TCPPortObject or a subclass takes the TCP location, any
        // other class the UDP one. Try-with-resources closes the stream after the loop.
        try (InputStream input = this.getClass().getResourceAsStream(
                TCPPortObject.class.isAssignableFrom(entityClass) ? tcpPortObjectsLocation : udpPortObjectsLocation)) {
            Yaml yaml = new Yaml();

            // loadAll yields one object per YAML document, each expected to map arbitrary keys to
            // field maps; only the values are used. Example: a document "a: {uuid: u1, name: n1,
            // port: 80}" yields one entity with port "80".
            for (Object data : yaml.loadAll(input)) {
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> objDataMap = (Map<String, Map<String, Object>>) data;

                // An empty document is logged and skipped.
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
                        // newInstance needs an accessible no-arg constructor; if it fails, only
                        // this entry is skipped.
                        portObject = entityClass.newInstance();
                    } catch (InstantiationException | IllegalAccessException instantiationError) {
                        LOGGER.error("unable to instantiate new object", instantiationError);
                        continue;
                    }

                    // toString turns YAML scalars such as the number 80 into the string "80" that
                    // setPort takes.
                    uuid = objData.get(UUID).toString();
                    name = objData.get(NAME).toString();
                    port = objData.get(PORT).toString();
                    // Any empty field aborts the whole class with an exception, so entries parsed
                    // earlier are not saved either.
                    if (StringUtils.isEmpty(uuid) || StringUtils.isEmpty(name) || StringUtils.isEmpty(port)) {
                        LOGGER.error("one of the mandatory fields is empty. name: {}, uuid: {}, port: {}", name, uuid,
                                port);
                        throw new ApplicationException("GENERAL.unknownError");
                    }

                    // Entries whose uuid is already stored are skipped, so rerunning the bootstrap
                    // does not create them again.
                    if ((null != existingUuids) && (existingUuids.contains(uuid))) {
                        continue;
                    }

                    portObject.setIsSystemDefined(Boolean.TRUE);
                    portObject.setUuid(uuid);
                    portObject.setName(name);
                    // setPort is called through a cast to the concrete class, chosen by the same
                    // test that picked the resource.
                    if (TCPPortObject.class.isAssignableFrom(entityClass)) {
                        ((TCPPortObject) portObject).setPort(port);
                    } else {

                        ((UDPPortObject) portObject).setPort(port);
                    }

                    portObjects.add(portObject);
                }
            }
        } catch (FileNotFoundException fne) {
            LOGGER.error("PortObject yaml file not found ", fne);
            ApplicationException appExp = new ApplicationException("GENERAL.unknownError");
            throw new NGFWApplicationException(appExp);
        } catch (IOException ioe) {
            // An IOException is only logged, so the objects parsed by then are still saved below.
            LOGGER.error("Error while closing yaml file inputStream ", ioe);
        }

        LOGGER.info("parsed {} port objects, saving them", portObjects.size());
        // Persist the parsed port objects, if any
        if (0 < portObjects.size()) {
            configurationEntityService.create(entityClass, portObjects,
                    new ServiceParam().userName("").numRefLevels(1).fromClientRequest(false));
            LOGGER.info("saved " + portObjects.size() + " port objects successfully");
        }

        LOGGER.info("{} bootstrap - end", entityClass.getSimpleName());
    }
}
