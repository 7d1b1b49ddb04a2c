/*
 * Installs default system-defined network objects, plus a group of the three IPv4 private ranges.
 * The entry method runs in a fixed order: any-ipv4, any-ipv6, the 10/8, 172.16/12 and 192.168/16
 * objects, and last the group. The group looks those three objects up by name, so it must run
 * after them. Each step first looks its entity up by name through the configuration repository and
 * returns unchanged if it is found, which lets the bootstrap be rerun. Each method builds its own
 * internal-source ServiceParam.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.NetworkObjectType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/*
 * Bootstrap network objects
 *
 */

@BootstrapComponent(name = "NetworkObjectBootstrap",
        description = "Installing default Network Objects")
public class NetworkObjectBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkObjectBootstrap.class);
    /**
     * Prefix for the "already exists" log lines; each message adds a space and the placeholder
     * after it.
     */
    private static final String THERE_IS_ALREADY_A = "There is already a";

    /**
     * These names are the lookup keys, and the group step fetches the objects by these exact
     * names. Renaming one means a rerun no longer finds the old object and creates another under
     * the new name.
     */
    public static final String IPV4_PRIVATE_10_NAME = "IPv4-Private-10.0.0.0-8";
    public static final String IPV4_PRIVATE_172_NAME = "IPv4-Private-172.16.0.0-12";
    public static final String IPV4_PRIVATE_192_NAME = "IPv4-Private-192.168.0.0-16";
    public static final String IPV4_PRIVATE_ALL_RFC1918 = "IPv4-Private-All-RFC1918";

    public static final String IPV4_PRIVATE_10_VALUE= "10.0.0.0/8";
    public static final String IPV4_PRIVATE_172_VALUE = "172.16.0.0/12";
    public static final String IPV4_PRIVATE_192_VALUE = "192.168.0.0/16";


    private ConfigurationEntityRepository configurationEntityService;

    @Autowired
    public NetworkObjectBootstrap(ConfigurationEntityRepository configurationEntityService) {
        this.configurationEntityService = configurationEntityService;
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        LOGGER.info("NetworkObject bootstrap - start");
        // The three private objects must be created before the group step; otherwise that step
        // finds them missing and skips the group.
        bootstrapAnyIPv4();
        bootstrapAnyIPv6();
        bootstrapNetworkObject(IPV4_PRIVATE_10_NAME,IPV4_PRIVATE_10_VALUE,NetworkObjectType.NETWORK);
        bootstrapNetworkObject(IPV4_PRIVATE_172_NAME,IPV4_PRIVATE_172_VALUE,NetworkObjectType.NETWORK);
        bootstrapNetworkObject(IPV4_PRIVATE_192_NAME,IPV4_PRIVATE_192_VALUE,NetworkObjectType.NETWORK);

        // Only the group step receives deltaBootstrap; the object steps behave the same either
        // way.
        bootstrapRFC1918NetworkObjectGroup(deltaBootstrap);
        LOGGER.info("NetworkObject bootstrap - end");
    }

    private void bootstrapAnyIPv6() throws  NGFWApplicationException {
        ServiceParam serviceParam =
                new ServiceParam().userName("")
                        .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        NetworkObject newNetworkv6 = configurationEntityService.getObjectByName(
                NetworkObject.class, "any-ipv6", serviceParam);


        // Any object with this name stops creation, whatever its value or system flag, so an
        // existing object named any-ipv6 is kept as is.
        if (null != newNetworkv6) {
            LOGGER.info(THERE_IS_ALREADY_A + " {} instance", "any-ipv6");
            return;
        }

        newNetworkv6 = new NetworkObject();
        newNetworkv6.setSubType(NetworkObjectType.NETWORK);
        // Inject this IP with internal identity.
        newNetworkv6.setValue("::/0");
        newNetworkv6.setName("any-ipv6");
        newNetworkv6.setIsSystemDefined(true);
        configurationEntityService.create(NetworkObject.class, newNetworkv6, serviceParam);
    }


    private void bootstrapAnyIPv4() throws  NGFWApplicationException {
        ServiceParam serviceParam =
                new ServiceParam().userName("")
                        .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        NetworkObject newNetworkv4 = configurationEntityService.getObjectByName(
                NetworkObject.class, "any-ipv4", serviceParam);


        if (null != newNetworkv4) {
            LOGGER.info(THERE_IS_ALREADY_A + " {} instance", "any-ipv4");
            return;
        }

        newNetworkv4 = new NetworkObject();
        newNetworkv4.setSubType(NetworkObjectType.NETWORK);
        // Inject this IP with internal identity.
        newNetworkv4.setValue("0.0.0.0/0");
        newNetworkv4.setName("any-ipv4");
        newNetworkv4.setIsSystemDefined(true);
        configurationEntityService.create(NetworkObject.class, newNetworkv4, serviceParam);
    }

    /**
     * General form of the two any-* steps, with name, value and subtype supplied by the caller.
     * The name alone decides whether creation is skipped.
     */
    private void bootstrapNetworkObject(String name, String value,NetworkObjectType subType) throws  NGFWApplicationException {

        ServiceParam serviceParam =
                new ServiceParam().userName("")
                        .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        NetworkObject networkObject = configurationEntityService.getObjectByName(NetworkObject.class,
                name, serviceParam);

        if (null != networkObject) {
            LOGGER.info(THERE_IS_ALREADY_A + " {} instance", name);
            return;
        }

        networkObject = new NetworkObject();
        networkObject.setSubType(subType);
        // Inject this IP with internal identity.
        networkObject.setValue(value);
        networkObject.setName(name);
        // The group step reads this flag on delta runs. There, any of the three private objects
        // with the flag false prevents the group from being created.
        networkObject.setIsSystemDefined(true);
        configurationEntityService.create(NetworkObject.class, networkObject, serviceParam);
    }

    // This group is optional: it is skipped when any of its network objects is missing.

    private void bootstrapRFC1918NetworkObjectGroup(boolean deltaBootstrap)
            throws NGFWApplicationException {

        ServiceParam serviceParam =
                new ServiceParam().userName("")
                        .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        NetworkObjectGroup networkObjectGroup = configurationEntityService.getObjectByName(
                NetworkObjectGroup.class, IPV4_PRIVATE_ALL_RFC1918, serviceParam);

        // An existing group with this name ends the step before any member lookups, so its
        // membership is never rechecked or extended.
        if (null != networkObjectGroup) {
            LOGGER.info(THERE_IS_ALREADY_A + " {} instance." , IPV4_PRIVATE_ALL_RFC1918);
            return;
        }

        NetworkObject networkObject1 = configurationEntityService.getObjectByName(NetworkObject.class,
                IPV4_PRIVATE_10_NAME, serviceParam);

        NetworkObject networkObject2 = configurationEntityService.getObjectByName(NetworkObject.class,
                IPV4_PRIVATE_172_NAME, serviceParam);

        NetworkObject networkObject3 = configurationEntityService.getObjectByName(NetworkObject.class,
                IPV4_PRIVATE_192_NAME, serviceParam);

        if (null == networkObject1 || null == networkObject2 || null == networkObject3) {
            LOGGER.info("Not creating network object group due to missing network object.");
            return;
        }

        // Applies only on delta runs; a full bootstrap groups the three objects even when they are
        // user defined. For example, delta true with the 172 object user defined logs and returns,
        // while delta false creates the group.
        if (deltaBootstrap && (networkObject1.getIsSystemDefined() == false
                || networkObject2.getIsSystemDefined() == false
                || networkObject3.getIsSystemDefined() == false)) {
            LOGGER.info("Not creating network object group because network objects are user defined.");
            return;
        }

        // The group holds the fetched objects themselves, added in the order 10, 172, 192, and is
        // saved in one create call.
        networkObjectGroup = new NetworkObjectGroup();
        networkObjectGroup.setName(IPV4_PRIVATE_ALL_RFC1918);
        networkObjectGroup.setIsSystemDefined(true);

        networkObjectGroup.getNetworkObjects().add(networkObject1);
        networkObjectGroup.getNetworkObjects().add(networkObject2);
        networkObjectGroup.getNetworkObjects().add(networkObject3);
        configurationEntityService.create(NetworkObjectGroup.class, networkObjectGroup, serviceParam);
    }

}
