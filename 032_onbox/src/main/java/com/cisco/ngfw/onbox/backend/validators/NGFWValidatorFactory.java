/*
 * Looks up the validator bean for an entity class by naming convention. It loads the class named
 * after the entity plus "Validator" from the validator package and asks the Spring context for
 * that bean. When no such class or bean exists, it loads the entity's model class and retries with
 * its superclass name, so a subtype without its own validator gets its parent's. Null comes back
 * when the chain finds nothing.
 */
package com.cisco.ngfw.onbox.backend.validators;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class NGFWValidatorFactory {

	private static final String VALIDATOR_PACKAGE = "com.cisco.ngfw.onbox.backend.validators";
	private static final String MODEL_PACKAGE = "com.cisco.ngfw.onbox.models";

	private static Logger logger = LoggerFactory.getLogger(NGFWValidatorFactory.class);

	@Autowired
	private ApplicationContext applicationContext;

	public EntityValidator validatorFor(String className) {
		EntityValidator configEntityValidator = null;
		try {
			String beanName = String.format("%s.%sValidator", VALIDATOR_PACKAGE, className);
			Class beanType = Class.forName(beanName);
			// getBeansOfType also counts beans of subclasses. With more than one match, the bean
			// registered under the class's simple name is chosen instead of the single bean of
			// that type.
			if (applicationContext.getBeansOfType(beanType).size() > 1) {
				configEntityValidator = (EntityValidator) applicationContext.getBean(beanType.getSimpleName(),
						beanType);
			} else {
				configEntityValidator = (EntityValidator) applicationContext.getBean(beanType);
			}

		} catch (ClassNotFoundException | NoSuchBeanDefinitionException e) {
			logger.debug("Unable to find a Validator class for:" + className + " - " + e.getMessage());
			try {
				String beanName = String.format("%s.%s", MODEL_PACKAGE, className);
				Class modelClass = Class.forName(beanName);
				Class superModelClass = modelClass.getSuperclass();
				configEntityValidator = validatorFor(superModelClass.getSimpleName());
			} catch (ClassNotFoundException | NoSuchBeanDefinitionException e1) {
				logger.debug("Unable to find a parent Validator class for:" + className + " - " + e1.getMessage());
			}
		}
		if (null != configEntityValidator) {
			logger.trace("Found matching validator: {}", configEntityValidator.getClass().getSimpleName());
		}
		return configEntityValidator;
	}
}
