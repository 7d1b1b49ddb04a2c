package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.audit.AuditEntityCreateEvent;

import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/**
 * Advice that fires on events corresponding to audit event for entity
 * creation. The {@link #matches} role of the advice determines whether for
 * some particular method invocation the advice is triggered.
 */
@Component
public class AuditEntityCreateAdvice extends AuditEntityAdvice {
    
    /**
     * Creates the advice that fires after create operations execution.
     */
    public AuditEntityCreateAdvice() {
        // Runs after the create call, so a create that throws is never audited.
        super(AdviceExecutionOrder.AFTER);
    }
    
    @Override
    protected void execute(AuditAdviceContext context) {
        
        MethodSignature signature = context.getSignature();
        Object[] arguments = context.getArguments();
        Class<?>[] parameterTypes = signature.getParameterTypes();
        // A bulk create has an Iterable second parameter and at least three parameters; it is
        // audited as one event per element, each rebuilt into the single-entity argument layout.
        if (parameterTypes.length > 2 && Iterable.class.isAssignableFrom(parameterTypes[1])) {
            checkMethodParamTypes(signature, Class.class, Iterable.class, ServiceParam.class);
            Iterable<IdEntity> entities = (Iterable<IdEntity>) arguments[1];
            // An empty iterable logs nothing; the class and service parameter are shared by every
            // element.
            for (Object entity : entities) {
                singleEntityCreated(context, new Object[] { arguments[0], entity, arguments[2] });
            }
        } else {
            // Any other signature must be (Class, IdEntity, ServiceParam), so the arguments array
            // is passed through unchanged.
            checkMethodParamTypes(signature, Class.class, IdEntity.class, ServiceParam.class);
            singleEntityCreated(context, arguments);
        }
    }
    
    @Override
    public boolean matches(AuditAdviceContext context) {
        // Matches only methods named exactly "create".
        return "create".equals(context.getMethodName());
    }

    /**
     * Logs an entity creation event for a single entity.
     * 
     * @param context
     *            current audit context which is a container for all the data we
     *            need
     * @param arguments
     *            entity class, entity and service parameters of a single
     *            entity create call
     */
    private void singleEntityCreated(AuditAdviceContext context, Object[] arguments) {
        Class<IdEntity> clazz = (Class<IdEntity>) arguments[0];
        IdEntity entity = (IdEntity) arguments[1];
        ServiceParam params = (ServiceParam) arguments[2];
        // Ignored entity classes are skipped before any event is composed.
        if (ignoredEntities.contains(clazz)) {
            return;
        }
        // The ServiceParam is cast to RepositoryParam, so a param of another type fails here with
        // ClassCastException.
        AuditEntityCreateEvent auditCreateEvent = context.eventsComposer.composeEntityCreateEvent(clazz, entity, (RepositoryParam) params);
        context.eventsService.log(auditCreateEvent);
    }
}
