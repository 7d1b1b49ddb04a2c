/*
 * Turns a named operation from the bootstrap config into ordered lists of bootstrapper beans taken
 * from the Spring context. The config is loaded from a file path, falling back to a classpath
 * resource with the same path. resolveOperation resolves the operation's immediate and scheduled
 * tasks to component names, collects every EntityBootstrap bean with its merged BootstrapComponent
 * annotation, checks that declared requirements come earlier by phase, and wraps each name in a
 * BootstrapBeanDescriptor. Component names from the config are looked up as Spring bean names, so
 * both maps are keyed by bean name. Rule violations raise IllegalStateException.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.bootstrap.BootstrapConfig.BootstrapMode;
import com.cisco.ngfw.onbox.bootstrap.BootstrapConfig.BootstrapOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;

/**
 * Resolves bootstrap config from yaml, bootstrapper beans from component names.
 */
@Component
public class BootstrapConfigResolver {

    private static final Logger LOGGER = Logger.getLogger(BootstrapConfigResolver.class);

    @Autowired
    protected ApplicationContext appContext;

    /**
     * Injected from the bootstrap.config.file property with the same default; the field
     * initializer covers instances built outside Spring.
     */
    @Value("${bootstrap.config.file:./bootstrap_config.yml}")
    protected String bootstrapConfigFile = "./bootstrap_config.yml";

    /**
     * Result of resolveOperation; both bootstrap lists stay null when the operation resolves to no
     * components at all.
     */
    public static class BootstrapOperationDescriptor {
        private List<BootstrapBeanDescriptor> immediateBootstraps = null;
        private List<BootstrapBeanDescriptor> scheduledBootstraps = null;
        private BootstrapMode mode = BootstrapMode.FULL;
        public List<BootstrapBeanDescriptor> getImmediateBootstraps() {
            return immediateBootstraps;
        }
        public void setImmediateBootstraps(List<BootstrapBeanDescriptor> immediateBootstraps) {
            this.immediateBootstraps = immediateBootstraps;
        }
        public List<BootstrapBeanDescriptor> getScheduledBootstraps() {
            return scheduledBootstraps;
        }
        public void setScheduledBootstraps(List<BootstrapBeanDescriptor> scheduledBootstraps) {
            this.scheduledBootstraps = scheduledBootstraps;
        }
        public BootstrapMode getMode() {
            return mode;
        }
        public void setMode(BootstrapMode mode) {
            this.mode = mode;
        }
    }

    /**
     * One resolved entry: the bean name it was found under, that bean's annotation, and the bean
     * that does the work.
     */
    public static class BootstrapBeanDescriptor {
        private BootstrapComponent component;
        private EntityBootstrap bootstrap;
        private String name;

        public BootstrapBeanDescriptor(String name,
                BootstrapComponent component, EntityBootstrap bootstrap) {
            this.name = name;
            this.component = component;
            this.bootstrap = bootstrap;
        }

        public String getName() {
            return name;
        }

        public BootstrapComponent getComponent() {
            return component;
        }

        public EntityBootstrap getBootstrap() {
            return bootstrap;
        }
    }

    /**
     * Loads default bootstrap-config, which is named "bootstrap_config.yml" under current directory.
     */
    public BootstrapConfig loadDefaultBootstrapConfig() {
        // Only a null path fails here; a missing file is not an error yet, because the same string
        // is then tried as a classpath resource.
        if (this.bootstrapConfigFile == null) {
            throw new IllegalStateException("bootstrapConfigFile is not defined");
        }
        BootstrapConfig bootstrapConfig = null;
        File file = new File(this.bootstrapConfigFile);
        BootstrapConfigYamlParser parser = new BootstrapConfigYamlParser();
        // A regular file at the path takes priority; otherwise the parser throws
        // IllegalArgumentException if no resource is found either.
        if (file.exists() && file.isFile()) {
            bootstrapConfig = parser.fromFile(file);
        } else {
            // load default from built-in resource
            bootstrapConfig = parser.fromResourcePath(this.bootstrapConfigFile);
        }
        return bootstrapConfig;
    }

