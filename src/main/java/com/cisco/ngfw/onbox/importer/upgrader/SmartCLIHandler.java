/*
 * Converts a legacy SmartCLI entity, read from its JSON form during an import upgrade, into OSPF
 * or OSPFInterfaceSettings model objects and stores them through the configuration repository.
 * transformTree checks the source version and the entity type, runs the superclass field
 * upgraders, deserializes the tree and hands the entity to a chain of handlers built in the
 * constructor. The first handler whose template name and category match builds and creates the new
 * object, and each handler that does not match passes the entity on. Both handlers read the
 * template through DeprecatedSmartCliReader, a cursor over each qualifier's variable sets whose
 * current position is the state every value lookup reads. The NetworkObjects needed for OSPF
 * networks, area ranges and summary addresses are created in the repository while the OSPF object
 * is assembled, before that object is itself sanitized and created.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.cli.smartcli.TemplateUtil;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportSanitizer;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.importer.upgrader.SmartCLIHandler.SmartCLIDeprecatedConstants.OSPFInterfaceSettingsQualifiers;
import com.cisco.ngfw.onbox.importer.upgrader.SmartCLIHandler.SmartCLIDeprecatedConstants.OSPFInterfaceSettingsVariables;
import com.cisco.ngfw.onbox.importer.upgrader.SmartCLIHandler.SmartCLIDeprecatedConstants.OSPFQualifiers;
import com.cisco.ngfw.onbox.importer.upgrader.SmartCLIHandler.SmartCLIDeprecatedConstants.OSPFVariables;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFDeadIntervalMechanism;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFHelloMultiplierMechanism;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFProtocolConfiguration;
import com.cisco.ngfw.onbox.models.routing.isis.RouteLevel;
import com.cisco.ngfw.onbox.models.routing.ospf.AdministrativeDistance;
import com.cisco.ngfw.onbox.models.routing.ospf.Area;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaNetwork;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaRange;
import com.cisco.ngfw.onbox.models.routing.ospf.Authentication;
import com.cisco.ngfw.onbox.models.routing.ospf.DefaultInformationOriginate;
import com.cisco.ngfw.onbox.models.routing.ospf.LogAdjacencyChanges;
import com.cisco.ngfw.onbox.models.routing.ospf.LogType;
import com.cisco.ngfw.onbox.models.routing.ospf.LsaThrottleTimer;
import com.cisco.ngfw.onbox.models.routing.ospf.MD5Authentication;
import com.cisco.ngfw.onbox.models.routing.ospf.MetricType;
import com.cisco.ngfw.onbox.models.routing.ospf.Neighbor;
import com.cisco.ngfw.onbox.models.routing.ospf.NsfGracefulRestart;
import com.cisco.ngfw.onbox.models.routing.ospf.NsfMechanism;
import com.cisco.ngfw.onbox.models.routing.ospf.Nssa;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.ospf.PasswordAuthentication;
import com.cisco.ngfw.onbox.models.routing.ospf.ProcessConfiguration;
import com.cisco.ngfw.onbox.models.routing.ospf.RouteMetric;
import com.cisco.ngfw.onbox.models.routing.ospf.SpfThrottleTimer;
import com.cisco.ngfw.onbox.models.routing.ospf.Stub;
import com.cisco.ngfw.onbox.models.routing.ospf.SummaryAddress;
import com.cisco.ngfw.onbox.models.routing.ospf.Timers;
import com.cisco.ngfw.onbox.models.routing.ospf.VirtualLink;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeBGP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeConnected;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeEIGRP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeISIS;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeOSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeRIP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeStatic;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Spring injects a class-based proxy for this bean rather than the instance itself.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("SmartCLIHandler")
public class SmartCLIHandler extends ConfigEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(SmartCLIHandler.class);

    /**
     * The repository and sanitizer are passed unchanged to the handler chain on every
     * transformTree call; the handlers keep no reference to them between calls.
     */
    private ConfigurationEntityRepository repository;
    private IdEntityImportSanitizer importSanitizer;

    /**
     * Head of the handler chain. transformTree calls only this handler, which forwards to the
     * others through its nextHandler link.
     */
    private SmartCLIEntityHandler entityHandler;

    @Autowired
    public SmartCLIHandler(
        ConfigurationEntityRepository repository,
        IdEntityImportSanitizer importSanitizer
    ) {
        this.repository = repository;
        this.importSanitizer = importSanitizer;

        // The chain runs OSPF first, then interface settings. The interface handler's next link
        // stays null, so an entity matching neither template is dropped without an error and
        // without creating anything.
        SmartCLIEntityHandler entityHandler = new OSPFHandler();
        entityHandler.setNextHandler(new OSPFInterfaceSettingsHandler());
        setEntityHandler(entityHandler);
    }

    /**
     * transformTree reads the chain through this getter on every call, so a chain installed with
     * setEntityHandler takes effect on the next transformation.
     */
    SmartCLIEntityHandler getEntityHandler() {
        return entityHandler;
    }

    void setEntityHandler(SmartCLIEntityHandler entityHandler) {
        this.entityHandler = entityHandler;
    }

    /**
     * This method transforms a legacy (6.2.3) SmartCLI object to a meaningful type in the current
     * release. The transformed entities and the network objects they need are created through the
     * repository right here, and null is returned in place of an updated tree.
     */
    @Override
    public <T extends Entity> JsonNode transformTree(
        Class<T> entityClass,
        ObjectMapper objectMapper,
        JsonNode jsonRepresentation,
        String originalSwVersion,
        Map<String, UpgradeHandler> handlersMap,
        IdEntityImportContext context,
        ImporterParam param
    ) throws NGFWApplicationException {

        // Quick return to skip upgrades not related to Glenfiddich
        if (!originalSwVersion.startsWith("6.2.3")) {
            // Any other source version gets only a warning and a null result, so nothing is
            // created for it.
            LOGGER.warn("SmartCLI is not a persistable entity from 6.3.0 and this method " +
                "should not have been called for releases other than Glenfiddich. " +
                "Skipping the processing of the entity and ignoring the object");
            return null;
        }

        // Only SmartCLI or a subclass can be deserialized below. This check sits outside the try
        // block, so its exception reaches the caller without being wrapped again.
        if (!SmartCLI.class.isAssignableFrom(entityClass)) {
            LOGGER.error("SmartCLIUpgradeHandler does not support types other than SmartCLI");
            throw new NGFWApplicationException(
                new ApplicationException("VAL.upgradeIncorrectTypeInvocation")
            );
        }

        // Everything from here on is caught below and rethrown as a single upgrade-failed
        // application error. That includes the RuntimeExceptions the handlers throw when
        // sanitizing or creating fails.
        try {
            // Call the registered upgrade handlers for their corresponding fields
            JsonNode updatedNode = updateJson(jsonRepresentation, originalSwVersion, handlersMap, param);

            // Deserializing after the field upgrades means the handlers see upgraded values, not
            // the raw legacy JSON.
            SmartCLI deprecatedEntity = objectMapper.treeToValue(updatedNode, SmartCLI.class);

            LOGGER.info(
                "Transforming a 6.2.3 SmartCLI object " + deprecatedEntity.getName() + " to a supported type"
            );

            // Pass the entity down the chain of handlers; the handler matching its template
            // transforms it
            getEntityHandler().transformEntity(
                deprecatedEntity, repository, importSanitizer, context, param
            );

        } catch (Exception e) {
            LOGGER.error("Something went wrong while transforming a 6.2.3 SmartCLI object", e);
            throw new NGFWApplicationException(
                new ApplicationException("VAL.smartCliUpgradeFailed", e)
            );
        }

        return null;
    }

    /**
     * Chain link that turns an OSPF routing template into an OSPF process object. It builds
     * process settings, areas, neighbors, summary addresses and redistribution from the template
     * lines, then sanitizes and creates the object.
     */
    protected static class OSPFHandler implements SmartCLIEntityHandler {

        private static final String NETWORK_VALUE_FORMAT = "%s/%s";

        private SmartCLIEntityHandler nextHandler;

        @Override
        public void transformEntity(
            SmartCLI deprecatedEntity,
            ConfigurationEntityRepository repository,
            IdEntityImportSanitizer importSanitizer,
            IdEntityImportContext context,
            ImporterParam param
        ) {

            // Both the template name and the category must match exactly: "OSPF" and "Routing". A
            // matching name under another category falls through to the next handler.
            if (SmartCLIDeprecatedConstants.OSPF_TEMPLATE.equals(deprecatedEntity.getTemplateName())
                && SmartCLIDeprecatedConstants.ROUTING_CATEGORY.equals(deprecatedEntity.getTemplateCategory())) {

                // A new reader is built for each entity, so its cursors always start fresh for the
                // current SmartCLI object.
                DeprecatedSmartCliReader reader = new DeprecatedSmartCliReader(deprecatedEntity);

                OSPF ospf = new OSPF();
                ospf.setName(deprecatedEntity.getName());
                ospf.setDescription(deprecatedEntity.getDescription());
                // The process id is set before the transform steps because the names of the
                // NetworkObjects created in the area and summary steps embed it. If it is read
                // later, those names would contain null.
                ospf.setProcessId(
                    reader.value(String.class, OSPFQualifiers.OSPF_QUALIFIER, OSPFVariables.PROCESS_ID)
                );

                // Adjacency logging is enabled only when log-state is exactly "enable". Any other
                // value, or a missing line, leaves logAdjacencyChanges unset. StringUtils.equals
                // also tolerates the null that a blank value produces.
                if (StringUtils.equals(
                    reader.value(String.class, OSPFQualifiers.PSEUDO_LOG_ADJ_CHANGES_QUALIFIER, OSPFVariables.LOG_STATE),
                    OSPFVariables.ENABLE)
                   ) {
                    ospf.setLogAdjacencyChanges(new LogAdjacencyChanges());
                    ospf.getLogAdjacencyChanges().setLogType(
                        reader.enumValue(LogType.class, OSPFQualifiers.LOG_ADJ_CHANGES_QUALIFIER, OSPFVariables.LOG_TYPE)
                    );
                }

                // Each step sets its own list or sub-object on ospf. The area and summary steps
                // already create NetworkObjects in the repository while they run, before the OSPF
                // object itself is stored.
                transformProcessConfiguration(reader, ospf);
                transformAreaConfiguration(reader, ospf, repository, param);
                transformNeighborsConfiguration(reader, ospf);
                transformSummaryAddressConfiguration(reader, ospf, repository, param);
                transformRedistributionConfiguration(reader, ospf);

                // Every OSPF object built here receives this same fixed VRF id.
                ospf.setVrfId("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6");

                try {
                    // Sanitizing runs before create, so the stored object is the import-adjusted
                    // one. A failure in either call is logged and rethrown unchecked, and
                    // transformTree turns it into the upgrade-failed error.
                    importSanitizer.sanitizeForImport(ospf, context, true);
                    repository.create(OSPF.class, ospf, param);
                } catch (Exception e) {
                    LOGGER.error(
                        "Failed to sanitize the OSPF object after transformation from SmartCLI"
                    );
                    throw new RuntimeException(e);
                }

                // Return without passing the entity to the remaining handler(s)
                return;
            }

            // SmartCLI object does not correspond to an OSPF object. Pass it to the next handler
            Optional.ofNullable(nextHandler)
                .ifPresent(h -> h.transformEntity(deprecatedEntity, repository, importSanitizer, context, param));
        }

        /**
         * A ProcessConfiguration is always attached, even when the template has no
         * /pseudoOspfConfiguration line. Its fields are only filled in when that line is present.
         */
        private void transformProcessConfiguration(DeprecatedSmartCliReader reader, OSPF ospf) {
            ospf.setProcessConfiguration(new ProcessConfiguration());
            ProcessConfiguration configuration = ospf.getProcessConfiguration();

            if (reader.isPresent(OSPFQualifiers.PSEUDO_OSPF_CONFIGURATION_QUALIFIER)) {
                configuration.setRouterId(
                    reader.value(String.class, OSPFQualifiers.ROUTER_ID_QUALIFIER, OSPFVariables.ROUTER_ID)
                );

                // rfc1583Compatible is only touched when the cost calculation line exists. It is
                // then true for "rfc1583" and false for any other value; a missing line keeps the
                // default.
                if (reader.isPresent(OSPFQualifiers.PSEUDO_SUMMARY_COST_CALCULATION_QUALIFIER)) {
                    configuration.setRfc1583Compatible(
                        OSPFVariables.RFC1583.equals(
                            reader.value(String.class, OSPFQualifiers.PSEUDO_SUMMARY_COST_CALCULATION_QUALIFIER, OSPFVariables.CALCULATION)
                        )
                    );
                }

                // Presence alone decides this flag; no variable of the line is read.
                configuration.setIgnoreLsaMospf(reader.isPresent(OSPFQualifiers.IGNORE_LSA_MOSPF_QUALIFIER));

                configuration.setAdministrativeDistance(new AdministrativeDistance());
                AdministrativeDistance administrativeDistance = configuration.getAdministrativeDistance();
                // Each distance falls back to the getter of the freshly built
                // AdministrativeDistance. A missing or blank value therefore keeps that object's
                // own initial value instead of becoming null.
                administrativeDistance.setInterArea(
                    reader.value(
                        Short.class, OSPFQualifiers.INTER_AREA_DISTANCE_QUALIFIER, OSPFVariables.DISTANCE,
                        administrativeDistance::getInterArea
                    )
                );
                administrativeDistance.setIntraArea(
                    reader.value(
                        Short.class, OSPFQualifiers.INTRA_AREA_DISTANCE_QUALIFIER, OSPFVariables.DISTANCE,
                        administrativeDistance::getIntraArea
                    )
                );
                administrativeDistance.setExternal(
                    reader.value(
                        Short.class, OSPFQualifiers.EXTERNAL_DISTANCE_QUALIFIER, OSPFVariables.DISTANCE,
                        administrativeDistance::getExternal
                    )
                );

                // Same fallback pattern as the distances. The three pacing timers all read the
                // same pacing-timer variable and are told apart only by their qualifier.
                configuration.setTimers(new Timers());
                Timers timers = configuration.getTimers();
                timers.setLsaArrival(
                    reader.value(
                        Integer.class, OSPFQualifiers.TIMERS_LSA_ARRIVAL_QUALIFIER, OSPFVariables.ARRIVAL_TIMER,
                        timers::getLsaArrival
                    )
                );
                timers.setFloodPacing(
                    reader.value(
                        Integer.class, OSPFQualifiers.TIMERS_PACING_FLOOD_QUALIFIER, OSPFVariables.PACING_TIMER,
                        timers::getFloodPacing
                    )
                );
                timers.setLsaGroup(
                    reader.value(
                        Integer.class, OSPFQualifiers.TIMERS_PACING_LSA_GROUP_QUALIFIER, OSPFVariables.PACING_TIMER,
                        timers::getLsaGroup
                    )
                );
                timers.setRetransmission(
                    reader.value(
                        Integer.class, OSPFQualifiers.TIMERS_PACING_RETRANSMISSION_QUALIFIER, OSPFVariables.PACING_TIMER,
                        timers::getRetransmission
                    )
                );

                // All three LSA throttle delays come from the one /timersThrottleLsa line. Each
                // uses its own variable, with its own getter as the fallback.
                timers.setLsaThrottleTimer(new LsaThrottleTimer());
                LsaThrottleTimer lsaThrottleTimer = timers.getLsaThrottleTimer();
                lsaThrottleTimer.setInitialDelay(
                    reader.value(
                        Integer.class, OSPFQualifiers.TIMERS_LSA_THROTTLE_QUALIFIER, OSPFVariables.INITIAL_DELAY,
                        lsaThrottleTimer::getInitialDelay
                    )
                );
                lsaThrottleTimer.setMinimumDelay(
                    reader.value(
                        Integer.class, OSPFQualifiers.TIMERS_LSA_THROTTLE_QUALIFIER, OSPFVariables.MIN_DELAY,
                        lsaThrottleTimer::getMinimumDelay
                    )
                );
                lsaThrottleTimer.setMaximumDelay(
                    reader.value(
                        Integer.class, OSPFQualifiers.TIMERS_LSA_THROTTLE_QUALIFIER, OSPFVariables.MAX_DELAY,
                        lsaThrottleTimer::getMaximumDelay
                    )
                );

                // The SPF throttle values follow the same pattern, all taken from the
                // /timersThrottleSpf line.
                timers.setSpfThrottleTimer(new SpfThrottleTimer());
                SpfThrottleTimer spfThrottleTimer = timers.getSpfThrottleTimer();
                spfThrottleTimer.setInitialDelay(
                    reader.value(
                        Integer.class, OSPFQualifiers.TIMERS_SPF_THROTTLE_QUALIFIER, OSPFVariables.INITIAL_DELAY,
                        spfThrottleTimer::getInitialDelay
                    )
                );
                spfThrottleTimer.setMinimumHoldTime(
                    reader.value(
                        Integer.class, OSPFQualifiers.TIMERS_SPF_THROTTLE_QUALIFIER, OSPFVariables.MIN_HOLD_TIME,
                        spfThrottleTimer::getMinimumHoldTime
                    )
                );
                spfThrottleTimer.setMaximumWaitTime(
                    reader.value(
                        Integer.class, OSPFQualifiers.TIMERS_SPF_THROTTLE_QUALIFIER, OSPFVariables.MAX_WAIT_TIME,
                        spfThrottleTimer::getMaximumWaitTime
                    )
                );

                // DefaultInformationOriginate is created if any of its three lines is present.
                // always then reflects only whether the always line exists. The metric value and
                // type fall back to the new RouteMetric's own values when the metric line is
                // missing.
                if (reader.anyPresent(
                    OSPFQualifiers.DEFAULT_INFORMATION_ORIGINATE_QUALIFIER,
                    OSPFQualifiers.DEFAULT_INFORMATION_ORIGINATE_ALWAYS_QUALIFIER,
                    OSPFQualifiers.DEFAULT_INFORMATION_ORIGINATE_METRIC_QUALIFIER)
                    ) {
                    configuration.setDefaultInformationOriginate(new DefaultInformationOriginate());
                    DefaultInformationOriginate dio = configuration.getDefaultInformationOriginate();
                    dio.setAlways(reader.isPresent(OSPFQualifiers.DEFAULT_INFORMATION_ORIGINATE_ALWAYS_QUALIFIER));

                    dio.setRouteMetric(new RouteMetric());
                    RouteMetric routeMetric = dio.getRouteMetric();
                    routeMetric.setMetricValue(
                        reader.value(
                            Long.class, OSPFQualifiers.DEFAULT_INFORMATION_ORIGINATE_METRIC_QUALIFIER, OSPFVariables.METRIC_VALUE,
                            routeMetric::getMetricValue
                        )
                    );

                    routeMetric.setMetricType(
                        reader.enumValue(
                            MetricType.class, OSPFQualifiers.DEFAULT_INFORMATION_ORIGINATE_METRIC_QUALIFIER,
                            OSPFVariables.METRIC_TYPE_VALUE, routeMetric::getMetricType
                        )
                    );
                }

                // The NSF mechanism enum comes from the pseudo line itself. Strict LSA checking is
                // true only when the /nsfIetf mode-option equals "strict-lsa-checking", so a
                // missing /nsfIetf line gives false.
                if (reader.isPresent(OSPFQualifiers.PSEUDO_NSF_GRACEFUL_RESTART_QUALIFIER)) {
                    configuration.setNsfGracefulRestart(new NsfGracefulRestart());
                    NsfGracefulRestart gracefulRestart = configuration.getNsfGracefulRestart();
                    gracefulRestart.setNsfMechanism(
                        reader.enumValue(NsfMechanism.class, OSPFQualifiers.PSEUDO_NSF_GRACEFUL_RESTART_QUALIFIER, OSPFVariables.MECHANISM)
                    );
                    gracefulRestart.setIetfStrictLsaChecking(
                        OSPFVariables.STRICT_LSA_CHECKING.equals(
                            reader.value(String.class, OSPFQualifiers.NSF_IETF_QUALIFIER, OSPFVariables.MODE_OPTION)
                        )
                    );
                }

            }
        }

        /**
         * Builds areas from the template lines in a fixed order. Area ids and networks come first
         * because they are the only steps that register areas. Per-area settings, virtual links
         * and ranges follow, and these look areas up in areaMap by their area-id value.
         */
        private void transformAreaConfiguration(
            DeprecatedSmartCliReader reader,
            OSPF ospf,
            ConfigurationEntityRepository repository,
            ImporterParam param
        ) {
            ospf.setAreas(new ArrayList<>());
            // Keyed by the raw area-id string. The map and ospf.getAreas() hold the same Area
            // instances, so changes made through the map appear in the process.
            Map<String, Area> areaMap = new HashMap<>();

            /*
              Creates the area for the given id once and registers it with the process
             */
            Consumer<String> areaConstructor = areaId -> {
                // computeIfAbsent makes a repeated id a no-op. An area named on both an /areaId
                // and a /network line is created, and appended to the process, only once, in the
                // order first seen.
                Area area = areaMap.computeIfAbsent(areaId, id -> {
                    Area area1 = new Area();
                    area1.setAreaId(id);
                    area1.setAreaNetworks(new ArrayList<>());
                    area1.setAreaRanges(new ArrayList<>());
                    area1.setVirtualLinks(new ArrayList<>());
                    ospf.getAreas().add(area1);
                    return area1;
                });
            };

            // This is how the areas are found. If the area doesn't exist, it is created with
            // default values and added to the map
            reader.stream(OSPFQualifiers.AREA_ID_QUALIFIER)
                .forEach(q -> areaConstructor.accept(
                    reader.value(String.class, q, OSPFVariables.AREA_ID))
                );

            // Each /network variable set registers its area if needed, creates one NetworkObject
            // in the repository and adds an AreaNetwork that points at it. Two lines for the same
            // area add two AreaNetworks.
            reader.stream(OSPFQualifiers.NETWORK_QUALIFIER)
                .forEach(q -> {
                    String areaId = reader.value(String.class, q, OSPFVariables.AREA_ID);
                    areaConstructor.accept(areaId);

                    // Create an IPv4Network object named OSPF-ID.<ProcessID>-AREA-<AREA_ID>-NETWORK-<IP_ADDRESS>
                    // The Smart CLI allows construction of network with both NETWORK and MASK
                    String ipAddress = reader.value(String.class, q, OSPFVariables.IP_ADDRESS);
                    String netmask = reader.value(String.class, q, OSPFVariables.NETMASK);
                    NetworkObject ipv4Network = new NetworkObject();
                    ipv4Network.setSubType(NetworkObjectType.NETWORK);
                    ipv4Network.setName(
                        String.format("OSPF-ID.%s-AREA-%s-NETWORK-%s", ospf.getProcessId(), areaId, ipAddress)
                    );
                    ipv4Network.setDescription(
                        String.format("System generated object during upgrade from 6.2.3 for the network %s/%s added to OSPF Process having process-id %s",
                            ipAddress, netmask, ospf.getProcessId())
                    );
                    ipv4Network.setValue(String.format(NETWORK_VALUE_FORMAT, ipAddress, netmask));

                    // The object returned by create, not the local one, is what the AreaNetwork
                    // references.
                    ipv4Network = repository.create(
                        NetworkObject.class, ipv4Network, param
                    );

                    AreaNetwork areaNetwork = new AreaNetwork();
                    areaNetwork.setAreaId(areaId);
                    areaNetwork.setIpv4Network(ipv4Network);
                    areaNetwork.setTagInterface(
                        reader.entityValue(
                            AddressableNetworkInterface.class,
                            q, OSPFVariables.TAG_INTERFACE
                        )
                    );

                    areaMap.get(areaId).getAreaNetworks().add(areaNetwork);
                });

            // When enumValue yields null for the auth-type variable, the supplier gives the area
            // PASSWORD authentication.
            reader.stream(OSPFQualifiers.AREA_AUTH_QUALIFIER)
                .forEach(q -> areaMap.get(
                    reader.value(String.class, q, OSPFVariables.AREA_ID)
                ).setAuthentication(
                    reader.enumValue(
                        Authentication.class, q, OSPFInterfaceSettingsVariables.AUTH_TYPE,
                        () -> Authentication.PASSWORD
                    )
                ));

            // The default cost is parsed as a Long with no fallback, so a blank cost-value sets it
            // to null.
            reader.stream(OSPFQualifiers.AREA_DEFAULT_COST_QUALIFIER)
                .forEach(q -> areaMap.get(
                    reader.value(String.class, q, OSPFVariables.AREA_ID)
                )
                .setDefaultCost(
                    reader.value(Long.class, q, OSPFVariables.COST_VALUE)
                ));

            // noSummary is true only when stub-parameters equals "no-summary". A later /stub line
            // for the same area replaces the earlier Stub.
            reader.stream(OSPFQualifiers.AREA_STUB_QUALIFIER)
                .forEach(q -> {
                    Stub stub = new Stub();
                    stub.setNoSummary(
                        OSPFVariables.NO_SUMMARY.equals(
                            reader.value(
                                String.class, q, OSPFVariables.STUB_PARAMETERS
                            )
                        )
                    );
                    areaMap.get(
                        reader.value(String.class, q, OSPFVariables.AREA_ID)
                    ).setAreaType(stub);
                });

            // Returns the Nssa of the looked-up area and installs a new one the first time. Every
            // NSSA-related line for one area therefore edits the same object, and flags from the
            // different NSSA qualifiers add up on it.
            Function<String,Nssa> nssaMapper = qualifier -> {
                Area area = areaMap.get(
                    reader.value(String.class, qualifier, OSPFVariables.AREA_ID)
                );

                area.setAreaType(
                    Optional.ofNullable(area.getAreaType())
                        .map(Nssa.class::cast)
                        .orElse(new Nssa())
                );
                return Nssa.class.cast(area.getAreaType());
            };

            // Plain /nssa lines only mark the area as NSSA; the returned object is not used.
            reader.stream(OSPFQualifiers.AREA_NSSA_QUALIFIER)
                .forEach(nssaMapper::apply);

            reader.stream(OSPFQualifiers.NSSA_NO_REDISTRIBUTION_QUALIFIER)
                .forEach(q -> nssaMapper.apply(q).setNoRedistribution(true));

            reader.stream(OSPFQualifiers.NSSA_NO_SUMMARY_QUALIFIER)
                .forEach(q -> nssaMapper.apply(q).setNoSummary(true));

            // Metric value and type fall back to the new RouteMetric's own getters. Each
            // default-originate line replaces the Nssa's metric as a whole.
            reader.stream(OSPFQualifiers.NSSA_DEFAULT_ORIGINATE_QUALIFIER)
                .forEach(q -> {
                    RouteMetric routeMetric = new RouteMetric();
                    routeMetric.setMetricValue(
                        reader.value(
                            Long.class, q, OSPFVariables.METRIC_VALUE,
                            routeMetric::getMetricValue
                        )
                    );
                    routeMetric.setMetricType(
                        reader.enumValue(
                            MetricType.class, q, OSPFVariables.METRIC_TYPE_VALUE,
                            routeMetric::getMetricType
                        )
                    );

                    nssaMapper.apply(q).setRouteMetric(routeMetric);
                });

            // Within its area, a virtual link is identified by the ip-address variable, which is
            // stored as its router id. A link seen for the first time is appended to the area;
            // later lines with the same area and address edit it.
            Function<String, VirtualLink> vlMapper = qualifier -> {
                Area area = areaMap.get(
                    reader.value(String.class, qualifier, OSPFVariables.AREA_ID)
                );

                String ipAddress = reader.value(String.class, qualifier, OSPFVariables.IP_ADDRESS);

                Optional<VirtualLink> vlOptional = area.getVirtualLinks().stream()
                    .filter(vl -> StringUtils.equals(vl.getRouterId(), ipAddress))
                    .findFirst();

                VirtualLink virtualLink = vlOptional.orElse(new VirtualLink());

                if (!vlOptional.isPresent()) {
                    virtualLink.setRouterId(ipAddress);
                    area.getVirtualLinks().add(virtualLink);
                }

                return virtualLink;
            };

            // Each /virtualLink line only registers its link; the loops below fill in its details.
            reader.stream(OSPFQualifiers.AREA_VIRTUAL_LINK_QUALIFIER)
                .forEach(vlMapper::apply);

            // A blank auth-type means password authentication and "message-digest" means MD5; any
            // other value sets the link's authentication to null. This loop runs before the key
            // loops because those only fill in an authentication object of the matching kind.
            reader.stream(OSPFQualifiers.VIRTUAL_LINK_AUTH_QUALIFIER)
                .forEach(q -> {
                    String authType = reader.value(String.class, q, OSPFInterfaceSettingsVariables.AUTH_TYPE);
                    vlMapper.apply(q).setAuthentication(
                        StringUtils.isBlank(authType)
                            ? new PasswordAuthentication()
                            : StringUtils.equals(authType, OSPFInterfaceSettingsVariables.MESSAGE_DIGEST)
                                ? new MD5Authentication()
                                : null
                    );
                });

            // A key line is ignored when its link has no authentication or has the MD5 kind.
            reader.stream(OSPFQualifiers.VIRTUAL_LINK_AUTH_KEY_QUALIFIER)
                .forEach(q -> Optional.ofNullable(vlMapper.apply(q).getAuthentication())
                    .filter(PasswordAuthentication.class::isInstance)
                    .map(PasswordAuthentication.class::cast)
                    .ifPresent(passwordAuth -> passwordAuth.setAuthKey(
                        reader.entityValue(Secret.class, q, OSPFVariables.SECRET)
                    ))
                );

            // The MD5 key secret and its Short key id both come from the same variable set. The
            // line is ignored unless the link uses MD5.
            reader.stream(OSPFQualifiers.VIRTUAL_LINK_MD_KEY_QUALIFIER)
                .forEach(q -> Optional.ofNullable(vlMapper.apply(q).getAuthentication())
                    .filter(MD5Authentication.class::isInstance)
                    .map(MD5Authentication.class::cast)
                    .ifPresent(md5Auth -> {
                        md5Auth.setMd5Key(
                            reader.entityValue(Secret.class, q, OSPFInterfaceSettingsVariables.KEY)
                        );
                        md5Auth.setMd5KeyId(
                            reader.value(Short.class, q, OSPFInterfaceSettingsVariables.KEY_ID)
                        );
                    })
                );

            /*
            The dead interval defaults to four times the hello interval, capped at the maximum,
            and is never set below the hello interval
             */
            reader.stream(OSPFQualifiers.VIRTUAL_LINK_HELLO_INTERVAL_QUALIFIER)
                .forEach(q -> {
                    // Worked example: a hello interval of 10 gives a derived dead interval of 40,
                    // unless VirtualLink.MAX_DEAD_INTERVAL is smaller.
                    VirtualLink vl = vlMapper.apply(q);
                    vl.setHelloInterval(
                        reader.value(Integer.class, q, OSPFInterfaceSettingsVariables.VALUE)
                    );
                    vl.setDeadInterval(
                        Math.min(VirtualLink.MAX_DEAD_INTERVAL, vl.getHelloInterval() * 4)
                    );
                });

            // An explicit dead-interval line is read after the hello loop, so it overrides the
            // derived value. Math.max raises it to at least the hello interval: a value of 5 with
            // a hello of 10 gives 10.
            reader.stream(OSPFQualifiers.VIRTUAL_LINK_DEAD_INTERVAL_QUALIFIER)
                .forEach(q -> {
                    VirtualLink virtualLink = vlMapper.apply(q);
                    Integer deadInterval = Math.max(
                        reader.value(Integer.class, q, OSPFInterfaceSettingsVariables.VALUE),
                        virtualLink.getHelloInterval()
                    );
                    if (virtualLink.getHelloInterval() <= deadInterval) {
                        virtualLink.setDeadInterval(deadInterval);
                    }
                });

            // Retransmit interval and transmit delay are parsed as Short with no fallback, so a
            // blank value sets null.
            reader.stream(OSPFQualifiers.VIRTUAL_LINK_RETRANSMIT_INTERVAL_QUALIFIER)
                .forEach(q -> vlMapper.apply(q)
                .setRetransmitInterval(reader.value(Short.class, q, OSPFInterfaceSettingsVariables.VALUE)));

            reader.stream(OSPFQualifiers.VIRTUAL_LINK_TRANSMIT_DELAY_QUALIFIER)
                .forEach(q -> vlMapper.apply(q)
                .setTransmitDelay(reader.value(Short.class, q, OSPFInterfaceSettingsVariables.VALUE)));

            // Each /areaRange variable set creates one NetworkObject in the repository and adds an
            // AreaRange that points at it to the named area.
            reader.stream(OSPFQualifiers.AREA_RANGE_QUALIFIER)
                .forEach(q -> {
                    // Create a new IPv4Network object named OSPF-ID.<ProcessID>-AREA-<AREA_ID>-SUMMARY-<IP_ADDRESS>
                    // The range is encoded as a NETWORK object

                    String areaId = reader.value(String.class, q, OSPFVariables.AREA_ID);
                    String ipAddress = reader.value(String.class, q, OSPFVariables.IP_ADDRESS);
                    String netmask = reader.value(String.class, q, OSPFVariables.NETMASK);
                    NetworkObject addressNetwork = new NetworkObject();
                    addressNetwork.setSubType(NetworkObjectType.NETWORK);
                    addressNetwork.setName(
                        String.format("OSPF-ID.%s-AREA-%s-SUMMARY-%s", ospf.getProcessId(), areaId, ipAddress)
                    );
                    addressNetwork.setDescription(
                        String.format("System generated object during upgrade from 6.2.3 for the Area route summarization network %s/%s added to OSPF Process having process-id %s",
                            ipAddress, netmask, ospf.getProcessId())
                    );
                    addressNetwork.setValue(String.format(NETWORK_VALUE_FORMAT, ipAddress, netmask));

                    addressNetwork = repository.create(
                        NetworkObject.class, addressNetwork, param
                    );

                    AreaRange areaRange = new AreaRange();
                    areaRange.setAreaId(areaId);
                    areaRange.setAddressNetwork(addressNetwork);

                    // advertise is assigned only when range-parameters is not blank, and is true
                    // only for "advertise". Otherwise the AreaRange keeps its own default.
                    Optional.ofNullable(reader.value(String.class, q, OSPFVariables.RANGE_PARAMETERS))
                        .ifPresent(rangeParam -> areaRange.setAdvertise(
                            OSPFVariables.ADVERTISE.equals(rangeParam)
                        ));

                    // Unlike /network lines, range lines do not register areas, so their area must
                    // already be in areaMap.
                    areaMap.get(areaId).getAreaRanges().add(areaRange);

                });
        }

        /**
         * One Neighbor per /neighborInterface variable set, in template order. Repeated address
         * and interface pairs are not merged.
         */
        private void transformNeighborsConfiguration(DeprecatedSmartCliReader reader, OSPF ospf) {
            ospf.setNeighbors(new ArrayList<>());
            reader.stream(OSPFQualifiers.NEIGHBOR_INTERFACE_QUALIFIER)
                .forEach(q -> {
                    Neighbor neighbor = new Neighbor();
                    neighbor.setIpAddress(
                        reader.value(String.class, q, OSPFVariables.IP_ADDRESS)
                    );
                    neighbor.setNeighborInterface(
                        reader.entityValue(
                            AddressableNetworkInterface.class,
                            q, OSPFVariables.INTERFACE
                        )
                    );
                    ospf.getNeighbors().add(neighbor);
                });
        }

        /**
         * Summary addresses are keyed by their ip/mask value string. The first line naming a pair
         * creates the NetworkObject and the SummaryAddress, and later lines for the same pair edit
         * that entry.
         */
        private void transformSummaryAddressConfiguration(
            DeprecatedSmartCliReader reader,
            OSPF ospf,
            ConfigurationEntityRepository repository,
            ImporterParam param
        ) {
            ospf.setSummaryAddresses(new ArrayList<>());

            BiFunction<String, String, SummaryAddress> summaryMapper = (ip, mask) -> {
                Optional<SummaryAddress> saOptional = ospf.getSummaryAddresses().stream()
                    .filter(summaryAddress -> String.format(NETWORK_VALUE_FORMAT, ip, mask)
                        .equals(summaryAddress.getSummaryNetwork().getValue()))
                    .findFirst();

                SummaryAddress summaryAddress = saOptional.orElse(new SummaryAddress());

                if (!saOptional.isPresent()) {
                    NetworkObject addressNetwork = new NetworkObject();
                    addressNetwork.setSubType(NetworkObjectType.NETWORK);
                    addressNetwork.setName(
                        String.format("OSPF-ID.%s-SUMMARY-NETWORK-%s", ospf.getProcessId(), ip)
                    );
                    addressNetwork.setDescription(
                        String.format("System generated object during upgrade from 6.2.3 for the route summarization network %s/%s configured in OSPF Process having process-id %s",
                            ip, mask, ospf.getProcessId())
                    );
                    addressNetwork.setValue(String.format(NETWORK_VALUE_FORMAT, ip, mask));

                    addressNetwork = repository.create(
                        NetworkObject.class, addressNetwork, param
                    );

                    summaryAddress.setSummaryNetwork(addressNetwork);
                    ospf.getSummaryAddresses().add(summaryAddress);
                }

                return summaryAddress;
            };

            // advertise is true only when option equals "advertising"; any other option, or a
            // blank one, sets it to false.
            reader.stream(OSPFQualifiers.PSEUDO_SUMMARY_ADDRESS_QUALIFIER)
                .forEach(q -> {
                    SummaryAddress summaryAddress = summaryMapper.apply(
                        reader.value(String.class, q, OSPFVariables.IP_ADDRESS),
                        reader.value(String.class, q, OSPFVariables.NETMASK)
                    );
                    summaryAddress.setAdvertise(
                        OSPFVariables.ADVERTISING.equals(
                            reader.value(String.class, q, OSPFVariables.OPTION)
                        )
                    );
                });

            // Tag lines from both the advertised and the not-advertised variants set the tag.
            // Because the mapper creates missing entries, a tag line on its own is enough to add a
            // summary address.
            reader.stream(OSPFQualifiers.SUMMARY_ADDRESS_TAG_QUALIFIER, OSPFQualifiers.SUMMARY_ADDRESS_NOT_ADVERTISE_TAG_QUALIFIER)
                .forEach(q -> summaryMapper.apply(
                    reader.value(String.class, q, OSPFVariables.IP_ADDRESS),
                    reader.value(String.class, q, OSPFVariables.NETMASK)
                ).setTagNumber(
                    reader.value(Long.class, q, OSPFVariables.TAG_NUMBER)
                ));

        }

        /**
         * Collapses the redistribution lines into at most one RedistributeProtocol per model
         * class. The first line for a protocol creates the instance, and every later line for it
         * edits that same instance.
         */
        private void transformRedistributionConfiguration(DeprecatedSmartCliReader reader, OSPF ospf) {

            ospf.setRedistributeProtocols(new ArrayList<>());

            // Maps the lower-case protocol names from OSPFVariables to model classes; the
            // instances are created by reflection.
            Map<String, Class<? extends RedistributeProtocol>> redistributionTypes = new HashMap<String, Class<? extends RedistributeProtocol>>() {{
                put(OSPFVariables.STATIC, RedistributeStatic.class);
                put(OSPFVariables.CONNECTED, RedistributeConnected.class);
                put(OSPFVariables.RIP, RedistributeRIP.class);
                put(OSPFVariables.ISIS, RedistributeISIS.class);
                put(OSPFVariables.OSPF, RedistributeOSPF.class);
                put(OSPFVariables.EIGRP, RedistributeEIGRP.class);
                put(OSPFVariables.BGP, RedistributeBGP.class);
            }};

            // The redistribution CSR and OSPF/EIGRP allow duplicates. When an object for the same
            // protocol is created, the *same* object with the new additional parameter is expected
            // to be modified. This lambda will lazily create or return an object type that
            // corresponds to the value of the PROTOCOL QUALIFIER
            Function<String, RedistributeProtocol> redistributionMapper = protocol -> {
                // A null protocol is treated as "bgp". A protocol that is not in the map gives a
                // null matchingType, which matches nothing and makes the mapper return null.
                Class<? extends RedistributeProtocol> matchingType = redistributionTypes.get(
                    Optional.ofNullable(protocol).orElse(OSPFVariables.BGP));
                Optional<RedistributeProtocol> rpOptional = ospf.getRedistributeProtocols().stream()
                    .filter(rp -> matchingType != null && matchingType.isInstance(rp))
                    .findFirst();

                try {
                    // newInstance needs a no-argument constructor the code can reach. If creating
                    // the instance throws, the catch returns null and nothing is added to the
                    // list.
                    RedistributeProtocol redistributeProtocol = rpOptional.orElse(matchingType == null ? null : matchingType.newInstance());
                    if (!rpOptional.isPresent() && redistributeProtocol != null) {
                        ospf.getRedistributeProtocols().add(redistributeProtocol);
                    }
                    return redistributeProtocol;
                } catch (Exception e) {
                    // The protocol type could not be instantiated
                    return null;
                }
            };

            //Lambda to apply identifier to OSPF/EIGRP/BGP protocol instances
            BiFunction<String, RedistributeProtocol, RedistributeProtocol> idMapper = (qualifier, redistributingProtocol) -> {
                // The identifier becomes the process id for OSPF and the AS number for EIGRP and
                // BGP. Other types, a null protocol or a blank identifier leave everything
                // unchanged. The same protocol object is returned so the caller can chain setters
                // onto it.
                String identifier = reader.value(String.class, qualifier, OSPFVariables.IDENTIFIER);
                Optional.ofNullable(identifier)
                    .ifPresent(id -> {
                        Optional<RedistributeProtocol> optionalProtocol = Optional.ofNullable(redistributingProtocol);
                        optionalProtocol.filter(RedistributeOSPF.class::isInstance)
                            .map(RedistributeOSPF.class::cast)
                            .ifPresent(r -> r.setProcessId(id));

                        optionalProtocol.filter(RedistributeEIGRP.class::isInstance)
                            .map(RedistributeEIGRP.class::cast)
                            .ifPresent(r -> r.setAsNumber(id));

                        optionalProtocol.filter(RedistributeBGP.class::isInstance)
                            .map(RedistributeBGP.class::cast)
                            .ifPresent(r -> r.setAsNumber(id));
                    });
                return redistributingProtocol;
            };

            // The base lines only register each protocol and apply its identifier; the returned
            // instance is not used further here.
            reader.stream(OSPFQualifiers.REDISTRIBUTE_CSR_QUALIFIER, OSPFQualifiers.REDISTRIBUTE_BGP_QUALIFIER, OSPFQualifiers.REDISTRIBUTE_EO_QUALIFIER)
                .forEach(q -> {
                    RedistributeProtocol protocol = idMapper.apply(
                        q,
                        redistributionMapper.apply(
                            reader.value(String.class, q, OSPFVariables.PROTOCOL)
                        )
                    );
                });

            // Tag lines of all three variants set the tag number on the protocol named by the
            // line, creating it if needed and applying its identifier.
            reader.stream(OSPFQualifiers.REDISTRIBUTE_CSR_TAG_QUALIFIER, OSPFQualifiers.REDISTRIBUTE_BGP_TAG_QUALIFIER, OSPFQualifiers.REDISTRIBUTE_EO_TAG_QUALIFIER)
                .forEach(q -> idMapper.apply(
                    q,
                    redistributionMapper.apply(
                        reader.value(String.class, q, OSPFVariables.PROTOCOL)
                    )
                ).setTagNumber(
                    reader.value(Long.class, q, OSPFVariables.TAG_NUMBER)
                ));

            // The presence of a subnets line sets subnets to true; nothing here ever sets it to
            // false.
            reader.stream(OSPFQualifiers.REDISTRIBUTE_CSR_SUBNETS_QUALIFIER, OSPFQualifiers.REDISTRIBUTE_BGP_SUBNETS_QUALIFIER, OSPFQualifiers.REDISTRIBUTE_EO_SUBNETS_QUALIFIER)
                .forEach(q -> idMapper.apply(
                    q, redistributionMapper.apply(
                        reader.value(String.class, q, OSPFVariables.PROTOCOL)
                    )
                ).setSubnets(true));

            // Each metric line installs a new RouteMetric that holds only the value, replacing any
            // earlier metric. This loop runs before the metric-type loop so the type is added onto
            // this object.
            reader.stream(OSPFQualifiers.REDISTRIBUTE_CSR_METRIC_QUALIFIER, OSPFQualifiers.REDISTRIBUTE_BGP_METRIC_QUALIFIER, OSPFQualifiers.REDISTRIBUTE_EO_METRIC_QUALIFIER)
                .forEach(q -> {
                    RouteMetric routeMetric = new RouteMetric();
                    routeMetric.setMetricValue(
                        reader.value(Long.class, q, OSPFVariables.METRIC_VALUE)
                    );
                    idMapper.apply(
                        q, redistributionMapper.apply(
                            reader.value(String.class, q, OSPFVariables.PROTOCOL)
                        )
                    ).setRouteMetric(routeMetric);
                });

            reader.stream(OSPFQualifiers.REDISTRIBUTE_CSR_METRIC_TYPE_QUALIFIER, OSPFQualifiers.REDISTRIBUTE_BGP_METRIC_TYPE_QUALIFIER, OSPFQualifiers.REDISTRIBUTE_EO_METRIC_TYPE_QUALIFIER)
                .forEach(q -> {
                    RedistributeProtocol redistributeProtocol = redistributionMapper.apply(
                        reader.value(String.class, q, OSPFVariables.PROTOCOL)
                    );

                    // Reusing the existing metric keeps a value set by the metric loop. The type
                    // is read without a fallback, so it becomes null when enumValue yields null.
                    RouteMetric routeMetric = Optional.ofNullable(redistributeProtocol.getRouteMetric()).orElse(new RouteMetric());
                    routeMetric.setMetricType(
                            reader.enumValue(MetricType.class, q, OSPFVariables.METRIC_TYPE_VALUE)
                    );

                    idMapper.apply(
                        q, redistributeProtocol
                    ).setRouteMetric(routeMetric);
                });

            // The protocol is fixed to "isis" rather than read from the line. The level therefore
            // always goes to the single RedistributeISIS, created if needed, and no identifier is
            // applied.
            reader.stream(OSPFQualifiers.REDISTRIBUTE_ISIS_LEVEL_QUALIFIER)
                .forEach(q -> (RedistributeISIS.class.cast(redistributionMapper.apply(OSPFVariables.ISIS)))
                    .setRouteLevel(
                        reader.enumValue(RouteLevel.class, q, OSPFVariables.ROUTE_LEVEL)
                    ));

            // Each match line applies its identifier and then sets one flag on the single
            // RedistributeOSPF, creating it if needed. These flags are only ever set to true.
            reader.stream(OSPFQualifiers.REDISTRIBUTE_OSPF_MATCH_EXTERNAL_1)
                .forEach(q -> (RedistributeOSPF.class.cast(idMapper.apply(q, redistributionMapper.apply(OSPFVariables.OSPF))))
                    .setMatchExternal1(true));

            reader.stream(OSPFQualifiers.REDISTRIBUTE_OSPF_MATCH_EXTERNAL_2)
                .forEach(q -> (RedistributeOSPF.class.cast(idMapper.apply(q, redistributionMapper.apply(OSPFVariables.OSPF))))
                    .setMatchExternal2(true));

            reader.stream(OSPFQualifiers.REDISTRIBUTE_OSPF_MATCH_INTERNAL)
                .forEach(q -> (RedistributeOSPF.class.cast(idMapper.apply(q, redistributionMapper.apply(OSPFVariables.OSPF))))
                    .setMatchInternal(true));

            reader.stream(OSPFQualifiers.REDISTRIBUTE_OSPF_MATCH_NSSA_EXTERNAL_1)
                .forEach(q -> (RedistributeOSPF.class.cast(idMapper.apply(q, redistributionMapper.apply(OSPFVariables.OSPF))))
                    .setMatchNssaExternal1(true));

            reader.stream(OSPFQualifiers.REDISTRIBUTE_OSPF_MATCH_NSSA_EXTERNAL_2)
                .forEach(q -> (RedistributeOSPF.class.cast(idMapper.apply(q, redistributionMapper.apply(OSPFVariables.OSPF))))
                    .setMatchNssaExternal2(true));
        }

        /**
         * Links the handler that receives SmartCLI objects this one does not match; a null link
         * ends the chain.
         */
        @Override
        public void setNextHandler(SmartCLIEntityHandler nextHandler) {
            this.nextHandler = nextHandler;
        }

        @Override
        public SmartCLIEntityHandler getNextHandler() {
            return this.nextHandler;
        }
    }

    /**
     * Chain link that turns an Interface routing template into OSPFInterfaceSettings for one
     * device interface, then sanitizes and creates it. An entity that does not match is forwarded
     * in the same way as by the OSPF handler.
     */
    protected static class OSPFInterfaceSettingsHandler implements SmartCLIEntityHandler {

        private SmartCLIEntityHandler nextHandler;

        @Override
        public void transformEntity(
            SmartCLI deprecatedEntity,
            ConfigurationEntityRepository repository,
            IdEntityImportSanitizer importSanitizer,
            IdEntityImportContext context,
            ImporterParam param
        ) {
            // Both values must match exactly: template "Interface" and category "Routing".
            if (SmartCLIDeprecatedConstants.INTERFACE_TEMPLATE.equals(deprecatedEntity.getTemplateName())
                && SmartCLIDeprecatedConstants.ROUTING_CATEGORY.equals(deprecatedEntity.getTemplateCategory())) {

                DeprecatedSmartCliReader reader = new DeprecatedSmartCliReader(deprecatedEntity);

                OSPFInterfaceSettings interfaceSettings = new OSPFInterfaceSettings();
                interfaceSettings.setName(deprecatedEntity.getName());
                interfaceSettings.setDescription(deprecatedEntity.getDescription());
                // The device interface is resolved as an AddressableNetworkInterface entity from
                // the select-interface variable of the /interface line.
                interfaceSettings.setDeviceInterface(
                    reader.entityValue(
                        AddressableNetworkInterface.class,
                        OSPFInterfaceSettingsQualifiers.OSPF_INTERFACE_QUALIFIER,
                        OSPFInterfaceSettingsVariables.SELECT_INTERFACE
                    )
                );

                // The configuration is attached before it is filled, so the setters below modify
                // the object the settings already reference.
                OSPFProtocolConfiguration configuration = new OSPFProtocolConfiguration();
                interfaceSettings.setOspfProtocolConfiguration(configuration);

                // Packet cost, priority, retransmit interval and transmit delay each fall back to
                // the fresh configuration's own getter value when their line is missing or blank.
                configuration.setPacketCost(
                    reader.value(
                        Integer.class, OSPFInterfaceSettingsQualifiers.OSPF_COST_QUALIFIER,
                        OSPFInterfaceSettingsVariables.VALUE, configuration::getPacketCost
                    )
                );

                // This flag and the MTU flag below depend only on whether their lines exist.
                configuration.setFilterOutgoingLSA(
                    reader.isPresent(OSPFInterfaceSettingsQualifiers.OSPF_DB_FILTER_QUALIFIER)
                );

                configuration.setIgnoreMtuMismatch(
                    reader.isPresent(OSPFInterfaceSettingsQualifiers.OSPF_MTU_IGNORE_QUALIFIER)
                );

                /*
                Point-to-point non-broadcast is set when the network type line is present
                 */
                configuration.setPtpNonBroadcast(
                    reader.isPresent(OSPFInterfaceSettingsQualifiers.OSPF_NETWORK_TYPE_QUALIFIER)
                );

                configuration.setPriority(
                    reader.value(
                        Short.class, OSPFInterfaceSettingsQualifiers.OSPF_PRIORITY_QUALIFIER,
                        OSPFInterfaceSettingsVariables.VALUE, configuration::getPriority
                    )
                );

                // The lost neighbor detection mechanism cannot be known if the pseudo qualifier is missing
                transformLostNeighborDetectionMechanism(reader, configuration);

                configuration.setRetransmitInterval(
                    reader.value(
                        Short.class, OSPFInterfaceSettingsQualifiers.OSPF_RETRANSMIT_INTERVAL_QUALIFIER,
                        OSPFInterfaceSettingsVariables.VALUE, configuration::getRetransmitInterval
                    )
                );

                configuration.setTransmitDelay(
                    reader.value(
                        Short.class, OSPFInterfaceSettingsQualifiers.OSPF_TRANSMIT_DELAY_QUALIFIER,
                        OSPFInterfaceSettingsVariables.VALUE, configuration::getTransmitDelay
                    )
                );

                transformAuthentication(reader, configuration);

                // Interface settings receive the same fixed VRF id as the OSPF objects.
                interfaceSettings.setVrfId("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6");

                try {
                    // Same order as the OSPF handler: sanitize, then create. A failure is logged
                    // and rethrown unchecked so transformTree can report the upgrade failure.
                    importSanitizer.sanitizeForImport(interfaceSettings, context, true);
                    repository.create(OSPFInterfaceSettings.class, interfaceSettings, param);
                } catch (Exception e) {
                    LOGGER.error(
                        "Failed to sanitize the OSPFInterfaceSettings object after transformation from SmartCLI"
                    );
                    throw new RuntimeException(e);
                }

                return;
            }

            Optional.ofNullable(nextHandler)
                .ifPresent(h -> h.transformEntity(deprecatedEntity, repository, importSanitizer, context, param));
        }

        /**
         * Without the pseudo line, no mechanism is set. Otherwise the detection-mechanism value
         * picks one: exactly "dead-interval" builds a dead-interval mechanism, and any other
         * value, blank included, builds a hello-multiplier mechanism.
         */
        private void transformLostNeighborDetectionMechanism(DeprecatedSmartCliReader reader, OSPFProtocolConfiguration configuration) {
            if (!reader.isPresent(OSPFInterfaceSettingsQualifiers.OSPF_PSEUDO_LOST_NEIGHBOR_DETECTION_QUALIFIER)) {
                return;
            }

            if (StringUtils.equals(
                reader.value(String.class, OSPFInterfaceSettingsQualifiers.OSPF_PSEUDO_LOST_NEIGHBOR_DETECTION_QUALIFIER, OSPFInterfaceSettingsVariables.DETECTION_MECHANISM),
                OSPFInterfaceSettingsVariables.DEAD_INTERVAL
            )) {
                OSPFDeadIntervalMechanism detectionMechanism = new OSPFDeadIntervalMechanism();
                // The hello interval is read first because the dead-interval fallback below is
                // computed from it.
                detectionMechanism.setHelloInterval(
                    reader.value(
                        Integer.class, OSPFInterfaceSettingsQualifiers.OSPF_HELLO_INTERVAL_QUALIFIER,
                        OSPFInterfaceSettingsVariables.VALUE, detectionMechanism::getHelloInterval
                    )
                );

                // Without a dead-interval line, the default is four times the hello interval,
                // capped at 8192. A hello of 10 gives 40; a hello of 3000 gives 8192 rather than
                // 12000.
                detectionMechanism.setDeadInterval(
                    reader.value(
                        Integer.class, OSPFInterfaceSettingsQualifiers.OSPF_DEAD_INTERVAL_QUALIFIER,
                        OSPFInterfaceSettingsVariables.VALUE,
                        () -> Math.min(8192, detectionMechanism.getHelloInterval() * 4)
                    )
                );

                configuration.setLostNeighborDetectionMechanism(detectionMechanism);
            } else {
                OSPFHelloMultiplierMechanism detectionMechanism = new OSPFHelloMultiplierMechanism();
                // The multiplier is parsed as a Byte. A value above 127 makes the Byte constructor
                // throw, and value rethrows that as a RuntimeException.
                detectionMechanism.setHelloMultiplier(
                    reader.value(
                        Byte.class, OSPFInterfaceSettingsQualifiers.OSPF_HELLO_MULTIPLIER_QUALIFIER,
                        OSPFInterfaceSettingsVariables.VALUE, detectionMechanism::getHelloMultiplier
                    )
                );

                configuration.setLostNeighborDetectionMechanism(detectionMechanism);
            }
        }

        /**
         * Authentication is set only when /ospfAuth is present and the matching key line exists. A
         * blank auth-type with /ospfAuthKey gives password authentication; "message-digest" with
         * /ospfDigestKey gives MD5. Every other combination leaves authentication unset.
         */
        private void transformAuthentication(DeprecatedSmartCliReader reader, OSPFProtocolConfiguration configuration) {
            if (!reader.isPresent(OSPFInterfaceSettingsQualifiers.OSPF_AUTHENTICATION_QUALIFIER)) {
                return;
            }

            String authType = reader.value(String.class, OSPFInterfaceSettingsQualifiers.OSPF_AUTHENTICATION_QUALIFIER, OSPFInterfaceSettingsVariables.AUTH_TYPE);

            if (StringUtils.isBlank(authType) && reader.isPresent(OSPFInterfaceSettingsQualifiers.OSPF_AUTH_KEY_QUALIFIER)) {
                PasswordAuthentication authentication = new PasswordAuthentication();
                authentication.setAuthKey(
                    reader.entityValue(Secret.class, OSPFInterfaceSettingsQualifiers.OSPF_AUTH_KEY_QUALIFIER, OSPFInterfaceSettingsVariables.KEY)
                );

                configuration.setAuthentication(authentication);
            } else if (StringUtils.equals(authType, OSPFInterfaceSettingsVariables.MESSAGE_DIGEST)
                       && reader.isPresent(OSPFInterfaceSettingsQualifiers.OSPF_DIGEST_KEY_QUALIFIER)) {

                MD5Authentication authentication = new MD5Authentication();
                // The key id and the key secret both come from the /ospfDigestKey line. The key id
                // has no fallback, so a blank key-id stores null.
                authentication.setMd5KeyId(
                    reader.value(
                        Short.class, OSPFInterfaceSettingsQualifiers.OSPF_DIGEST_KEY_QUALIFIER,
                        OSPFInterfaceSettingsVariables.KEY_ID
                    )
                );
                authentication.setMd5Key(
                    reader.entityValue(Secret.class, OSPFInterfaceSettingsQualifiers.OSPF_DIGEST_KEY_QUALIFIER, OSPFInterfaceSettingsVariables.KEY)
                );

                configuration.setAuthentication(authentication);
            }
        }

        @Override
        public void setNextHandler(SmartCLIEntityHandler nextHandler) {
            this.nextHandler = nextHandler;
        }

        @Override
        public SmartCLIEntityHandler getNextHandler() {
            return this.nextHandler;
        }
    }

    /**
     * Stateful reader over the template lines. For every qualifier it keeps an iterator over that
     * line's variable sets plus the current set, and every lookup reads the current set of the
     * named qualifier.
     */
    private static class DeprecatedSmartCliReader {

        /**
         * One line per qualifier, as returned by TemplateUtil.lineMap. Its key set decides which
         * qualifiers the reader knows.
         */
        private Map<String, Line> qualifierMap;

        /**
         * Per-qualifier iterators that ReaderContext.forEach advances. They are shared by all
         * stream calls on this reader.
         */
        private Map<String, Iterator<SmartCLIVariableSet>> iteratorMap;

        /**
         * The current variable set per qualifier, read by value, entityValue and isPresent.
         * forEach moves it to each set in turn.
         */
        private Map<String, SmartCLIVariableSet> variableSetMap;

        /**
         * Sets up every qualifier's iterator and current set the same way ReaderContext does, so
         * single-line lookups such as isPresent work before any stream call.
         */
        DeprecatedSmartCliReader(SmartCLI deprecatedEntity) {
            qualifierMap = TemplateUtil.lineMap(deprecatedEntity);
            iteratorMap = new HashMap<>();
            variableSetMap = new HashMap<>();

            qualifierMap.forEach(
                (k, l) -> {
                    iteratorMap.put(k, TemplateUtil.variableSets(l).iterator());
                    variableSetMap.put(k, TemplateUtil.variableSet(l));
                }
            );
        }

        /**
         * Created by stream. Being an inner class, it moves the reader's shared cursors, so only
         * one iteration can run at a time, and calling stream from inside a forEach consumer would
         * rewind every cursor.
         */
        private class ReaderContext {

            private String[] qualifiers;

            ReaderContext(String[] qualifiers) {
                // Copies the qualifier array, so a later change to the caller's varargs array does
                // not alter the iteration.
                this.qualifiers = Arrays.copyOf(qualifiers, qualifiers.length);

                // Every qualifier, not just the requested ones, is rewound here. Each stream call
                // therefore starts from the first variable set, and current sets moved by earlier
                // iterations are restored to their TemplateUtil.variableSet value.
                qualifierMap.forEach(
                    (k, l) -> {
                        iteratorMap.put(k, TemplateUtil.variableSets(l).iterator());
                        variableSetMap.put(k, TemplateUtil.variableSet(l));
                    }
                );
            }

            /**
             * Qualifiers are drained in argument order: all sets of the first, then all of the
             * second. The consumer receives the qualifier name and reads values through it. For
             * example, stream(A, B) with two sets in A and one in B calls the consumer with A, A,
             * B.
             */
            void forEach(Consumer<String> consumer) {
                for (String qualifier : qualifiers) {
                    while (hasNext(qualifier)) {
                        // The current set moves before the consumer runs, so the consumer's
                        // lookups see the set being visited. After the loop it stays on the last
                        // set until the next stream call.
                        variableSetMap.put(qualifier, iteratorMap.get(qualifier).next());
                        consumer.accept(qualifier);
                    }
                }
            }
        }

        private SmartCLIVariableSet variableSet(String qualifier) {
            return variableSetMap.get(qualifier);
        }

        private boolean hasNext(String qualifier) {
            return iteratorMap.get(qualifier).hasNext();
        }

        /**
         * Returns a ReaderContext, whose only operation is forEach, despite the method's name.
         */
        private ReaderContext stream(String... qualifiers) {
            return new ReaderContext(qualifiers);
        }

        /**
         * Resolves an entity reference of the requested type from the current variable set of the
         * qualifier; the last argument passed to TemplateUtil is always null here.
         */
        private <T extends ConfigEntity> T entityValue(Class<T> entityType, String qualifier, String variableName) {
            return TemplateUtil.entityValue(entityType, variableName, variableSet(qualifier), null);
        }

        /**
         * A qualifier with no line, or one whose current variable set is null, counts as absent.
         */
        private boolean isPresent(String qualifier) {
            return variableSet(qualifier) != null;
        }

        /**
         * True as soon as one of the given qualifiers is present; it is false for an empty
         * argument list.
         */
        private boolean anyPresent(String... qualifiers) {
            return Arrays.stream(qualifiers).anyMatch(this::isPresent);
        }

        /**
         * Converts the text through the type's String constructor, so it works for String and the
         * boxed number types used here; for example, Short with "110" gives 110. A blank or
         * missing value returns the supplier's result, or null if there is no supplier. A value
         * the constructor rejects, such as "abc" for Integer, is rethrown wrapped in a
         * RuntimeException.
         */
        private <T> T value(Class<T> primitiveType, String qualifier, String variableName, Supplier<T> valueSupplier) {
            String stringValue = TemplateUtil.value(variableName, variableSet(qualifier));
            try {
                return StringUtils.isNotBlank(stringValue)
                       ? primitiveType.getConstructor(String.class).newInstance(stringValue)
                       : valueSupplier == null
                            ? null
                            : valueSupplier.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private <T> T value(Class<T> primitiveType, String qualifier, String variableName) {
            return value(primitiveType, qualifier, variableName, null);
        }

        /**
         * Maps the string value through EnumType.toEnum; no fallback applies in this overload.
         */
        private <T extends Enum<T> & EnumType> T enumValue(Class<T> enumType, String qualifier, String variableName) {
            return EnumType.toEnum(enumType, value(String.class, qualifier, variableName));
        }

        /**
         * Falls back to the supplier only when the enum lookup yields null, and returns null when
         * there is no supplier either.
         */
        private <T extends Enum<T> & EnumType> T enumValue(Class<T> enumType, String qualifier, String variableName, Supplier<T> valueSupplier) {
            T enumValue = enumValue(enumType, qualifier, variableName);
            return enumValue != null ? enumValue : valueSupplier != null ? valueSupplier.get() : null;
        }
    }

    /**
     * Template names, qualifier paths and variable names of the legacy templates. Qualifiers start
     * with a slash and are used as keys into the reader's maps; variables name values within a
     * line's variable set.
     */
    protected interface SmartCLIDeprecatedConstants {
        String OSPF_TEMPLATE = "OSPF";
        String ROUTING_CATEGORY = "Routing";
        String INTERFACE_TEMPLATE = "Interface";

        /**
         * Variable names and expected values read by the interface settings handler; the OSPF
         * handler also reads the auth-type, key, key-id, value and message-digest names here for
         * virtual links and area authentication.
         */
        interface OSPFInterfaceSettingsVariables {
            String SELECT_INTERFACE = "select-interface";
            String AUTH_TYPE = "auth-type";
            String KEY = "key";
            String KEY_ID = "key-id";
            String DETECTION_MECHANISM = "detection-mechanism";
            String VALUE = "value";
            String DEAD_INTERVAL = "dead-interval";
            String MESSAGE_DIGEST = "message-digest";
        }

        interface OSPFInterfaceSettingsQualifiers {
            String OSPF_INTERFACE_QUALIFIER = "/interface";
            String OSPF_DIGEST_KEY_QUALIFIER = "/ospfDigestKey";
            String OSPF_AUTH_KEY_QUALIFIER = "/ospfAuthKey";
            String OSPF_AUTHENTICATION_QUALIFIER = "/ospfAuth";
            String OSPF_COST_QUALIFIER = "/ospfCost";
            String OSPF_DB_FILTER_QUALIFIER = "/ospfDbFilter";
            String OSPF_MTU_IGNORE_QUALIFIER = "/ospfMtuIgnore";
            String OSPF_NETWORK_TYPE_QUALIFIER = "/ospfNetwork";
            String OSPF_PRIORITY_QUALIFIER = "/ospfPriority";
            String OSPF_PSEUDO_LOST_NEIGHBOR_DETECTION_QUALIFIER = "/pseudoOspfLostNeighborDetection";
            String OSPF_HELLO_INTERVAL_QUALIFIER = "/ospfHelloInterval";
            String OSPF_DEAD_INTERVAL_QUALIFIER = "/ospfDeadInterval";
            String OSPF_HELLO_MULTIPLIER_QUALIFIER = "/ospfHelloMultiplier";
            String OSPF_RETRANSMIT_INTERVAL_QUALIFIER = "/ospfRetransmitInterval";
            String OSPF_TRANSMIT_DELAY_QUALIFIER = "/ospfTransmitDelay";
        }

        /**
         * Variable names, and the exact values they are compared against, for the OSPF template.
         * Comparisons are exact and case-sensitive.
         */
        interface OSPFVariables {
            String PROCESS_ID = "process-id";
            String LOG_STATE = "log-state";
            String LOG_TYPE = "adjacency-type";
            String ROUTER_ID = "router-id";
            String CALCULATION = "calculation";
            String DISTANCE = "distance";
            String ARRIVAL_TIMER = "arrival-timer";
            String PACING_TIMER = "pacing-timer";
            String INITIAL_DELAY = "initial-delay";
            String MIN_DELAY = "min-delay";
            String MAX_DELAY = "max-delay";
            String MIN_HOLD_TIME = "min-hold-time";
            String MAX_WAIT_TIME = "max-wait-time";
            String METRIC_VALUE = "metric-value";
            String METRIC_TYPE_VALUE = "metric-type-value";
            String MECHANISM = "mechanism";
            String MODE_OPTION = "mode-option";
            String AREA_ID = "area-id";
            String IP_ADDRESS = "ip-address";
            String NETMASK = "netmask";
            String TAG_INTERFACE = "tag-interface";
            String COST_VALUE = "cost-value";
            String STUB_PARAMETERS = "stub-parameters";
            String SECRET = "secret";
            String INTERFACE = "interface";
            String OPTION = "option";
            String TAG_NUMBER = "tag-number";
            String IDENTIFIER = "identifier";
            String PROTOCOL = "protocol";
            String ROUTE_LEVEL = "route-level";
            String RANGE_PARAMETERS = "range-parameters";
            String ENABLE = "enable";
            String RFC1583 = "rfc1583";
            String STRICT_LSA_CHECKING = "strict-lsa-checking";
            String NO_SUMMARY = "no-summary";
            String ADVERTISE = "advertise";
            String ADVERTISING = "advertising";

            /**
             * Protocol names found in the protocol variable of redistribution lines; they are the
             * keys of the redistribution type map.
             */
            String OSPF = "ospf";
            String BGP = "bgp";
            String EIGRP = "eigrp";
            String STATIC = "static";
            String CONNECTED = "connected";
            String RIP = "rip";
            String ISIS = "isis";
        }

        /**
         * Qualifier paths of the OSPF template lines. The pseudo qualifiers act as presence
         * markers or selectors for groups of related lines.
         */
        interface OSPFQualifiers {
            String OSPF_QUALIFIER = "/ospf";
            String PSEUDO_LOG_ADJ_CHANGES_QUALIFIER = "/pseudoLogAdjChanges";
            String LOG_ADJ_CHANGES_QUALIFIER = "/logAdjChanges";
            String PSEUDO_OSPF_CONFIGURATION_QUALIFIER = "/pseudoOspfConfiguration";
            String ROUTER_ID_QUALIFIER = "/routerId";
            String PSEUDO_SUMMARY_COST_CALCULATION_QUALIFIER = "/pseudoSummaryCostCaluclation";
            String IGNORE_LSA_MOSPF_QUALIFIER = "/ignoreLsaMospf";
            String INTER_AREA_DISTANCE_QUALIFIER = "/interAreaDistance";
            String INTRA_AREA_DISTANCE_QUALIFIER = "/intraAreaDistance";
            String EXTERNAL_DISTANCE_QUALIFIER = "/externalDistance";
            String TIMERS_LSA_ARRIVAL_QUALIFIER = "/timersLsa";
            String TIMERS_PACING_FLOOD_QUALIFIER = "/timersPacingFlood";
            String TIMERS_PACING_LSA_GROUP_QUALIFIER = "/timersPacingLsaGroup";
            String TIMERS_PACING_RETRANSMISSION_QUALIFIER = "/timersPacingRetransmission";
            String TIMERS_LSA_THROTTLE_QUALIFIER = "/timersThrottleLsa";
            String TIMERS_SPF_THROTTLE_QUALIFIER = "/timersThrottleSpf";
            String DEFAULT_INFORMATION_ORIGINATE_QUALIFIER = "/defaultInformationOriginate";
            String DEFAULT_INFORMATION_ORIGINATE_ALWAYS_QUALIFIER = "/defaultInformationOriginateAlways";
            String DEFAULT_INFORMATION_ORIGINATE_METRIC_QUALIFIER = "/defaultInformationOriginateMetric";
            String PSEUDO_NSF_GRACEFUL_RESTART_QUALIFIER = "/pseudoNsfGracefulRestart";
            String NSF_IETF_QUALIFIER = "/nsfIetf";
            String AREA_ID_QUALIFIER = "/areaId";
            String NETWORK_QUALIFIER = "/network";
            String AREA_AUTH_QUALIFIER = "/areaAuth";
            String AREA_DEFAULT_COST_QUALIFIER = "/areaDefaultCost";
            String AREA_NSSA_QUALIFIER = "/nssa";
            String NSSA_DEFAULT_ORIGINATE_QUALIFIER = "/nssaDefaultOriginate";
            String NSSA_NO_REDISTRIBUTION_QUALIFIER = "/nssaNoRedistribution";
            String NSSA_NO_SUMMARY_QUALIFIER = "/nssaNoSummary";
            String AREA_STUB_QUALIFIER = "/stub";
            String AREA_VIRTUAL_LINK_QUALIFIER = "/virtualLink";
            String VIRTUAL_LINK_AUTH_QUALIFIER = "/virtualLinkAuth";
            String VIRTUAL_LINK_AUTH_KEY_QUALIFIER = "/virtualLinkAuthKey";
            String VIRTUAL_LINK_MD_KEY_QUALIFIER = "/virtualLinkMessageDigestKey";
            String VIRTUAL_LINK_DEAD_INTERVAL_QUALIFIER = "/virtualLinkDeadInterval";
            String VIRTUAL_LINK_HELLO_INTERVAL_QUALIFIER = "/virtualLinkHelloInterval";
            String VIRTUAL_LINK_RETRANSMIT_INTERVAL_QUALIFIER = "/virtualLinkRetransmitInterval";
            String VIRTUAL_LINK_TRANSMIT_DELAY_QUALIFIER = "/virtualLinkTransmitDelay";
            String AREA_RANGE_QUALIFIER = "/areaRange";
            String NEIGHBOR_INTERFACE_QUALIFIER = "/neighborInterface";
            String PSEUDO_SUMMARY_ADDRESS_QUALIFIER = "/pseudoSummaryAddress";
            String SUMMARY_ADDRESS_TAG_QUALIFIER = "/summaryAddressTag";
            String SUMMARY_ADDRESS_NOT_ADVERTISE_TAG_QUALIFIER = "/summaryAddressNotAdvertiseTag";
            /**
             * Each redistribution property has a CSR, an EO and a Bgp variant, and the handler
             * always streams all three together into the same protocol instances.
             */
            String REDISTRIBUTE_CSR_QUALIFIER = "/redistributeCSR";
            String REDISTRIBUTE_ISIS_LEVEL_QUALIFIER = "/redistributeIsisLevel";
            String REDISTRIBUTE_CSR_TAG_QUALIFIER = "/redistributeCSRTag";
            String REDISTRIBUTE_CSR_SUBNETS_QUALIFIER = "/redistributeCSRSubnets";
            String REDISTRIBUTE_CSR_METRIC_QUALIFIER = "/redistributeCSRMetric";
            String REDISTRIBUTE_CSR_METRIC_TYPE_QUALIFIER = "/redistributeCSRMetricType";
            String REDISTRIBUTE_EO_QUALIFIER = "/redistributeEO";
            String REDISTRIBUTE_EO_TAG_QUALIFIER = "/redistributeEOTag";
            String REDISTRIBUTE_EO_SUBNETS_QUALIFIER = "/redistributeEOSubnets";
            String REDISTRIBUTE_EO_METRIC_QUALIFIER = "/redistributeEOMetric";
            String REDISTRIBUTE_EO_METRIC_TYPE_QUALIFIER = "/redistributeEOMetricType";
            String REDISTRIBUTE_BGP_QUALIFIER = "/redistributeBgp";
            String REDISTRIBUTE_BGP_TAG_QUALIFIER = "/redistributeBgpTag";
            String REDISTRIBUTE_BGP_SUBNETS_QUALIFIER = "/redistributeBgpSubnets";
            String REDISTRIBUTE_BGP_METRIC_QUALIFIER = "/redistributeBgpMetric";
            String REDISTRIBUTE_BGP_METRIC_TYPE_QUALIFIER = "/redistributeBgpMetricType";
            String REDISTRIBUTE_OSPF_MATCH_EXTERNAL_1 = "/redistributeOspfMatchExternal1";
            String REDISTRIBUTE_OSPF_MATCH_EXTERNAL_2 = "/redistributeOspfMatchExternal2";
            String REDISTRIBUTE_OSPF_MATCH_INTERNAL = "/redistributeOspfMatchInternal";
            String REDISTRIBUTE_OSPF_MATCH_NSSA_EXTERNAL_1 = "/redistributeOspfMatchNssaExternal1";
            String REDISTRIBUTE_OSPF_MATCH_NSSA_EXTERNAL_2 = "/redistributeOspfMatchNssaExternal2";
        }
    }

    /**
     * Chain-of-responsibility contract: transformEntity either handles the SmartCLI object,
     * creating the new entity through the repository, or forwards it to its next handler. Both
     * implementations shown store the link in a field.
     */
    protected interface SmartCLIEntityHandler {

        void transformEntity(
            SmartCLI deprecatedEntity,
            ConfigurationEntityRepository repository,
            IdEntityImportSanitizer importSanitizer,
            IdEntityImportContext context,
            ImporterParam param
        );

        /**
         * Sets the handler that receives objects this one does not handle; passing null makes this
         * the last link.
         */
        void setNextHandler(SmartCLIEntityHandler nextHandler);

        SmartCLIEntityHandler getNextHandler();
    }


}
