/*
 * Before an updateContained call runs, composes and logs one update event per entity it was given.
 * The expected parameters are Class, String, one entity or an Iterable of entities, Integer order,
 * and ServiceParam. If composing fails with NGFWApplicationException and an order was passed, a
 * plain event without a diff is logged instead. Without an order the exception propagates, and
 * since the advice runs first, the update itself never runs.
 */
package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditEventsComposer;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.audit.AuditEntityUpdateEvent;

import java.util.Objects;

import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Component
public class AuditContainedEntityUpdateAdvice extends AuditEntityAdvice {

    public AuditContainedEntityUpdateAdvice() {
        super(AdviceExecutionOrder.BEFORE);
    }

    @Override
    public boolean matches(AuditAdviceContext context) {
        return "updateContained".equals(context.getMethodName());
    }

    @Override
    protected void execute(AuditAdviceContext context) throws NGFWApplicationException {
        MethodSignature signature = context.getSignature();
        Object[] arguments = context.getArguments();
        Class[] parameterTypes = signature.getParameterTypes();

        // Reads index 3 before any length check, so the method needs at least four parameters. The
        // flag is true only for an Integer-typed, non-null order: 2 gives true, null gives false.
        final boolean isOrderProvided = Integer.class.isAssignableFrom(parameterTypes[3]) && Objects.nonNull(arguments[3]);

        //entities update case
        if (parameterTypes.length > 3 && Iterable.class.isAssignableFrom(parameterTypes[2])) {
            checkMethodParamTypes(signature, Class.class, String.class, Iterable.class, Integer.class, ServiceParam.class);

            Iterable entities = (Iterable) arguments[2];
            for (Object entity : entities) {
                // Every entity in the batch shares the same order flag, class and params.
                singleEntityUpdated(context, new Object[]{arguments[0], entity, arguments[4], isOrderProvided});
            }
        } else {
            //single entity update case
            checkMethodParamTypes(signature, Class.class, String.class, IdEntity.class, Integer.class, ServiceParam.class);

            singleEntityUpdated(context, new Object[]{arguments[0], arguments[2], arguments[4], isOrderProvided});
        }
    }

    private void singleEntityUpdated(AuditAdviceContext context, Object[] arguments) throws NGFWApplicationException {
        Class<IdEntity> clazz = (Class<IdEntity>) arguments[0];
        // The flag travels as the fourth element of the repacked array.
        boolean isOrderProvided = arguments.length == 4 && (boolean)arguments[3];


        if (ignoredEntities.contains(clazz)) {
            return;
        }

        AuditEntityUpdateEvent event = composeContainedObjectUpdateEvent(context.eventsComposer, clazz,
            (IdEntity) arguments[1], (ServiceParam) arguments[2], isOrderProvided);

        // A null event from the composer logs nothing.
        if (event != null) {
            context.eventsService.log(event);
        }
    }

    private AuditEntityUpdateEvent composeContainedObjectUpdateEvent(AuditEventsComposer composer,
                                                                     Class<IdEntity> clazz, IdEntity newEntity, ServiceParam params, boolean isOrderProvided) throws NGFWApplicationException {
        AuditEntityUpdateEvent event;
        String uuid = newEntity.getUuid();
        try {
            event = composer.composeEntityUpdateEvent(clazz, uuid, newEntity, (RepositoryParam) params);
        } catch (NGFWApplicationException e) {
            // Only the fallback path needs an order. It casts the entity to ConfigEntity for the
            // name, so an entity of another type throws ClassCastException here.
            if (!isOrderProvided) {
                throw e;
            }

            // with an order given, fall back to a plain update event without a diff
            event = new AuditEntityUpdateEvent(params.getIpAddress(), params.getUserName(), newEntity.getKind(),
                    newEntity.getUuid(), ((ConfigEntity) newEntity).getName());
        }

        return event;
    }
}
