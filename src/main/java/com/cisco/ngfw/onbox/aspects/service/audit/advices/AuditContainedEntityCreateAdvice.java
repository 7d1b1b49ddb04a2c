/*
 * After a createContained call returns normally, logs one create event per entity it was given.
 * The expected parameters are Class, String, one entity or an Iterable of entities, Integer, and
 * ServiceParam; only the class, entity and ServiceParam reach the event. Classes in the ignored
 * set log nothing.
 */
package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.audit.AuditEntityCreateEvent;

import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Component
public class AuditContainedEntityCreateAdvice extends AuditEntityAdvice {

    public AuditContainedEntityCreateAdvice() {
        super(AdviceExecutionOrder.AFTER);
    }

    @Override
    public boolean matches(AuditAdviceContext context) {
        return "createContained".equals(context.getMethodName());
    }

    @Override
    protected void execute(AuditAdviceContext context) {
        MethodSignature signature = context.getSignature();
        Object[] arguments = context.getArguments();

        Class[] parameterTypes = signature.getParameterTypes();

        // The Iterable form is picked by the third parameter's declared type; a list of three
        // entities logs three events sharing the same class and params.
        if (parameterTypes.length > 3 && Iterable.class.isAssignableFrom(parameterTypes[2])) {
            checkMethodParamTypes(signature, Class.class, String.class, Iterable.class, Integer.class, ServiceParam.class);

            Iterable entities = (Iterable) arguments[2];
            for (Object entity : entities) {
                // Both forms are repacked as class, entity and params so they share
                // singleEntityCreated.
                singleEntityCreated(context, new Object[]{arguments[0], entity, arguments[4]});
            }
        } else {
            checkMethodParamTypes(signature, Class.class, String.class, IdEntity.class, Integer.class, ServiceParam.class);

            singleEntityCreated(context, new Object[]{arguments[0], arguments[2], arguments[4]});
        }
    }

    private void singleEntityCreated(AuditAdviceContext context, Object[] arguments) {

        Class<IdEntity> clazz = (Class<IdEntity>) arguments[0];
        IdEntity entity = (IdEntity) arguments[1];
        ServiceParam params = (ServiceParam) arguments[2];

        if (ignoredEntities.contains(clazz)) {
            return;
        }

        // The ServiceParam is cast to RepositoryParam, so the passed object must be one or a
        // ClassCastException follows.
        AuditEntityCreateEvent auditCreateEvent =
                context.eventsComposer.composeEntityCreateEvent(clazz, entity, (RepositoryParam) params);

        context.eventsService.log(auditCreateEvent);
    }
}
