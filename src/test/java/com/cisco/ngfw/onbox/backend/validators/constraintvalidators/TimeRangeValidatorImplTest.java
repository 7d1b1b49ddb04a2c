/*
 * Checks that the time range constraint on HA failover times compares each value after converting
 * it to milliseconds, whatever unit it is given in. It also checks that a value equal to an upper
 * limit passes. Only peer poll time and interface poll time are out of range, so exactly those two
 * templates are expected.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.services.factories.NGFWConstraintValidatorFactory;
import com.cisco.ngfw.onbox.models.Time;
import com.cisco.ngfw.onbox.models.ha.HAFailoverConfiguration;
import com.cisco.ngfw.onbox.models.ha.HAFailoverConfiguration.InterfaceFailureUnits;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class TimeRangeValidatorImplTest {

    private static Time time(long value, TimeUnit unit) {
        Time time = new Time();
        time.setValue(value);
        time.setTimeUnit(unit);
        return time;
    }

    @Test
    void failoverTimesAreCheckedInMillisecondsWhateverTheirUnit() {
        // Registering TimeRangeValidatorImpl as a bean puts it in the context from which
        // NGFWConstraintValidatorFactory is taken.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                NGFWConstraintValidatorFactory.class, TimeRangeValidatorImpl.class)) {
            Validator validator = Validation.byProvider(HibernateValidator.class).configure()
                    .constraintValidatorFactory(context.getBean(NGFWConstraintValidatorFactory.class))
                    .messageInterpolator(new ParameterMessageInterpolator())
                    .buildValidatorFactory().getValidator();

            HAFailoverConfiguration config = new HAFailoverConfiguration();
            config.setPeerPollTime(time(100, TimeUnit.MILLISECONDS));      // below 200 ms
            config.setPeerHoldTime(time(3, TimeUnit.SECONDS));             // 3000 ms: inside 800-45000
            config.setInterfacePollTime(time(16, TimeUnit.SECONDS));       // 16000 ms: above 15000
            // 75 s is 75000 ms; no message is expected for this field, so the limit counts as
            // inside the range.
            config.setInterfaceHoldTime(time(75, TimeUnit.SECONDS));       // the upper bound itself
            config.setInterfaceFailureThreshold(1);
            config.setInterfaceFailureUnit(InterfaceFailureUnits.values()[0]);

            // A TreeSet sorts and drops duplicates, so the comparison does not depend on the order
            // in which Hibernate Validator reports violations.
            Set<String> messages = new TreeSet<>();
            for (ConstraintViolation<HAFailoverConfiguration> v : validator.validate(config)) {
                // Only properties whose path ends in "Time" are kept, so violations on other
                // fields, such as the failure threshold or unit, cannot change the result.
                if (v.getPropertyPath().toString().endsWith("Time")) {
                    messages.add(v.getMessageTemplate());
                }
            }
            assertEquals(new TreeSet<>(Set.of("VAL.invalidHAFailoverPeerPollTime",
                    "VAL.invalidHAFailoverInterfacePollTime")), messages);
        }
    }
}
