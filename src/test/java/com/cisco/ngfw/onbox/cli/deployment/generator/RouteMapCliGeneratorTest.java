/*
 * Checks that an update whose only change is the order of a route map's AS-path prepend list
 * removes the old sequence and adds the new one. The helper builds a map named rm with one entry,
 * sequence 10.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RouteMapCliGeneratorTest {

    @Test
    void reorderedAsPathPrependIsRedeployedInItsOrder() {
        // The first argument is the new map (65001 65000) and the second the old (65000 65001).
        // The context is null, and commands are trimmed so indentation does not matter.
        List<String> commands = new RouteMapCliGenerator().generateUpdateCliCommands(
                routeMap(65001L, 65000L), routeMap(65000L, 65001L), null)
                .stream().map(c -> c.getCommand().trim()).collect(Collectors.toList());

        // The old order must be removed as a whole before the new order is set.
        assertTrue(commands.contains("no set as-path prepend 65000 65001"), commands.toString());
        assertTrue(commands.contains("set as-path prepend 65001 65000"), commands.toString());
    }

    private static RouteMap routeMap(Long... asPath) {
        RouteMapEntry entry = new RouteMapEntry();
        entry.setSequence(10);
        entry.setAsPathPrependASPath(Arrays.asList(asPath));
        RouteMap routeMap = new RouteMap();
        routeMap.setName("rm");
        routeMap.setUuid("rm-uuid");
        routeMap.getEntries().add(entry);
        return routeMap;
    }
}
