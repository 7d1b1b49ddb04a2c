package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIAdapter;
import com.cisco.ngfw.onbox.backend.mappers.QualifiedPath;
import com.cisco.ngfw.onbox.backend.mappers.SmartCliErrorMapper;
import com.cisco.ngfw.onbox.backend.mappers.TraceMapper;
import com.cisco.ngfw.onbox.backend.mappers.TraceMappers;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.utils.NgfwReflections;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Overall "service" for dealing with SmartCLI.
 * This class is responsible for taking care of reading and writing SmartCLI objects.
 * <p>
 * By default, all handling of entities for the types in question uses the overall EntityService.
 * Customization of the behavior of the service is possible using event handlers - they register for
 * changes of the objects (save, read-after) and thus provide the functionality described.
 */
@Component
public class SmartCLIService {

    private static final Logger LOGGER = Logger.getLogger(SmartCLIService.class);
    /*
     * Package containing all trace mapper files.
     */
    public static final String SMART_CLI_ERROR_MAPPERS_PACKAGE = "com.cisco.ngfw.onbox.backend.mappers";
    /*
     * File which stores mapping of trace name with the mapped key value.
     */
    public static final String VALIDATION_PROPERTIES = "validation.properties";
    /**
     * regex of variable which denotes multiplicity.
     */
    public static final String INDEX_VARIABLE_REGEX = "\\[[a-z]]";

    public static final String INDEX_VALUE_REGEX = "\\[\\d+]";

    /**
     * Replacement string for variable which denotes multiplicity.
     */
    public static final String REPLACEMENT_STRING = "[]";
    private static final Pattern VARIABLE_PATTERN = Pattern.compile(INDEX_VARIABLE_REGEX);

    private static final Pattern VALUE_PATTERN = Pattern.compile(INDEX_VALUE_REGEX);

    private static final char PATH_SEPARATOR = '/';

    private static final String FIELD_SEPARATOR = "\\.";

    private static final String FIELD_FORMATTER = "%s.%s";

    private static final String VRF_ID = "vrfId";

    private Properties properties;

    private Map<String, String> keyMapper;

    private Map<String, SmartCliErrorMapper> errorMappers;

    private SmartCLIAdapter cliAdapter;

    private ConfigurationEntityService entityService;

    private ApplicationContext applicationContext;

    @Autowired
    public SmartCLIService(SmartCLIAdapter cliAdapter,
                           ConfigurationEntityService entityService,
                           ApplicationContext applicationContext) {
        this.cliAdapter = cliAdapter;
        this.entityService = entityService;
        this.applicationContext = applicationContext;
        this.properties = new Properties();
        this.keyMapper = new HashMap<>();
        this.errorMappers = new HashMap<>();
        loadProperties();
    }

    /**
     * Retrieve the object with the given UID of the given type from underlying persistency.
     *
     * @param uuid  the UUID of the object ot retrieve.
     * @param param service parameters (fetch attributes etc.)
     * @return the target object or null if no such object can be found.
     * @throws NGFWApplicationException in case of some general database related failure.
     */
    public <T extends SmartCLIEntity> SmartCLI getObjectByUuid(String uuid, ServiceParam param)
            throws NGFWApplicationException {
        SmartCLIEntity model = entityService.getObjectByUuid(SmartCLIEntity.class, uuid, param);
        // Raw class cast: the handler is looked up by the entity's runtime type.
        Optional.ofNullable(model).ifPresent((m) -> getInterceptor((Class) m.getClass()).afterRead(m, param));
        return model == null ? null : cliAdapter.toSmartCLI(model, param.getLocale());
    }

