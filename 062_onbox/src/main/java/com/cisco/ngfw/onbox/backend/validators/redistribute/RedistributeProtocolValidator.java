/*
 * Validates the redistribution list of an OSPF process and of both BGP address families.
 * validateOSPF and validateBGP each first run validateRedistributions, which reports duplicate
 * entries per protocol type and any entry of a type excluded for that list. They then check every
 * entry's route metric against the protocol's upper bound. Finally they hand the list to the
 * injected per-protocol validators, which resolve process references: OSPF lists go to the OSPF,
 * BGP and EIGRP validators, while BGP passes only its IPv4 list to the OSPF validator. All
 * findings are appended to the caller's violations list.
 */
package com.cisco.ngfw.onbox.backend.validators.redistribute;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.LongTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFBase;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.ospf.RouteMetric;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeBGP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeConnected;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeEIGRP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeISIS;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeISISIPv6;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeOSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeOSPFv3;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeRIP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeStatic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RedistributeProtocolValidator implements TraceableValidator
{
    private static final Logger LOGGER = Logger.getLogger(RedistributeProtocolValidator.class);

    private static final String REDISTRIBUTE_TYPE_PREFIX = "Redistribute";
    private static final String BLANK = "";
    /**
     * Largest BGP metric, 2^32 - 1 = 4294967295. The shift is done on a long because 1 << 32 on an
     * int would wrap to 1.
     */
    public static final long BGP_ROUTE_MERTIC_MAX_VALUE = (1L<<32) - 1;
    /**
     * Largest OSPF metric, 2^24 - 2 = 16777214, computed as an int and then widened to long.
     */
    public static final long OSPF_ROUTE_METRIC_MAX_VALUE = (1<<24) - 2;

    /**
     * Delegates that check the process identifiers referenced by OSPF, BGP and EIGRP
     * redistribution entries; all three are supplied through the constructor.
     */
    private RedistributeOSPFValidator redistributeOSPFValidator;
    private RedistributeBGPValidator redistributeBGPValidator;
    private RedistributeEIGRPValidator redistributeEIGRPValidator;

    @Autowired
    public RedistributeProtocolValidator(RedistributeOSPFValidator redistributeOSPFValidator,
                                         RedistributeBGPValidator redistributeBGPValidator,
                                         RedistributeEIGRPValidator redistributeEIGRPValidator)
    {
        this.redistributeOSPFValidator = redistributeOSPFValidator;
        this.redistributeBGPValidator = redistributeBGPValidator;
        this.redistributeEIGRPValidator = redistributeEIGRPValidator;
    }

    /**
     * For the given list, reports every entry past the first of each allowed type as a duplicate,
     * and every entry of an excluded type as unsupported.
     */
    private void validateRedistributions(List<MessageData> violations,
                                         TracerList<RedistributeProtocol> redistributionTracers,
                                         List<Class<? extends RedistributeProtocol>> excludeTypes)
    {
        // A resizable copy is needed because removeAll on the fixed-size list from Arrays.asList
        // throws UnsupportedOperationException whenever it has something to remove.
        List<Class<? extends RedistributeProtocol>> redistributableTypes = new ArrayList<>(Arrays.asList(
                RedistributeOSPF.class,
                RedistributeBGP.class,
                RedistributeEIGRP.class,
                RedistributeISIS.class,
                RedistributeRIP.class,
                RedistributeConnected.class,
                RedistributeStatic.class,
                RedistributeOSPFv3.class,
                RedistributeISISIPv6.class
        ));
        redistributableTypes.removeAll(excludeTypes);

        for (var type: redistributableTypes) {
            var redistributedProtocols = redistributionTracers.filterList(type::isInstance);

            // Starting at index 1 keeps the first entry of each type and flags the rest. For
            // example, three RIP entries give two duplicate violations, on the second and third
            // entries.
            for (int i=1; i<redistributedProtocols.size(); i++) {
                // The protocol name in the message is the class name without its prefix; for
                // example, RedistributeOSPFv3 becomes "OSPFv3".
                String protocol = type.getSimpleName().replace(REDISTRIBUTE_TYPE_PREFIX, BLANK);
                LOGGER.error("Duplicate redistribution configuration found for the protocol "+protocol);

                addViolation(violations, "VAL.invalidOspfRedistDuplicateConf",
                        redistributedProtocols.get(i), protocol);
            }
        }

        // Excluded types are not checked for duplicates. Each of their entries, even a single one,
        // is reported as unsupported.
        excludeTypes.forEach(type -> {

            var redistributedProtocols = redistributionTracers.filterList(type::isInstance);

            redistributedProtocols.forEach(rp -> {
                LOGGER.error("Unsupported redistribution type for the selected protocol");
                addViolation(violations, "VAL.unsupportedRedistribution", rp);
            });
        });
    }

    /**
     * Only the upper bound is compared, and only when a metric is present. The "0" is just the
     * lower bound shown in the message.
     */
    private void validateRange(List<MessageData> violations,
                               LongTracer metricValueTracer,
                               Long maxValue)
    {
        if (metricValueTracer.isPresent()) {
            if (metricValueTracer.value() > maxValue) {
                LOGGER.error("Metric value not in range.");
                addViolation(violations, "VAL.valueNotInRange", metricValueTracer, "Metric",
                        "0", maxValue.toString());
            }
        }
    }

    /**
     * OSPF lists may not contain the IPv6-only sources OSPFv3 and ISIS IPv6, and their metrics are
     * capped at OSPF_ROUTE_METRIC_MAX_VALUE.
     */
    public void validateOSPF(List<MessageData> violations,
                             Tracer<OSPF> ospfTracer,
                             ValidationContext context)
    {
        validateRedistributions(violations, ospfTracer.getList(OSPF::getRedistributeProtocols),
                Arrays.asList(RedistributeOSPFv3.class, RedistributeISISIPv6.class));

        //Validate metric values
        ospfTracer.getList(OSPF::getRedistributeProtocols).forEach(rp -> {
            rp.extendTrace();

            var metricTracer = rp.get(RedistributeProtocol::getRouteMetric)
                    .getLong(RouteMetric::getMetricValue);

            validateRange(violations, metricTracer, OSPF_ROUTE_METRIC_MAX_VALUE);
        });

        // The process's own id is passed so the OSPF validator excludes it and flags
        // redistribution of the process into itself.
        redistributeOSPFValidator.validate(violations, ospfTracer.getList(OSPF::getRedistributeProtocols), context,
                ospfTracer.getString(OSPF::getProcessId).value());
        redistributeBGPValidator.validate(violations, ospfTracer.getList(OSPF::getRedistributeProtocols), context);
        redistributeEIGRPValidator.validate(violations, ospfTracer.getList(OSPF::getRedistributeProtocols), context);
    }

    /**
     * IPv4 lists exclude BGP itself and the IPv6-only sources. IPv6 lists exclude BGP and the
     * IPv4-only OSPF, ISIS, EIGRP and RIP, leaving Connected, Static, OSPFv3 and ISIS IPv6. Both
     * families cap metrics at BGP_ROUTE_MERTIC_MAX_VALUE.
     */
    public void validateBGP(List<MessageData> violations,
                             Tracer<BGP> bgpTracer,
                             ValidationContext context)
    {
        validateRedistributions(violations,
                bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFBase::getRedistributeProtocols),
                Arrays.asList(RedistributeBGP.class, RedistributeOSPFv3.class, RedistributeISISIPv6.class));

        validateRedistributions(violations,
                bgpTracer.get(BGP::getAddressFamilyIPv6).getList(AFBase::getRedistributeProtocols),
                Arrays.asList(RedistributeBGP.class, RedistributeOSPF.class, RedistributeISIS.class,
                        RedistributeEIGRP.class, RedistributeRIP.class));

        //Validate metric values
        bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFBase::getRedistributeProtocols).forEach(rp -> {
            rp.extendTrace();

            var metricTracer = rp.get(RedistributeProtocol::getRouteMetric)
                    .getLong(RouteMetric::getMetricValue);

            validateRange(violations, metricTracer, BGP_ROUTE_MERTIC_MAX_VALUE);
        });

        bgpTracer.get(BGP::getAddressFamilyIPv6).getList(AFBase::getRedistributeProtocols).forEach(rp -> {
            rp.extendTrace();

            var metricTracer = rp.get(RedistributeProtocol::getRouteMetric)
                    .getLong(RouteMetric::getMetricValue);

            validateRange(violations, metricTracer, BGP_ROUTE_MERTIC_MAX_VALUE);
        });

        //Only IPv4 redistributions are checked against the OSPF processes.
        redistributeOSPFValidator.validate(violations,
                bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFBase::getRedistributeProtocols), context, null);
    }
}
