/*
 * Implements the Bean Validation check behind the RequiresLicense annotation. isValid first asks
 * isValidationNeeded whether the value, either a single object or a collection, matches the
 * annotation's requiredTypes. If it does, isValid reads the installed licenses and the
 * export-control flag from the shared NGFWCache and adds one violation for each missing license or
 * feature that the annotation asks for. initialize must run before isValid, because every check
 * reads the stored annotation.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.RequiresLicense;
import com.cisco.ngfw.onbox.cache.CacheFactory;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.FeatureType;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class LicenseEnforcement implements ConstraintValidator<RequiresLicense, Object> {
    /**
     * Set by initialize and read by isValid and isValidationNeeded, so it must be non-null before
     * either of them runs.
     */
    private RequiresLicense constraintAnnotation;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseEnforcement.class);

    @Override
    public void initialize(RequiresLicense constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
    }
    
    @Override
    public boolean isValid(Object objToCheckForLicense, ConstraintValidatorContext context) {
        // Starts true and is only ever set to false, so every failing check adds its own violation
        // instead of stopping at the first one.
        boolean retValue = true;
        if(objToCheckForLicense == null) {
            // A null value counts as valid, and no cache lookup happens.
            return true;
        }
        final String NO_LICENSE_MSG = "Cannot create object as there is no ";
        if(isValidationNeeded(objToCheckForLicense, context)) {
            Set<LicenseType> existingLicenses;
            try {
                // Throws ApplicationException when the cache or its license entry is missing;
                // isCryptoCompliant can throw the same way. The catch below turns either failure
                // into an invalid result.
                existingLicenses = getExistingLicenses();
                // The base license is required for every value that needs validation, whatever
                // flags the annotation sets.
                if(!existingLicenses.contains(LicenseType.BASE)) {
                    LOGGER.info("Cannot create object as there is no base license:"+objToCheckForLicense.getClass().getSimpleName());
                    // Suppresses the annotation's default message so that only the specific VAL.*
                    // templates are reported; when several licenses are missing, each branch adds
                    // its own violation.
                    context.disableDefaultConstraintViolation();
                    context.buildConstraintViolationWithTemplate("VAL.invalidBaseLicense").addConstraintViolation();
                    retValue = false;
                }
                if(constraintAnnotation.needsMalware() && !existingLicenses.contains(LicenseType.MALWARE)) {
                    LOGGER.info("Cannot create object as there is no malware license:"+objToCheckForLicense.getClass().getSimpleName());
                    context.disableDefaultConstraintViolation();
                    context.buildConstraintViolationWithTemplate("VAL.invalidMalwareLicense").addConstraintViolation();
                    retValue = false;
                }
                if(constraintAnnotation.needsThreat() && !existingLicenses.contains(LicenseType.THREAT)) {
                    LOGGER.info("Cannot create object as there is no threat license:"+objToCheckForLicense.getClass().getSimpleName());
                    context.disableDefaultConstraintViolation();
                    context.buildConstraintViolationWithTemplate("VAL.invalidThreatLicense").addConstraintViolation();
                    retValue = false;
                }
                if(constraintAnnotation.needsURLFilter() && !existingLicenses.contains(LicenseType.URLFILTERING)) {
                    LOGGER.info("Cannot create object as there is no url filtering license:"+objToCheckForLicense.getClass().getSimpleName());
                    context.disableDefaultConstraintViolation();
                    context.buildConstraintViolationWithTemplate("VAL.invalidURLfilterLicense").addConstraintViolation();
                    retValue = false;
                }
                // RA-VPN is not tested against a single license type; FeatureType.RAVPN decides
                // from the whole license set whether the feature is active.
                if(constraintAnnotation.hasRAVPNFeature() && !FeatureType.RAVPN.isFeatureActive(existingLicenses)) {
                    LOGGER.info("Cannot create object as there is no RA-VPN license:"+objToCheckForLicense.getClass().getSimpleName());
                    context.disableDefaultConstraintViolation();
                    context.buildConstraintViolationWithTemplate("VAL.invalidRavpnLicense").addConstraintViolation();
                    retValue = false;
                }
                // Crypto compliance is read from a separate cache entry rather than from the
                // license set.
                if(constraintAnnotation.needsCryptoCompliance() && !isCryptoCompliant()) {
                    LOGGER.info("Cannot create object as there is no crypto compliance:"+objToCheckForLicense.getClass().getSimpleName());
                    context.disableDefaultConstraintViolation();
                    context.buildConstraintViolationWithTemplate("VAL.notCryptoCompliant").addConstraintViolation();
                    retValue  = false;
                }
            } catch (ApplicationException e) {
                // No violation is built here. If the failure happens before any branch above has
                // disabled the default violation, the annotation's default message is the one
                // reported.
                LOGGER.error(e.getMessage());
                retValue =  false;
            }
        }
        return retValue;
    }
    
    private boolean isCryptoCompliant() {
        NGFWCache cache = getNGFWCache();
        // A missing "exportcontrolkey" entry counts as not compliant. Otherwise the value is cast
        // to Boolean and unboxed, so a stored true means compliant, and a stored value of another
        // type raises ClassCastException.
        if (cache.getKey("exportcontrolkey") == null) {
           return false;
        }
        Boolean isExportControl = (Boolean) cache.getKey("exportcontrolkey");
        return isExportControl;
    }
    
	private NGFWCache getNGFWCache() {
		// A missing factory and a missing cache both become ApplicationException, which isValid
		// catches and reports as invalid.
		CacheFactory cacheFactory = CacheFactory.getInstance();
        if (cacheFactory == null) {
        	throw new ApplicationException("Cache Factory bean is not created", new String[0]);
        }
        NGFWCache cache = CacheFactory.getInstance().getCache();
        if(cache ==null) {
			throw new ApplicationException("Cannot validate, cache is unavailable", new String[0]);
		}
        return cache;
	}

    @SuppressWarnings({ "unchecked" })
    private  Set<LicenseType> getExistingLicenses(){
    	NGFWCache cache = getNGFWCache();
    	// The license entry must be a Map keyed by LicenseType; only its keys are used. The
    	// returned set is the map's live key set view, not a copy.
    	if (cache.getKey("license") != null
				&& cache.getKey("license") instanceof Map) {
		return ((Map<LicenseType, ?>) cache.getKey("license")).keySet();
    	} else {
    		throw new ApplicationException("Cache key is not present", new String[0]);
    	}
    }
  
    
    private boolean isValidationNeeded(Object objToCheckForLicense, ConstraintValidatorContext context) {
        Class<?>[] requiredTypes = constraintAnnotation.requiredTypes();
        // A collection is judged by its elements. An empty collection needs no check, so it passes
        // without consulting the cache.
        if(isObjectACollection(objToCheckForLicense)) {
            if(((Collection)objToCheckForLicense).isEmpty()) {
                return false;
            } else if(requiredTypes.length == 0) {
                // An empty requiredTypes array means the annotation applies to every value.
                return true;
            } else return collectionContainsRequiredType((Collection)objToCheckForLicense, requiredTypes);
                
        } else if(requiredTypes.length == 0) {                  
            return true;                
        } else {
            return isObjectOneOfRequiredTypes(objToCheckForLicense, requiredTypes);
        }
    }

    private boolean isObjectOneOfRequiredTypes(Object objToCheckForLicense, Class<?>[] requiredTypes) {
        for(Class<?> requiredType : requiredTypes) {
            // This is true when the value's runtime class equals a required type or is a supertype
            // of one. For example, with requiredTypes {ArrayList.class}, an ArrayList value
            // matches, but a value whose class extends ArrayList does not.
            if(objToCheckForLicense.getClass().isAssignableFrom(requiredType)) {
                return true;
            }
        }
        return false;
    }

    private boolean collectionContainsRequiredType(Collection<?> collectionObject, Class<?>[] requiredTypes) {
        
        // Returns true at the first element that matches any required type, using the same
        // isAssignableFrom direction as isObjectOneOfRequiredTypes.
        for(Object object : collectionObject) {
            for(Class<?> requiredType : requiredTypes) {
                if(object.getClass().isAssignableFrom(requiredType)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isObjectACollection(Object objToCheckForLicense) {
        // Tests the runtime class, so any List, Set or other Collection implementation counts, but
        // arrays and Maps do not.
        return Collection.class.isAssignableFrom(objToCheckForLicense.getClass());
    }

}
