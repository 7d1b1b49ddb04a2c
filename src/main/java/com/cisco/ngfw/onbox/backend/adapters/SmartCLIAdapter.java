package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.ngfw.onbox.annotations.Template;
import com.cisco.ngfw.onbox.backend.cli.smartcli.CLITemplateManager;
import com.cisco.ngfw.onbox.backend.decoders.SmartCLIDecoder;
import com.cisco.ngfw.onbox.backend.encoders.SmartCLIEncoder;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.reflections.Reflections;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Adapter for SmartCLI serving as a bridge to align with existing and new generation of workflows
 * centralizing the hooks/contracts for implementing adapters.
 * 
 * <p>
 * <b>Note:</b> In order to provide an adapter, there must be corresponding SmartCLITemplate and its
 * implementation
 * </p>
 */
@Component
public class SmartCLIAdapter {

    private static final Logger LOGGER = Logger.getLogger(SmartCLIAdapter.class);
    private static final String SMART_CLI_DECODERS_PACKAGE = "com.cisco.ngfw.onbox.backend.decoders";
    private static final String SMART_CLI_ENCODERS_PACKAGE = "com.cisco.ngfw.onbox.backend.encoders";
    /**
     * Shared by every instance and loaded once with the class; it supplies the candidate types
     * scanned for the Template annotation.
     */
    private static Reflections reflections = ReflectionsProvider.getModelsReflections();

    private CLITemplateManager cliTemplateManager;
    private ApplicationContext applicationContext;
    /**
     * Static but assigned through this in the constructor, so each new SmartCLIAdapter replaces
     * the set that all instances read.
     */
    private static Set<Class<? extends SmartCLIEntity>> templateTypes;

    @Autowired
    public SmartCLIAdapter(CLITemplateManager cliTemplateManager,
            ApplicationContext applicationContext) {
        this.cliTemplateManager = cliTemplateManager;
        this.applicationContext = applicationContext;
        // A fresh set is built on every construction instead of adding to the old one, so types
        // are never listed twice across instances.
        this.templateTypes = new HashSet<>();

        // Build the set of templateTypes
        for (Class<?> type : reflections.getTypesAnnotatedWith(Template.class)) {
            // Annotated types that do not extend SmartCLIEntity are skipped; the Template
            // annotation alone is not enough to take part in conversion.
            if (SmartCLIEntity.class.isAssignableFrom(type)) {
                this.templateTypes.add(type.asSubclass(SmartCLIEntity.class));
            }
        }
    }

