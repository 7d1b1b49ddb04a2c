/*
 * Supplies the IKEv1 comparator used by the inherited system-defined check, where
 * validateDifference in IkePolicyBaseImportHandler rejects the import whenever the stored and
 * imported policy compare to anything but 0.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.vpn.IkevOnePolicy;

import org.springframework.stereotype.Component;

/**
 * Import handler for IkevOnePolicy kind objects
 *
 */
@Component
public class IkevOnePolicyCfgImportHandler extends IkePolicyBaseImportHandler<IkevOnePolicy> {

    @Override
    protected IkePolicyBaseImportHandler.IkePolicyBaseImportComparator<IkevOnePolicy> getComparator() {
        return new IkevOnePolicyImportComparator();
    }

    /**
     * Comparator for IkevOnePolicy objects
     *
     *
     */
    static class IkevOnePolicyImportComparator extends IkePolicyBaseImportComparator<IkevOnePolicy> {
        private static final long serialVersionUID = 7278870860962994875L;

        @Override
        public int compare(IkevOnePolicy o1, IkevOnePolicy o2) {
            // The base fields (uuid, systemDefined, lifeTime, name and cryptoRestricted) reduce to
            // a single 0 or 1, which is then folded in with the IKEv1-specific results.
            int parentClassFieldsResult = super.compare(o1, o2);
            int priorityResult = compareObjects(o1.getPriority(), o2.getPriority());
            // The type fields are compared with ==, which is also true when both sides are null.
            int authResult = asCompareResult(o1.getAuthenticationType() == o2.getAuthenticationType());
            int encryptionResult = asCompareResult(o1.getEncryptionType() == o2.getEncryptionType());
            int hashResult = asCompareResult(o1.getHashType() == o2.getHashType());
            int groupResult = asCompareResult(o1.getGroupType() == o2.getGroupType());

            // The result is 1 as soon as any one field differs, so this never orders policies;
            // equal fields with only the priority differing still give 1.
            return compareResults(parentClassFieldsResult, priorityResult,
                    authResult, encryptionResult, hashResult, groupResult);
        }
    }
}
