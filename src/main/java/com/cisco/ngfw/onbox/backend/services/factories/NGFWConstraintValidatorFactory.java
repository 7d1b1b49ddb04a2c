/*
 * Supplies constraint validator instances for Bean Validation, preferring a Spring bean of a
 * matching "Impl" class in a fixed validators package. getInstance hands each request to
 * getValidatorFor, which derives that class name from the requested type, loads it by reflection
 * and fetches the bean from the injected ApplicationContext. A missing class or bean falls back to
 * SpringConstraintValidatorFactory.
 */
package com.cisco.ngfw.onbox.backend.services.factories;

import javax.validation.ConstraintValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.beanvalidation.SpringConstraintValidatorFactory;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NGFWConstraintValidatorFactory extends SpringConstraintValidatorFactory{

	@Autowired
	ApplicationContext applicationContext;

	/**
	 * The bean factory goes to the parent, which serves the fallback path.
	 */
	public NGFWConstraintValidatorFactory(AutowireCapableBeanFactory beanFactory) {
		super(beanFactory);
	}

	private static final String CONSTRAINT_VALIDATOR_PACKAGE = "com.cisco.ngfw.onbox.backend.validators.constraintvalidators";

	private static Logger logger = LoggerFactory.getLogger(NGFWConstraintValidatorFactory.class);

	/**
	 * First tries to get the custom constraint validator bean named after the constraint class with an "Impl" suffix
	 * in the constraint validator package. If none is found then super.getInstance is called.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <T extends ConstraintValidator<?, ?>> T getInstance(Class<T> key) {
		return getValidatorFor(key);
	}

	@SuppressWarnings("unchecked")
	private <T extends ConstraintValidator<?, ?>> T getValidatorFor(Class<T> key) {
		T constraintValidator = null;
		try {
			// For a key named FooValidator this gives
			// com.cisco.ngfw.onbox.backend.validators.constraintvalidators.FooValidatorImpl; only
			// the simple name is used, so the key's own package is ignored.
			String beanName = String.format("%s.%sImpl", CONSTRAINT_VALIDATOR_PACKAGE, key.getSimpleName());
			Class beanType = Class.forName(beanName);
			// With several beans of this type a by-type lookup cannot choose, so the bean under
			// the default name, such as fooValidatorImpl, is taken.
			if (applicationContext.getBeansOfType(beanType).size() > 1) {
				constraintValidator = (T) applicationContext.getBean(StringUtils.uncapitalize(beanType.getSimpleName()), beanType);
			} else {
				// With no bean of this type this throws NoSuchBeanDefinitionException, which the
				// catch turns into the fallback.
				constraintValidator = (T) applicationContext.getBean(beanType);
			}
		} catch (ClassNotFoundException | NoSuchBeanDefinitionException ex) {
			logger.debug("Unable to find custom validator implementation for annotation:" + key.getSimpleName() + " - " + ex.getMessage());
			logger.debug("Calling SpringConstraintValidatorFactory for instance of class:" + key.getSimpleName());
			constraintValidator =  super.getInstance(key);
		}
		return constraintValidator;
	}
}
