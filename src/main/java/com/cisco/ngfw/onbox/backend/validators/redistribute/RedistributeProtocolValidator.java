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

/**
 * Validation on redistribution protocols,
 * This is to be invoked during device configuration/routing protocol validations.
 */
@Component
public class RedistributeProtocolValidator implements TraceableValidator
{
    /**
     * Each violation is also written to this log at error level; the violation list is the result
     * callers use.
     */
    private static final Logger LOGGER = Logger.getLogger(RedistributeProtocolValidator.class);
    /**
     * Removed from a class's simple name to get the protocol name shown in messages, e.g.
     * RedistributeOSPFv3 gives OSPFv3.
     */
    private static final String REDISTRIBUTE_TYPE_PREFIX = "Redistribute";
    private static final String BLANK = "";

    /**
     * The largest unsigned 32-bit value, 2^32 - 1.
     */
    public static final long BGP_ROUTE_MERTIC_MAX_VALUE = 4294967295L;
    /**
     * 2^24 - 2; the lower bound reported with either maximum is "0".
     */
    public static final long OSPF_ROUTE_METRIC_MAX_VALUE = 16777214L;

    private RedistributeOSPFValidator redistributeOSPFValidator;
    private RedistributeBGPValidator redistributeBGPValidator;

    @Autowired
    public RedistributeProtocolValidator(
        RedistributeOSPFValidator redistributeOSPFValidator,
        RedistributeBGPValidator redistributeBGPValidator
    )
   {
        this.redistributeOSPFValidator = redistributeOSPFValidator;
        this.redistributeBGPValidator = redistributeBGPValidator;
    }

    /**
     * <pre>
     *
     * Ensures Validations
     *
     * 1. Ensures that other protocols(configured for redistribution) are allowed to
     * Redistribute.
     *
     * 2. Ensures that there is no duplicate redistribution configuration.
     *
     * </pre>
     *
     * @param violations
     *            the list of all violations encountered
     * @param redistributionTracers
     *            tracer object of {@link RedistributeProtocol}
     * @param excludeTypes
     *            Protocols those are not allowed to redistribute
     */
    private void validateRedistributions(
        List<MessageData> violations, TracerList<RedistributeProtocol> redistributionTracers,
        List<Class<? extends RedistributeProtocol>> excludeTypes
    )
    {
        // Copied into an ArrayList because the fixed-size list from Arrays.asList does not support
        // removeAll.
        List<Class<? extends RedistributeProtocol>> redistributableTypes =
            new ArrayList<>(
                Arrays.asList(
                    RedistributeOSPF.class, RedistributeBGP.class, RedistributeEIGRP.class, RedistributeISIS.class,
                    RedistributeRIP.class, RedistributeConnected.class, RedistributeStatic.class,
                    RedistributeOSPFv3.class, RedistributeISISIPv6.class
                )
            );

        // Excluded types are not checked for duplicates; they get an unsupported violation per
        // entry further down.
        redistributableTypes.removeAll(excludeTypes);

        for (Class<? extends RedistributeProtocol> type : redistributableTypes) {
            List<Tracer<RedistributeProtocol>> redistributedProtocols = redistributionTracers.filterList(type::isInstance);

            // Starts at 1 so the first entry of a type is accepted and each later one gets its own
            // duplicate violation; e.g. three Static entries give two violations.
            for (int i = 1; i < redistributedProtocols.size(); i++) {
                String protocol = type.getSimpleName().replace(REDISTRIBUTE_TYPE_PREFIX, BLANK);
                LOGGER.error("Duplicate redistribution configuration found for the protocol " + protocol);

                addViolation(
                    violations, "VAL.invalidOspfRedistDuplicateConf", redistributedProtocols.get(i),
                    protocol
                );
            }
        }

        // Every entry of an excluded type is flagged, however many there are.
        excludeTypes.forEach(
            type -> {
                List<Tracer<RedistributeProtocol>> redistributedProtocols = redistributionTracers.filterList(type::isInstance);

                redistributedProtocols
                    .forEach(
                        rp -> {
                            LOGGER.error("Unsupported redistribution type for the selected protocol");

                            addViolation(
                                violations, "VAL.unsupportedRedistribution", rp
                            );
                        }
                    );
            }
        );
    }

    /**
     * <pre>
     *
     * Ensures Validations
     *
     * 1. Ensures that metric/sub-metric value is not greater than passed value.
     *
     * </pre>
     *
     * @param violations
     *               the list of all violations encountered
     * @param metricValueTracer
     *               {@link LongTracer}
     * @param maxValue
     *               valid metric/sub-metric value
     */
    private void validateRange(List<MessageData> violations, LongTracer metricValueTracer, Long maxValue)
    {
        // An absent metric passes; only the upper bound is tested, while the message reports the
        // range as 0 to maxValue.
        if (metricValueTracer.isPresent() && (metricValueTracer.value() > maxValue)) {
            LOGGER.error("Metric value not in range.");
            addViolation(
                violations, "VAL.valueNotInRange", metricValueTracer,
                "Metric", "0", maxValue.toString()
            );
        }
    }

