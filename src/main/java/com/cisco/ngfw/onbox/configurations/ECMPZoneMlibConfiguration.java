/*
 * Registers the accept-all DefaultNotECMPZoneValidatorImpl as the NotECMPZoneInterfaceValidator
 * bean only when no class named NotECMPZoneInterfaceValidatorImpl can be loaded from the
 * validators package. The nested condition checks for that class by name while Spring processes
 * the configuration.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.backend.validators.constraintvalidators.DefaultNotECMPZoneValidatorImpl;
import com.cisco.ngfw.onbox.constraintvalidators.NotECMPZoneInterfaceValidator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.AnnotatedTypeMetadata;

@Configuration
public class ECMPZoneMlibConfiguration {

    @Bean
    @Conditional(NoECMPZoneInClasspath.class)
    public NotECMPZoneInterfaceValidator defaultNotECMPZoneValidatorImpl() {
        return new DefaultNotECMPZoneValidatorImpl();
    }

    // Matches only when the full validator implementation is not on the classpath.
    private static class NoECMPZoneInClasspath implements Condition {
        @Override
        public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
            // Starting from true makes the fallback bean the outcome whenever the class lookup
            // fails.
            boolean result = true;
            // Class.forName either returns the loaded class or throws ClassNotFoundException,
            // which is swallowed so that result stays true.
            try {
                Class<?> aClass =
                        Class.forName("com.cisco.ngfw.onbox.backend.validators.constraintvalidators.NotECMPZoneInterfaceValidatorImpl");
                if (aClass != null) {
                    result = false;
                }
            } catch (ClassNotFoundException ignore) { }
            return result;
        }
    }
}
