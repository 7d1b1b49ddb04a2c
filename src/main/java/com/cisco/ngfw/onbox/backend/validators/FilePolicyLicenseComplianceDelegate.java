/*
 * Reports, for a feature whose license is being checked, whether file-policy configuration still
 * depends on it, by querying the file policy repository and adding one message when such
 * configuration exists. THREAT is matched against file policies and MALWARE against file rules.
 * Any other feature type adds nothing.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.FilePolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.license.LicenseComplianceDelegate;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.filepolicy.FileRule;
import com.cisco.ngfw.onbox.models.smartlicensing.FeatureType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilePolicyLicenseComplianceDelegate implements LicenseComplianceDelegate {
    private FilePolicyRepository filePolicyRepository;
    /**
     * Built once and reused for every repository query this delegate makes.
     */
    private final RepositoryParam repositoryParam = new RepositoryParam().userName("");

    @Autowired
    public FilePolicyLicenseComplianceDelegate(FilePolicyRepository filePolicyRepository) {
        this.filePolicyRepository = filePolicyRepository;
    }

    public void validateLicenses(FeatureType featureType, List<MessageData> messageDataList) {
        if (featureType.equals(FeatureType.THREAT)) {
            List<FilePolicy> filePolicies = filePolicyRepository.getFilePoliciesForThreatLicense(repositoryParam);
            // A null or empty result adds nothing. Any non-empty result adds exactly one message,
            // however many policies it contains.
            if (filePolicies != null && !filePolicies.isEmpty()) {
                MessageData messageData = new MessageData("VAL.invalidThreatLicense", new String[]{});
                messageDataList.add(messageData);
            }
        } else if (featureType.equals(FeatureType.MALWARE)) {
            List<FileRule> fileRules = filePolicyRepository.getFileRulesForMalwareLicense(repositoryParam);
            // The THREAT branch's rule, applied here to file rules.
            if (fileRules != null && !fileRules.isEmpty()) {
                MessageData messageData = new MessageData("VAL.invalidMalwareLicense", new String[]{});
                messageDataList.add(messageData);
            }
        }
    }
}