    /**
     * Converts the given model to SmartCLI object representing a SmartCLI Template.
     * 
     * @param model the model of type <tt>T</tt> to be converted to SmartCLI Object
     * @param locale locale object to provide the corresponding template
     * 
     * @see SmartCLITemplate
     * 
     * @param <T> The model for which {@link SmartCLI} object is being constructed via an adapter
     * @return the SmartCLI object that is equivalent to the given model
     * 
     * @throws ApplicationException if there is any problem in finding a mapped SmartCLITemplate for
     *         the given model or in case no adapter(currently in backend, decoders package) has
     *         implemented conversion from model to {@link SmartCLI}.
     */
    public <T extends SmartCLIEntity> SmartCLI toSmartCLI(final T model, Locale locale) {
        // Only the runtime class is checked; an annotation on a superclass counts only if Template
        // itself is declared inheritable.
        final Template template = model.getClass().getAnnotation(Template.class);
        if (template == null) {
            throw new ApplicationException("GENERAL.AdapterTemplateMappingNotFound",
                    new String[]{model.getClass().getCanonicalName()});
        }

        SmartCLI entity = new SmartCLI();
        entity.setTemplateName(template.name());
        entity.setTemplateCategory(template.category());
        // The object built above only carries the name and category for this lookup. The returned
        // template instance replaces it, and that instance is what gets filled and returned.
        entity = cliTemplateManager.getSmartCLITemplate(entity.getTemplateName(),
                entity.getTemplateCategory(), locale);

        // Name, description and ids are copied after the template lookup; copied earlier, they
        // would be lost when entity is replaced.
        entity.setName(model.getName());
        entity.setDescription(model.getDescription());
        model.copyIdsToTarget(entity);

        final SmartCLIWriter writer = new SmartCLIWriter(entity);

        // build the name of decoder to be obtained
        final String modelName = model.getClass().getSimpleName();
        // Decoders are found by naming convention. For model Foo the class must be
        // com.cisco.ngfw.onbox.backend.decoders.foo.FooDecoder. The lower-casing uses the default
        // JVM locale.
        final String decoderClassName = String.format("%s.%s.%sDecoder", SMART_CLI_DECODERS_PACKAGE,
                modelName.toLowerCase(), modelName);

        try {
            Class<?> decoderClass = Class.forName(decoderClassName);
            // Thrown inside the try on purpose, so a class of the wrong type is reported through
            // the same AdapterLoadingFailed path as a missing class.
            if (!SmartCLIDecoder.class.isAssignableFrom(decoderClass)) {
                throw new RuntimeException(
                        "Type mismatch for decoder identified by " + decoderClassName);
            }
            // The decoder must be a Spring bean of exactly that class; a missing or ambiguous bean
            // fails here and is wrapped below. The cast is unchecked, so the generic type is
            // trusted by convention only.
            SmartCLIDecoder<T> decoder =
                    (SmartCLIDecoder<T>) applicationContext.getBean(decoderClass);
            decoder.decode(model, writer);
        } catch (Exception e) {
            LOGGER.error(
                    "Something went wrong while decoding the given model "
                            + model.getClass().getCanonicalName(),
                    e);
            throw new ApplicationException("GENERAL.AdapterLoadingFailed",
                    new String[]{decoderClassName, model.getClass().getCanonicalName()});
        }
        // The writer's entity is returned, not the local variable, so whatever the writer holds
        // after decoding is the result.
        return writer.getEntity();
    }

    /**
     * Converts the given SmartCLI object to a model.
     * 
     * @param entity A smartCLI object to be converted to a model Object
     * 
     * @see SmartCLITemplate
     * 
     * @param <T> The model for which {@link SmartCLI} object is being converted via an adapter
     * @return A representative model object for the provided SmartCLI object
     * 
     * @throws ApplicationException if there is any problem in finding a mapped source type(model
     *         Object) for the given SmartCLI object's template or in case no adapter(currently in
     *         backend, encoders package) has implemented conversion from {@link SmartCLI} to model.
     * @throws ValidationException if the reader collected violations while encoding
     */
    @SuppressWarnings("unchecked")
    public <T extends SmartCLIEntity> T toModel(final SmartCLI entity) {
        // Called outside the try, so a missing template mapping propagates as its own
        // ApplicationException and is not turned into AdapterLoadingFailed.
        final Class<? extends SmartCLIEntity> type = getTemplateType(entity);

        // build the name of encoder to be obtained
        final String modelName = type.getSimpleName();
        // Same convention as decoders. Template type Foo maps to
        // com.cisco.ngfw.onbox.backend.encoders.foo.FooEncoder.
        final String encoderClassName =
                String.format("%s.%s.%sEncoder", SMART_CLI_ENCODERS_PACKAGE, modelName.toLowerCase(),
                        modelName);

        try {
            Class<?> encoderClass = Class.forName(encoderClassName);
            if (!SmartCLIEncoder.class.isAssignableFrom(encoderClass)
                    || !SmartCLIEntity.class.isAssignableFrom(type)) {
                throw new RuntimeException(
                        "Type mismatch for encoder identified by " + encoderClassName);
            }

            final SmartCLIEncoder<T> encoder =
                    (SmartCLIEncoder<T>) applicationContext.getBean(encoderClass);
            // A new reader is built per call; reader state such as iterators and violations is
            // never shared between conversions.
            final SmartCLIReader reader = new SmartCLIReader(entity);

            // The repository is fetched from the context on each call and must be set before
            // encode runs, because the reader's entity-by-name lookups dereference it.
            final ConfigurationEntityRepository repository =
                    applicationContext.getBean(ConfigurationEntityRepository.class);
            reader.setRepository(repository);
            final T model = encoder.encode(reader);
            // Violations are checked before name, description and ids are copied, so a model that
            // failed validation is never returned.
            if (reader.hasViolations()) {
                LOGGER.error("Failed to encode the given SmartCLI object to its model");
                throw new ValidationException(reader.getViolations());
            }

            // These fields are set last, so they overwrite any name or description the encoder
            // assigned.
            model.setName(entity.getName());
            model.setDescription(entity.getDescription());
            entity.copyIdsToTarget(model);

            return model;
        } catch (ValidationException ve) {
            // ValidationException is rethrown unchanged so that the general catch below does not
            // hide the collected violations behind AdapterLoadingFailed.
            throw ve;
        } catch (Exception e) {
            LOGGER.error(
                    "Something went wrong while encoding the SmartCLI template to the given model "
                            + type.getCanonicalName(),
                    e);
            // This also covers runtime errors from the encoder, such as a NumberFormatException
            // from the reader's numeric getters.
            throw new ApplicationException("GENERAL.AdapterLoadingFailed",
                    new String[]{encoderClassName, type.getCanonicalName()});
        }
    }

