/*
 * Finds the syncer bean for an entity class by naming rule: the entity's simple name plus Syncer,
 * in this package, so SubInterface resolves to SubInterfaceSyncer. The class is loaded by that
 * name and then fetched from the Spring context, so a prototype-scoped syncer comes back as a new
 * instance on each call.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SyncerFactory {

    private static final String SYNCER_PACKAGE = "com.cisco.ngfw.onbox.backend.pjb.syncers";

    @Autowired
    private ApplicationContext applicationContext;

    private static Logger logger = LoggerFactory.getLogger(SyncerFactory.class);

    public BaseSyncer<?, ?> get(Class<?> clazz) {
        try {
            // If the class lookup fails it returns null, and any exception raised while fetching
            // the bean is logged and rethrown as ApplicationException.
            BaseSyncer<?, ?> syncerToReturn = (BaseSyncer<?, ?>) applicationContext.getBean(getSyncerClassForEntity(clazz.getSimpleName()));
            return syncerToReturn;
        } catch (Exception ex) {
            logger.error("Error finding Syncer Class for Entity " + clazz.getSimpleName(), ex);
            throw new ApplicationException("GENERAL.unknownError", ex);
        }
    }

    private static Class<?> getSyncerClassForEntity(String name) {
        Class<?> syncerClass = null;
        try {
            // E.g. name TCPPortObject gives the fully qualified name of TCPPortObjectSyncer.
            String className = String.format("%s.%sSyncer", SYNCER_PACKAGE, name);
            syncerClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class is only logged here, and null is returned to get.
            logger.error("Error while loading resource class", e);
        }
        return syncerClass;
    }
}