    /**
     * <pre>
     *
     * Ensures Validations
     *
     * 1. Ensures that list of protocols configured in OSPF for redistribution are valid.
     *
     * 2. Ensures that Metric value configured in OSPF is not greater than
     * max OSPF route metric value.
     *
     * 3. <b>{@link RedistributeOSPFValidator}</b>
     * 4. <b>{@link RedistributeBGPValidator}</b>
     *
     * </pre>
     *
     * @param violations
     *               the list of all violations encountered
     * @param ospfTracer
     *               tracer object of {@link OSPF}
     * @param context
     *               the context containing entities to validate
     */
    public void validateOSPF(
        List<MessageData> violations, Tracer<OSPF> ospfTracer,
        ValidationContext context
    )
    {
        // Check for duplicates and config for protocols among whom
        // redistribution is not allowed
        List<Class<? extends RedistributeProtocol>> exclusions = Arrays.asList(RedistributeOSPFv3.class, RedistributeISISIPv6.class);
        // Within OSPF, the IPv6-only types OSPFv3 and ISISIPv6 are refused; OSPF itself is allowed
        // and checked by RedistributeOSPFValidator.
        validateRedistributions(
            violations, ospfTracer.getList(OSPF::getRedistributeProtocols), 
            exclusions
        );

        // Check for MetricValue range
        ospfTracer.getList(OSPF::getRedistributeProtocols)
            .forEach(
                rp -> {
                    // Extended before the metric is read so a range violation traces to this
                    // entry.
                    rp.extendTrace();

                    // Range is checked on every entry, including excluded or duplicate ones, so
                    // one entry can get several violations.
                    validateRange(
                        violations, rp.get(RedistributeProtocol::getRouteMetric).getLong(RouteMetric::getMetricValue),
                        OSPF_ROUTE_METRIC_MAX_VALUE
                    );
                }
            );

        // OSPF Redistribution
        redistributeOSPFValidator.validate(
            violations, ospfTracer.getList(OSPF::getRedistributeProtocols), context,
            ospfTracer.getString(OSPF::getProcessId).value()
        );

        // BGP Redistribution
        redistributeBGPValidator.validate(
            violations, ospfTracer.getList(OSPF::getRedistributeProtocols), context
        );
    }

    /**
     * <pre>
     *
     * Ensures Validations
     *
     * 1. Ensures that list of protocols(in AFIPv4/AFIPv6) configured in BGP for redistribution are valid.
     *
     * 2. Ensures that Metric value configured in BGP is not greater than
     * max BGP route metric value.
     *
     * 3. <b>{@link RedistributeOSPFValidator}</b>
     *
     * </pre>
     *
     * @param violations
     *               the list of all violations encountered
     * @param bgpTracer
     *               tracer object of {@link BGP}
     * @param context
     *               the context containing entities to validate
     */
    public void validateBGP(
        List<MessageData> violations, Tracer<BGP> bgpTracer,
        ValidationContext context
    )
    {
        // Check for duplicates and config for protocols among whom
        // redistribution is not allowed
        validateRedistributions(
            violations, bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFBase::getRedistributeProtocols),
            Arrays.asList(RedistributeBGP.class, RedistributeOSPFv3.class, RedistributeISISIPv6.class)
        );

        // Check for duplicates and config for protocols among whom
        // redistribution is not allowed
        validateRedistributions(
            violations, bgpTracer.get(BGP::getAddressFamilyIPv6).getList(AFBase::getRedistributeProtocols),
            Arrays.asList(RedistributeBGP.class, RedistributeOSPF.class, RedistributeISIS.class,
                      RedistributeEIGRP.class, RedistributeRIP.class)
        );

        // Check for MetricValue range
        // AFIPv4
        bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFBase::getRedistributeProtocols)
            .forEach(
                rp -> {
                    // Extended before the metric is read so a range violation traces to this
                    // entry.
                    rp.extendTrace();

                    // Both address families use the same 32-bit maximum.
                    validateRange(
                        violations, rp.get(RedistributeProtocol::getRouteMetric).getLong(RouteMetric::getMetricValue),
                        BGP_ROUTE_MERTIC_MAX_VALUE
                    );
                }
            );

        // AFIPv6
        bgpTracer.get(BGP::getAddressFamilyIPv6).getList(AFBase::getRedistributeProtocols)
            .forEach(
                rp -> {
                    // Extended before the metric is read so a range violation traces to this
                    // entry.
                    rp.extendTrace();

                    // Same bound as the IPv4 family.
                    validateRange(
                        violations, rp.get(RedistributeProtocol::getRouteMetric).getLong(RouteMetric::getMetricValue),
                        BGP_ROUTE_MERTIC_MAX_VALUE
                    );
                }
            );

        // OSPF Redistribution
        redistributeOSPFValidator.validate(
            violations, bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFBase::getRedistributeProtocols), context,
            null
        );
    }
}