    /**
     * Get user-defined types corresponding to given template name and category.
     * 
     * @param templateName name of the template specified in {@link Template#name()} or,
     *        <tt>null</tt> to map only the category specified in {@link Template#category()}.
     * @param templateCategory category of the template specified in {@link Template#category()} or,
     *        <tt>null</tt> to map only the name specified in {@link Template#name()}.
     * @return user-defined type annotated Template{@link SmartCLIEntity} or a empty set if no
     *         entity is found for given smartCLI template's name and category.
     */
    public Set<Class<? extends SmartCLIEntity>> getTemplateTypes(String templateName,
            String templateCategory) {
        // With both filters null, every known type is returned as a copy; callers may modify the
        // result without touching the shared set.
        if (templateName == null && templateCategory == null) {
            // return a copy of the set of user defined Template entities
            return new HashSet<>(templateTypes);
        }
        Set<Class<? extends SmartCLIEntity>> typeSet = new HashSet<>();
        for (Class<? extends SmartCLIEntity> type : templateTypes) {
            Template template = type.getAnnotation(Template.class);
            // && binds tighter than ||, so this reads as three alternatives: only category given,
            // only name given, or both given and both matching. Case is ignored in each
            // comparison.
            if (templateName == null
                    && StringUtils.equalsIgnoreCase(templateCategory, template.category())
                    || templateCategory == null
                            && StringUtils.equalsIgnoreCase(templateName, template.name())
                    || StringUtils.equalsIgnoreCase(templateCategory, template.category())
                            && StringUtils.equalsIgnoreCase(templateName, template.name())) {
                typeSet.add(type);
            }
        }
        return typeSet;
    }

    /**
     * Get user-defined type corresponding to given {@link SmartCLI}
     * 
     * @param entity the entity of which underlying {@link Template} name & category is used to
     *        identify the corresponding user-defined type
     * @return type the designated type for given SmartCLI
     * 
     * @throws ApplicationException if no template type is found corresponding to given SmartCLI's
     *         {@link Template} name & category
     */
    private Class<? extends SmartCLIEntity> getTemplateType(final SmartCLI entity) {

        // check for type with matching category & name
        for (Class<? extends SmartCLIEntity> type : templateTypes) {
            // The first match in HashSet order wins. If two types declare the same name and
            // category, which one is chosen is not defined.
            Template template = type.getAnnotation(Template.class);
            if (StringUtils.equalsIgnoreCase(entity.getTemplateName(), template.name())
                    && StringUtils.equalsIgnoreCase(entity.getTemplateCategory(),
                            template.category())) {
                return type;
            }
        }

        // The error argument is name and category run together with no separator; for name "a" and
        // category "b" it is "ab", and a null part shows as "null".
        final String modelName =
                String.format("%s%s", entity.getTemplateName(), entity.getTemplateCategory());
        LOGGER.error("No type found matching the template(name=" + entity.getTemplateName()
                + ", category=" + entity.getTemplateCategory() + ")");
        throw new ApplicationException("GENERAL.AdapterTemplateMappingNotFound",
                new String[]{modelName});
    }

}
