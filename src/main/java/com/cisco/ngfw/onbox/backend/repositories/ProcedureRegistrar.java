/*
 * Contract for registering graph stored procedures through a SessionFactory and for finding the
 * classes that declare them.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.google.common.annotations.VisibleForTesting;

import java.util.Set;

import org.neo4j.ogm.session.SessionFactory;

public interface ProcedureRegistrar {
    void register(SessionFactory sessionFactory);

    @VisibleForTesting
    Set<? extends Class<?>> findClassesWithProceduresDeclared();
}
