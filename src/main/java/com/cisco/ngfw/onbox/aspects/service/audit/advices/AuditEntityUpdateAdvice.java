package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.audit.AuditEntityUpdateEvent;

import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/**
 * Advice that fires on events corresponding to audit event for entity update.
 * The {@link #matches} role of the advice determines whether for some
 * particular method invocation the advice is triggered.
 */
@Component
public class AuditEntityUpdateAdvice extends AuditEntityAdvice {
    
    /**
     * Creates the advice that fires prior update operations execution, so the
     * stored entity can still be compared with the new one by its UUID.
     */
    public AuditEntityUpdateAdvice() {
        super(AdviceExecutionOrder.BEFORE);
    }
    
    @Override
    public boolean matches(AuditAdviceContext context) {
        return "update".equals(context.getMethodName());
    }

    @Override
    protected void execute(AuditAdviceContext context) throws NGFWApplicationException {
        MethodSignature signature = context.getSignature();
        Object[] arguments = context.getArguments();
        Class<?>[] parameterTypes = signature.getParameterTypes();
        // Bulk updates are audited per element, each rebuilt into (Class, entity, ServiceParam).
        if (parameterTypes.length > 2 && Iterable.class.isAssignableFrom(parameterTypes[1])) {
            checkMethodParamTypes(signature, Class.class, Iterable.class, ServiceParam.class);
            Iterable<IdEntity> entities = (Iterable<IdEntity>) arguments[1];
            for (Object entity : entities) {
                singleEntityUpdated(context, new Object[] { arguments[0], entity, arguments[2] });
            }
        } else {
            checkMethodParamTypes(signature, Class.class, IdEntity.class, ServiceParam.class);
            singleEntityUpdated(context, arguments);
        }
    }
    
    private void singleEntityUpdated(AuditAdviceContext context, Object[] arguments) throws NGFWApplicationException {
        Class<IdEntity> clazz = (Class<IdEntity>) arguments[0];
        IdEntity newEntity = (IdEntity) arguments[1];
        ServiceParam params = (ServiceParam) arguments[2];
        // Ignored entity classes produce no event and no lookup.
        if (ignoredEntities.contains(clazz)) {
            return;
        }
        // The stored entity is found by the UUID of the incoming one, so the incoming entity must
        // carry its UUID.
        String uuid = newEntity.getUuid();
        AuditEntityUpdateEvent event = context.eventsComposer.composeEntityUpdateEvent(clazz, uuid, newEntity, (RepositoryParam) params);
        // A null event means the composer found nothing to log, and nothing is written.
        if (event != null) {
            context.eventsService.log(event);
        }
    }
}
