/*
 * Finds deployed or deploying configuration that depends on license features the device does not
 * hold. At startup it scans model classes and fields carrying RequiresLicense and records, per
 * feature, which classes need it. checkLicenseUsage later reads the current licenses from the
 * cache, and for each missing feature except BASE looks up stored instances of those classes,
 * builds one validation message per offending object and lets registered delegates add more. It
 * also answers whether the BASE license is missing.
 */
package com.cisco.ngfw.onbox.license;

import com.cisco.ngfw.onbox.annotations.RequiresLicense;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.FeatureType;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseManager.class);

    /**
     * Maps a feature to the type of an annotated field, or to its element type for collections;
     * instances of these types are reported through the objects that reference them.
     */
    private final Multimap<FeatureType, Class<?>> featureToFieldLevelLicenseMap = HashMultimap.create();
    /**
     * Maps a feature to an annotated class itself; its own deploying or deployed instances are
     * reported.
     */
    private final Multimap<FeatureType, Class<?>> featureToClassLevelLicenseMap = HashMultimap.create();

    @Autowired
    private NGFWCache cache;

    @Autowired
    private LicenseRepository licenseRepository;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired(required = false)
    private List<LicenseComplianceDelegate> delegates = Collections.emptyList();
    /**
     * Scan the model directory to identify any reference to license types and store within the
     * map instance.
     */
    @PostConstruct
    public void init() {
        long startTime = System.currentTimeMillis();

        final Reflections reflections = ReflectionsProvider.getModelsReflections();

        final Set<Field> annotatedFields = reflections.getFieldsAnnotatedWith(RequiresLicense.class);
        final Set<Class<?>> annotatedClasses = reflections.getTypesAnnotatedWith(RequiresLicense.class);

        // Both maps are filled only here, so they must be built before checkLicenseUsage is
        // called.
        annotatedFields.forEach(this::updateFeatureMap);
        annotatedClasses.forEach(this::updateFeatureMap);

        LOGGER.info("Time taken to scan and build license feature map in milliseconds {}",
                System.currentTimeMillis() - startTime);
    }


    /**
     * Check for currently provisioned configuration to see what their current licensing usage.
     * @return validation messages for deployed objects that use a missing license feature.
     */
    public List<MessageData> checkLicenseUsage() {
        // An empty or absent license cache yields no current licenses, and that empty set is what
        // getMissingFeatures receives.
        final Set<FeatureType> missingFeatures = FeatureType.getMissingFeatures(getCurrentLicenses());
        List<MessageData> messageDataList = new ArrayList<>();
        if (!missingFeatures.isEmpty()) {
            missingFeatures.stream()
                    // The BASE feature is not checked here
                    .filter(featureType -> featureType != FeatureType.BASE)
                    .forEach(featureType -> {
                        checkFieldLevelLicensing(featureType, messageDataList);
                        checkClassLevelLicensing(featureType, messageDataList);
                        // Delegates run after the built-in checks for the same feature and append
                        // to the same list.
                        delegates.forEach(d -> d.validateLicenses(featureType, messageDataList));
                    });
        }
        return messageDataList;
    }

    private void checkFieldLevelLicensing(final FeatureType featureType,
                                          final List<MessageData> messageDataList) {
        // Classes whose annotated fields require this feature; Multimap.get gives an empty
        // collection when there are none.
        final Collection<Class<?>> targetClasses = featureToFieldLevelLicenseMap.get(featureType);
        final Collection<Entity> targetInstances = configurationEntityRepository.findAnyWithLabels(targetClasses);
        for (Entity entity : targetInstances) {
            final Collection<ConfigEntity> referencingEntities = configurationEntityRepository.getAllDependingObjectsOfType(ConfigEntity.class,
                    Collections.singletonList(entity.getNodeId()),
                    new RepositoryParam());
            // An entity that nothing references is never reported, whatever its state.
            if (null != referencingEntities && !referencingEntities.isEmpty()) {

                // A referenced ConfigEntity is reported itself, based on its own state; for a
                // NestedEntity, the deploying or deployed objects that reference it are reported
                // instead.
                if (ConfigEntity.class.isAssignableFrom(entity.getClass())) {

                    final ConfigEntity ce = (ConfigEntity) entity;
                    // Skip the license check for an Intrusion Policy that is
                    // referenced only by Intrusion Policies.
                    if (IntrusionPolicy.class.isAssignableFrom(ce.getClass()) &&
                            isReferencedOnlyByIPS(referencingEntities)) {
                        LOGGER.info("Skipping license check for : {} ({})", ce.toString(), ce.getName());
                        // The skip moves straight to the next entity, so neither the policy nor
                        // its referencers are reported for it.
                        continue;
                    }

                    // Any state other than DEPLOYING or DEPLOYED, including null, is not reported.
                    if (isDeployingOrDeployed(ce.getObjectState())) {
                        messageDataList.add(buildErrorMessage(featureType, ce));
                        LOGGER.error("Found license violation: {} ({})", ce.toString(), ce.getObjectState());
                    }
                }
                else if (NestedEntity.class.isAssignableFrom(entity.getClass())) {
                    for (ConfigEntity ce : referencingEntities) {
                        if (isDeployingOrDeployed(ce.getObjectState())) {
                            // An SSLRule is reported once per access policy that has an SSL
                            // policy: with two such policies the same message appears twice, and
                            // with none it is not reported at all.
                            if (SSLRule.class.isAssignableFrom(ce.getClass())) {
                                // Dealing with a rule with SSL configuration match condition and action.
                                // Report it for every access policy that has an SSL policy configured.
                                EntityList<AccessPolicy> accessPolicies = configurationEntityRepository.getAll(AccessPolicy.class, new RepositoryParam());
                                for (AccessPolicy accessPolicy :accessPolicies.getEntities()) {
                                    if(accessPolicy.getSslPolicy() != null) {
                                        // The message names the rule, not the access policy.
                                        messageDataList.add(buildErrorMessage(featureType, ce));
                                    }
                                }
                            }
                            else {
                                messageDataList.add(buildErrorMessage(featureType, ce));
                            }
                        }
                    }
                }
            }
        }
    }

    private void checkClassLevelLicensing(final FeatureType featureType,
                                          final List<MessageData> validationMessages) {
        final Collection<Class<?>> targetClasses = featureToClassLevelLicenseMap.get(featureType);
        final Collection<Entity> targetInstances = configurationEntityRepository.findAnyWithLabels(targetClasses);
        // Each found instance is cast to ConfigEntity and reported when deploying or deployed;
        // unlike the field-level path, its references are not consulted.
        targetInstances.stream()
                .map(entity -> (ConfigEntity)entity)
                .filter(entity -> isDeployingOrDeployed(entity.getObjectState()))
                .forEach(entity -> {
            validationMessages.add(buildErrorMessage(featureType, entity));
            LOGGER.error("Found license violation: {} ({})", entity.toString(), entity.getObjectState());
        });
    }

    /**
     * Check if provided referencing entities contain objects other than IntrusionPolicy.
     * @param referencingEntities collection of entities which reference a target entity.
     * @return true if all referencing entities are instances of IntrusionPolicy otherwise false.
     */
    private static boolean isReferencedOnlyByIPS(Collection<ConfigEntity> referencingEntities) {
        // An empty collection would also yield true, but the only caller passes a non-empty one.
        return referencingEntities.stream()
                .allMatch(referencingEntity -> IntrusionPolicy.class.isAssignableFrom(referencingEntity.getClass()));
    }

    private static MessageData buildErrorMessage(final FeatureType featureType, final ConfigEntity entity) {
        // The name is preferred as the identifier; a null or empty name falls back to the uuid.
        String identifier = entity.getUuid();
        if (null != entity.getName() && !entity.getName().isEmpty()) {
            identifier = entity.getName();
        }
        // The arguments fill the message in order: the object identifier, then the feature name.
        return new MessageData("VAL.invalidLicenseForObject", (Object) null, new String[]{
                identifier, featureType.toString()
        });
    }

    @VisibleForTesting
    Set<LicenseType> getMissingLicenses() {
        final Set<LicenseType> allLicenses = EnumSet.allOf(LicenseType.class);
        final Set<LicenseType> enabledLicenses = getCurrentLicenses();
        // Sets.difference returns a view over the two sets, built from the license cache read
        // during this call.
        return Sets.difference(allLicenses, enabledLicenses);
    }

    public boolean isMissingBaseLicense() {
        // True when BASE is not among the keys of the cached license map, which includes the case
        // where the cache holds no map.
        return getMissingLicenses().contains(LicenseType.BASE);
    }

    private Set<LicenseType> getCurrentLicenses() {

        // The cache is reloaded on every call; the keys of the cached map are taken as the held
        // licenses, and any value that is not a Map means none are held.
        licenseRepository.loadCache();
        final Object object = cache.getKey("license");

        if (object instanceof Map) {
            return ((Map)object).keySet();
        }
        return Collections.emptySet();
    }

    private void updateFeatureMap(final Field field) {
        final RequiresLicense annotation = field.getAnnotation(RequiresLicense.class);
        Class<?> fieldType = field.getType();
        // For a collection field the first type argument is used, so a List<Foo> field maps the
        // feature to Foo; the field must be declared with a generic type for the cast below.
        if (Collection.class.isAssignableFrom(fieldType)) {
            final ParameterizedType pType = (ParameterizedType) field.getGenericType();
            fieldType = (Class)pType.getActualTypeArguments()[0];
        }
        updateFeatureMap(annotation, fieldType, featureToFieldLevelLicenseMap);
    }

    private void updateFeatureMap(final Class<?> clazz) {
        final RequiresLicense annotation = clazz.getAnnotation(RequiresLicense.class);
        updateFeatureMap(annotation, clazz, featureToClassLevelLicenseMap);
    }

    /**
     * Determine if provided objectState matches any state which warrants a licensing check.
     * @param objectState the state to check.
     * @return true if input objectState matches either deploying or deployed, otherwise false.
     */
    private static boolean isDeployingOrDeployed(final ObjectState objectState) {
        return objectState ==  ObjectState.DEPLOYING || objectState == ObjectState.DEPLOYED;
    }

    private static void updateFeatureMap(final RequiresLicense annotation,
                                         final Class<?> classType,
                                         final Multimap<FeatureType, Class<?>> map) {
        // The flags are independent, so one class can be listed under several features, and the
        // multimap keeps each feature-class pair only once.
        if (annotation.needsMalware()) {
            map.put(FeatureType.MALWARE, classType);
        }
        if (annotation.needsThreat()) {
            map.put(FeatureType.THREAT, classType);
        }
        if (annotation.needsURLFilter()) {
            map.put(FeatureType.URLFILTERING, classType);
        }
        if (annotation.hasRAVPNFeature())
            map.put(FeatureType.RAVPN, classType);
    }

}
