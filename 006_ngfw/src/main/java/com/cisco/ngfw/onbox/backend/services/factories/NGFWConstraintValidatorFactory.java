/*
 * Supplies Bean Validation with constraint validator instances taken from the Spring context
 * rather than built fresh each time. getInstance hands every request to getValidatorFor. That
 * method first looks for a class named after the requested validator plus "Impl" in a fixed
 * package and returns its bean. If that class or bean is missing, it falls back to a bean of the
 * requested type itself. Only when there is none does it let the Spring parent create and autowire
 * a new instance.
 */
package com.cisco.ngfw.onbox.backend.services.factories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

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
/**
 * This is our replacement for Spring's SpringConstraintValidatorFactory, to intercept before the call to 
 * autowireBean, to intercept any validator instantiations. 
 * 
 *  Anyone using this class, should follow a naming convention.  Say, if the annotation is Annotation1, 
 *   the Constraint validator implementation should be Annotation1Impl, and that Impl should be placed under 
 *   com.cisco.ngfw.onbox.backend.validators.constraintvalidators.
 * 
 *   
 */
public class NGFWConstraintValidatorFactory extends SpringConstraintValidatorFactory {
    /**
     * Context that all bean lookups go through; the parent factory is used only in the last
     * fallback.
     */
    @Autowired
    ApplicationContext applicationContext;
    private static final String CONSTRAINT_VALIDATOR_PACKAGE =
       "com.cisco.ngfw.onbox.backend.validators.constraintvalidators";
    private static Logger logger = LoggerFactory.getLogger(NGFWConstraintValidatorFactory.class);

    /**
     * The bean factory goes to the parent so its own getInstance can create and autowire
     * validators in the final fallback.
     */
    public NGFWConstraintValidatorFactory(AutowireCapableBeanFactory beanFactory) {
        super(beanFactory);
    }

    @Override
    public <T extends ConstraintValidator<?, ?>> T getInstance(final Class<T> key) {
        return getValidatorFor(key);
    }

    private <T extends ConstraintValidator<?, ?>> T getValidatorFor(final Class<T> key) {
        T constraintValidator = null;
        Class beanType;

        try {
            // For example, a key with simple name FooValidator gives the class name
            // ...constraintvalidators.FooValidatorImpl.
            String beanName = String.format("%s.%sImpl", CONSTRAINT_VALIDATOR_PACKAGE,
                    key.getSimpleName());
            beanType = Class.forName(beanName);
            // With several beans of that type, the one named by the uncapitalized simple name
            // (fooValidatorImpl) is picked. If no bean has that name, the
            // NoSuchBeanDefinitionException is caught below and the fallback runs.
            if (applicationContext.getBeansOfType(beanType).size() > 1) {
                constraintValidator = (T) applicationContext.getBean(StringUtils.uncapitalize(beanType.getSimpleName()),
                        beanType);
            } else {
                constraintValidator = (T) applicationContext.getBean(beanType);
            }

        } catch (ClassNotFoundException | NoSuchBeanDefinitionException ex) {
            logger.debug(
                    "Unable to find custom validator implementation for annotation:" + key.getSimpleName() + " - "
                            + ex.getMessage());
            // revert to what was already happening if we didn't throw an exception
            logger.debug("Calling SpringConstraintValidatorFactory for instance of class:" + key.getSimpleName());
            // Fallback counts beans of the requested validator type itself: exactly one is
            // returned, several raise an ApplicationException, and none leaves construction to the
            // parent.
            final String[] beanNames = applicationContext.getBeanNamesForType(key);
            if (beanNames.length == 1) {
                return applicationContext.getBean(beanNames[0], key);
            } else if (beanNames.length > 1) {
                logger.error("Cannot have more than one bean");
                throw new ApplicationException("VAL.unknownValidationError", new String[0]);
            } else {
                constraintValidator  = super.getInstance(key);
            }
        }

        return constraintValidator;
    }
}
