/*
 * Resolves a reference to an IdEntity during import by handing a shell object to the import
 * handler registered for the shell's class. The uuid-and-name form tries each candidate model
 * class in turn, builds a shell carrying that name and uuid, and returns the first handler result
 * that does not throw ConfigImportFailedException. Messages from failed candidates are collected
 * and reported together when none matches.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerBase;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerFactory;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.IdEntityReferenceDetail;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class IdEntityReferenceResolver {
    /**
     * Filled by Spring injection only when the instance is wired as a bean; the constructor sets
     * just the context.
     */
    @Autowired
    protected ConfigImportHandlerFactory configImportHandlerFactory;

    protected CfgImportContext importContext = null;

    public IdEntityReferenceResolver(CfgImportContext importContext) {
        this.importContext = importContext;
    }

    public <T extends IdEntity> IdEntityReferenceDetail resolveIdEntityReference(T idEntityRefShell)
            throws ConfigImportFailedException {
        // The handler is chosen by the shell's runtime class, so a subclass shell uses its own
        // handler.
        ConfigImportHandlerBase<IdEntity> importHandler = configImportHandlerFactory.getConfigImportHandler(idEntityRefShell.getClass());
        return importHandler.findReferenceDetail(importContext, idEntityRefShell);
    }

    public IdEntityReferenceDetail resolveIdEntityReference(String entityUuid, String entityName, List<Class<? extends IdEntity>> possibleModelClasses)
            throws ConfigImportFailedException {
        List<String> errorMsgs = new ArrayList<>();

        // An empty candidate list fails at once, since there is no class to build a shell from.
        if (null == possibleModelClasses || possibleModelClasses.isEmpty()) {
            throw new ConfigImportFailedException("No possible types were provided for resolving id entity reference with uuid " +
                    entityUuid + " name " + entityName);
        }

        for (Class<? extends IdEntity> possibleClz : possibleModelClasses) {
            try {
                // newInstance needs an accessible no-arg constructor; a reflection failure becomes
                // an IllegalStateException and ends the search instead of moving to the next
                // class.
                IdEntity refShell = possibleClz.newInstance();
                ((ConfigEntity) refShell).setName(entityName);
                refShell.setUuid(entityUuid);
                return resolveIdEntityReference(refShell);
            } catch (ConfigImportFailedException e) {
                errorMsgs.add(e.getMessage());
            } catch (IllegalAccessException | InstantiationException iae) {
                throw new IllegalStateException(iae);
            }
        }

        // Candidates A and B failing with messages m1 and m2 give a message ending in "given
        // possible model classes A, B -- m1 -- m2".
        throw new ConfigImportFailedException("Failed to find referenced entity uuid " + entityUuid +
                " name " + entityName + " given possible model classes " +
                String.join(", ", possibleModelClasses.stream().map(t -> t.getSimpleName()).collect(Collectors.toList())) +
                " -- " + String.join(" -- ", errorMsgs));
    }
}
