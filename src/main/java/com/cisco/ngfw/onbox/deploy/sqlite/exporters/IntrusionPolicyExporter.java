/*
 * Writes intrusion policies into the sqlite export, one row per entity. Each policy is copied into
 * a wrapper subclass that exposes the layer, pdl and uptodate values to Jackson, the wrapper is
 * converted to IntrusionPolicyEOData, and that is written out as a JSON string. The JSON and eight
 * other values are then bound to either the policy insert or the object insert statement, chosen
 * by isPolicy(), and executed.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.IntrusionPolicyEOData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

/**
 * Exports the Intrusion Policy to sqlite
 * 
 *
 */
@Component("IntrusionPolicyExporter")
public class IntrusionPolicyExporter<T extends IntrusionPolicy> extends PolicyExporterBase<T> {

	@Override
	protected String getName(IntrusionPolicy configEntity) {
		return configEntity.getName();
	}

	protected Class<?> getEODataClass() { return IntrusionPolicyEOData.class; }

	/**
	 * Converting the wrapper rather than the entity is what lets the layer and pdl uuids land in
	 * the same flat JSON object as the other fields.
	 */
	@Override
	protected String serializeEntityToJson(T configEntity) {
	    // we need to do a two-step conversion to flatten the layer and pdl uuid references into one JSON object
	    IntrusionPolicyWrapper wrapper = new IntrusionPolicyWrapper(configEntity);
	    IntrusionPolicyEOData policyData = (IntrusionPolicyEOData) objectMapper.convertValue(wrapper, getEODataClass());
		String jsonStr = null;
		try {
			jsonStr = objectWriter.writeValueAsString(policyData);
		} catch (JsonProcessingException e) {
			// A serialization failure is rethrown unchecked, so the export stops instead of
			// storing a null JSON column.
			throw new IllegalStateException(e);
		}

		return jsonStr;
    }

    @Override
	protected void insertJsonIntoDatabase(T configEntity, String jsonData,
			PreparedStatement insertPolicyStatement,
			PreparedStatement insertObjectStatement) throws SQLException {

		// Both statements receive the same nine parameters in the same order, so they must accept
		// this column layout.
		PreparedStatement statement =
			isPolicy() ? insertPolicyStatement : insertObjectStatement;

		statement.setString( 1, UUIDUtils.toStringForSqliteExport(configEntity.getUuid()));
		statement.setLong( 2, configEntity.getLastChanged());
		statement.setString( 3, getName(configEntity));
		statement.setString( 4, getDescription(configEntity));
		statement.setString( 5, getEoType(configEntity));
		statement.setString( 6, jsonData);
		statement.setString( 7, getModified(configEntity));
		statement.setString( 8, getMd5Sum(configEntity));
		// Column nine is the same constant string for every intrusion policy row.
		statement.setString( 9, "63e0799a-9aeb-11d9-90c8-000d56c722b0");

		// Each entity is executed at once; nothing is batched.
		statement.execute();
	}

	/**
	 * Only name, description, layerUuid, pdlUuid and uptodate are copied; the uuid and change time
	 * reach the row as separate columns instead.
	 */
	private static class IntrusionPolicyWrapper extends IntrusionPolicy {

	    /**
	     * JsonIgnore(false) on the override makes Jackson include the value even if the inherited
	     * getter is marked as ignored; the next two overrides do the same.
	     */
	    @Override
	    @JsonIgnore(false)
	    public String getLayerUuid() {
	        return layerUuid;
	    }

	    @Override
	    @JsonIgnore(false)
	    public String getPdlUuid() {
	        return pdlUuid;
	    }

	    @Override
	    @JsonIgnore(false)
	    public String getUptodate() {
	        return uptodate;
	    }

	    public IntrusionPolicyWrapper(IntrusionPolicy configEntity) {
	        setName(configEntity.getName());
	        setDescription(configEntity.getDescription());
	        setLayerUuid(configEntity.getLayerUuid());
	        setPdlUuid(configEntity.getPdlUuid());
	        setUptodate(configEntity.getUptodate());
	    }
	}

}
