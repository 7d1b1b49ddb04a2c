/*
 * Collects validation failures for entities that point at a changed entity. A read-only
 * transactional lookup fetches the incoming relations, keyed by relation type. Each related entity
 * goes to the validator that the context's factory returns for its simple class name, and any
 * non-empty results are merged into one list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    /**
     * traverses to incoming relationship and validate dependents.
     *
     * @param entity
     *            the changed entity whose dependents are validated
     * @return the constraint violations reported by the dependent validators
     */
    @Transactional(readOnly = true)
    public List<MessageData> notifyDependents(T entity, int traversalDepth, ValidationContext context) {

        ConfigEntity dependent = null;
        // Returned unchanged when there are no relations or no validator reports anything, so
        // callers get an empty list rather than null.
        List<MessageData> violations = new ArrayList<>(1);

        // Load all incoming relations
        Map<String, ConfigEntity> resultMap =
            entityRepository.getIncomingEntities(ConfigEntity.class, entity.getUuid(), context.getParam());

        // A null or empty map from the repository means there are no dependents to validate.
        if (null == resultMap || resultMap.isEmpty())
            return violations;

        // Iterate to call all Dependent Validators.
        for (String relType : resultMap.keySet()) {
            dependent = resultMap.get(relType);

            // A missing validator is only logged at debug level and adds no violation.
            ConfigEntityValidator validator = (ConfigEntityValidator) context.getNGFWValidatorFactory()
                .validatorFor(dependent.getClass().getSimpleName());

            if (null != validator) {
                // The changed entity, its relation type, traversalDepth and context pass through
                // unchanged.
                List<MessageData> valResult =
                    validator.validateDependent(dependent, entity, relType, traversalDepth, context);
                if (null != valResult && 0 < valResult.size())
                    violations.addAll(valResult);
            } else {
                logger.debug("Could not find custom validator for:" + entity.getClass().getSimpleName());
            }

        }
        return violations;

    }
}
