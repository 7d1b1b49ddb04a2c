package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.google.common.annotations.VisibleForTesting;

import java.util.Set;

import org.neo4j.ogm.session.SessionFactory;

/**
 * An abstraction for registering apoc stored procedures against the embedded neo4j
 */
interface ProcedureRegistrar {
    /**
     * @param sessionFactory a {@link SessionFactory} instance for accessing the underlying drivers {@link EmbeddedDriver}
     *  thus the underlying graphDatabaseService
     */
    void register(final SessionFactory sessionFactory);

    /**
     * Discovers classes with declared procedures to implements neo4j stored procedures
     * @return a non null set of classes that declare procedures to be used to implement neo4j stored procedures
     */
    @VisibleForTesting
    Set<? extends Class<?>> findClassesWithProceduresDeclared();
}
