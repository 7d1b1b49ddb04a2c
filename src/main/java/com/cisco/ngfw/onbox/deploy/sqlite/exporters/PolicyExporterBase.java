/*
 * Exports policies into the policy table and keeps supporting rows in the policy map tables.
 * Before each export it loads the policy's mapped objects, found by joining policy_object_map with
 * policy_object_info, into a thread-local list. That list stays available while the base export
 * runs and is removed afterwards. It also writes the map and info rows linking a policy to a rule,
 * and stamps a newly generated revision for a policy.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.deploy.sqlite.MapTablePopulator;
import com.cisco.ngfw.onbox.models.FTDRuleBase;
import com.cisco.ngfw.onbox.models.PolicyBase;
import com.cisco.ngfw.utils.UUIDUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

public abstract class PolicyExporterBase<T extends PolicyBase> extends ObjectExporterBase<T> {

    /**
     * Per-thread storage, so exports running on different threads each see their own list; it is
     * filled by queryObjectMapTables and cleared by doExportObject.
     */
    protected ThreadLocal<List<ObjectInfo>> objectInfoHolder = new ThreadLocal<>();

    /**
     * This class represents the information that exists on a single row in
     * the policy_object_info table
     */
    public static class ObjectInfo {

        private String uuid = null;
        private String javaType = null;
        private String eoType = null;
        private String data = null;

        public ObjectInfo() {
            super();
        }

        public ObjectInfo(String uuid, String javaType, String eoType, String data) {
            super();
            this.uuid = uuid;
            this.javaType = javaType;
            this.eoType = eoType;
            this.data = data;
        }

        public String getUuid() {
            return uuid;
        }

        public String getJavaType() {
            return javaType;
        }

        public String getEoType() {
            return eoType;
        }

        public String getData() {
            return data;
        }
    }

    @Override
    protected void doExportObject(T configEntity, Connection connection,
                                  PreparedStatement insertObjectStatement,
                                  PreparedStatement insertPolicyStatement,
                                  PreparedStatement insertRawDataStatement,
                                  DeployRuntime deployRuntime) throws SQLException {

        // Order matters: the list must be loaded before the base export runs, so that methods it
        // calls can read objectInfoHolder.
        queryObjectMapTables(configEntity, connection);
        super.doExportObject(configEntity, connection, insertObjectStatement, insertPolicyStatement,
                insertRawDataStatement, deployRuntime);
        // Clearing the list stops a later export on the same thread from seeing this policy's
        // objects.
        objectInfoHolder.remove();
    }

    @Override
    protected boolean isPolicy() {
        return true;
    }

    protected void queryObjectMapTables(T policy, Connection connection) throws SQLException {

        // The query compares against the lowercase, hyphen-free form; for example "AB-12" becomes
        // "ab12".
        String policyUuidStr = policy.getUuid().toLowerCase();
        policyUuidStr = policyUuidStr.replaceAll("-", "");
        List<ObjectInfo> objectInfos = new ArrayList<>();
        objectInfoHolder.set(objectInfos);

        // The left join means a map row with no matching info row still produces an ObjectInfo,
        // with null java type, eo type and data.
        String sql = "select m.object_uuid as object_uuid, i.java_type as java_type, " +
                "i.eo_type as eo_type, i.data as data from policy_object_map m " +
                "left join policy_object_info i on m.object_uuid = i.uuid where m.policy_uuid = ?";

        PreparedStatement statement = null;

        try {
            statement = connection.prepareStatement(sql);
            statement.setString(1, policyUuidStr);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                // The stored uuid string is converted back to its usual form before it is kept.
                String uuidStr = UUIDUtils.fromSqliteUuidString(rs.getString("object_uuid"));
                String eoType = rs.getString("eo_type");
                String javaType = rs.getString("java_type");
                String data = rs.getString("data");
                ObjectInfo info = new ObjectInfo(uuidStr, javaType, eoType, data);
                objectInfos.add(info);
            }

            rs.close();
        } finally {
            if (statement != null)
                statement.close();
        }
    }

    /**
     * Writes two rows: a map row from the policy to the rule, and an info row for the rule holding
     * its class simple name, its eo type and empty data. The nested finally blocks close the
     * second statement even if closing the first one throws.
     */
    protected void populatePolicyObjectMapTables(T policy, FTDRuleBase rule, Connection connection) throws SQLException {
        PreparedStatement insertMap = null;
        PreparedStatement insertInfo = null;

        try {
            insertMap = MapTablePopulator.createInsertPolicyObjectMapStatement(connection);
            String ruleUuid = UUIDUtils.toStringForSqliteExport(rule.getUuid());
            insertMap.setString(1, UUIDUtils.toStringForSqliteExport(policy.getUuid()));
            insertMap.setString(2, ruleUuid);
            insertMap.execute();

            insertInfo = MapTablePopulator.createInsertPolicyObjectInfoStatement(connection);
            insertInfo.setString(1, ruleUuid);
            insertInfo.setString(2, rule.getClass().getSimpleName());
            insertInfo.setString(3, rule.getEoType());
            insertInfo.setString(4, "");
            insertInfo.execute();
        } finally {
            try {
                if (insertMap != null)
                    insertMap.close();
            } finally {
                if (insertInfo != null)
                    insertInfo.close();
            }
        }
    }

    /**
     * Every call writes a newly generated uuid as the revision, so each export gives the policy a
     * new revision value. INSERT OR REPLACE replaces any row that conflicts on a unique constraint
     * instead of failing.
     */
    public void exportPolicyRevision(@NotNull Connection connection, @NotNull T policy) throws SQLException {
        PreparedStatement statement = null;

        try {
            statement = connection.prepareStatement("INSERT OR REPLACE INTO revisions(uuid, revision) values (?,?)");
            statement.setString(1, UUIDUtils.toStringForSqliteExport(policy.getUuid()));
            statement.setString(2, UUIDUtils.toStringForSqliteExport(UUIDUtils.generateUuid()));
            statement.execute();
        } finally {
            if (statement != null)
                statement.close();
        }
    }
}