    /**
     * Resolves {@link BootstrapOperationDescriptor}.
     */
    public BootstrapOperationDescriptor resolveOperation(String operationName, BootstrapConfig bootstrapConfig) {
        BootstrapOperation operation = bootstrapConfig.getOperationByName(operationName);
        BootstrapOperationDescriptor desc = new BootstrapOperationDescriptor();
        // The mode is copied before the early return, so even an operation with no components
        // reports its mode.
        desc.setMode(operation.getMode());
        List<String> immComponents = operation.resolveToImmediateComponents(bootstrapConfig);
        List<String> schComponents = operation.resolveToScheduledComponents(bootstrapConfig);
        // Nothing to run: the context scan and validation are skipped and both lists stay null.
        if (immComponents.isEmpty() && schComponents.isEmpty()) {
            return desc;
        }
        // resolve to bootstraps
        Map<String, EntityBootstrap> nameToBootstrapMap = new HashMap<>();
        Map<String, BootstrapComponent> nameToCompMap = new HashMap<>();
        // The maps must be filled before validation and resolution, since both read them.
        findEntityBootstrapsAndComponents(nameToBootstrapMap, nameToCompMap);
        // Validation covers every component in the whole config, not only this operation's, so an
        // ordering error anywhere fails every operation that has components.
        validateBootstrapComponents(bootstrapConfig, nameToBootstrapMap, nameToCompMap);
        desc.setImmediateBootstraps(
                resolveComponentNames(immComponents, nameToBootstrapMap, nameToCompMap));
        desc.setScheduledBootstraps(
                resolveComponentNames(schComponents, nameToBootstrapMap, nameToCompMap));
        return desc;
    }

