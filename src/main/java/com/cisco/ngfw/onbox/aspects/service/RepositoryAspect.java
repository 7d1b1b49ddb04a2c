/*
 * Intercepts public methods of ConfigurationEntityRepository targets that carry @Advice and
 * notifies every registered ConfigEntityDbActionListener before and after the repository call.
 * Before the call it works out the advised entity types, from an @AdvisedType parameter or else
 * the first ConfigEntity Class argument. For write actions it also works out the affected
 * entities, possibly resolving uuids through the repository and rewriting the argument array that
 * is then passed on. After the call, listeners receive the returned entities, dispatched according
 * to the return shape. Signature checks run only when the active profile string contains "dev" or
 * "test".
 */
package com.cisco.ngfw.onbox.aspects.service;

import static com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams.DbEventType.CREATE;
import static com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams.DbEventType.EDIT;
import static com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams.DbEventType.READ_ALL;
import static com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams.DbEventType.READ_SINGLE;

import com.cisco.ngfw.onbox.backend.repositories.ConfigEntityDbActionListener;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.Advice;
import com.cisco.ngfw.onbox.backend.repositories.annotations.AdvisedEntity;
import com.cisco.ngfw.onbox.backend.repositories.annotations.AdvisedType;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams.DbEventType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.Predecessor;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.AbstractMap.SimpleEntry;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(RepositoryAspect.ORDER)
public class RepositoryAspect {

    /**
     * Precedence among Spring aspects; a lower Order value makes an around-advice run further
     * outside the others.
     */
    public static final int ORDER = 25;
    private static final Logger LOGGER = Logger.getLogger(RepositoryAspect.class);

    /**
     * Used with ArrayUtils.contains to classify advice.action(); any action outside this array
     * takes the type-only notification branch in notifyDbActionListeners.
     */
    private static final DbEventType[] writeOperations = {CREATE, EDIT, DbEventType.PERSIST, DbEventType.DEL};
    private static final DbEventType[] readOperations = {DbEventType.READ, READ_SINGLE, READ_ALL};
    /**
     * Starts empty and the setter is optional, so with no listener beans the advice still runs the
     * repository call but notifies nobody.
     */
    private List<ConfigEntityDbActionListener> actionListeners = Collections.emptyList();

    /**
     * Defaults to "dev" when the property is unset, so validation is on by default; the later
     * checks are substring matches, so a value such as "prod,test" also enables it.
     */
    @Value("${spring.profiles.active:dev}")
    private String activeProfiles;

    @Autowired(required = false)
    public void setActionListeners(List<ConfigEntityDbActionListener> actionListeners) {
        this.actionListeners = actionListeners;
    }

    @Pointcut("anyConfigurationEntityRepositoryPublicOperation() && @annotation(advice)")
    public void anyConfigurationEntityRepositoryPublicOperationAnnotatedWithAdvice(Advice advice) {
    }

    @Pointcut("instanceOfConfigurationEntityRepository() && anyPublicOperation()")
    public void anyConfigurationEntityRepositoryPublicOperation() {
    }

    /**
     * target() matches on the runtime type of the invoked object, so any implementation or
     * subclass of ConfigurationEntityRepository is covered.
     */
    @Pointcut("target(com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository)")
    public void instanceOfConfigurationEntityRepository() {
    }

    @Pointcut("execution(public * *(..))")
    public void anyPublicOperation() {
    }

