/*
 * Exports a Snort 3 network analysis policy under the fixed EO type Snort3NetworkAnalysisPolicy.
 * The JSON is a wrapper holding the policy's name and a basePolicy slug looked up by uuid in
 * IntrusionPolicyRepositorySnort3. exportPolicyRevision separately writes the policy's uuid and a
 * revision string into the revisions table.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.NetworkAnalysisPolicySnort3EOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.models.sru.models.NetworkAnalysisPolicy;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class NetworkAnalysisPolicySnortExporter extends BasePolicyObjectSnortExporter<NetworkAnalysisPolicy> {

    /**
     * getEoType returns this for every entity, whatever its content.
     */
    private static final String NAP_POLICY_TYPE = "Snort3NetworkAnalysisPolicy";
    /**
     * resolveTableName fills %s using the name revisions. With INSERT OR REPLACE, SQLite replaces
     * a row that clashes on a unique key instead of failing, so a repeated export can overwrite an
     * earlier revision.
     */
    private static final String INSERT_INTO_REVISIONS_TABLE_STATEMENT = 
            "INSERT OR REPLACE INTO %s (uuid, revision) VALUES (?,?)";

    private IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;

    @Autowired
    public NetworkAnalysisPolicySnortExporter(IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3) {
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
    }

    @Override
    protected String getEoType(NetworkAnalysisPolicy configEntity) {
        return NAP_POLICY_TYPE;
    }

    @Override
    protected Class<?> getEODataClass() {
        return NetworkAnalysisPolicySnort3EOData.class;
    }
    
    @Override
    protected String serializeEntityToJson(NetworkAnalysisPolicy networkAnalysisPolicy, DeltaGenContext context) {
        // The slug name looked up by NAP uuid is exported as basePolicy; a user's NAP, which the
        // rule package does not hold, rests on the balanced one, as the access policy's NAP does.
        String slugName = intrusionPolicyRepositorySnort3.getNAPSlugNameFromNAPUuid(networkAnalysisPolicy.getUuid());
        // Only when the lookup by the policy's own uuid returns null is the fixed uuid's slug
        // used.
        if (slugName == null) {
            slugName = intrusionPolicyRepositorySnort3.getNAPSlugNameFromNAPUuid("db7dc865-16b5-5eab-8b5a-c85f3a61690b");
        }
        NetworkAnalysisPolicyWrapper wrapper = new NetworkAnalysisPolicyWrapper(networkAnalysisPolicy,slugName);
        return super.serializeObjectToJson(wrapper);
    }

    /**
     * Extends NetworkAnalysisPolicy so it serializes as one, but the constructor copies only the
     * name. Every other inherited property keeps the value of a newly constructed instance.
     */
    private static class NetworkAnalysisPolicyWrapper extends NetworkAnalysisPolicy {

        @JsonProperty("basePolicy")
        private String basePolicy;

        public NetworkAnalysisPolicyWrapper(NetworkAnalysisPolicy networkAnalysisPolicy, String basePolicy) {
            this.setBasePolicy(basePolicy);
            this.setName(networkAnalysisPolicy.getName());
        }

        public String getBasePolicy() {
            return basePolicy;
        }
        
        public void setBasePolicy(String basePolicy){
           this.basePolicy = basePolicy;
        }
    }

    /**
     * The uuid is stored in the UUIDUtils.toStringForSqliteExport form, with the value of
     * generateRevisionString. A DataAccessException from the update reaches the caller.
     */
    public void exportPolicyRevision(NetworkAnalysisPolicy policy, BaseDbOperations dbOperations) throws DataAccessException {
        JdbcTemplate jdbcTemplate = dbOperations.getTemplate();
        jdbcTemplate.update(resolveTableName(INSERT_INTO_REVISIONS_TABLE_STATEMENT,"revisions"),
                UUIDUtils.toStringForSqliteExport(policy.getUuid()), generateRevisionString());
    }

}
