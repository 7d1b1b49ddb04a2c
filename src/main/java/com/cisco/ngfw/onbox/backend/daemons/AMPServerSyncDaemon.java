/*
 * Compares the standard AMP clouds fetched through PJB with the stored public-cloud AMPServer
 * entries, matching them by name, and writes the differences through
 * ConfigurationEntityRepository. The caller supplies the currently stored servers and the service
 * parameter. Stored clouds missing from the fetched list are never deleted, and private clouds are
 * never touched.
 */
package com.cisco.ngfw.onbox.backend.daemons;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.utils.FilePolicyUtils;
import com.cisco.ngfw.onbox.models.filepolicy.AMPServer;
import com.cisco.ngfw.onbox.models.filepolicy.enums.CloudType;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the public AMP clouds in step with the list the system publishes: a public cloud that is
 * not stored yet is created, a stored one whose connection details changed is updated. When the
 * list can't be fetched the stored servers stay as they are.
 */
@Component
public class AMPServerSyncDaemon {

    private static final Logger LOGGER = LoggerFactory.getLogger(AMPServerSyncDaemon.class);
    private static final String GET_CLOUD_LIST = "SF::FireAMP::getCloudList";

    @Autowired
    private PJBCommunicator pjbCommunicator;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * ampServers must not be null, and serviceParam must be a RepositoryParam, since it is cast
     * before the first repository call.
     */
    public void populateAndUpdateAMPCloudServers(List<AMPServer> ampServers, ServiceParam serviceParam) {
        Map<String, AMPServer> standardClouds = FilePolicyUtils.fetchAMPStandardClouds(pjbCommunicator, GET_CLOUD_LIST);
        // An empty result is treated as a failed fetch, so the method returns before creating or
        // updating anything.
        if (standardClouds.isEmpty()) {
            return;
        }
        // Only public clouds are candidates; when two stored servers share a name, the first one
        // in list order is kept, so toMap does not throw on the duplicate key.
        Map<String, AMPServer> storedPublicClouds = ampServers.stream()
                .filter(server -> CloudType.PUBLIC_CLOUD.equals(server.getCloudType()))
                .collect(Collectors.toMap(AMPServer::getName, Function.identity(), (first, second) -> first));
        // The cast is done once and the result is passed to every create and update.
        RepositoryParam param = (RepositoryParam) serviceParam;
        for (AMPServer cloud : standardClouds.values()) {
            // A fetched cloud whose name matches no stored public cloud is created exactly as
            // fetched.
            AMPServer stored = storedPublicClouds.get(cloud.getName());
            if (stored == null) {
                LOGGER.info("Adding public AMP cloud " + cloud.getName());
                configurationEntityRepository.create(AMPServer.class, cloud, param);
            } else if (!Objects.equals(stored.getHostName(), cloud.getHostName())
                    || !Objects.equals(stored.getAmqpServer(), cloud.getAmqpServer())
                    || !Objects.equals(stored.getAmqpPort(), cloud.getAmqpPort())
                    || !Objects.equals(stored.getEndpoint(), cloud.getEndpoint())) {
                // Reached when any of host name, AMQP server, AMQP port or endpoint differs, with
                // Objects.equals treating two nulls as equal; no other field is compared.
                LOGGER.info("Updating public AMP cloud " + cloud.getName());
                // The stored entity is changed in place, so its identity and every other field
                // stay, and only these four take the fetched values.
                stored.setHostName(cloud.getHostName());
                stored.setAmqpServer(cloud.getAmqpServer());
                stored.setAmqpPort(cloud.getAmqpPort());
                stored.setEndpoint(cloud.getEndpoint());
                configurationEntityRepository.update(AMPServer.class, stored, param);
            }
        }
    }
}