    /**
     * Create a new object of the given entity type.
     *
     * @param newObject object to create.
     * @param param     overall service configuration.
     * @return the created object as stored in the Database.
     * @throws NGFWApplicationException in case of errors like constraint violations and general database failures.
     */
    @AutoValidating
    public <T extends SmartCLIEntity> SmartCLI create(
            Class<SmartCLI> entityClass, SmartCLI newObject, ServiceParam param
    )
            throws NGFWApplicationException {
        SmartCLIEntity model = cliAdapter.toModel(newObject);
        Class<? extends SmartCLIEntity> modelType = model.getClass();
        try {
            getInterceptor((Class) modelType).beforeWrite(model, param);
            model = entityService.create(modelType, model, buildModelFilterCriteria(param));
            return cliAdapter.toSmartCLI(model, param.getLocale());
        } catch (NGFWApplicationException ngfwAex) {
            // The entity service raises validation errors with model paths. These are rewritten in
            // place to SmartCLI variable-set paths before rethrowing.
            transformLocation(modelType, model, newObject, ngfwAex);
            throw ngfwAex;
        }
    }

    /**
     * Update an existing object of the given entity type.
     *
     * @param updatedObject the object updated values to store store.
     * @param param         overall service configuration.
     * @return the object as stored in the database after the update operation is complete.
     * @throws NGFWApplicationException in case of errors like constraint violations and general database failures.
     */
    @AutoValidating
    public <T extends SmartCLIEntity> SmartCLI update(
            Class<SmartCLI> entityClass, SmartCLI updatedObject, ServiceParam param
    )
            throws NGFWApplicationException {
        SmartCLIEntity model = cliAdapter.toModel(updatedObject);
        Class<? extends SmartCLIEntity> modelType = model.getClass();
        try {
            getInterceptor((Class) modelType).beforeWrite(model, param);
            model = entityService.update(model.getClass(), model, buildModelFilterCriteria(param));
            return cliAdapter.toSmartCLI(model, param.getLocale());
        } catch (NGFWApplicationException ngfwAex) {
            transformLocation(modelType, model, updatedObject, ngfwAex);
            throw ngfwAex;
        }
    }

    /**
     * Delete the object with the given UID.
     *
     * @param uuidToDelete UID of the target object.
     * @param param        overall service configuration.
     * @return the deleted object as originally stored in the Database or null of no such object can be found.
     * @throws NGFWApplicationException in case of errors like constraint violations and general database failures.
     */
    @AutoValidating
    public SmartCLI delete(Class<SmartCLI> entityClass, String uuidToDelete, ServiceParam param)
            throws NGFWApplicationException {
        SmartCLIEntity entity = entityService.delete(
                SmartCLIEntity.class, uuidToDelete, buildModelFilterCriteria(param)
        );
        return entity == null ? null : cliAdapter.toSmartCLI(entity, param.getLocale());
    }

    /**
     * Retrieve a number of objects matching the given service parameters.
     *
     * @param param overall service configuration.
     * @return total number of objects matching the given criteria and the actual CLIs themselves.
     */
    public EntityList<SmartCLI> getAll(ServiceParam param) throws NGFWApplicationException {
        return getAll(ConfigurationEntityService.NO_SORT, -1l, -1l, param);
    }

