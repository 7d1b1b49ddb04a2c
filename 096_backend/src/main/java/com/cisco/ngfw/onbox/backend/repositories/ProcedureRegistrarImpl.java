/*
 * Registers Neo4j stored procedures on the embedded database behind an OGM SessionFactory. A
 * classpath scan, built once when the class loads, finds every method annotated with @Procedure in
 * the procedures package. register collects those methods' declaring classes and hands each one to
 * the kernel's Procedures service, then adds three APOC procedure classes.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import apoc.create.Create;
import apoc.index.FreeTextSearch;
import apoc.index.FulltextIndex;

import com.cisco.ngfw.utils.ReflectionsProvider;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.stream.Collectors;

import org.neo4j.graphdb.DependencyResolver;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.internal.kernel.api.exceptions.KernelException;
import org.neo4j.kernel.impl.proc.Procedures;
import org.neo4j.kernel.internal.GraphDatabaseAPI;
import org.neo4j.ogm.drivers.embedded.driver.EmbeddedDriver;
import org.neo4j.ogm.session.SessionFactory;
import org.neo4j.procedure.Procedure;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProcedureRegistrarImpl implements ProcedureRegistrar {

    private static final Logger logger = LoggerFactory.getLogger(ProcedureRegistrarImpl.class);
    private static final String PACKAGE_PROCEDURES = "com.cisco.ngfw.onbox.procedures";

    /**
     * The package scan runs once, at class initialization, and all instances share its result.
     */
    private static final Reflections REFLECTIONS = ReflectionsProvider.getReflectionsForPackageWithName(PACKAGE_PROCEDURES);

    public void register(SessionFactory sessionFactory) {
        logger.debug("Registering stored procedures on embedded graphDatabaseService");
        Set<? extends Class<?>> procedureClasses = findClassesWithProceduresDeclared();
        registerProceduresInClasses(procedureClasses, sessionFactory);
    }

    /**
     * Mapping each annotated method to its declaring class and collecting into a Set means a class
     * that declares several procedures is registered only once.
     */
    public Set<? extends Class<?>> findClassesWithProceduresDeclared() {
        return REFLECTIONS.getMethodsAnnotatedWith(Procedure.class).stream().
                map(Method::getDeclaringClass).collect(Collectors.toSet());
    }

    private void registerProceduresInClasses(Iterable<? extends Class<?>> procedureClasses, SessionFactory sessionFactory) {
        // only the embedded driver exposes the graph database service
        GraphDatabaseService databaseService = ((EmbeddedDriver) sessionFactory.getDriver()).getGraphDatabaseService();
        // The cast assumes the embedded service also implements GraphDatabaseAPI, whose dependency
        // resolver is the way to reach the kernel's Procedures registry.
        DependencyResolver dependencyResolver = ((GraphDatabaseAPI) databaseService).getDependencyResolver();
        try {
            for (Class<?> procedureClass : procedureClasses) {
                dependencyResolver.resolveDependency(Procedures.class).registerProcedure(procedureClass);
            }
            // The APOC classes are registered after the scanned classes, inside the same try
            // block.
            dependencyResolver.resolveDependency(Procedures.class).registerProcedure(Create.class);
            dependencyResolver.resolveDependency(Procedures.class).registerProcedure(FulltextIndex.class);
            dependencyResolver.resolveDependency(Procedures.class).registerProcedure(FreeTextSearch.class);
            logger.debug("Registering stored procedures on embedded graphDatabaseService completed.");
        } catch (KernelException e) {
            // A KernelException is only logged: registration stops at the failing class, so every
            // later class, including the APOC ones, stays unregistered, and the caller is not
            // told.
            logger.error(e.getMessage());
        }
    }
}
