package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for providing right instances of {@link PostCliDelegate} for given {@link ConfigEntity}.
 * <p>
 * {@link PostCliDelegate} classes can be inherited from when commands should be generated and appended after
 * {@code CREATE}, {@code UPDATE} or {@code DELETE} commands when performing CRUD operations in DB.
 * <p>
 * If there's an {@link PostCliDelegate} capable of handling commands for a {@link ConfigEntity} performed CRUD operation then method
 * {@link PostCliDelegateFactory#postCliDelegateFor(Class)} will
 * return that {@code PostCliDelegate} instance when given child of {@link ConfigEntity} for which {@code PostCliDelegate} is capable
 * of handling for.
 * <p>
 * {@link PostCliDelegateFactory} permits a {@code PostCliDelegate} to handle multiple {@code ConfigEntities}. Also multiple
 * {@link PostCliDelegate}s can exist, each capable of handling one entity or multiple entities or even the same entity.
 */
@Component
public class PostCliDelegateFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostCliDelegateFactory.class);
    private List<PostCliDelegate<? extends ConfigEntity>> postCliDelegates;

    /**
     * Scans this package for concrete PostCliDelegate subclasses and creates one instance of each
     * at startup. The generic cast is unchecked.
     */
    @PostConstruct
    private void init() {
        long start = System.currentTimeMillis();

        postCliDelegates = ReflectionsProvider.getReflectionsForPackageWithName(getClass().getPackage().getName(), false)
                .getSubTypesOf(PostCliDelegate.class).stream()
                .filter(FactoryUtils::isNotAbstract)
                .map(FactoryUtils::initializeClassInstance)
                .map(postCliDelegate -> (PostCliDelegate<? extends ConfigEntity>) postCliDelegate)
                .collect(Collectors.toList());

        long end = System.currentTimeMillis();
        LOGGER.debug(String.format("Creating mapping between ConfigEntity and PostCliGeneratorHandlers took %s ms.", end - start));
    }

    /**
     * Returns every delegate whose acceptsEntityTypes contains exactly entityClass. A superclass
     * listed there does not match, and the list is empty when none accepts the class.
     */
    public <T extends ConfigEntity> List<PostCliDelegate<? super T>> postCliDelegateFor(Class<T> entityClass) {
        long start = System.currentTimeMillis();

        // The local list shadows the field; filtering creates a new list, so the cached instances
        // are left untouched.
        List<PostCliDelegate<? super T>> postCliDelegates = this.postCliDelegates
                .stream().filter(postCliDelegate -> postCliDelegate.acceptsEntityTypes().contains(entityClass))
                .map(postCliDelegate -> (PostCliDelegate<? super T>) postCliDelegate).collect(Collectors.toList());

        long end = System.currentTimeMillis();
        LOGGER.debug("Finding PostCliDelegates for {} entity took {} ms", entityClass.getSimpleName(), end - start);

        return postCliDelegates;
    }
}
