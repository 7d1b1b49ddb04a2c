/*
 * Picks the validator bean for an entity class by testing which entity family the class belongs
 * to, then asking NgfwReflections for a matching bean of that family's validator type from the
 * Spring application context. Classes in none of the four families get a warning and a null
 * result.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.utils.NgfwReflections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class NGFWValidatorFactory {

  private static Logger logger = LoggerFactory.getLogger(NGFWValidatorFactory.class);

  @Autowired
  private ApplicationContext applicationContext;

  @SuppressWarnings("rawtypes")
  public <T extends IdEntity> EntityValidator validatorFor(Class<T> entityClass) {

    logger.debug("Finding Validator for the entityType : " + entityClass.getCanonicalName());

    // The checks run in a fixed order, so a class that extends more than one family, for example
    // both ConfigEntity and ManagementEntity, gets the validator of the first family that matches.
    if (ConfigEntity.class.isAssignableFrom(entityClass)) {
      return NgfwReflections.getBeanOfTypeForEntity(applicationContext, ConfigEntityValidator.class, entityClass);
    } else if (ManagementEntity.class.isAssignableFrom(entityClass)) {
      return NgfwReflections.getBeanOfTypeForEntity(applicationContext, ManagementEntityValidator.class, entityClass);
    } else if (CompositeEntity.class.isAssignableFrom(entityClass)) {
      return NgfwReflections.getBeanOfTypeForEntity(applicationContext, CompositeEntityValidator.class, entityClass);
    } else if (OperationalEntity.class.isAssignableFrom(entityClass)) {
      return NgfwReflections.getBeanOfTypeForEntity(applicationContext, OperationalEntityValidator.class, entityClass);
    }

    logger.warn("Validator requested for a type that is NOT one of the supported validation types");

    return null;
  }
}
