/*
 * Adapts SmartCLI view objects to and from stored SmartCLIEntity models and hands persistence to
 * ConfigurationEntityService. Create and update failures caused by a ValidationException have each
 * message location rewritten in place: a model field path such as "foo.bar[2].baz" becomes a path
 * over the SmartCLI lines and their variable sets. The rewrite relies on state filled once in the
 * constructor: location templates from validation.properties and from error-mapper beans, plus a
 * map from index-free keys to template names. Listing queries every template type matching the
 * template filters, strips those filters before delegating, and merges the results sorted by name.
 */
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

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SmartCLIService {

    private static final Logger LOGGER = Logger.getLogger(SmartCLIService.class);

    public static final String SMART_CLI_ERROR_MAPPERS_PACKAGE = "com.cisco.ngfw.onbox.backend.mappers";

    public static final String VALIDATION_PROPERTIES = "validation.properties";
    /**
     * Property and trace names carry index variables such as "[i]", while error locations carry
     * numeric indexes such as "[3]"; both are replaced by "[]", so "foo.bar[i].baz" and
     * "foo.bar[3].baz" reduce to the same key "foo.bar[].baz".
     */
    public static final String INDEX_VARIABLE_REGEX = "\\[[a-z]]";
    public static final String INDEX_VALUE_REGEX = "\\[\\d+]";
    public static final String REPLACEMENT_STRING = "[]";
    private static final Pattern VARIABLE_PATTERN = Pattern.compile(INDEX_VARIABLE_REGEX);
    private static final Pattern VALUE_PATTERN = Pattern.compile(INDEX_VALUE_REGEX);
    private static final char PATH_SEPARATOR = '/';
    private static final String FIELD_SEPARATOR = "\\.";
    private static final String FIELD_FORMATTER = "%s.%s";

    /**
     * Maps a template name to a location template; error mappers also add entries named "<trace
     * name>.<mapped key>".
     */
    private Properties properties;
    /**
     * Maps an index-free key to the property or trace name it came from; a later registration with
     * the same reduced key replaces an earlier one.
     */
    private Map<String, String> keyMapper;
    /**
     * Keyed by full trace name, index variables included; used only when no direct template exists
     * for that name.
     */
    private Map<String, SmartCliErrorMapper> errorMappers;

    private SmartCLIAdapter cliAdapter;
    private ConfigurationEntityService entityService;
    private ApplicationContext applicationContext;

    @Autowired
    public SmartCLIService(SmartCLIAdapter cliAdapter, ConfigurationEntityService entityService, ApplicationContext applicationContext) {
        this.cliAdapter = cliAdapter;
        this.entityService = entityService;
        this.applicationContext = applicationContext;
        this.properties = new Properties();
        this.keyMapper = new HashMap<>();
        this.errorMappers = new HashMap<>();
        loadProperties();
    }

    /**
     * Returns null when no entity has this uuid; param must be non-null because its locale is
     * read.
     */
    public SmartCLI getObjectByUuid(String uuid, ServiceParam param) throws NGFWApplicationException {
        SmartCLIEntity model = entityService.getObjectByUuid(SmartCLIEntity.class, uuid, param);
        return model == null ? null : cliAdapter.toSmartCLI(model, param.getLocale());
    }

    @AutoValidating
    public <T extends SmartCLIEntity> SmartCLI create(Class<SmartCLI> entityClass, SmartCLI newObject, ServiceParam param) throws NGFWApplicationException {
        T model = cliAdapter.toModel(newObject);
        Class<? extends SmartCLIEntity> modelType = model.getClass();
        try {
            // The template filter keys are removed from the caller's own filter list before the
            // create runs.
            T createdModel = entityService.create((Class<T>) model.getClass(), model, buildModelFilterCriteria(param));
            return cliAdapter.toSmartCLI(createdModel, param.getLocale());
        } catch (NGFWApplicationException ngfwAex) {
            transformLocation(modelType, model, newObject, ngfwAex);
            throw ngfwAex;
        }
    }

    @AutoValidating
    public <T extends SmartCLIEntity> SmartCLI update(Class<SmartCLI> entityClass, SmartCLI updatedObject, ServiceParam param) throws NGFWApplicationException {
        T model = cliAdapter.toModel(updatedObject);
        Class<? extends SmartCLIEntity> modelType = model.getClass();
        try {
            T updatedModel = entityService.update((Class<T>) model.getClass(), model, buildModelFilterCriteria(param));
            return cliAdapter.toSmartCLI(updatedModel, param.getLocale());
        } catch (NGFWApplicationException ngfwAex) {
            transformLocation(modelType, model, updatedObject, ngfwAex);
            throw ngfwAex;
        }
    }

    @AutoValidating
    public SmartCLI delete(Class<SmartCLI> entityClass, String uuidToDelete, ServiceParam param) throws NGFWApplicationException {
        SmartCLIEntity entity = entityService.delete(SmartCLIEntity.class, uuidToDelete, buildModelFilterCriteria(param));
        return entity == null ? null : cliAdapter.toSmartCLI(entity, param.getLocale());
    }

    public EntityList<SmartCLI> getAll(ServiceParam param) throws NGFWApplicationException {
        return getAll(ConfigurationEntityService.NO_SORT, -1L, -1L, param);
    }

    /**
     * The template filters must be read before buildModelFilterCriteria removes them from the
     * param. Sort, skip and limit are passed to each type's query on its own, so the merged list
     * can hold up to limit entries per type, and count is the merged size.
     */
    public EntityList<SmartCLI> getAll(Collection<String> sortBy, Long skip, Long limit, ServiceParam param) throws NGFWApplicationException {
        EntityList<SmartCLI> response = new EntityList<>();
        Map<String, String> templateCriteria = getTemplateCriteriaMap(param.getFilterCriterias());
        Set<Class<? extends SmartCLIEntity>> typeset = cliAdapter.getTemplateTypes(templateCriteria.get("templateName"), templateCriteria.get("templateCategory"));
        List<SmartCLI> cliEntities = new ArrayList<>();
        for (Class<? extends SmartCLIEntity> type : typeset) {
            // Only the first call removes anything; later iterations find the template keys
            // already gone.
            EntityList<? extends SmartCLIEntity> entityList = entityService.getAll(type, sortBy, skip, limit, buildModelFilterCriteria(param));
            for (SmartCLIEntity entity : entityList.getEntities()) {
                cliEntities.add(cliAdapter.toSmartCLI(entity, param.getLocale()));
            }
        }
        // The name order comes from this sort, applied to the merged list.
        cliEntities.sort(Comparator.comparing(SmartCLI::getName));
        response.setEntities(cliEntities);
        response.setCount(cliEntities.size());
        return response;
    }

    /**
     * Property names are resolved relative to this class's package. The error mappers load only
     * when the properties have loaded without an IOException.
     */
    private void loadProperties() {
        try {
            properties.load(getClass().getResourceAsStream(VALIDATION_PROPERTIES));
            for (String propertyName : properties.stringPropertyNames()){
                // For example, "foo.bar[i].baz" is stored under "foo.bar[].baz", so a location
                // with any numeric index can find it.
                String simpleKey = propertyName.replaceAll(INDEX_VARIABLE_REGEX, REPLACEMENT_STRING);
                LOGGER.debug(simpleKey + "=" + propertyName);

                keyMapper.put(simpleKey, propertyName);
            }
            loadErrorMappers();
        } catch (IOException ioe) {
            LOGGER.error("Failed to load validation properties resource", ioe);
        }
    }

    private void loadErrorMappers() {
        Map<String, SmartCliErrorMapper> mapperBeans = applicationContext.getBeansOfType(SmartCliErrorMapper.class);
        for (SmartCliErrorMapper mapper : mapperBeans.values()) {
            TraceMappers traceMappers = mapper.getClass().getAnnotation(TraceMappers.class);
            List<TraceMapper> allTraces = Optional.ofNullable(traceMappers)
                    .map(t -> Arrays.asList(t.names()))
                    .orElse(Collections.singletonList(mapper.getClass().getAnnotation(TraceMapper.class)));
            for (TraceMapper trace : allTraces) {
                String simpleKey = trace.name().replaceAll(INDEX_VARIABLE_REGEX, REPLACEMENT_STRING);
                LOGGER.debug(simpleKey + "=" + trace.name());

                keyMapper.put(simpleKey, trace.name());
                for (QualifiedPath path : trace.paths()) {
                    properties.setProperty(String.format(FIELD_FORMATTER, trace.name(), path.key()), path.value());
                }
                // If two beans declare the same trace name, the bean visited last keeps it.
                errorMappers.put(trace.name(), mapper);
            }
        }
    }

    /**
     * A null list gives an empty map; when a key repeats, the later value wins.
     */
    private Map<String, String> getTemplateCriteriaMap(List<FilterCriteria> filterCriteria) {
        Map<String, String> criteriaMap = new HashMap<>();
        if (filterCriteria == null) {
            return criteriaMap;
        }
        for (FilterCriteria criterion : filterCriteria) {
            criteriaMap.put(criterion.getKey(), criterion.getValue());
        }
        return criteriaMap;
    }

    /**
     * Edits the param's filter list in place and returns the same param, so template filters never
     * reach the entity service. A null param or null list is returned unchanged.
     */
    private ServiceParam buildModelFilterCriteria(ServiceParam param) {
        if (param == null || param.getFilterCriterias() == null) {
            return param;
        }
        Iterator<FilterCriteria> iterator = param.getFilterCriterias().iterator();
        while (iterator.hasNext()) {
            FilterCriteria criterion = iterator.next();
            switch (criterion.getKey()) {
                case "templateName":
                case "templateCategory":
                    iterator.remove();
            }
        }
        return param;
    }

    /**
     * Acts only when the exception's cause is a ValidationException. Each message that has a
     * location is mapped to a template and given a new location; when no template is found the
     * message is left as it was.
     */
    private void transformLocation(Class<? extends SmartCLIEntity> modelType, SmartCLIEntity model, SmartCLI smartCli,
                                   NGFWApplicationException ngfwAex) {
        if (!ValidationException.class.isInstance(ngfwAex.getCause())) {
            return;
        }

        List<MessageData> violations = ngfwAex.getApplicationException().getAllMessages();
        violations.stream()
                .filter(m -> Objects.nonNull(m.getLocation()))
                .forEach(m -> {
                    String location = m.getLocation();
                    // With a model class Foo, the location "bar[2].baz" becomes "foo.bar[2].baz";
                    // the check is a plain string-prefix test.
                    String expectedPrefix = modelType.getSimpleName().toLowerCase();
                    if (!location.startsWith(expectedPrefix)) {
                        location = String.format(FIELD_FORMATTER, expectedPrefix, location);
                    }
                    String propertyName = keyMapper.getOrDefault(location.replaceAll(INDEX_VALUE_REGEX, REPLACEMENT_STRING), "");
                    String mappedLocation = properties.getProperty(propertyName);

                    // With no direct template but a known name, the mapper picks a key. For the
                    // name "foo.bar[i].baz" and the location "foo.bar[2].baz", the context gets
                    // "foo"→"foo", "foo.bar[i]"→"foo.bar[2]" and
                    // "foo.bar[i].baz"→"foo.bar[2].baz", plus the resolved field objects.
                    if (mappedLocation == null && StringUtils.isNotBlank(propertyName)) {
                        SmartCliErrorMapper errorMapper = errorMappers.getOrDefault(propertyName, null);
                        SmartCliErrorMapper.Context errorContext = new SmartCliErrorMapper.Context();
                        String[] traceNames = propertyName.split(FIELD_SEPARATOR);
                        String[] fieldNames = location.split(FIELD_SEPARATOR);
                        for (int i = 0; i < traceNames.length; i++) {
                            errorContext.put(String.join(".", Arrays.copyOf(traceNames, i + 1)), String.join(".", Arrays.copyOf(fieldNames, i + 1)));
                        }
                        errorContext.putAll(getResolvedObjectMap(location, model));

                        String mappedKey = errorMapper.getMappedKey(errorContext);
                        // The chosen key picks the template registered as "<name>.<key>" by
                        // loadErrorMappers.
                        mappedLocation = properties.getProperty(String.format(FIELD_FORMATTER, propertyName, mappedKey));
                    }

                    if (mappedLocation == null) {
                        return;
                    }

                    Matcher locationMatcher = VALUE_PATTERN.matcher(location);
                    Matcher keyMatcher = VARIABLE_PATTERN.matcher(propertyName);

                    // Pairs the k-th index variable in the name with the k-th numeric index in the
                    // location. For example, with the name "foo.bar[i].baz", the location
                    // "foo.bar[2].baz" and the template "/x/{i}", the template becomes "/x/2", and
                    // any "[i]" becomes "[2]". The loop stops when either side runs out.
                    while (locationMatcher.find() && keyMatcher.find()) {
                        char indexVariable = keyMatcher.group().charAt(1);
                        String indexValue = locationMatcher.group();
                        mappedLocation = mappedLocation.replace("{" + indexVariable + "}", indexValue.substring(1, indexValue.length() - 1))
                                .replace("[" + indexVariable + "]", indexValue);
                    }

                    // Any failure while walking the lines, such as a missing qualifier or an index
                    // past the end, is logged and the original location is kept.
                    try {
                        m.setLocation(getTransformedLocation(mappedLocation, model, smartCli));
                    } catch (Exception e) {
                        LOGGER.error("Failed to transform the location to a variable set", e);
                    }
                });
    }

    /**
     * Walks the "/"-separated template. A plain fragment appends "/name" and becomes the current
     * qualifier; a blank one appends nothing. A number picks the n-th enabled variable set of the
     * current qualifier whose qualified path equals the path built so far. A "{name:value,...}"
     * fragment keeps the sets matching every pair. For example, "/acl/1" gives "/acl" and then
     * "/acl/7" when the second matching set has selfId 7.
     */
    private String getTransformedLocation(String mappedLocation, SmartCLIEntity model, SmartCLI smartCli) {
        Map<String, List<SmartCLIVariableSet>> qualifierMap = smartCli.getLines().stream()
                .collect(Collectors.toMap(Line::getSelfQualifier, Line::getSmartCLIVariableSets));
        StringBuffer qualifiedPath = new StringBuffer(128);
        String lastQualifier = "";

        for (String fragment : mappedLocation.split(String.valueOf(PATH_SEPARATOR))) {
            if (fragment.matches("\\d+")) {
                int selfId = qualifierMap.get(lastQualifier).stream()
                        .filter(vs -> vs.getEnabled() && vs.getQualifiedPath().equals(qualifiedPath.toString()))
                        .collect(Collectors.toList())
                        .get(NumberUtils.toInt(fragment))
                        .getSelfId();
                qualifiedPath.append(PATH_SEPARATOR).append(selfId);
            } else if (fragment.startsWith("{") && fragment.endsWith("}") && fragment.contains(":")) {
                List<SmartCLIVariableSet> matchedVariableSets = qualifierMap.get(lastQualifier).stream()
                        .filter(vs -> vs.getEnabled() && vs.getQualifiedPath().equals(qualifiedPath.toString()))
                        .collect(Collectors.toList());

                for (String subFragment : fragment.substring(1, fragment.length() - 1).split(",")) {
                    String[] pair = subFragment.split(":");
                    // A value starting with "$" is a model field path resolved through reflection,
                    // and an enum yields its enum value; any other value is used literally.
                    String value = pair[1].charAt(0) == '$' ? getResolvedValue(pair[1].substring(1), model) : pair[1];
                    matchedVariableSets = matchedVariableSets.stream()
                            .filter(vs -> vs.getSmartCLIVariables().stream()
                                    .anyMatch(v -> matchingVariable(v, pair[0], value)))
                            .collect(Collectors.toList());
                }
                qualifiedPath.append(PATH_SEPARATOR)
                        .append(matchedVariableSets.isEmpty() ? 0 : matchedVariableSets.get(0).getSelfId());
            } else {
                lastQualifier = String.format("/%s", fragment);
                qualifiedPath.append(StringUtils.isNotBlank(fragment) ? lastQualifier : "");
            }
        }
        return qualifiedPath.toString();
    }

    /**
     * The names must be equal. For entity variables, the referenced entity's name is compared, or
     * "" when no entity is set. For other variables, the value is compared, or the default value
     * when the value is null, and blank matches blank, so null equals "".
     */
    private boolean matchingVariable(SmartCLIVariable variable, String name, String value) {
        if (!StringUtils.equals(variable.getName(), name)) {
            return false;
        } else if (variable.getVariableType().getMetaType() == VariableType.Metatype.ENTITY) {
            return value.equals(Optional.ofNullable(variable.getEntityValue()).map(ConfigEntity::getName).orElse(""));
        } else {
            String variableValue = Optional.ofNullable(variable.getValue()).orElse(variable.getDefaultValue());
            return StringUtils.isBlank(variableValue) && StringUtils.isBlank(value)
                    || StringUtils.equals(variableValue, value);
        }
    }

    private String getResolvedValue(String variablePath, SmartCLIEntity model) {
        // An unresolved path gives "", and a null field also resolves to "".
        Object value = getResolvedObjectMap(variablePath, model).getOrDefault(variablePath, "");
        return value instanceof EnumType ? ((EnumType) value).getEnumValue() : String.valueOf(value);
    }

    /**
     * Resolves a dotted path through reflection and records every prefix. For example,
     * "foo.bar[2].baz" on a Foo model gives the keys "foo", "foo.bar[2]" and "foo.bar[2].baz",
     * matching the keys of the error context. Only IllegalAccessException is caught;
     * NoSuchFieldFoundException propagates to the caller.
     */
    private Map<String, Object> getResolvedObjectMap(String variablePath, SmartCLIEntity model) {
        Map<String, Object> valueMap = new HashMap<>();
        List<String> processedFields = new ArrayList<>();

        String modelName = model.getClass().getSimpleName().toLowerCase();
        if (variablePath.startsWith(modelName + ".")) {
            variablePath = variablePath.substring(modelName.length() + 1);
            valueMap.put(modelName, model);
            processedFields.add(modelName);
        }

        Class<?> referenceClass = model.getClass();
        Object value = model;
        try {
            for (String fieldName : variablePath.split(FIELD_SEPARATOR)) {
                Field field = getField(fieldName, referenceClass);
                processedFields.add(fieldName);
                value = field.get(value);
                if (value == null) {
                    valueMap.put(String.join(".", processedFields), "");
                    break;
                } else {
                    // The index is taken from a copy of the collection in iteration order; text
                    // that does not parse selects index 0.
                    if (fieldName.contains("[") && value instanceof Collection) {
                        List<?> list = new ArrayList<>((Collection<?>) value);
                        int index = NumberUtils.toInt(fieldName.substring(fieldName.indexOf('[') + 1, fieldName.length() - 1));
                        value = list.get(index);
                    }
                    valueMap.put(String.join(".", processedFields), value);
                    // The next segment is looked up on the runtime class of this value, not on the
                    // declared field type.
                    referenceClass = value.getClass();
                }
            }
        } catch (IllegalAccessException iae) {
            LOGGER.error("Failed to resolve the value for the given variable path - " + variablePath, iae);
        }
        return valueMap;
    }

    /**
     * Drops any "[n]" suffix and then searches declared fields from the given class up through its
     * superclasses, so a subclass field shadows one with the same name. Each field inspected is
     * made accessible, and the method throws if no class declares the name.
     */
    private Field getField(String fieldName, Class<?> referenceClass) {
        if (fieldName.contains("[")) {
            fieldName = fieldName.substring(0, fieldName.indexOf('['));
        }
        Class<?> reference = referenceClass;
        while (reference != null) {
            for (Field field : reference.getDeclaredFields()) {
                field.setAccessible(true);
                if (StringUtils.equals(field.getName(), fieldName)) {
                    return field;
                }
            }
            reference = reference.getSuperclass();
        }
        throw new NoSuchFieldFoundException(fieldName);
    }

    /**
     * Unchecked, so the reflection helpers throw it without declaring it.
     */
    private class NoSuchFieldFoundException extends RuntimeException {
        NoSuchFieldFoundException(String fieldName) {
            super("no such field (" + fieldName + ") found for given type");
        }
    }
}