    /**
     * Retrieve a number of objects given filters and other service parameters.
     * <p>
     * The SmartCLI template types are looked up from the templateName and templateCategory filters.
     * When several template types match, a filter criteria on type is added for each of them
     * and the entities are fetched with a single call to the EntityService.
     *
     * @param sortBy current sort order definition to apply.
     * @param skip   number of objects to skip for paging.
     * @param limit  max number of objects to return at once.
     * @param param  overall service configuration.
     * @return overall number of objects matching the given filters as well as the objects themselves.
     */
    public <T extends SmartCLIEntity> EntityList<SmartCLI> getAll(
            Collection<String> sortBy, Long skip, Long limit, ServiceParam param
    ) throws NGFWApplicationException {
        Map<String, String> templateCriteria = getTemplateCriteriaMap(param.getFilterCriterias());
        String templateNames = templateCriteria.get("templateName");
        String templateCategory = templateCriteria.get("templateCategory");
        Set<Class<? extends SmartCLIEntity>> typeset = new HashSet<>();
        // templateName may hold a comma-separated list; the types found for each name are
        // combined.
        if (templateNames != null) {
            String[] vals = StringUtils.split(templateNames, ",");
            Stream.of(vals).forEach(tName ->
                    typeset.addAll(cliAdapter.getTemplateTypes(tName, templateCategory))
            );
        } else {
            typeset.addAll(cliAdapter.getTemplateTypes(templateNames, templateCategory));
        }
        EntityList<? extends SmartCLIEntity> smartCLIEntityList;
        // No matching template type means an empty result without touching the repository.
        if (typeset.size() == 0) {
            smartCLIEntityList = EntityList.from(new ArrayList<>());
        } else if (typeset.size() == 1) {
            smartCLIEntityList = entityService.getAll(
                    typeset.stream().findFirst().get(), sortBy, skip, limit, buildModelFilterCriteria(param)
            );
        } else {
            // With several types, one EQUALS criterion per type is added to the caller's param and
            // the base SmartCLIEntity type is queried once. These criteria stay on the param after
            // the call.
            typeset.forEach(type -> param.getFilterCriterias().add(new FilterCriteria(
                    "type", type.getSimpleName(), FilterCriteria.Operator.EQUALS.getOperator()))
            );
            // Add vrfId if passed in requestAttributes
            String vrfId = param.getRequestAttribute(String.class, VRF_ID);
            if (StringUtils.isNotBlank(vrfId)) {
                param.getFilterCriterias().add(new FilterCriteria(
                        VRF_ID, vrfId, FilterCriteria.Operator.EQUALS.getOperator()
                ));
            }
            smartCLIEntityList = entityService.getAll(
                    SmartCLIEntity.class, sortBy, skip, limit, buildModelFilterCriteria(param)
            );
        }
        List<SmartCLI> smartCLIList =
                smartCLIEntityList.getEntities().stream().map(entity -> {
                    getInterceptor((Class) entity.getClass()).afterRead(entity, param);
                    return cliAdapter.toSmartCLI(entity, param.getLocale());
                }).collect(Collectors.toList());
        EntityList<SmartCLI> response = new EntityList<>();
        response.setEntities(smartCLIList);
        response.setCount(smartCLIEntityList.getCount());
        return response;
    }

    private static final SmartCLIServiceEventHandler<SmartCLIEntity> NO_OP_INTERCEPTOR = new SmartCLIServiceEventHandler<SmartCLIEntity>() {

        @Override
        public void beforeWrite(SmartCLIEntity entity, ServiceParam serviceParam) {
        }

        @Override
        public void afterRead(SmartCLIEntity entity, ServiceParam serviceParam) {
        }
    };

    /**
     * Perform an interceptor lookup for the given entity type.
     * This implies finding (at most) one implementation of {@link SmartCLIServiceEventHandler} which
     * is of the exact given entity type {@code c}.
     *
     * @param c the entity type to perform the lookup for.
     * @return instance of the service event handler or an NO-OP default.
     */
    private <T extends SmartCLIEntity> SmartCLIServiceEventHandler<T> getInterceptor(Class<T> c) {
        // A missing handler falls back to a shared no-op, so the callers never check for null.
        return (SmartCLIServiceEventHandler<T>) Optional.ofNullable(NgfwReflections.getBeanStrictlyOfTypeForEntity(
                applicationContext, SmartCLIServiceEventHandler.class, c)
        ).orElse(NO_OP_INTERCEPTOR);
    }

    /**
     * Populate the {@link SmartCLIService#properties} field using the {@code validation.properties} resource.
     * This properties file comprises of list of error mappings for all available trace names.
     * The keys in the properties file are: trace_name.parameter_name.
     * The values in the properties file are: variable_set containing the parameter.
     */
    private void loadProperties() {

        try {
            // If the resource is missing, this fails and only an error is logged. Error mappers
            // are then never registered, so location mapping finds nothing.
            properties.load(getClass().getResourceAsStream(VALIDATION_PROPERTIES));
            for (String propertyName : properties.stringPropertyNames()) {
                String simpleKey = propertyName.replaceAll(INDEX_VARIABLE_REGEX, REPLACEMENT_STRING);
                LOGGER.debug(simpleKey + "=" + propertyName);
                keyMapper.put(simpleKey, propertyName);
            }
            loadErrorMappers();
        } catch (IOException ioe) {
            LOGGER.error("Failed to load validation properties resource", ioe);
        }
    }

