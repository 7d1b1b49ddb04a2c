/*
 * Base class of the HA importers. It finds the importer class for a model class by naming
 * convention and caches the result. getHaImporterClass looks in this package for a class named
 * after the model's simple name plus HaImporter, so the Country model maps to CountryHaImporter.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.services.entityimporters.IdEntityImporterBase;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.HashMap;
import java.util.Map;

public abstract class IdEntityHaImporterBase<T extends IdEntity> extends IdEntityImporterBase<T> {

    /**
     * Static cache shared by every importer, keyed by model class. A null value records that no
     * importer class exists for that model.
     */
    private static Map<Class<? extends IdEntity>,Class<? extends IdEntityImporterBase>> modelToHaImporterClassMap = new HashMap<>();

    public static Class<? extends IdEntityImporterBase> getHaImporterClass(Class<? extends IdEntity> modelClass) {

        if(modelToHaImporterClassMap.containsKey(modelClass)) {
            return modelToHaImporterClassMap.get(modelClass);
        }

        Class<? extends IdEntityImporterBase> clz;

        String className = String.format("%s.%sHaImporter", IdEntityHaImporterBase.class.getPackage().getName(), modelClass.getSimpleName());

        try {
            clz = (Class<? extends IdEntityImporterBase>)Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class yields null, and null is cached too. Later calls for that model
            // return null from the cache without retrying Class.forName.
            clz = null;
        }

        // Only the write is synchronized; the containsKey and get calls above read the map outside
        // this lock.
        synchronized (modelToHaImporterClassMap) {
            modelToHaImporterClassMap.put(modelClass, clz);
        }

        return clz;

    }

}
