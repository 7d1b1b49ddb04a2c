/*
 * Records an audit delete event for each entity removed by a matching delete call, and runs before
 * that call. execute works out which of three argument shapes the intercepted method has. It
 * reduces each case to a class, uuid and params triple and passes it to singleEntityDeleted, which
 * skips ignored classes and otherwise composes and logs the event.
 */
package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.audit.AuditEntityDeleteEvent;

import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/**
 * Advice that fires on events corresponding to audit event for entity deletion.
 * The {@link #matches} role of the advice determines whether for some
 * particular method invocation the advice is triggered.
 */
@Component
public class AuditEntityDeleteAdvice extends AuditEntityAdvice {
    
    /**
     * Creates the advice that fires prior delete operations execution.
     */
    public AuditEntityDeleteAdvice() {
        // Registers as a BEFORE advice, so the event is composed while the delete has not run yet.
        super(AdviceExecutionOrder.BEFORE);
    }
    
    @Override
    public boolean matches(AuditAdviceContext context) {
        return "delete".equals(context.getMethodName());
    }
    
    @Override
    protected void execute(AuditAdviceContext context) {
        MethodSignature signature = context.getSignature();
        Object[] arguments = context.getArguments();
        Class<?>[] parameterTypes = signature.getParameterTypes();
        // Read up front because the composite branch chooses by the entity class, not by the
        // declared parameter type.
        Class<IdEntity> clazz = (Class<IdEntity>) arguments[0];
        // Bulk shape (Class, Iterable of uuids, ServiceParam) logs one event per uuid, and an
        // empty iterable logs nothing.
        if (parameterTypes.length > 2 && Iterable.class.isAssignableFrom(parameterTypes[1])) {
            checkMethodParamTypes(signature, Class.class, Iterable.class, ServiceParam.class);
            Iterable<String> uuids = (Iterable<String>) arguments[1];
            for (Object uuid : uuids) {
                singleEntityDeleted(context, new Object[] { arguments[0], uuid, arguments[2] });
            }
        } else if (CompositeEntity.class.isAssignableFrom(clazz)) {
            // Composite classes are deleted by passing the entity itself, so the uuid is taken
            // from the second argument.
            checkMethodParamTypes(signature, Class.class, IdEntity.class, ServiceParam.class);
            IdEntity idEntity = (IdEntity) context.getArguments()[1];
            singleEntityDeleted(context, new Object[] { arguments[0], idEntity.getUuid(), arguments[2] });
        } else {
            // Plain shape (Class, String uuid, ServiceParam) is already a triple, so the arguments
            // pass through unchanged.
            checkMethodParamTypes(signature, Class.class, String.class, ServiceParam.class);
            singleEntityDeleted(context, arguments);
        }
    }
    
    /**
     * Expects class, uuid and params in that order, and params must also be a RepositoryParam
     * because of the cast below.
     */
    private void singleEntityDeleted(AuditAdviceContext context, Object[] arguments) {
        Class<IdEntity> clazz = (Class<IdEntity>) arguments[0];
        String uuid = (String) arguments[1];
        ServiceParam params = (ServiceParam) arguments[2];
        if (ignoredEntities.contains(clazz)) {
            return;
        }
        AuditEntityDeleteEvent event = context.eventsComposer.composeEntityDeleteEvent(clazz, uuid, (RepositoryParam) params);
        context.eventsService.log(event);
    }
}
