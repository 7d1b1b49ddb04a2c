/*
 * Builds the policy_object_map and policy_object_info tables of a sqlite file from the entries
 * that PolicyObjectMapGenerator returns for a deploy. Entries are gathered page by page, then
 * written inside one transaction that commits only if every step returns normally. Each entry
 * becomes a row pair after filtering, and repeated pairs or UUIDs are written once. Afterwards the
 * first AccessPolicy found is linked to each entry of the static default map that no entry already
 * names.
 */
package com.cisco.ngfw.onbox.deploy.sqlite;

import com.cisco.ngfw.onbox.backend.models.deployment.SnortDeployConsts;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.deploy.sqlite.PolicyObjectMapGenerator.PolicyObjectMapEntry;
import com.cisco.ngfw.onbox.deploy.sqlite.PolicyObjectMapGenerator.PolicyObjectMapInfo;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.ApplicationBase;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.snortdeployutil.GenericSnortTablePopulator;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The map/lookup table populator populates the contents of the "policy_object_map" table (which maps the policy uuid to
 * the object uuids) as well as the "policy_object_info" table which stores the UUID->type mapping.
 */
@Component
public class MapTablePopulator implements SnortDeployConsts, GenericSnortTablePopulator {

	private static Logger logger = LoggerFactory.getLogger(MapTablePopulator.class);

	/** The classes for which we don't create the map entries. */
	private static final Class<?>[] SKIP_OBJECT_CLASSES = new Class<?>[] {
		ApplicationBase.class,
		IdentityRule.class
	};

	/**
	 * Source of the mapping entries, read in pages by a zero-based index until it returns null.
	 */
	@Autowired
	PolicyObjectMapGenerator mapGenerator;

	@Autowired
	SqliteConnectionHandler sqliteConnectionHandler;

	/**
	 * Static and filled once by the block below, so it is shared by every instance; each key is a
	 * UUID and each value the eo_type written for it.
	 */
	static final Map<String, String> defaultReferencedUuidToEoTypeMap =  new HashMap<String, String>();

	static {
	    defaultReferencedUuidToEoTypeMap.put("dc906e6e-69ed-11e4-82ce-87dc73eef419", "DNSPolicy");

	}

	@Override
	public int getOrder() {
		return 10;
	}

	/**
	 * Populates the policy/object map tables of the given sqlite file.
	 */
	@Override
	public void populateTables(String sqliteFile, DeployRuntime deployRuntime) throws SQLException, JsonProcessingException {
		// populate the tables.
		logger.info("populateTables() - Starts");

		// Only the table contents matter here; the returned entries are discarded.
		populatePolicyObjectMapTable(sqliteFile, deployRuntime);

		logger.info("populateTables() - Ends");
	}

