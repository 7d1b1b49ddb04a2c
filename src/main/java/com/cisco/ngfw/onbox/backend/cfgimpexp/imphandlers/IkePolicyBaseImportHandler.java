package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.models.vpn.IkePolicyBase;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Base handler class for import Ike policies
 *
 *
 * @param <T>
 *            - model class that extends IkePolicyBase
 */
public abstract class IkePolicyBaseImportHandler<T extends IkePolicyBase> extends ExceptedSystemDefinedObjectImportHandler<T> {

    protected abstract IkePolicyBaseImportComparator<T> getComparator();

    @Override
    protected boolean isSystemDefined(T configEntity) {
        return configEntity.getSystemDefined();
    }

    @Override
    protected void validateDifference(T entityToSanitize, T dbEntity) throws ConfigImportFailedException {
        // The database entity is the first argument and the imported one the second. The
        // comparator only reports equal (0) or different (1), so the order does not change the
        // outcome.
        int result = getComparator().compare(dbEntity, entityToSanitize);

        // Any difference in a compared field of a system defined policy fails the whole import;
        // fields the comparator does not read may differ freely.
        if (result != 0) {
            throw new ConfigImportFailedException("Cannot modify system defined data for IKE policy: "
                    + entityToSanitize.getName());
        }
    }

    /**
     * A comparator class for IkePolicyBase kind objects
     *
     *
     * @param <V>
     */
    static class IkePolicyBaseImportComparator<V extends IkePolicyBase> implements Comparator<V>, Serializable {
        private static final long serialVersionUID = 8143513852183760179L;

        /**
         * Returns 0 only when uuid, systemDefined, lifeTime, name and cryptoRestricted all match
         * by Objects.equals. Two nulls count as equal. This is an equality test, not an ordering,
         * so it cannot be used for sorting.
         */
        @Override
        public int compare(V o1, V o2) {
            int uuidResult = compareObjects(o1.getUuid(), o2.getUuid());
            int systemDefinedResult = compareObjects(o1.getSystemDefined(), o2.getSystemDefined());
            int lifeTimeResult = compareObjects(o1.getLifeTime(), o2.getLifeTime());
            int nameResult = compareObjects(o1.getName(), o2.getName());
            int cryptoRestrictedResult = compareObjects(o1.getCryptoRestricted(), o2.getCryptoRestricted());

            // All field results are computed before being combined, so there is no short circuit;
            // every getter is always called.
            return compareResults(uuidResult, systemDefinedResult, lifeTimeResult, nameResult, cryptoRestrictedResult);
        }

        /**
         * Returns 0 if objects equal or 1 if objects not equal
         *
         * @param value1
         *            - A comparable value
         * @param value2
         *            - Another comparable value
         *
         * @return comparison result as 0 or 1
         */
        protected int compareObjects(Object value1, Object value2) {
            return asCompareResult(Objects.equals(value1, value2));
        }

        /**
         *
         * Returns 0 if boolean true, 1 if boolean false
         *
         * @param value
         *            - a boolean value
         * @return 0 if true and 1 if false
         */
        protected int asCompareResult(boolean value) {
            return value ? 0 : 1;
        }

        /**
         *
         * Returns 0 if all results equal or 1 if any result not zero
         *
         * @param comparisonResult
         *            - value to start with
         * @param otherResults
         *            - more values to compare
         * @return 0 if all values equals zero or 1 if any value not zero
         */
        protected int compareResults(Integer comparisonResult, Integer... otherResults) {
            // Example: compareResults(0, 0, 1, 0) gives 1, and compareResults(0) with no further
            // values gives 0.
            List<Integer> resultList = Lists.asList(comparisonResult, otherResults);

            // Auto-unboxing happens here, so a null element would throw a NullPointerException.
            // The callers only pass int results.
            boolean areFieldsEqual = resultList.stream().allMatch(integer -> integer == 0);

            return asCompareResult(areFieldsEqual);
        }
    }
}
