/*
 * Rejects repeated inject-map entries in both BGP address families. validate runs the same private
 * check on the IPv4 list and then on the IPv6 list. Each entry is identified by the names of its
 * inject map and exist map. An entry whose pair was already seen is reported against the entry's
 * own tracer.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFBase;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFInjectMap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class AFInjectMapValidator extends NestedEntityValidator<BGP> {
    private static final Logger LOGGER = Logger.getLogger(AFInjectMapValidator.class);

    private void validateInjectMap(List<MessageData> violations, TracerList<AFInjectMap> afInjectMapTracerList,
            ValidationContext context) {

        // A new set is made per call. The IPv4 and IPv6 lists are therefore checked separately,
        // and the same pair may appear once in each family.
        Set<String> routeMaps = new HashSet<>();
        afInjectMapTracerList.forEach(afInjectMapTracer -> {

            EntityTracer<RouteMap> injectMapTracer = afInjectMapTracer.getEntity(AFInjectMap::getInjectMap);
            EntityTracer<RouteMap> existMapTracer = afInjectMapTracer.getEntity(AFInjectMap::getExistMap);
            // The key is "injectName/existName", so order matters. Inject A with exist B and
            // inject B with exist A are distinct keys, while a second A/B entry is flagged. The
            // cast selects the Function form of getString.
            if (!routeMaps
                    .add(String.format("%s/%s",
                            injectMapTracer.getString((Function<RouteMap, String>) RouteMap::getName).value(),
                            existMapTracer.getString((Function<RouteMap, String>) RouteMap::getName).value()))) {
                LOGGER.error("Duplicate Inject Map Entries are not allowed");
                addViolation(violations, "VAL.bgpDuplicateInjectMapEntryNotAllowed", afInjectMapTracer);
            }
        });
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // The IPv4 family is checked first, then the IPv6 family, each with its own duplicate set.
        validateInjectMap(violations, bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFBase::getInjectMaps),
                context);
        validateInjectMap(violations, bgpTracer.get(BGP::getAddressFamilyIPv6).getList(AFBase::getInjectMaps),
                context);
    }

}
