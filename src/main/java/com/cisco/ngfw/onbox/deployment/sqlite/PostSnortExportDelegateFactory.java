/*
 * Groups every injected PostSnortExportDelegate by the entity class bound to its type parameter,
 * once after construction, and hands out the group for a class on request. Lookup matches the
 * exact class, so a subclass of a registered entity class gets no delegates. Delegates for the
 * same class keep the order in which the list was injected.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.stereotype.Component;

@Component
public class PostSnortExportDelegateFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostSnortExportDelegateFactory.class);

    /**
     * Filled by init, then only read by getPostSnortDelegateFor.
     */
    private Map<Class, List<PostSnortExportDelegate>> modelToHandlers = new HashMap<>();

    private final List<PostSnortExportDelegate> postSnortExportDelegates;

    @Autowired
    public PostSnortExportDelegateFactory(List<PostSnortExportDelegate> postSnortExportDelegates) {
        this.postSnortExportDelegates = postSnortExportDelegates;
    }

    @PostConstruct
    private void init() {
        long start = System.currentTimeMillis();
        for (PostSnortExportDelegate postSnortExportDelegate : postSnortExportDelegates) {
            Class entityType = GenericTypeResolver.resolveTypeArgument(postSnortExportDelegate.getClass(),
                    PostSnortExportDelegate.class);
            // Several delegates may handle one entity class, so each class maps to a list.
            if (modelToHandlers.containsKey(entityType)) {
                modelToHandlers.get(entityType).add(postSnortExportDelegate);
            } else {
                // Wrapped in an ArrayList because the singleton list cannot grow when a later
                // delegate for the same class is added.
                modelToHandlers.put(entityType, new ArrayList<>(Collections.singletonList(postSnortExportDelegate)));
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.debug(String.format("Creating mapping between ConfigEntity and PostSnortDelegates took %s ms.", end - start));
    }

    /**
     * Returns the factory's stored list itself when one exists, or an immutable empty list when
     * the class has no delegates.
     */
    public List<PostSnortExportDelegate> getPostSnortDelegateFor(Class<? extends ConfigEntity> entityClass) {
        if (modelToHandlers.containsKey(entityClass)) {
            return modelToHandlers.get(entityClass);
        } else {
            LOGGER.debug(String.format("No Snort post processors are found for %s entity.", entityClass.getSimpleName()));
            return Collections.emptyList();
        }
    }
}
