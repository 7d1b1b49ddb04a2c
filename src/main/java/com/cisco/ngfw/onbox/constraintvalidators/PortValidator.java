/*
 * Validates a port constraint value given as a string, either a single port or a "low-high" range.
 * isValid hands off to validatePortField. That method trims the input, picks the single-port or
 * range branch by pattern, then parses the numbers and checks them against the bounds 1 to 65535.
 * Null or blank input is invalid.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.Port;

import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides validation of port numbers and port ranges.
 * 
 * 
 */
public class PortValidator implements ConstraintValidator<Port, String> {

    /**
     * The first digit must be 1 to 9, so "0", "080", signs and spaces inside the number fail here.
     */
    private static final Pattern PORT_NUMBER_PATTERN = Pattern.compile("^[1-9]{1}[0-9]*$");
    /**
     * Spaces are allowed around the hyphen: "80 - 443" matches and splits on the hyphen into "80 "
     * and " 443", and both parts are trimmed before parsing.
     */
    private static final Pattern PORT_RANGE_PATTERN = Pattern.compile("^[1-9]{1}[0-9]*+[ ]*[-][ ]*[1-9]{1}[0-9]*$");
    
    public static final int MAX_PORT = 65535;
    public static final int MIN_PORT = 1;

    public boolean validatePortField(String port, ConstraintValidatorContext context) {
        if (StringUtils.isBlank(port)) {
            return false;
        }
        port = port.trim();
        if(PORT_NUMBER_PATTERN.matcher(port).matches()){
            return validatePort(port);
            
        } else if(PORT_RANGE_PATTERN.matcher(port).matches()){
            return validatePortRange(port.split("\\-"), context);
          
        } else {
            return false;
        }
    }
    
    private boolean validatePort(String port){
        try {
            // Digit strings too long for an int, such as "99999999999", throw here and are
            // rejected rather than overflowing.
            int portInt = Integer.parseInt(port);
            if(portInt > MAX_PORT || portInt < MIN_PORT) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
    
    private boolean validatePortRange(String[] parts, ConstraintValidatorContext constraintContext){    
        try{
            int beginningPort = Integer.parseInt(parts[0].trim());
            int endingPort = Integer.parseInt(parts[1].trim());
            // Order is checked before bounds, so "70000-80" reports the custom invalidPortRange
            // message rather than the default one, as "443-80" does.
            if(beginningPort > endingPort) {
                // Disabling the default violation leaves the template key as the only message for
                // a reversed range.
                constraintContext.disableDefaultConstraintViolation();
                constraintContext
                .buildConstraintViolationWithTemplate("VAL.invalidPortRange").addConstraintViolation();
                return false;
            }           
            if(beginningPort > MAX_PORT || beginningPort < MIN_PORT
                    || endingPort > MAX_PORT || endingPort < MIN_PORT){
                return false;
            }
        } catch(NumberFormatException e){
            return false;
        }
        
        return true;
    }

    @Override
    public void initialize(Port constraintAnnotation) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return validatePortField(value, context);
    }

}