    /**
     * Load all the {@link SmartCliErrorMapper} beans from the application context and register
     * the trace names and paths declared by their trace mapper annotations.
     */
    private void loadErrorMappers() {
        Map<String, SmartCliErrorMapper> mapperBeans = applicationContext.getBeansOfType(SmartCliErrorMapper.class);
        for (SmartCliErrorMapper mapper : mapperBeans.values()) {
            TraceMappers traceMappers = mapper.getClass().getAnnotation(TraceMappers.class);
            // A mapper declares either several traces through the container annotation or a single
            // TraceMapper.
            List<TraceMapper> allTraces = Optional.ofNullable(traceMappers).map(t -> Arrays.asList(t.names()))
                    .orElse(Collections.singletonList(mapper.getClass().getAnnotation(TraceMapper.class)));
            for (TraceMapper trace : allTraces) {
                String simpleKey = trace.name().replaceAll(INDEX_VARIABLE_REGEX, REPLACEMENT_STRING);
                LOGGER.debug(simpleKey + "=" + trace.name());
                keyMapper.put(simpleKey, trace.name());
                for (QualifiedPath path : trace.paths()) {
                    // Mapper-declared paths are stored in properties as "<trace>.<key>", the form
                    // of the second lookup in transformLocation.
                    properties.setProperty(String.format(FIELD_FORMATTER, trace.name(), path.key()), path.value());
                }
                errorMappers.put(trace.name(), mapper);
            }
        }
    }

    /**
     * Map the keys of the {@link FilterCriteria} instances supplied by the end user to their values,
     * so that templateName and / or templateCategory can be looked up.
     *
     * @param filterCriteria the filter criteria supplied by consumer of the API.
     * @return Map of filter keys to filter values.
     */
    private Map<String, String> getTemplateCriteriaMap(List<FilterCriteria> filterCriteria) {
        Map<String, String> criteriaMap = new HashMap<>();
        if (filterCriteria == null) {
            return criteriaMap;
        }
        for (FilterCriteria criterion : filterCriteria) criteriaMap.put(criterion.getKey(), criterion.getValue());

        return criteriaMap;
    }

    /**
     * Prepare the actual service parameters to use with the EntityService based on the given service parameters
     * by understanding and removing SmartCLI specific filter primitives.
     *
     * @param param service parameters in SmartCLI context.
     * @return equivalent parameters in EntityService context.
     */
    private ServiceParam buildModelFilterCriteria(ServiceParam param) {
        // Strips SmartCLI-only criteria in place, so the caller's param loses them too. They are
        // read before this call in getAll.
        if (param == null || param.getFilterCriterias() == null) return param;
        Iterator<FilterCriteria> iterator = param.getFilterCriterias().iterator();
        while (iterator.hasNext()) {
            FilterCriteria criterion = iterator.next();
            switch (criterion.getKey()) {
                case "templateName":
                case "templateCategory":
                    iterator.remove();
                    break;
                default:
            }
        }
        return param;
    }

