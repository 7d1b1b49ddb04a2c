/*
 * Finds the entities with an incoming reference to a given entity and revalidates each one through
 * the ConfigEntityValidator registered for its class. It passes the entity as the changed target
 * and the relationship type as the relationship name. Together with validateDependent it forms a
 * recursion: validateDependent calls notifyDependents one level deeper, and notifyDependents calls
 * validateDependent on each referrer.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DependentValidator<T extends ConfigEntity> {

    @Autowired
    private EntityRepository entityRepository;

    private static Logger logger = LoggerFactory.getLogger(DependentValidator.class);

    @Transactional(readOnly = true)
    public List<MessageData> notifyDependents(final T entity, int traversalDepth, ValidationContext context) {

        ArrayList<MessageData> violations = new ArrayList<MessageData>(1);
        // Referrers come back grouped by relationship type, and the lookup uses the context's
        // param.
        Map<String, List<IdEntity>> resultMap = entityRepository.getIncomingEntities(ConfigEntity.class, entity.getUuid(), context.getParam());


        if (null == resultMap || resultMap.isEmpty()) {
            return violations;
        } else {
            // sub relationships
            for (String relType : resultMap.keySet()) {
                // Only ConfigEntity instances among the referrers are validated; the filter drops
                // anything else.
                List<ConfigEntity> dependentList = resultMap.get(relType).stream()
                        .filter(ConfigEntity.class::isInstance)
                        .map(ConfigEntity.class::cast)
                        .collect(Collectors.toList());
                for (ConfigEntity dependent : dependentList) {
                    //Get the validator for this class
                    ConfigEntityValidator validator =
                            (ConfigEntityValidator) context.getNGFWValidatorFactory().validatorFor(dependent.getClass());
                    // A referrer whose class has no validator is skipped with a debug log. Every
                    // validator found runs and all messages are collected, so one failing referrer
                    // does not stop the others.
                    if (null != validator) {
                        List<MessageData> valResult = validator.validateDependent(dependent, entity, relType, traversalDepth, context);
                        if (null != valResult && 0 < valResult.size()) {
                            violations.addAll(valResult);
                        }
                    } else {
                        logger.debug("Could not find custom validator for:" + entity.getClass().getSimpleName());
                    }
                }
            }
        }
        return violations;
    }
}
