/*
 * Registers stored procedures with the embedded database behind an OGM session factory. register
 * first collects every class under the procedures package that declares at least one @Procedure
 * method, using a Reflections index built once when the class loads. It then reaches the kernel's
 * Procedures service through the database's dependency resolver, registers those classes and then
 * four fixed APOC classes. The session factory's driver must be an EmbeddedDriver.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import apoc.create.Create;
import apoc.index.FreeTextSearch;
import apoc.index.FulltextIndex;
import apoc.periodic.Periodic;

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

/**
 * <p> The implementation of {@link ProcedureRegistrar} for registering procedures.
 */
@Component
public class ProcedureRegistrarImpl implements ProcedureRegistrar {

    private static final Logger logger = LoggerFactory.getLogger(ProcedureRegistrarImpl.class);
    private static final String PACKAGE_PROCEDURES = "com.cisco.ngfw.onbox.procedures";
    private static final Reflections REFLECTIONS =
            ReflectionsProvider.getReflectionsForPackageWithName(PACKAGE_PROCEDURES);

    @Override
    public void register(SessionFactory sessionFactory) {
        logger.debug("Registering stored procedures on embedded graphDatabaseService");
        Set<? extends Class<?>> procedureClasses = findClassesWithProceduresDeclared();
        registerProceduresInClasses(procedureClasses,sessionFactory);
    }

    @Override
    public Set<? extends Class<?>> findClassesWithProceduresDeclared(){
        return REFLECTIONS
                .getMethodsAnnotatedWith(Procedure.class)
                .stream()
                .map(Method::getDeclaringClass)
                .collect(Collectors.toSet());
    }

    private void registerProceduresInClasses(Iterable<? extends Class<?>> procedureClasses, SessionFactory sessionFactory) {
        // A non-embedded driver makes this cast throw ClassCastException; the configuration calls
        // register only in embedded mode.
        GraphDatabaseService databaseService = ((EmbeddedDriver) sessionFactory.getDriver()).getGraphDatabaseService();
        DependencyResolver dependencyResolver = ((GraphDatabaseAPI)databaseService).getDependencyResolver();
        try {
            for (Class<?> procedureClass: procedureClasses) {
                dependencyResolver.resolveDependency(Procedures.class).registerProcedure(procedureClass);
            }
            // The APOC classes lie outside the scanned package, so they are added explicitly after
            // the discovered classes.
            dependencyResolver.resolveDependency(Procedures.class).registerProcedure(Create.class);
            dependencyResolver.resolveDependency(Procedures.class).registerProcedure(FulltextIndex.class);
            dependencyResolver.resolveDependency(Procedures.class).registerProcedure(FreeTextSearch.class);
            dependencyResolver.resolveDependency(Procedures.class).registerProcedure(Periodic.class);

            logger.debug("Registering stored procedures on embedded graphDatabaseService completed.");
        } catch (KernelException e) {
            logger.error(e.getMessage());
        }
    }
}
