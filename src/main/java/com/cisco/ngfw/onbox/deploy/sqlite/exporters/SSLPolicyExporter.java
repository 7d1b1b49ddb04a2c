/*
 * Carries SSLPolicyWrapper, which bundles an SSL policy with the objects it depends on so they can
 * be exported together as one object.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SSLPolicyExporter {

    // Wrapper to export all the SSL policy and its dependencies as a single object.
    public static class SSLPolicyWrapper {
        /**
         * Set only through the constructor, like objectInfo; the rule and certificate fields also
         * have setters so they can be filled in after construction.
         */
        private SSLPolicy sslPolicy;
        // Supporting objects of ssl policy. Object used and the eointerface name
        private List<PolicyExporterBase.ObjectInfo> objectInfo;
        private Iterable<IdentityRule> identityRules;

        private InternalCACertificate defaultInternalCACertificate;
        private Iterable<SSLRule> sslRules;

        /**
         * Leaves every field null; the setters can later fill only the identity rules, the default
         * CA certificate and the SSL rules.
         */
        public SSLPolicyWrapper() {}

        /**
         * Takes all five parts at once and keeps the list and iterables by reference, so whoever
         * reads the wrapper later iterates the same sources that were passed in.
         */
        public SSLPolicyWrapper(SSLPolicy sslPolicy, List<PolicyExporterBase.ObjectInfo> objectInfo,
                                Iterable<IdentityRule> identityRules,
                                InternalCACertificate defaultInternalCACertificate, Iterable<SSLRule> sslRules) {
            this.sslPolicy = sslPolicy;
            this.objectInfo = objectInfo;
            this.identityRules = identityRules;
            this.defaultInternalCACertificate = defaultInternalCACertificate;
            this.sslRules = sslRules;
        }

        public SSLPolicy getSslPolicy() {
            return sslPolicy;
        }

        public List<PolicyExporterBase.ObjectInfo> getObjectInfo() {
            return objectInfo;
        }

        public Iterable<IdentityRule> getIdentityRules() {
            return identityRules;
        }

        public void setIdentityRules(Iterable<IdentityRule> identityRules) {
            this.identityRules = identityRules;
        }

        public InternalCACertificate getDefaultInternalCACertificate() {
            return defaultInternalCACertificate;
        }

        public void setDefaultInternalCACertificate(InternalCACertificate defaultInternalCACertificate) {
            this.defaultInternalCACertificate = defaultInternalCACertificate;
        }

        public Iterable<SSLRule> getSslRules() {
            return sslRules;
        }

        public void setSslRules(Iterable<SSLRule> sslRules) {
            this.sslRules = sslRules;
        }
    }

}