    /**
     * Finds all {@link EntityBootstrap} and {@link BootstrapComponent} with their bean names.
     */
    public void
    findEntityBootstrapsAndComponents(
            Map<String, EntityBootstrap> nameToBootstrapMap,
            Map<String, BootstrapComponent> nameToCompMap) {
        // Keys are Spring bean names, which serve as the component names used by the config.
        Map<String, EntityBootstrap> bootstrappers = this.appContext.getBeansOfType(EntityBootstrap.class);
        // every bootstrapper bean annotated with @BootstrapComponent must give it a name
        Map<String, BootstrapComponent> stereotypes = new HashMap<>();
        Set<String> unNamedComponents = new HashSet<>();
        for (String name : bootstrappers.keySet()) {
            // The merged lookup also finds BootstrapComponent when it is used as a meta-annotation
            // on the bean's class.
            BootstrapComponent bootstrapComponent = AnnotatedElementUtils.findMergedAnnotation(
                    bootstrappers.get(name).getClass(), BootstrapComponent.class);
            // Beans without the annotation still go into the bootstrap map but get no entry in the
            // component map.
            Optional.ofNullable(bootstrapComponent).ifPresent(b -> {
                stereotypes.put(name, b);
                if (StringUtils.isBlank(b.name())) {
                    unNamedComponents.add(name);
                }
            });
        }
        // All unnamed beans are gathered first so one error lists every one of them.
        if (!unNamedComponents.isEmpty()) {
            String msg = "Bootstrap components must be named, name not defined for components " + unNamedComponents;
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        // The caller's maps are filled only after the name check passes, so on failure they are
        // left unchanged.
        nameToBootstrapMap.putAll(bootstrappers);
        nameToCompMap.putAll(stereotypes);
    }

    /**
     * Walks all config components in phase order, with idx as each one's position, and requires
     * each named dependency to sit at a position no later than the component itself.
     */
    public void
    validateBootstrapComponents(BootstrapConfig bootstrapConfig,Map<String, EntityBootstrap> nameToBootstrapMap,
            Map<String, BootstrapComponent> nameToCompMap) {
        // 1. required components must be listed prior to itself
        List<String> componentsSortedInConfig = bootstrapConfig.findAllSortedComponents();
        // Starts at -1 because the increment at the top of the loop makes the first component
        // position 0.
        int idx = -1;
        for (String name : componentsSortedInConfig) {
            idx++;
            BootstrapComponent bootstrapComponent = nameToCompMap.get(name);
            // check required components
            if (bootstrapComponent != null && bootstrapComponent.requires() != null) {
                for (String req : bootstrapComponent.requires()) {
                    if (StringUtils.isEmpty(req)) {
                        continue;
                    }
                    // Example: for sorted [a, b, c], c requiring a gives reqIdx 0 against idx 2
                    // and passes, while a requiring c gives 2 against 0 and throws.
                    int reqIdx = componentsSortedInConfig.indexOf(req);
                    // A hard requirement missing from the config fails at once.
                    if (reqIdx < 0) {
                        String msg = String.format(
                                "Bootstrap component '%s' requires component '%s' but '%s' is not found", name, req, req);
                        LOGGER.error(msg);
                        throw new IllegalStateException(msg);
                    }
                    if (reqIdx > idx) {
                        String msg = String.format(
                                "Bootstrap component '%s' requires component '%s' but '%s' is placed after '%s', per phase numbers",
                                name, req, req, name);
                        LOGGER.error(msg);
                        throw new IllegalStateException(msg);
                    }
                }
            }
            // check optionally-required components
            if (bootstrapComponent != null && bootstrapComponent.optionallyRequires() != null) {
                for (String req : bootstrapComponent.optionallyRequires()) {
                    if (StringUtils.isEmpty(req)) {
                        continue;
                    }
                    int reqIdx = componentsSortedInConfig.indexOf(req);
                    // An optional requirement may be missing, which is only logged as a warning,
                    // but when present it must still come first.
                    if (reqIdx < 0) {
                        String msg = String.format(
                                "Bootstrap component '%s' optionally requires component '%s' but '%s' is not found", name, req, req);
                        LOGGER.warn(msg);
                        // don't report error
                    } else if (reqIdx > idx) {
                        String msg = String.format(
                                "Bootstrap component '%s' optionally requires component '%s' but '%s' is placed after '%s', per phase numbers",
                                name, req, req, name);
                        LOGGER.error(msg);
                        throw new IllegalStateException(msg);
                    }
                }
            }
        }
    }

    /**
     * Keeps the input order; a name with no matching bean is logged and dropped, while a bean with
     * no annotation entry is an error.
     */
    protected List<BootstrapBeanDescriptor>
    resolveComponentNames(List<String> componentNames, Map<String, EntityBootstrap> nameToBootstrapMap,
                Map<String, BootstrapComponent> nameToCompMap) {
        List<BootstrapBeanDescriptor> bootstrapBeans = new ArrayList<>(componentNames.size());
        for (String name : componentNames) {
            EntityBootstrap entityBootstrap = nameToBootstrapMap.get(name);
            // Skipping here means a config component with no bean simply does not run.
            if (entityBootstrap == null) {
                String msg = "resolveComponentNames - failed to find EntityBootstrap with component name " + name 
                        + ", skipping its processing";
                LOGGER.info(msg);
                continue;
            }
            BootstrapComponent bootstrapComponent = nameToCompMap.get(name);
            if (bootstrapComponent == null) {
                String msg = "resolveComponentNames - failed to find BootstrapComponent with component name " + name;
                LOGGER.error(msg);
                throw new IllegalStateException(msg);
            }
            BootstrapBeanDescriptor bootstrapBeanDescriptor = new BootstrapBeanDescriptor(name, bootstrapComponent, entityBootstrap);
            bootstrapBeans.add(bootstrapBeanDescriptor);
        }
        return bootstrapBeans;
    }

}
