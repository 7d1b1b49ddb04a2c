package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.vpn.IkevTwoPolicy;

import java.util.Arrays;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Component;

/**
 * Import handler for IkevTwoPolicy kind objects
 *
 */
@Component
public class IkevTwoPolicyCfgImportHandler extends IkePolicyBaseImportHandler<IkevTwoPolicy> {

    @Override
    protected IkePolicyBaseImportHandler.IkePolicyBaseImportComparator<IkevTwoPolicy> getComparator() {
        return new IkevTwoPolicyImportComparator();
    }

    /**
     * Comparator for IkevTwoPolicy objects
     *
     *
     */
    static class IkevTwoPolicyImportComparator extends IkePolicyBaseImportComparator<IkevTwoPolicy> {
        private static final long serialVersionUID = 1352141712598373119L;

        @Override
        public int compare(IkevTwoPolicy o1, IkevTwoPolicy o2) {
            // The type arrays are compared as multisets, so order is ignored but the number of
            // copies counts. For example, [A, B] equals [B, A], but [A, A, B] does not equal [A,
            // B].
            int parentClassFieldsResult = super.compare(o1, o2);
            int priorityResult = compareObjects(o1.getPriority(), o2.getPriority());
            int encryptionResult = compareArrays(o1.getEncryptionTypes(), o2.getEncryptionTypes());
            int groupResult = compareArrays(o1.getGroupTypes(), o2.getGroupTypes());
            int integrityResult = compareArrays(o1.getIntegrityTypes(), o2.getIntegrityTypes());
            int prfResult = compareArrays(o1.getPrfTypes(), o2.getPrfTypes());

            return compareResults(parentClassFieldsResult, priorityResult,
                    encryptionResult, groupResult, integrityResult, prfResult);
        }

        /**
         * Returns 0 if arrays are equal or 1 if not equal
         *
         * @param array1
         *            - an array to compare
         * @param array2
         *            - another array to compare
         * @return 0 if arrays are equal or 1 if not equal
         */
        private <T> int compareArrays(T[] array1, T[] array2) {
            // nullToEmpty turns a null array into an empty one, so a null array and an empty array
            // compare as equal. The arrays themselves are not modified.
            return asCompareResult(CollectionUtils.isEqualCollection(Arrays.asList(ArrayUtils.nullToEmpty(array1)),
                    Arrays.asList(ArrayUtils.nullToEmpty(array2))));
        }
    }
}