    /**
     * Transformation of location of error in trace format to qualifier format.
     * Transforms all the applicable violations in validation exceptions raised by validators in this service.
     *
     * @param modelType type of model reported in error.
     * @param model     model instance of the type with error.
     * @param smartCli  SmartCLI object whose lines hold the variable sets.
     * @param ngfwAex   application exception containing validation exceptions.
     */
    private void transformLocation(
            Class<? extends SmartCLIEntity> modelType, SmartCLIEntity model, SmartCLI smartCli,
            NGFWApplicationException ngfwAex
    ) {
        // Only validation failures carry locations worth rewriting; other errors are rethrown
        // untouched.
        if (!(ngfwAex.getCause() instanceof ValidationException)) return;
        List<MessageData> violations = ngfwAex.getApplicationException().getAllMessages();
        violations.stream().filter(m -> Objects.nonNull(m.getLocation())).forEach(m -> {
            String location = m.getLocation();
            String propertyName;
            String expectedPrefix = modelType.getSimpleName().toLowerCase();
            // Locations are normalised to start with the lower-cased model type name, matching how
            // trace keys are written.
            if (!location.startsWith(expectedPrefix)) {
                location = String.format(FIELD_FORMATTER, expectedPrefix, location);
            }
            // Concrete indices such as [3] are collapsed to [] so a location finds its template
            // key in keyMapper, which stores keys with [a]-style variables collapsed the same way.
            // An unknown location maps to "", and no location is produced.
            propertyName = keyMapper.getOrDefault(location.replaceAll(INDEX_VALUE_REGEX, REPLACEMENT_STRING), "");
            String mappedLocation = properties.getProperty(propertyName);
            // Without a direct properties entry, the key must belong to an error mapper. It
            // receives each trace prefix paired with the matching location prefix, plus the
            // resolved model objects, and returns a sub-key used for the second lookup. A key with
            // no registered mapper would fail here with a null mapper.
            if (mappedLocation == null && StringUtils.isNotBlank(propertyName)) {
                SmartCliErrorMapper errorMapper = errorMappers.getOrDefault(propertyName, null);
                SmartCliErrorMapper.Context errorContext = new SmartCliErrorMapper.Context();
                String[] traceNames = propertyName.split(FIELD_SEPARATOR);
                String[] fieldNames = location.split(FIELD_SEPARATOR);
                for (int i = 0; i < traceNames.length; i++) {
                    errorContext.put(
                            String.join(".", Arrays.copyOf(traceNames, i + 1)),
                            String.join(".", Arrays.copyOf(fieldNames, i + 1))

                    );
                }
                errorContext.putAll(getResolvedObjectMap(location, model));

                String mappedKey = errorMapper.getMappedKey(errorContext);
                mappedLocation = properties.getProperty(String.format(FIELD_FORMATTER, propertyName, mappedKey));
            }
            // Violations that cannot be mapped keep their original location.
            if (mappedLocation == null) return;
            // Update variable placeholders for index variables like - {a} with the index like - [1] from location.
            Matcher locationMatcher = VALUE_PATTERN.matcher(location);
            Matcher keyMatcher = VARIABLE_PATTERN.matcher(propertyName);
            // Pairs the n-th concrete index in the location with the n-th index variable in the
            // key. For example, location "x[2].y" and key "x[a].y" turn "{a}" into "2" and "[a]"
            // into "[2]" in the mapped location. Extra indices on either side are ignored.
            while (locationMatcher.find() && keyMatcher.find()) {
                char indexVariable = keyMatcher.group().charAt(1);
                String indexValue = locationMatcher.group();
                mappedLocation = mappedLocation
                        .replace("{" + indexVariable + "}", indexValue.substring(1, indexValue.length() - 1))
                        .replace("[" + indexVariable + "]", indexValue);
            }

            try {
                // A failure to resolve is only logged, so the original exception still reaches the
                // client with the partly mapped or original location.
                m.setLocation(getTransformedLocation(mappedLocation, model, smartCli));
            } catch (Exception e) {
                LOGGER.error("Failed to transform the location to a variable set", e);
            }
        });
    }