    /**
     * Order of work: validate (dev/test only), resolve types and entities, call
     * beforeActionConfig, run or redirect the call, then call afterActionConfig on the result. Any
     * exception from type or entity resolution aborts the repository call.
     */
    @SuppressWarnings("squid:S3776")
    @Around(value = "anyConfigurationEntityRepositoryPublicOperationAnnotatedWithAdvice(advice)", argNames = "pjp,advice")
    public <T extends ConfigEntity> Object notifyDbActionListeners(ProceedingJoinPoint pjp, Advice advice) throws Throwable {
        LOGGER.debug("Access to ConfigurationEntityRepository is intercepted to notify action listeners");

        Object response;
        MethodSignature signature = ((MethodSignature) pjp.getSignature());
        Class<?> returnType = signature.getReturnType();
        // This same array goes to proceed or to the redirect below, so replacements made by
        // getAdvisedEntities when resolveToObject is set reach the repository method.
        Object[] methodArgs = pjp.getArgs();

        if (activeProfiles.contains("dev") || activeProfiles.contains("test")) {
            validateSignature(advice, signature, methodArgs);
        }

        // Throws when neither an @AdvisedType parameter nor a ConfigEntity Class argument exists,
        // even when validation is disabled.
        Collection<Class<? extends ConfigEntity>> entityTypes = getAdvisedTypes(signature.getMethod(), methodArgs);


        // First RepositoryParam argument, or null if there is none; it is handed unchanged to
        // every listener call.
        RepositoryParam repositoryParam = Stream.of(methodArgs).filter(RepositoryParam.class::isInstance).map(RepositoryParam.class::cast).findFirst().orElse(null);
        @SuppressWarnings("unchecked")
        ConfigurationEntityRepository target = (ConfigurationEntityRepository) pjp.getTarget();

        // Write actions use only the first advised type, even when @AdvisedType names a collection
        // of types.
        if (ArrayUtils.contains(writeOperations, advice.action())) {
            Class<? extends ConfigEntity> entityType = entityTypes.iterator().next();
            Collection<? extends ConfigEntity> advisedEntities = getAdvisedEntities(signature.getMethod(), methodArgs, entityType, target, repositoryParam);

            // Empty occurs when uuid lookups find nothing, e.g. an EDIT with an unknown uuid; the
            // call then runs with no before or after notifications at all, though a
            // resolveToObject rewrite of the argument has already happened.
            if(CollectionUtils.isEmpty(advisedEntities)) {
                return pjp.proceed(methodArgs);
            }

            // One call per entity per listener; event params are computed per entity, so PERSIST
            // entities may be reported with different actions.
            advisedEntities.forEach(entity -> actionListeners
                    .forEach(listener -> listener.beforeActionConfig((Class) entityType, entity, repositoryParam, getDbEventParams(advice, entity))));

        } else {
            // Non-write actions carry no entity, so each listener gets one call per advised type
            // with a null entity.
            entityTypes.forEach(entityType -> actionListeners
                    .forEach(listener -> listener.beforeActionConfig(entityType, null, repositoryParam, new DbEventParams(advice.action()))));
        }

        // The redirect target is looked up on the concrete target class, not the proxy. It is
        // invoked with the same, possibly rewritten, arguments, so its parameters must match them.
        // Any exception it throws is rethrown without the InvocationTargetException wrapper.
        if (advice.redirect()) {
            // A blank redirectTo means redirecting to a method of the same name, selected by the
            // redirectionParams types instead of the intercepted signature.
            String methodName = Optional.of(advice.redirectTo()).filter(StringUtils::isNotBlank).orElse(signature.getName());
            Class<?>[] redirectionParameters = advice.redirectionParams();
            Method redirectMethod = pjp.getTarget().getClass().getMethod(methodName, redirectionParameters);
            try {
                response = redirectMethod.invoke(pjp.getTarget(), methodArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } else {
            response = pjp.proceed(methodArgs);
        }

        // Single-type EntityList results are checked against that type and reported as one batch.
        if (isEntityList(returnType) && entityTypes.size() == 1) {
            // All elements must be instances of the single advised type, otherwise toCollection
            // throws after the repository call has already run.
            Class<? extends ConfigEntity> entityType = entityTypes.iterator().next();
            Collection<? extends ConfigEntity> entityCollection = toCollection(entityType, response);
            actionListeners.forEach(listener -> listener.afterActionConfig((Class) entityType, (Collection) entityCollection, repositoryParam, getDbEventParams(advice, entityCollection)));
        }

        // Collection results and multi-type EntityLists are split by exact runtime class, so a
        // subclass and its parent arrive at listeners as separate groups; elements that are not
        // ConfigEntity are dropped.
        if (isCollection(returnType) || (isEntityList(returnType) && entityTypes.size() > 1)) {
            Map<Class<? extends ConfigEntity>, List<ConfigEntity>> entityGroups = filterCollectionBy(ConfigEntity.class, response).stream().collect(Collectors.groupingBy(ConfigEntity::getClass));
            entityGroups.forEach((type, group) -> actionListeners.forEach(listener -> listener.afterActionConfig((Class) type, group, repositoryParam, getDbEventParams(advice, group))));
        }

        // A null response or a non-entity result is not reported here.
        if (response instanceof ConfigEntity) {
            actionListeners.forEach(listener -> listener.afterActionConfig((Class) response.getClass(), (ConfigEntity) response, repositoryParam, getDbEventParams(advice, (ConfigEntity) response)));
        }

        return response;
    }

    /**
     * Returns one type when the argument is a Class and the whole collection when it is a
     * collection of Classes; the result is never empty on the non-annotated path because it throws
     * instead.
     */
    private Collection<Class<? extends ConfigEntity>> getAdvisedTypes(Method method, Object[] methodArgs) {
        int position = findAnnotationPosition(AdvisedType.class, method);
        if (position == -1) {
            return Collections.singletonList(Stream.of(methodArgs).filter(Class.class::isInstance).map(c -> (Class) c).filter(ConfigEntity.class::isAssignableFrom)
                    .findFirst().orElseThrow(() -> new RuntimeException("Incorrect @Advice usage, no parameter of type Class<? extends ConfigEntity> found nor any parameter is tagged using @AdvisedType")).asSubclass(ConfigEntity.class));
        }

        Object arg = methodArgs[position];

        // A null argument at the annotated position fails both tests and throws here.
        throwExceptionIf(!isEntityType(arg) && !isEntityCollectionType(arg), "Please validate the signature by calling validateSignature before calling this method.");

        return (Collection<Class<? extends ConfigEntity>>) (isEntityType(arg) ? Collections.singletonList((Class<? extends ConfigEntity>) arg) : (Collection<? extends Class<? extends ConfigEntity>>) arg);
    }

    @SuppressWarnings("unchecked")
    private Collection<ConfigEntity> getAdvisedEntities(Method method, Object[] methodArgs, Class<? extends ConfigEntity> entityType, ConfigurationEntityRepository target, RepositoryParam repositoryParam) {

        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        int position = findAnnotationPosition(AdvisedEntity.class, method);
        if (position == -1) {
            ConfigEntity configEntity = Stream.of(methodArgs).filter(entityType::isInstance).map(entityType::cast).findFirst()
                    .orElseThrow(() -> new RuntimeException(String.format("Incorrect @Advice usage, entity of the specified entityType(%s) is not found in the arguments of the method called", entityType.getCanonicalName())));
            return Collections.singletonList(configEntity);
        }

        Object arg = methodArgs[position];
        // The annotation is known to exist at this position because findAnnotationPosition located
        // it with the same type test.
        AdvisedEntity advisedEntity = Stream.of(parameterAnnotations[position]).filter(AdvisedEntity.class::isInstance).findFirst().map(AdvisedEntity.class::cast).get();

        // The uuid is taken via toString and looked up in the repository; an unknown uuid yields
        // an empty list.
        if (!advisedEntity.isCollection() && advisedEntity.isUuid()) {
            ConfigEntity entity = target.getObjectByUuid(entityType, arg.toString(), repositoryParam);
            return Optional.ofNullable(entity).map(e -> {
                // Replacing the uuid argument with the loaded entity means the target method must
                // accept the entity at that position when invoked.
                if (advisedEntity.resolveToObject()) methodArgs[position] = e;
                return Collections.singletonList(e);
            }).orElse(Collections.emptyList());
        } else if (advisedEntity.isCollection() && advisedEntity.isUuid()) {
            // Unknown uuids are silently dropped: three uuids with one unknown yield two entities,
            // and that two-element list replaces the argument if resolveToObject is set.
            Collection<ConfigEntity> computedEntities = (Collection<ConfigEntity>) ((Collection) arg).stream().map(i -> (ConfigEntity) target.getObjectByUuid(entityType, i.toString(), repositoryParam)).filter(Objects::nonNull).collect(Collectors.toList());
            if (advisedEntity.resolveToObject()) methodArgs[position] = computedEntities;
            return computedEntities;
        } else if (advisedEntity.isCollection() && !advisedEntity.isUuid()) {
            // Every element is cast to the entity type, so a foreign element throws
            // ClassCastException before the repository call.
            return ((Collection<?>) arg).stream().map(entityType::cast).collect(Collectors.toList());
        } else
            return Collections.singletonList(entityType.cast(arg));
    }

    /**
     * PERSIST is reported as the predecessor's action mapped by name into DbEventType, e.g. a
     * predecessor action EDIT becomes DbEventType.EDIT; no predecessor means CREATE. valueOf
     * throws if the name has no DbEventType counterpart.
     */
    private DbEventParams getDbEventParams(Advice advice, ConfigEntity entity) {
        if (entity != null && advice.action() == DbEventType.PERSIST) {
            ActionType objAction = Optional.of(entity).map(ConfigEntity::getPredecessor).map(Predecessor::getAction).orElse(ActionType.CREATE);
            return new DbEventParams(DbEventType.valueOf(objAction.name()));
        }
        return new DbEventParams(advice.action());
    }

    /**
     * Only the first element decides the action for the whole batch; an empty collection passes
     * null and keeps the advised action.
     */
    private DbEventParams getDbEventParams(Advice advice, Collection<? extends ConfigEntity> entities) {
        return getDbEventParams(advice, entities.stream().findFirst().orElse(null));
    }

    private void validateSignature(Advice advice, MethodSignature signature, Object[] methodArgs) {
        Method method = signature.getMethod();
        String methodName = signature.getName();
        Class<?> returnType = signature.getReturnType();

        // Return type must be a Collection, a ConfigEntity or an EntityList, because only those
        // shapes are dispatched after the call.
        throwExceptionIf(!isCollection(returnType) && !isEntity(returnType) && !isEntityList(returnType), "Incorrect @Advice usage for method %s, unsupported return type. Must be one of Collection of entities, ConfigEntity or EntityList", methodName);
        findAnnotation(AdvisedType.class, method).ifPresent(entry -> {
            AdvisedType advisedType = entry.getKey();
            Parameter parameter = entry.getValue();
            throwExceptionIf(advisedType.isCollection() && !isCollection(parameter.getType()), "Incorrect @AdvisedType usage for method %s, specified as collection but the parameter type is not a collection", methodName);
            throwExceptionIf(!advisedType.isCollection() && !Class.class.isAssignableFrom(parameter.getType()), "Incorrect @AdvisedType usage for method %s, expected the parameter to be Class<? extends ConfigEntity>", methodName);
            throwExceptionIf(advisedType.isCollection() && !isCollection(returnType) && !isEntityList(returnType), "Incorrect @AdvisedType usage for method %s, return type expected to be one of Collection of entities or EntityList", methodName);
        });

        // Also enforces that some advised type can be found, since getAdvisedTypes throws
        // otherwise.
        Class<? extends ConfigEntity> advisedType = getAdvisedTypes(method, methodArgs).iterator().next();
        Optional<Map.Entry<AdvisedEntity, Parameter>> advisedEntityParameter = findAnnotation(AdvisedEntity.class, method);
        // A write without @AdvisedEntity needs an argument of the advised type, matching the
        // fallback search in getAdvisedEntities.
        throwExceptionIf(!advisedEntityParameter.isPresent() && ArrayUtils.contains(writeOperations, advice.action()) && Stream.of(methodArgs).noneMatch(advisedType::isInstance), "Incorrect @Advice usage for method %s, specified as write operation but no entity of type %s found in the arguments passed", methodName, advisedType.getCanonicalName());

        advisedEntityParameter.ifPresent(entry -> {
            AdvisedEntity advisedEntity = entry.getKey();
            Parameter parameter = entry.getValue();

            // Read actions notify by type only, so an advised entity parameter is rejected.
            throwExceptionIf(ArrayUtils.contains(readOperations, advice.action()), "Incorrect @AdvisedEntity usage for method %s, read operations cannot specify the entity.", methodName);
            // A uuid cannot be looked up for an entity that does not exist yet.
            throwExceptionIf(advice.action() == CREATE && advisedEntity.isUuid(), "Incorrect @AdvisedEntity usage for method %s, create operation cannot specify the id of the entity", methodName);
            throwExceptionIf(advisedEntity.isCollection() && !isCollection(parameter.getType()), "Incorrect @AdvisedEntity usage for method %s, specified a Collection is being advised but the parameter is not a Collection", methodName);
            throwExceptionIf(!advisedEntity.isCollection() && !advisedEntity.isUuid() && !isEntity(parameter.getType()), "Incorrect @AdvisedEntity usage for method %s, expected the parameter to be a type of ConfigEntity", methodName);
            throwExceptionIf(!advisedEntity.isCollection() && advisedEntity.isUuid() && !String.class.isAssignableFrom(parameter.getType()), "Incorrect @AdvisedEntity usage for method %s, specified the parameter as uuid; expected the parameter to be a type of String", methodName);
        });

    }

    /**
     * An empty collection passes the check; otherwise every element must be an instance of
     * entityType.
     */
    @SuppressWarnings("unchecked")
    private <T extends ConfigEntity> Collection<T> toCollection(@NotNull Class<T> entityType, @NotNull Object entity) {
        Objects.requireNonNull(entityType);
        Objects.requireNonNull(entity);
        Collection<?> entityCollection = toCollection(entity);
        if (!entityCollection.isEmpty() && !entityCollection.stream().allMatch(entityType::isInstance)) {
            LOGGER.error("Expected that all entities in the Collection match the type " + entityType.getCanonicalName());
            throw new RuntimeException(String.format("Incorrect @Advise usage, response should be an EntityList of Collection of the specified entityType(%s) to notify action listeners", entityType.getCanonicalName()));
        }

        return (Collection<T>) entityCollection;
    }

    /**
     * An empty input is returned as the same collection; otherwise a new list holding only the
     * matching elements.
     */
    @SuppressWarnings("unchecked")
    private <T> Collection<T> filterCollectionBy(@NotNull Class<T> filterType, @NotNull Object entity) {
        Objects.requireNonNull(filterType);
        Objects.requireNonNull(entity);
        Collection<?> entityCollection = toCollection(entity);
        if (!entityCollection.isEmpty()) {
            return entityCollection.stream().filter(filterType::isInstance).map(filterType::cast).collect(Collectors.toList());
        }

        return (Collection<T>) entityCollection;
    }

    /**
     * EntityList is unwrapped to its entities before the Collection check, so both result shapes
     * are handled alike.
     */
    private Collection<?> toCollection(@NotNull Object entity) {
        Objects.requireNonNull(entity);
        if (entity instanceof EntityList) {
            entity = ((EntityList) entity).getEntities();
        }

        if (!(entity instanceof Collection)) {
            throw new RuntimeException("Expected a Collection type but found " + entity.getClass().getCanonicalName());
        }

        return ((Collection<?>) entity);
    }

    /**
     * Pairs the first parameter carrying the annotation with that annotation instance; empty when
     * no parameter has it.
     */
    private <T extends Annotation> Optional<Entry<T, Parameter>> findAnnotation(Class<T> annotation, Method method) {
        Parameter[] parameters = method.getParameters();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        int annotationPosition = findAnnotationPosition(annotation, method);

        return annotationPosition == -1 ? Optional.empty() :
                Stream.of(parameterAnnotations[annotationPosition]).filter(annotation::isInstance).findFirst().map(a -> new SimpleEntry<>(annotation.cast(a), parameters[annotationPosition]));
    }

    /**
     * Index of the first annotated parameter, or -1, which callers treat as "use the fallback
     * search".
     */
    private <T extends Annotation> int findAnnotationPosition(Class<T> annotation, Method method) {
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();

        return IntStream.range(0, parameterAnnotations.length).filter(i -> Stream.of(parameterAnnotations[i]).anyMatch(annotation::isInstance)).findFirst().orElse(-1);
    }

    /**
     * Message arguments are applied with String.format, so messages use %s placeholders.
     */
    private void throwExceptionIf(boolean condition, String messageFormatter, Object... formatSpecifiers) {
        if (condition) {
            throw new RuntimeException(String.format(messageFormatter, formatSpecifiers));
        }
    }

    private boolean isCollection(Class<?> type) {
        return Collection.class.isAssignableFrom(type);
    }

    private boolean isEntity(Class<?> type) {
        return ConfigEntity.class.isAssignableFrom(type);
    }

    private boolean isEntityList(Class<?> type) {
        return EntityList.class.isAssignableFrom(type);
    }

    /**
     * Accepts Class objects only, including ConfigEntity.class itself.
     */
    private boolean isEntityType(Object object) {
        return object instanceof Class && isEntity((Class<?>) object);
    }

    private boolean isEntityCollectionType(Object object) {
        // An empty collection matches, since allMatch on an empty stream is true.
        return object instanceof Collection && ((Collection) object).stream().allMatch(this::isEntityType);
    }
}