	/**
	 * Connect to DB, start txn, populate all mapEntries, commit txn
	 * Return the Collection of policyObjectEntry
	 */
	public Collection<PolicyObjectMapEntry> populatePolicyObjectMapTable(String sqliteFile, DeployRuntime deployRuntime)
		throws SQLException {

		Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);
		boolean success = false;
		Collection<PolicyObjectMapEntry> mapEntries = null;
		try {
			// Turning auto-commit off makes all inserts below one transaction, so a failure leaves
			// neither table half-filled.
			connection.setAutoCommit(false);
			mapEntries = populatePolicyObjectMapTable(connection, deployRuntime);
			// Set only after the call returns, so any exception, checked or not, reaches the
			// rollback branch.
			success = true;
		} finally {
			try {
				if (success) {
					connection.commit();
				} else {
					connection.rollback();
				}
			} finally {
				// Sits in an inner finally so the connection is closed even when commit or
				// rollback throws.
				connection.close();
			}
		}
		return mapEntries;
	}

	/**
	 * Collect all the mapping entries, create the map tables (if they do not already exist) and insert the
	 * entries into them.
	 */
	protected Collection<PolicyObjectMapEntry> populatePolicyObjectMapTable(Connection connection, DeployRuntime deployRuntime)
		throws SQLException {
		// Page index passed to the generator: 0, 1, 2 and so on until it returns null. The read of
		// all after the loop needs page 0 to be non-null.
		int i = 0;
		PolicyObjectMapInfo all = null;
		while(true) {
			PolicyObjectMapInfo mapInfo = mapGenerator.findAllMappingEntries(deployRuntime, i);
			if (mapInfo == null) {
				break;
			}
			if (null == all) {
				all = mapInfo;
			}
			else {
				// Later pages only add entries, growing the first page's collection in place; root
				// policy entities come from the first page alone.
				all.getMapEntries().addAll(mapInfo.getMapEntries());
			}
			i++;
		}
		Collection<PolicyObjectMapEntry> mapEntries = all.getMapEntries();
		AccessPolicy accessPolicy = null;
		// Only the first AccessPolicy among the roots is kept; with none, accessPolicy stays null
		// and the default links are skipped.
		Collection<ConfigEntity> policyEntities = all.getRootPolicyEntities();
		for (ConfigEntity policyEntity: policyEntities) {
			if (policyEntity instanceof AccessPolicy) {
				accessPolicy = (AccessPolicy)policyEntity;
				break;
			}
		}
		// Tables must exist before the inserts; IF NOT EXISTS lets this run on a file that already
		// has them.
		createMapTables(connection);
		insertMapEntries(connection, mapEntries, accessPolicy);
		return mapEntries;
	}

	/**
	 * Create the map tables if they do not already exist
	 */
	public static void createMapTables(Connection connection) throws SQLException {
		// table to store policy/object mapping
		String sql = "CREATE TABLE IF NOT EXISTS policy_object_map (policy_uuid BINARY, object_uuid BINARY, PRIMARY KEY (policy_uuid, object_uuid))";
		// Closed in finally so a failed CREATE does not leak the statement.
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sql);
			statement.execute();
		} finally {
			if (statement != null) {
				statement.close();
			}
		}

		// table to store uuid/class type mapping
		sql = "CREATE TABLE IF NOT EXISTS policy_object_info (uuid BINARY PRIMARY KEY, java_type TEXT, eo_type TEXT, data TEXT)";
		statement = null;
		try {
			statement = connection.prepareStatement(sql);
			statement.execute();
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	/**
	 * The caller owns the returned statement and must close it.
	 */
	public static PreparedStatement createInsertPolicyObjectMapStatement(Connection connection)
		throws SQLException {
		return connection.prepareStatement("INSERT INTO policy_object_map (policy_uuid, object_uuid) VALUES (?, ?)");
	}

	public static PreparedStatement createInsertPolicyObjectInfoStatement(Connection connection)
		throws SQLException {
		return connection.prepareStatement("INSERT INTO policy_object_info (uuid, java_type, eo_type, data) VALUES (?, ?, ?, ?)");
	}

	/**
	 * Insert each of the object map entries as a row in the map table.
	 */
	private void insertMapEntries(final Connection connection,
								  Collection<PolicyObjectMapEntry> mapEntries, AccessPolicy accessPolicy) throws SQLException {
		// Holds the object UUID of every kept row, whatever its policy; only it decides which
		// defaults are skipped.
		Set<String> objectUuidsOnAccessPolicy = new HashSet<String>();
		PreparedStatement statement = null;
		PreparedStatement typeStatement = null;
		// One info row per UUID, whether it first appears as a policy or an object, since uuid is
		// that table's primary key.
		Set<String> infoUuidsAdded = new HashSet<String>();
		// Keys mirror the composite primary key of policy_object_map, so a repeated pair is not
		// inserted twice.
		Set<String> policyObjectEntriesAdded = new HashSet<String>();
		try {
			statement = createInsertPolicyObjectMapStatement(connection);
			typeStatement = createInsertPolicyObjectInfoStatement(connection);
			for (PolicyObjectMapEntry mapEntry : mapEntries) {
				PolicyObjectMapRow row = toRowData(mapEntry);
				if (row == null) {
					continue;
				}
				objectUuidsOnAccessPolicy.add(row.objectUuid);

				// Built from the raw strings, e.g. policy "a" and object "b" give "a|b".
				String policyObjectEntryToAdd = row.policyUuid + "|"+ row.objectUuid;
				// insert to the policy_object_map table.
				String policyUuidStr = UUIDUtils.toStringForSqliteExport(row.policyUuid);
				String objUuidStr = UUIDUtils.toStringForSqliteExport(row.objectUuid);
				if (!policyObjectEntriesAdded.contains(policyObjectEntryToAdd)) {
					policyObjectEntriesAdded.add(policyObjectEntryToAdd);
					statement.setString(1, policyUuidStr);
					statement.setString(2, objUuidStr);
					statement.execute();
				}

				// insert to the policy_object_info table.
				if (!infoUuidsAdded.contains(row.policyUuid)) {
					infoUuidsAdded.add(row.policyUuid);
					typeStatement.setString(1, policyUuidStr);
					// The policy row gets the simple class name, the entry's eo_type and empty
					// data.
					typeStatement.setString(2, mapEntry.getPolicyEntityClass().getSimpleName());
					typeStatement.setString(3, mapEntry.getPolicyEntityEoType());
					typeStatement.setString(4, "");
					typeStatement.execute();
				}

				if (!infoUuidsAdded.contains(row.objectUuid)) {
					infoUuidsAdded.add(row.objectUuid);
					// populate different data when the object is a Country
					String data = "";
					// True when the object class is Country or a supertype of it. A code of 42
					// gives {"code":42}, and a null code gives {"code":null}.
					if(mapEntry.getObjectEntityClass().isAssignableFrom(Country.class)){
						data = String.format("{\"code\":%s}", mapEntry.getCountryOrContinentCode() + "");
					}
					typeStatement.setString(1, objUuidStr);
					typeStatement.setString(2, mapEntry.getObjectEntityClass().getSimpleName());
					typeStatement.setString(3, mapEntry.getObjectEntityEoType());
					typeStatement.setString(4, data);
					typeStatement.execute();
				}

			}
			// map the access policy to each default referenced object that no entry references yet
			if (accessPolicy!=null) {
			    // Each default key not already among the object UUIDs gets a map row and an info
			    // row linked to the access policy.
			    Set<String> defaultUuids = defaultReferencedUuidToEoTypeMap.keySet();
			    for (String defaultUuid : defaultUuids) {
			        if (objectUuidsOnAccessPolicy.contains(defaultUuid)) {
			            continue;
			        }
			        PolicyObjectMapRow row = new PolicyObjectMapRow(accessPolicy.getUuid(), defaultUuid);
			        String objUuidStr = UUIDUtils.toStringForSqliteExport(row.objectUuid);
                    // Every hyphen is stripped from the exported form, and this stripped value is
                    // used in both tables.
                    objUuidStr = objUuidStr.replaceAll("-", "");
                    statement.setString(1, UUIDUtils.toStringForSqliteExport(row.policyUuid));
                    statement.setString(2, objUuidStr);
                    statement.execute();

                    // insert to the policy_object_info table.

                    typeStatement.setString(1, objUuidStr);
                    // No Java class is known for a default entry, so java_type is stored as NULL.
                    typeStatement.setString(2, null);
                    typeStatement.setString(3, defaultReferencedUuidToEoTypeMap.get(defaultUuid));
                    typeStatement.setString(4, "");
                    typeStatement.execute();
			    }

			}
		} catch (SQLException e) {
			logger.error("Got SQLException", e);
			// Rethrown after logging so the caller's transaction rolls back.
			throw e;
		} finally {
			// Nested finally so typeStatement is still closed if closing statement throws.
			try {
				if (statement != null) {
					statement.close();
				}
			} finally {
				if (typeStatement != null) {
					typeStatement.close();
				}
			}
		}
	}

	/**
	 * Checks whether the given class is among the filtered list of objects whose mapping entries should not be created.
	 */
	private boolean shouldSkipClass(Class<?> clz) {
		// isAssignableFrom also matches subclasses, so any subtype of ApplicationBase or
		// IdentityRule is skipped too.
		for (Class<?> skipClz : SKIP_OBJECT_CLASSES) {
			if (skipClz.isAssignableFrom(clz)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for skipped classes; otherwise pairs the policy UUID with the object UUID, or
	 * with a UUID generated from the continent code for continents.
	 */
	private PolicyObjectMapRow toRowData(PolicyObjectMapEntry mapEntry) {
		Class<?> objClass = mapEntry.getObjectEntityClass();
		if (shouldSkipClass(objClass)) {
			return null;
		}

		// True when the object class is Continent or a supertype of it, so the entity UUID is
		// replaced by one derived from the code.
		if (mapEntry.getObjectEntityClass().isAssignableFrom(Continent.class)) {
			// Use the continent id to generate a continent type uuid.
			String continentUuid = UUIDUtils.generateContinentUuid(mapEntry.getCountryOrContinentCode());
			return new PolicyObjectMapRow(mapEntry.getPolicyEntityUuid(), continentUuid);
		} else {
			PolicyObjectMapRow row = new PolicyObjectMapRow(mapEntry.getPolicyEntityUuid(), mapEntry.getObjectEntityUuid());
			return row;
		}
	}

	/**
	 * Policy-object map table row.
	 *
	 */
	private static class PolicyObjectMapRow {
		/**
		 * Raw UUID strings; they are turned into the sqlite export form only when bound to a
		 * statement.
		 */
		private String policyUuid = null;
		private String objectUuid = null;

		private PolicyObjectMapRow(String policyUuid, String objectUuid) {
			this.policyUuid = policyUuid;
			this.objectUuid = objectUuid;
		}
	}
}