    /**
     * Transform the mapped location containing placeholder for index of a variable
     * into an absolute path for variable set.
     * The path refers to the qualified path of variable set in model and
     * index is the id of the variable set.
     *
     * @param mappedLocation location mapped in properties file
     * @param model          model containing the error
     * @param smartCli       SmartCLI object whose lines hold the variable sets
     * @return fully qualified variable set path in model.
     */
    private String getTransformedLocation(String mappedLocation, SmartCLIEntity model, SmartCLI smartCli) {
        // Map of qualifier paths as key and list of variable set configured for the page.
        Map<String, List<SmartCLIVariableSet>> qualifierMap =
                smartCli.getLines().stream().collect(Collectors.toMap(Line::getSelfQualifier, Line::getSmartCLIVariableSets));
        StringBuffer qualifiedPath = new StringBuffer(128);
        String lastQualifier = "";
        // Path fragments are processed in order. A plain name sets the qualifier whose lines are
        // searched next; an index or a {name:value,...} selector is resolved against the path
        // built so far.
        for (String fragment : mappedLocation.split(String.valueOf(PATH_SEPARATOR))) {
            // If the path is an index, add the id of variable set corresponding to the index.
            if (fragment.matches("\\d+")) {
                // A numeric fragment is a zero-based position among the enabled variable sets at
                // the current path, not an id. For example, "2" picks the third enabled set and
                // appends its selfId. An index past the end throws and is logged by the caller.
                int selfId = qualifierMap.get(lastQualifier).stream()
                        // Exclude disabled variable sets.
                        .filter(vs -> vs.getEnabled() && vs.getQualifiedPath().equals(qualifiedPath.toString()))
                        .collect(Collectors.toList())
                        .get(NumberUtils.toInt(fragment)).getSelfId();
                qualifiedPath.append(PATH_SEPARATOR).append(selfId);
            } else if (fragment.startsWith("{") && fragment.endsWith("}") && fragment.contains(":")) {
                List<SmartCLIVariableSet> matchedVariableSets =
                        qualifierMap.get(lastQualifier).stream()
                                // Exclude disabled variable sets.
                                .filter(vs -> vs.getEnabled() && vs.getQualifiedPath().equals(qualifiedPath.toString()))
                                .collect(Collectors.toList());
                // Every name:value pair narrows the candidate sets. Only sets that have a matching
                // variable for each pair survive, so pairs act as AND. When nothing matches, id 0
                // is appended instead of failing.
                for (String subFragment : fragment.substring(1, fragment.length() - 1).split(",")) {
                    String[] pair = subFragment.split(":");
                    /* If the value is prefixed with $, it's in absolute path in model format. Get the value.
                     *Else, it's concrete value.
                     */
                    String value = pair[1].charAt(0) == '$' ? getResolvedValue(pair[1].substring(1), model) : pair[1];
                    matchedVariableSets = matchedVariableSets.stream().filter(
                            vs -> vs.getSmartCLIVariables().stream().anyMatch(
                                    v -> matchingVariable(v, pair[0], value)
                            )).collect(Collectors.toList());
                }
                qualifiedPath.append(PATH_SEPARATOR).append(
                        matchedVariableSets.isEmpty() ? 0 : matchedVariableSets.get(0).getSelfId()
                );
            } else {
                // Blank fragments, such as the one before a leading '/', change lastQualifier but
                // add nothing to the path.
                lastQualifier = String.format("/%s", fragment);
                qualifiedPath.append(StringUtils.isNotBlank(fragment) ? lastQualifier : "");
            }
        }
        return qualifiedPath.toString();
    }

    /**
     * Check whether the values of a smart cli variable object, variable name and variable default values are same.
     *
     * @param variable variable object to match the values.
     * @param name     name of the variable to match.
     * @param value    value of the variable to match.
     * @return true if the values of variable, name and value are same, else false.
     */
    private boolean matchingVariable(SmartCLIVariable variable, String name, String value) {
        if (!StringUtils.equals(variable.getName(), name)) return false;
        // Entity-typed variables are compared by the referenced entity's name; no entity compares
        // as "".
        if (variable.getVariableType().getMetaType() == VariableType.Metatype.ENTITY) {
            return value.equals(
                    Optional.ofNullable(variable.getEntityValue()).map(ConfigEntity::getName).orElse("")
            );
        }
        // An unset value falls back to the default, and blank equals blank, so null and "" match
        // each other.
        String variableValue = Optional.ofNullable(variable.getValue()).orElse(variable.getDefaultValue());
        return (StringUtils.isBlank(variableValue) && StringUtils.isBlank(value))
                || StringUtils.equals(variableValue, value);
    }

