/*
 * Finds a free numeric value for a field of an entity type. getAllValuesUsedByDbEntities reads and
 * parses the values already stored, getNextAvailableValue picks one that is unused within a range,
 * and findNextAvailableLongValue chains the two.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NumberIdFieldAssignmentUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(NumberIdFieldAssignmentUtils.class);
    
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    protected ManagementEntityRepository managementEntityRepository;
    
    public <T extends IdEntity> Set<Long> getAllValuesUsedByDbEntities(
            Class<T> entityClass, String fieldName) {
        
        Collection<Map<String, Object>> allMaps = null;
        // ConfigEntity is tested first, so a class of both kinds is read from the configuration
        // repository; any other class is rejected.
        if (ConfigEntity.class.isAssignableFrom(entityClass)) {
            allMaps = configurationEntityRepository.getAllFieldValues((Class<ConfigEntity>) entityClass, fieldName);
        } else if (ManagementEntity.class.isAssignableFrom(entityClass)) {
            allMaps = managementEntityRepository.getAllFieldValues((Class<ManagementEntity>) entityClass, fieldName);
        } else {
            throw new IllegalArgumentException("Un-supported entityClass: " + entityClass.getName());
        }
        // Each map is one row, and values are parsed via toString, so "12" and 12 both give 12. A
        // null value is skipped, and equal values collapse in the set.
        Set<Long> set = new HashSet<Long>(allMaps.size());
        for (Map<String, Object> m : allMaps) {
            Object obj = m.get(fieldName);
            if (obj != null) {
                try {
                    set.add(new Long(obj.toString()));
                } catch (NumberFormatException e) {
                    //could happen if DB has some weird data, that is not a int/long
                    String msg = String.format("Field-value %s is not a valid int/long value. Model-class is %s, fieldName is %s",
                            obj.toString(), entityClass.getName(), fieldName);
                    LOGGER.error(msg);
                    // Non-numeric text such as "12.0" or "abc" aborts the whole read rather than
                    // being skipped.
                    throw new IllegalArgumentException(msg);
                }
            }
        }
        
        return set;
    }

    //if no used value lies in the range, this method returns the min-value (Long.MIN_VALUE if minValueInclusive is null)
    public Long getNextAvailableValue(Set<Long> allUsedValues, Long minValueInclusive, Long maxValueInclusive) {
        // A null bound leaves that side unbounded.
        long realMin = (minValueInclusive == null)? Long.MIN_VALUE : minValueInclusive.longValue();
        long realMax = (maxValueInclusive == null)? Long.MAX_VALUE : maxValueInclusive.longValue();
        if (realMin > realMax) {
            throw new IllegalArgumentException(
                    "getNextAvailableValue - invalid input: min-value cannot be greater "
                            + "than max-value. min-value=" + minValueInclusive + ", max-value=" + maxValueInclusive);
        }
        if ((allUsedValues == null) || allUsedValues.isEmpty()) {
            return realMin;
        }

        // only used values inside the requested range matter
        List<Long> list = new ArrayList<Long>();
        for (Long value : allUsedValues) {
            // Null entries and values outside [realMin, realMax] are ignored.
            if (value != null && value >= realMin && value <= realMax) {
                list.add(value);
            }
        }
        if (list.isEmpty()) {
            return realMin;
        }
        Long[] arr = list.toArray(new Long[list.size()]);
        Arrays.sort(arr);
        
        int lenMinusOne = arr.length - 1;
        // Returns one above the highest used value when that still fits; the strict comparison
        // keeps +1 from overflowing. For example, {3,5,10} in [1,20] gives 11.
        if (arr[lenMinusOne] < realMax) {
            return new Long(arr[lenMinusOne].longValue() + 1L);
        }
        // Otherwise it tries one below the lowest, and the strict comparison keeps -1 from
        // underflowing. For example, {3,5,10} in [1,10] gives 2.
        if (arr[0] > realMin) {
            return new Long(arr[0].longValue() - 1L);
        }
        // Otherwise the first gap from the bottom is used; {3,5,10} in [3,10] gives 4. Values are
        // distinct because they come from a Set, and arr[i] < arr[i+1] <= realMax keeps +1 in
        // range.
        for (int i = 0; i < lenMinusOne; i++) {
            if (arr[i] + 1L < arr[i + 1]) {
                return new Long(arr[i].longValue() + 1L);
            }
        }
        
        // Every value in the range is taken, for example {1,2,3} in [1,3].
        return null;
    }
    
    //one stop method to return the next available long-value that is not used by any existing DB entity
    public <T extends IdEntity> Long findNextAvailableLongValue(
            Class<T> entityClass, String fieldName, Long minValueInclusive, Long maxValueInclusive) {
        
        // Each call rereads the stored values, so the result reflects the database as it was when
        // called.
        Set<Long> allUsedValues = getAllValuesUsedByDbEntities(entityClass, fieldName);
        return getNextAvailableValue(allUsedValues, minValueInclusive, maxValueInclusive);
    }
}
