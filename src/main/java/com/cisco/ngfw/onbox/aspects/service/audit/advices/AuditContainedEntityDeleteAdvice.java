/*
 * Before a deleteContained call runs, logs one delete event per uuid it was given. The expected
 * parameters are Class, String, one String uuid or an Iterable of uuids, and ServiceParam. Classes
 * in the ignored set log nothing.
 */
package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.audit.AuditEntityDeleteEvent;

import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Component
public class AuditContainedEntityDeleteAdvice extends AuditEntityAdvice {

    public AuditContainedEntityDeleteAdvice() {
        super(AdviceExecutionOrder.BEFORE);
    }

    @Override
    public boolean matches(AuditAdviceContext context) {
        return "deleteContained".equals(context.getMethodName());
    }

    @Override
    protected void execute(AuditAdviceContext context) {
        MethodSignature signature = context.getSignature();
        Object[] arguments = context.getArguments();

        Class[] parameterTypes = signature.getParameterTypes();

        // With four parameters, ServiceParam sits at index 3, unlike the five-parameter create and
        // update forms.
        if (parameterTypes.length > 3 && Iterable.class.isAssignableFrom(parameterTypes[2])) {
            checkMethodParamTypes(signature, Class.class, String.class, Iterable.class, ServiceParam.class);

            Iterable uuids = (Iterable) arguments[2];
            for (Object uuid : uuids) {
                singleEntityDeleted(context, new Object[]{arguments[0], uuid, arguments[3]});
            }
        } else {
            checkMethodParamTypes(signature, Class.class, String.class, String.class, ServiceParam.class);

            singleEntityDeleted(context, new Object[]{arguments[0], arguments[2], arguments[3]});
        }
    }

    private void singleEntityDeleted(AuditAdviceContext context, Object[] arguments) {

        Class<IdEntity> clazz = (Class<IdEntity>) arguments[0];
        // In the Iterable form each element is cast to String, so a non-String element throws
        // ClassCastException.
        String uuid = (String) arguments[1];
        ServiceParam params = (ServiceParam) arguments[2];

        if (ignoredEntities.contains(clazz)) {
            return;
        }

        // The ServiceParam must also be a RepositoryParam for this cast to succeed.
        AuditEntityDeleteEvent event =
                context.eventsComposer.composeEntityDeleteEvent(clazz, uuid, (RepositoryParam) params);

        context.eventsService.log(event);
    }
}
