/*
 * Reports why deploying pending configuration would interrupt traffic. getEntity runs a graph
 * query for committed TrafficInterruption config entities. Each is paired with the entity its
 * PREDECESSOR relation points to, or with null. Every pair goes to a Spring bean found by naming
 * convention from the entity's class, and the causes each returns are gathered into one result.
 * Creating an entity does nothing and returns null.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.trafficinterrupter.TrafficInterrupter;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployPair;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruptionReasons;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class TrafficInterruptionReasonsRepository extends OperationalEntityRepository<TrafficInterruptionReasons> {

    private static Logger logger = LoggerFactory.getLogger(TrafficInterruptionReasonsRepository.class);

    @Autowired
    NgfwTemplate template;

    @Autowired
    ApplicationContext applicationContext;

    private static final String TRAFFIC_INTERRUPTER_PACKAGE = "com.cisco.ngfw.onbox.backend.trafficinterrupter";

    /**
     * Because the predecessor match is optional, committed entities with no PREDECESSOR relation
     * still come back, with r and d null.
     */
    static final String DEPLOYING_INTERRUPTERS_QUERY = "MATCH (c:ConfigEntity:TrafficInterruption) " +
            "WHERE c.objectState='COMMITTED' " +
            "WITH c " +
            "OPTIONAL MATCH (c)-[r:PREDECESSOR]->(d:ConfigEntity:TrafficInterruption) " +
            "RETURN c, r, d";

    /**
     * The uuid and param are ignored; every call recomputes the reasons from the current graph.
     */
    @Override
    public TrafficInterruptionReasons getEntity(String uuid, RepositoryParam<?> param) {
        TrafficInterruptionReasons reasons = new TrafficInterruptionReasons();
        Set<ConfigEntityDeployPair> deployPairs = findDeployingTrafficInterrupters();
        // Once set, later InterfaceBase-derived pairs are skipped while all other pairs are still
        // inspected; e.g. with pairs A (interface), B (other), C (interface), only A and B are
        // inspected.
        boolean stopCallingInterfaceBaseTrafficInterrupter = false;
        for (ConfigEntityDeployPair pair : deployPairs) {
            ConfigEntity deployingEntity = pair.getDeployingEntity();
            boolean isInterfaceBasePair = InterfaceBase.class.isAssignableFrom(deployingEntity.getClass());
            // Only the first InterfaceBase-derived entity is checked for traffic interruption causes.
            if (!(isInterfaceBasePair && stopCallingInterfaceBaseTrafficInterrupter)) {
                TrafficInterrupter inspector = findTrafficInterrupterInspector(pair.getDeployingEntity());
                reasons.getReasons().addAll(inspector.findInterruptionCauses(deployingEntity, pair.getDeployedEntity()));
            }
            if (isInterfaceBasePair && !stopCallingInterfaceBaseTrafficInterrupter) {
                stopCallingInterfaceBaseTrafficInterrupter = true;
            }
        }
        return reasons;
    }

    @Override
    public TrafficInterruptionReasons createEntity(@NotNull Class<TrafficInterruptionReasons> entityClass, @NotNull TrafficInterruptionReasons newObject, @NotNull RepositoryParam param) {
        return null;
    }

    private Set<ConfigEntityDeployPair> findDeployingTrafficInterrupters() {
        Result result = template.query(DEPLOYING_INTERRUPTERS_QUERY, Collections.EMPTY_MAP);
        // A LinkedHashSet keeps the query's row order, which decides which InterfaceBase pair is
        // the one inspected.
        Set<ConfigEntityDeployPair> deployPairs = new LinkedHashSet<>();
        if (result != null) {
            for (Map<String, Object> row : result) {
                ConfigEntity committedEntity = (ConfigEntity) row.get("c");
                ConfigEntity deployedEntity = (ConfigEntity) row.get("d");
                ConfigEntityDeployPair deployPair = new ConfigEntityDeployPair(committedEntity, deployedEntity);
                deployPairs.add(deployPair);
            }
        }
        return deployPairs;
    }

    /**
     * For an entity of a class named Widget this looks up
     * com.cisco.ngfw.onbox.backend.trafficinterrupter.WidgetTrafficInterrupter and returns the
     * bean of that type. When no such class exists, the failure is logged and null is returned.
     */
    private TrafficInterrupter findTrafficInterrupterInspector(ConfigEntity configEntity) {
        String className = configEntity.getClass().getSimpleName();
        String fullClassName = String.format("%s.%sTrafficInterrupter", TRAFFIC_INTERRUPTER_PACKAGE, className);
        Class<?> interrupterClass = null;
        try {
            interrupterClass = Class.forName(fullClassName);
        } catch (ClassNotFoundException e) {
            logger.error("Error while loading resource class", e);
        }

        if (interrupterClass == null) {
            logger.error("Unable to locate resource for trafficInterrupter " + configEntity.getClass().getSimpleName());
            return null;
        }

        // Taking the instance from the application context rather than constructing it gives the
        // interrupter its injected dependencies.
        return (TrafficInterrupter) applicationContext.getBean(interrupterClass);
    }
}
