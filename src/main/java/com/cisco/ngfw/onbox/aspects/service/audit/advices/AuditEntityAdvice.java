/*
 * Base for entity advices. It carries a set of entity classes whose changes are not audited, which
 * subclasses check before composing an event. The one-argument constructor uses the default set
 * below.
 */
package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.TrafficUser;
import com.cisco.ngfw.onbox.models.TrafficUserGroup;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Subclasses can be added to AuditAspect as intercepts
 */
public abstract class AuditEntityAdvice extends AuditAdvice {


    /**
     * Subclasses check membership with contains, which compares Class objects by identity, so a
     * subclass of a listed type is still audited.
     */
    public static final ImmutableSet<Class<?>> IGNORED_ENTITIES = ImmutableSet.<Class<?>>builder()
            .add(TrafficUser.class)
            .add(TrafficUserGroup.class)
            .add(Application.class)
            .add(ApplicationCategory.class)
            .add(ApplicationTag.class)
            .add(URLCategory.class)
            .add(IntrusionRule.class)
            .build();

    protected final Set<Class<?>> ignoredEntities;

    public AuditEntityAdvice(AdviceExecutionOrder executionOrder, Set<Class<?>> ignoredEntities) {
        super(executionOrder);
        this.ignoredEntities = ignoredEntities;
    }

    public AuditEntityAdvice(AdviceExecutionOrder executionOrder) {
        this(executionOrder, IGNORED_ENTITIES);
    }
}
