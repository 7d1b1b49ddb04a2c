package com.cisco.ngfw.onbox.backend.repositories.configurations;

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

/**
 * This class is responsible for discovering stored procedure implementations of custom neo4j stored procedures
 * and registering them against the embedded neo4j service.
 */
@Component
public class ProcedureRegistrarImpl implements ProcedureRegistrar {
    private static final Logger logger = LoggerFactory.getLogger(ProcedureRegistrarImpl.class);
    private static final String PACKAGE_PROCEDURES = "com.cisco.ngfw.onbox.procedures";
    /**
     * The package is scanned once, when the class loads, and the result is shared by every
     * registration.
     */
    private static final Reflections REFLECTIONS = ReflectionsProvider.getReflectionsForPackageWithName(PACKAGE_PROCEDURES);


    /**
     * discovers classes that implement procedures and registers them against the embedded graphDatabaseService
     * @param sessionFactory a handle for accessing the underlying embedded graphDatabaseService
     */
    @Override
    public void register(SessionFactory sessionFactory) {
        logger.debug("Registering stored procedures on embedded graphDatabaseService");
        final Set<? extends Class<?>> procedureClasses = findClassesWithProceduresDeclared();
        registerProceduresInClasses(procedureClasses, sessionFactory);
    }

    /**
     * filters a list of classes based on whether they annotate a class method with the @Neo4j @Procedure annotation
     * @return the set of classes declaring at least one procedure
     */
    @Override
    public Set<? extends Class<?>> findClassesWithProceduresDeclared() {
        // Collecting into a set means a class with several procedure methods is registered only
        // once.
        return REFLECTIONS.getMethodsAnnotatedWith(Procedure.class)
                .stream()
                .map(Method::getDeclaringClass)
                .collect(Collectors.toSet());
    }

    /**
     * registers classes with {@link Procedure} annotation as independent entities to implement procedures.
     * @param procedureClasses a non null list of classes declaring procedures
     * @param sessionFactory a handle for accessing the underlying embedded graphDatabaseService
     */
    private void registerProceduresInClasses(final Iterable<? extends Class<?>> procedureClasses, SessionFactory sessionFactory) {
        // The cast assumes an embedded driver. Any other driver throws ClassCastException before
        // anything is registered.
        EmbeddedDriver embeddedDriver= (EmbeddedDriver) sessionFactory.getDriver();
        GraphDatabaseService databaseService = embeddedDriver.getGraphDatabaseService();
        DependencyResolver dependencyResolver = ((GraphDatabaseAPI) databaseService).getDependencyResolver();

        try {
            // Registration stops at the first KernelException, so every class after the failing
            // one is left unregistered.
            for(final Class<?> procedureClass: procedureClasses) {
                dependencyResolver
                        .resolveDependency(Procedures.class)
                        .registerProcedure(procedureClass);
            }
            // The library procedures are registered after the discovered classes, so a failure
            // among the discovered classes also skips these three.
            dependencyResolver.resolveDependency(Procedures.class).registerProcedure(Create.class);
            dependencyResolver.resolveDependency(Procedures.class).registerProcedure(FulltextIndex.class);
            dependencyResolver.resolveDependency(Procedures.class).registerProcedure(FreeTextSearch.class);

            logger.debug("Registering stored procedures on embedded graphDatabaseService completed.");
        }catch(KernelException e){
            // Only the message is logged, without the stack trace, and the exception is not
            // rethrown to the caller.
            logger.error(e.getMessage());
        }
    }
}
