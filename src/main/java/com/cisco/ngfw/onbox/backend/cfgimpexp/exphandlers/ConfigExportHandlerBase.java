package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.CfgExportContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class for all configuration export handlers.
 * 
 * Config export handlers work on IdEntities. They allow domain specific customization of objects to be exported.
 * Subclasses may override some of these methods to enable their domain specific processing.
 */
public abstract class ConfigExportHandlerBase<T extends IdEntity> {    
    /**
     * Returns the IdEntity that is converted to json for export.
     */
    public IdEntity getEntityForJsonConvert(T idEntity, CfgExportContext exportContext) {
        return idEntity;
    }
    
    /**
     * Allows the param map to be updated before it is persisted into the sqlite database.
     */
    public Map<String, String> updateParamMapForExport(
            T idEntity, Map<String, String> initialParamMap, CfgExportContext exportContext) {
        return initialParamMap;
    }
    
    /**
     * Gets called before object is exported to sqlite.
     * @param idEntityEntry
     * @param exportContext
     * @return Returns a list of model objects that needs to be exported instead of the original one,
     * or null if the object is not to be exported.
     * It can be a new list of one model that replaces the original one.
     * It can be multiple model objects derived from the original one.
     */
    public List<IdEntityExportEntry> beforeSaveIdEntityToSqlite(
            IdEntityExportEntry<T> idEntityEntry, CfgExportContext exportContext) {
        // When system-defined objects are included, every entity passes through unchanged.
        if (exportContext.getExportParam().isIncludeSystemDefined()) {
            
        } else {
		    T idEntity = idEntityEntry.getIdEntity();
		    // Without that flag, a ConfigEntity that is not user editable is dropped by returning
		    // null; entities that are not ConfigEntity are always kept.
		    if (ConfigEntity.class.isAssignableFrom(idEntity.getClass())) {
		        ConfigEntity ce = (ConfigEntity) idEntity;
		        if (!ce.userEditable()) {
		        	return null;
		        }
		    }
        }
        
        // Default result is a one-element list holding the original entry, so callers can treat
        // replacement and pass-through alike.
        List<IdEntityExportEntry> list = new ArrayList<>(1);
        list.add(idEntityEntry);
        return list;
    }
    
    /**
     * Gets called after object has been exported to sqlite.
     * @param idEntityEntry
     * @param exportContext
     */
    public void afterSaveIdEntityToSqlite(IdEntityExportEntry<T> idEntityEntry, CfgExportContext exportContext) {
    }

    /**
     * Pairs an entity with the action and state strings given at construction; none of them is
     * checked for null.
     */
    public static class IdEntityExportEntry<E extends IdEntity> {
        private E idEntity = null;
        private String action = null;
        private String state = null;
        
        public IdEntityExportEntry(E idEntity, String action, String state) {
            this.idEntity = idEntity;
            this.action = action;
            this.state = state;
        }
        
        public E getIdEntity() {
            return idEntity;
        }
        
        public String getAction() {
            return action;
        }
        
        public String getState() {
            return state;
        }
    }
}
