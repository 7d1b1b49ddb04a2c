package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.IntrusionPolicyEOData;
import com.cisco.ngfw.onbox.models.sru.models.AbstractIntrusionPolicy;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class AbstractIntrusionPolicyExporter<T extends AbstractIntrusionPolicy> extends PolicyExporterBase<T> {

    @Override
    protected String getName(AbstractIntrusionPolicy configEntity) {
        return configEntity.getName();
    }

    /**
     * Get the class that will be used to convert the object to a JSON string
     */
    protected Class<?> getEODataClass() {
        //Intrusion Policies convert to IntrusionPolicyEOData objects
        return IntrusionPolicyEOData.class;
    }

    /**
     * Convert the given configEntity to a JSON string so it can be saved to SQLite
     *
     * @param configEntity
     *            to be saved to the database
     */
    @SuppressWarnings("unchecked")
    @Override
    protected String serializeEntityToJson(T configEntity) {
        /*
           The entity is copied into a wrapper so that the layerUuid and pdlUuid fields,
           which are ignored by Jackson on AbstractIntrusionPolicy, are serialized.
         */
        AbstractIntrusionPolicyWrapper wrapper = new AbstractIntrusionPolicyWrapper(configEntity);
        // The cast holds only while getEODataClass returns IntrusionPolicyEOData or a subclass of
        // it; an override returning anything else fails here with a ClassCastException.
        IntrusionPolicyEOData policyData = (IntrusionPolicyEOData) objectMapper.convertValue(wrapper, getEODataClass());
        String jsonStr = null;
        try {
            jsonStr = objectWriter.writeValueAsString(policyData);
        } catch (JsonProcessingException e) {
            // A serialization failure is rethrown unchecked, so the export stops instead of
            // writing a row with null data.
            throw new IllegalStateException(e);
        }
        return jsonStr;
    }

    /**
     * Insert the JSON into the SQLite database
     *
     * @param configEntity
     *            the entity the JSON was generated from
     * @param jsonData
     *            the data to be inserted
     * @param insertPolicyStatement
     *            statement used when this exporter handles a policy
     * @param insertObjectStatement
     *            statement used otherwise
     * @throws SQLException
     */
    @Override
    protected void insertJsonIntoDatabase(T configEntity, String jsonData, PreparedStatement insertPolicyStatement, PreparedStatement insertObjectStatement) throws SQLException {

        // Column 2 (last_changed) is never set here, so the statement's caller must bind it before
        // this runs.
        PreparedStatement statement = isPolicy() ? insertPolicyStatement : insertObjectStatement;

        statement.setString(1, UUIDUtils.toStringForSqliteExport(configEntity.getUuid()));
        statement.setString(3,  getName(configEntity));
        statement.setString(4,  getDescription(configEntity));
        statement.setString(5,  getEoType(configEntity));
        statement.setString(6,  jsonData);
        statement.execute();
    }
    
    /**
     * Only name, description, layerUuid and pdlUuid are copied, so any other field of the entity
     * is left at its default in the wrapper and in the JSON produced from it.
     */
    private static class AbstractIntrusionPolicyWrapper extends AbstractIntrusionPolicy {
        
        /*
            AbstractIntrusionPolicy marks layerUuid and pdlUuid with @JsonIgnore. To include them:
                1.) Override the getLayerUuid and getPdlUuid methods
                2.) put @JsonIgnore(false) on those method overrides
        
            The constructor copies the name, description, layerUuid and pdlUuid from the original entity.
        */
        
        @Override
        @JsonIgnore(false)
        public String getLayerUuid() {
            // Returns the field directly, which holds the value copied in by the constructor.
            return this.layerUuid;
        }
        
        @Override
        @JsonIgnore(false)
        public String getPdlUuid() {
            return this.pdlUuid;
        } 
        
        /**
         * The copy goes through the setters, so whatever those setters do to a value is also
         * applied to the serialized output.
         */
        public AbstractIntrusionPolicyWrapper(AbstractIntrusionPolicy configEntity) {
           this.setName(configEntity.getName());
           this.setDescription(configEntity.getDescription());
           this.setLayerUuid(configEntity.getLayerUuid());
           this.setPdlUuid(configEntity.getPdlUuid());
        }
        
    }

}