    /**
     * Get the string value of the absolute path in model format.
     * The path indicates the field whose value needs to be retrieved.
     *
     * @param variablePath model path with fields separated by .
     * @param model        model instance containing the value
     * @return string value of the field denoted by the path
     */
    private String getResolvedValue(String variablePath, SmartCLIEntity model) {
        Object value = getResolvedObjectMap(variablePath, model).getOrDefault(variablePath, "");
        // Enum-typed values are compared by their enum value; other values use String.valueOf, so
        // null becomes "null".
        return value instanceof EnumType ? ((EnumType) value).getEnumValue() : String.valueOf(value);
    }

    /**
     * Get mapping of the object with its variable path in a model
     * Model is the concrete instance of SmartCLIEntity containing object
     * denoted by the variable path.
     *
     * @param variablePath model path with fields separated by .
     * @param model        model instance containing the value
     * @return map of each processed field path to the value resolved for it
     */
    private Map<String, Object> getResolvedObjectMap(String variablePath, SmartCLIEntity model) {
        Map<String, Object> valueMap = new HashMap<>();
        List<String> processedFields = new ArrayList<>();

        String modelName = model.getClass().getSimpleName().toLowerCase();
        // A leading "<modelname>." prefix refers to the model itself and is stripped before
        // walking fields. The model is still recorded under that name.
        if (variablePath.startsWith(modelName + ".")) {
            variablePath = variablePath.substring(modelName.length() + 1);
            valueMap.put(modelName, model);
            processedFields.add(modelName);
        }

        Class<?> referenceClass = model.getClass();
        Object value = model;
        try {
            // Each prefix path, such as "a" and then "a.b", is recorded with its value, and the
            // next field is looked up on the runtime class of that value.
            for (String fieldName : variablePath.split(FIELD_SEPARATOR)) {
                Field field = getField(fieldName, referenceClass);
                processedFields.add(fieldName);
                value = field.get(value);
                // A null along the path ends the walk and records "" for the path reached so far;
                // deeper fields are absent from the map.
                if (value == null) {
                    valueMap.put(String.join(".", processedFields), "");
                    return valueMap;
                }
                // A field written as name[i] indexes into a collection in its iteration order. A
                // non-numeric index becomes 0.
                if (fieldName.contains("[") && value instanceof Collection) {
                    List<?> list = new ArrayList<>((Collection) value);
                    int index = NumberUtils.toInt(fieldName.substring(fieldName.indexOf('[') + 1, fieldName.length() - 1));
                    value = list.get(index);
                }
                valueMap.put(String.join(".", processedFields), value);
                referenceClass = value.getClass();
            }
        } catch (IllegalAccessException iae) {
            LOGGER.error("Failed to resolve the value for the given variable path - " + variablePath, iae);
        }
        return valueMap;
    }

    /**
     * Get the declared field that matches the given field name.
     * Traverse through the parents if the field is not present but found in parent.
     *
     * @param fieldName      the field to be retrieved
     * @param referenceClass class or parent reference of the field.
     * @return declared field object that matches the field name
     */
    private Field getField(String fieldName, Class<?> referenceClass) {
        // An index suffix is dropped, since only the field name is looked up.
        if (fieldName.contains("[")) {
            fieldName = fieldName.substring(0, fieldName.indexOf('['));
        }
        while (referenceClass != null) {
            // Fields are searched up the superclass chain and made accessible so private fields
            // can be read. An unknown name throws an unchecked exception rather than returning
            // null.
            for (Field field : referenceClass.getDeclaredFields()) {
                field.setAccessible(true);
                if (StringUtils.equals(field.getName(), fieldName)) return field;
            }
            referenceClass = referenceClass.getSuperclass();
        }
        throw new NoSuchFieldFoundException(fieldName);
    }

    /**
     * Exception to be thrown if fields does not match class.
     */
    private class NoSuchFieldFoundException extends RuntimeException {
        NoSuchFieldFoundException(String fieldName) {
            super("no such field (" + fieldName + ") found for given type");
        }
    }
}
