/*
 * Checks that removing an interface from an ECMP zone emits "no zone-member" even when a static
 * route uses an interface outside the zone's virtual router. A map keyed by UUID stands in for
 * both the repository and the delta-gen context. The helper methods put interfaces and the virtual
 * router into it, UUID lookups read them back, and the all-of-type query returns the routes given
 * to context.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ECMPZone;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ECMPZoneCliGeneratorTest {

    /**
     * Filled by intf and the test body before context is called; the repository proxy and the
     * context overrides then read from it.
     */
    private final Map<String, ConfigEntity> store = new HashMap<>();

    @Test
    void routeOfAnotherVirtualRouterDoesNotBlockInterfaceRemoval() {
        PhysicalInterface inside1 = intf("i1", "GigabitEthernet0/1");
        PhysicalInterface inside2 = intf("i2", "GigabitEthernet0/2");
        PhysicalInterface other = intf("i3", "GigabitEthernet0/3");
        VirtualRouter vrf = new VirtualRouter();
        vrf.setUuid("vrf-a");
        // The virtual router holds inside1 and inside2 but not other, so route r2 runs over an
        // interface outside it.
        vrf.getInterfaces().addAll(Arrays.asList(inside1, inside2));
        store.put("vrf-a", vrf);
        List<StaticRouteEntry> routes = Arrays.asList(route("r1", inside1), route("r2", other));

        // The first zone holds only inside2 and the second holds inside1 and inside2, so the
        // generated update concerns inside1 leaving the zone.
        List<String> commands = new ECMPZoneCliGenerator().generateUpdateCliCommands(
                zone(inside2), zone(inside1, inside2), context(routes))
                .stream().map(c -> c.getCommand().trim()).collect(Collectors.toList());

        // Commands are trimmed because they may carry indentation; contains is used so other
        // generated commands do not affect the check.
        assertTrue(commands.contains("no zone-member"), commands.toString());
    }

    /**
     * Stores the interface under its UUID and uses the UUID as its name too.
     */
    private PhysicalInterface intf(String uuid, String hardwareName) {
        PhysicalInterface intf = new PhysicalInterface();
        intf.setUuid(uuid);
        intf.setName(uuid);
        intf.setHardwareName(hardwareName);
        store.put(uuid, intf);
        return intf;
    }

    private static StaticRouteEntry route(String uuid, PhysicalInterface intf) {
        NetworkObject network = new NetworkObject();
        network.setValue("10.1.0.0/16");
        StaticRouteEntry route = new StaticRouteEntry();
        route.setUuid(uuid);
        route.setIface(intf);
        route.setMetricValue(1);
        route.setNetworks(new TreeSet<>(Arrays.asList(network)));
        return route;
    }

    /**
     * Every zone gets the same UUID, name and virtual router id, so the two zones differ only in
     * their interfaces. The id "vrf-a" resolves to the router put into the store.
     */
    private static ECMPZone zone(InterfaceBase... interfaces) {
        ECMPZone zone = new ECMPZone();
        zone.setUuid("zone");
        zone.setName("z1");
        zone.setVrfId("vrf-a");
        zone.setInterfaces(new TreeSet<>(Arrays.asList(interfaces)));
        return zone;
    }

    @SuppressWarnings("unchecked")
    private DeltaGenContext context(List<StaticRouteEntry> routes) {
        // The proxy answers only getObjectByUuid, taking the UUID from the second argument; every
        // other method returns null. A method with a primitive return type would therefore throw a
        // NullPointerException on unboxing.
        ConfigurationEntityRepository repository = (ConfigurationEntityRepository) Proxy.newProxyInstance(
                ConfigurationEntityRepository.class.getClassLoader(), new Class<?>[] {ConfigurationEntityRepository.class},
                (proxy, method, args) -> method.getName().equals("getObjectByUuid") ? store.get(args[1]) : null);
        // Every fetch override reads the store by UUID and ignores the type and levels.
        // fetchAllEntitiesOfType returns the given routes for whatever type is asked.
        return new DeltaGenContext(null, repository, null) {
            public <T extends ConfigEntity> T fetchOriginalEntity(Class<T> type, String uuid) {
                return (T) store.get(uuid);
            }
            public <T extends ConfigEntity> T fetchLatestEntity(Class<T> type, String uuid) {
                return (T) store.get(uuid);
            }
            public <T extends ConfigEntity> T fetchLatestEntity(Class<T> type, String uuid, int levels) {
                return (T) store.get(uuid);
            }
            public <T extends ConfigEntity> EntityList<T> fetchAllEntitiesOfType(Class<T> type) {
                EntityList<T> list = new EntityList<>();
                list.setEntities((List<T>) routes);
                return list;
            }
        };
    }
}
