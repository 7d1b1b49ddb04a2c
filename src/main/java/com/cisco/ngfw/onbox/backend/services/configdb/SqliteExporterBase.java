/*
 * Shared code for exporters that write IdEntity objects into a SqliteExportDbWriter. For each
 * entity, insertOneIdEntityImpl turns it into JSON with the mapper from getExportObjectMapper. It
 * records the entity's one-to-one or one-to-many references in an EntityInstanceRefMaps, looks up
 * its type index in the map from getModelTypeIndexMap, and buffers one snapshot row. After every
 * entity has been inserted, exportInstanceOrderRows sorts the collected references into dependency
 * order and writes one instance_order row per UUID. Subclasses adjust the result count, parameter
 * map, mapper and reference lookups through protected hooks; progress text goes to an optional
 * ExportProgressHandler.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.exporter.ExportSimpleModule;
import com.cisco.ngfw.onbox.configdb.ConfigDbModelsProcessor;
import com.cisco.ngfw.onbox.configdb.ModelGraphRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ModelClassDependency;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.NodeDependencySorter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class SqliteExporterBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteExporterBase.class);
    
    /**
     * Supplies the sorted model class names that the type indexes come from.
     */
    @Autowired
    ModelGraphRepository modelGraphRepository;   
    
    @Autowired
    protected ConfigDbModelsProcessor configDbModelsProcessor;

    /**
     * Default batch sizes for subclasses; no code in this class reads them.
     */
    protected int numEntitiesBatchRead = 200;
    protected int numEntitiesBatchWrite = 200;
    protected int numOrderEntriesBatchWrite = 1000;

    /**
     * Null until initExportContext is called; each call replaces it with a new context.
     */
    protected IdEntityExportContext exportContext = null;

    protected ExportProgressHandler progressHandler = null; // receives export progress messages

    protected void initExportContext()
    {
        this.exportContext = new IdEntityExportContext();
    }

    public void setProgressHandler(ExportProgressHandler progressHandler)
    {
        this.progressHandler = progressHandler;
    }

    /**
     * Maps each class name to its 0-based position in the sorted list, so [A, B, C] gives A=0,
     * B=1, C=2; if a name repeats, its last position wins. Throws IllegalStateException when the
     * repository has no ModelClassDependency.
     */
    protected Map<String, Integer> getModelTypeIndexMap()
    {
        ModelClassDependency modelClassDependency = modelGraphRepository.getModelClassDependency();
        if (modelClassDependency == null)
        {
            LOGGER.error("Database is corrupted - ModelClassDependency is not found in Db!");
            throw new IllegalStateException("Invalid database - some key object is not found!");            
        }
                
        Map<String, Integer> typeIndexMap = new HashMap<String, Integer>(modelClassDependency.getSortedModelClassNames().size());
        
        int i = -1;
        for (String className : modelClassDependency.getSortedModelClassNames())
        {
            ++i;
            typeIndexMap.put(className, new Integer(i));
        }
        
        return typeIndexMap;               
    }

    protected void exportInstanceOrderRows(EntityInstanceRefMaps instanceRefMaps, SqliteExportDbWriter sqliteWriter)
            throws SQLException
    {
        List<String> allSortedUuids = new ArrayList<String>();
        
        // One-to-one UUIDs come first and one-to-many UUIDs follow, and idx keeps counting across
        // both lists. With 3 one-to-one UUIDs, those get 0 to 2 and the first one-to-many UUID
        // gets 3.
        allSortedUuids.addAll(NodeDependencySorter.sortOneToOneDependency(instanceRefMaps.oneToOneReferenceMap));
        allSortedUuids.addAll(NodeDependencySorter.sortDependency(instanceRefMaps.oneToManyReferenceMap));
        
        // insert into table
        int idx = -1;
        for (String uuid : allSortedUuids)
        {
            ++idx;         
            sqliteWriter.insertInstanceOrderRow(uuid, idx);
        }
        
        LOGGER.info("Number of instance-order rows: {}", allSortedUuids.size());       
    }

    /**
     * Returns how many rows were written for this entity, 1 here. Subclasses can override it to
     * insert more rows and report a different count.
     */
    protected int insertOneIdEntity(IdEntity idEntity, String action, String state, SqliteExportDbWriter sqliteWriter,
            ObjectMapper objectMapper, boolean isDeltaExport, RepositoryParam importerParam,
            Map<String, Integer> typeIndexMap, EntityInstanceRefMaps instanceRefMaps)
            throws NGFWApplicationException, SQLException
    {        
        insertOneIdEntityImpl(idEntity, action, state, sqliteWriter, objectMapper, isDeltaExport, importerParam, typeIndexMap, instanceRefMaps);
        return 1;
    }

    protected final SqliteDbHandlerBase.EntityRow insertOneIdEntityImpl(IdEntity idEntity, String action, String state, SqliteExportDbWriter sqliteWriter,
            ObjectMapper objectMapper, boolean isDeltaExport, RepositoryParam importerParam,
            Map<String, Integer> typeIndexMap, EntityInstanceRefMaps instanceRefMaps)
            throws NGFWApplicationException, SQLException
    {
        // The base convertEntity ignores the class, the version string and the parameter
        // arguments, and serialises the entity with the given mapper alone.
        String jsonPayload = convertEntity(IdEntity.class, objectMapper, idEntity, "dummy",
                    importerParam);
              
        Collection<String> refUuids = null;
        String oneToOneRefUuid = getOneToOneReferenceUuid(idEntity);
        if (oneToOneRefUuid != null)
        {
            // Because && binds tighter than ||, this branch covers contained objects deleted with
            // DEL, and any entity whose action is DEL_CONTAINED. Such rows get no reference map
            // entry and a null ref_uuids.
            if (ContainedObject.class.isAssignableFrom(idEntity.getClass()) && ActionType.DEL.name().equalsIgnoreCase(action)
                    || ActionType.DEL_CONTAINED.name().equalsIgnoreCase(action))
            {
                LOGGER.debug("contained object " + idEntity.getUuid() + " being deleted, no need to populate instance ref map entry");
            }
            else
            {
                LOGGER.debug("contained object " + idEntity.getUuid() + " adding to oneToOneReference map");
                instanceRefMaps.oneToOneReferenceMap.put(idEntity.getUuid(), oneToOneRefUuid);
                // copy to reference list
                refUuids = new ArrayList<String>(1);
                refUuids.add(oneToOneRefUuid);
            }
        }
        else
        {
            // Only entities without a one-to-one reference are checked for one-to-many references.
            // The map receives a copy of the collection, while the writer gets the original.
            refUuids = getOneToManyReferenceUuids(idEntity);
            if (refUuids != null && refUuids.size() > 0)
            {
                // one-to-many relation
                instanceRefMaps.oneToManyReferenceMap.put(idEntity.getUuid(), new ArrayList<String>(refUuids));              
            }                
        }
                
        // The lookup uses the fully qualified class name, but the row stores the simple name. A
        // class missing from the map is written with type index -1.
        Integer typeIndex = typeIndexMap.get(idEntity.getClass().getName());
        if (typeIndex == null)
        {
            LOGGER.warn("Failed to find type-index for class name: {}", idEntity.getClass().getName());    
        }
       
        // It could be null for some types
        Map<String, String> paramMap = getParamMap(idEntity);
        SqliteDbHandlerBase.EntityRow entityRow = sqliteWriter.insertEntityRow(idEntity.getUuid(), idEntity.getClass().getSimpleName(), (typeIndex==null ?  -1 : typeIndex), 
                    action, state, jsonPayload, refUuids, paramMap);                       
        
        return entityRow;
    }
    
    /**
     * By default no parameters are returned; subclasses override this to fill the params column.
     */
    protected Map<String, String> getParamMap(IdEntity idEntity)
    {
        return null;
    }
    
    /**
     * Override this method to return object mapper with custom config
     */
    public ObjectMapper getExportObjectMapper() {
        // Builds a new mapper on every call.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new ExportSimpleModule());
        objectMapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
            // Replaces the introspector's ignore check. A member named getEoType, in any letter
            // case, is left out of the JSON, and every other member is reported as not ignorable.
            @Override
            protected boolean _isIgnorable(Annotated a) {
            
                // getEoType is ignored here rather than through an annotation
                if(a.getName().equalsIgnoreCase("getEoType")){
                     return true;
                }
                return false;
            }
        });
       
        return objectMapper;
    }
    
    protected <S extends IdEntity> String convertEntity(Class<S> entityClass, ObjectMapper objectMapper,
            IdEntity entity, String exportVersion, RepositoryParam exporterParam) throws NGFWApplicationException
    {        
        try
        {
            // Directly use object mapper
            return objectMapper.writer().writeValueAsString(entity);
        }
        catch (JsonProcessingException e)
        {
            // Serialisation failures are logged with the entity and rethrown as the generic
            // EXPORT.exportFail application error.
            LOGGER.error("Error convering IdEntity into JSON string: " + entity, e);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail", new String[0]));
        }
    }

    protected String getOneToOneReferenceUuid(IdEntity idEntity)
    {
        return configDbModelsProcessor.getOneToOneReferenceUuid(idEntity);
    }

    protected Collection<String> getOneToManyReferenceUuids(IdEntity idEntity)
    {
        return configDbModelsProcessor.getOneToManyReferenceUuids(idEntity);
    }

    // utility classes
    public static class EntityInstanceRefMaps
    {
        /**
         * Maps an entity UUID to the single UUID it references. insertOneIdEntityImpl fills it and
         * exportInstanceOrderRows reads it.
         */
        public Map<String, String> oneToOneReferenceMap = new HashMap<>();
        /**
         * Maps an entity UUID to a copy of the UUIDs it references; entities with no references
         * are left out.
         */
        public Map<String, Collection<String>> oneToManyReferenceMap = new HashMap<>();
    }

    /**
     * Callback that receives export progress text; it is set with setProgressHandler.
     */
    public static interface ExportProgressHandler
    {
        public void handleExportMessage(String message);
    }

    /**
     * Returns the enum constant name, so ActionType.DEL gives "DEL", or null when the action is
     * null; this is the text stored in the action column.
     */
    public static String actionTypeToSqliteAction(ActionType action)
    {
        if (null == action)
        {
            return null;
        }
        return action.name();
    }

    /**
     * Maps an object state the same way: its constant name, or null for null.
     */
    public static String objectStateToSqliteState(ObjectState objectState)
    {
        if (null == objectState)
        {
            return null;
        }

        return objectState.name();
    }

    /**
     * Does nothing when no handler has been set.
     */
    public void handleProgressMessage(String message)
    {
        if (this.progressHandler != null)
        {
            progressHandler.handleExportMessage(message);
        }

    }

}
