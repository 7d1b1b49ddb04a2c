/*
 * Describes one REST endpoint: its path, the entity class its resource handles, an optional
 * container class, case-insensitive metadata, and the overriding-path, final and deprecated flags
 * that NgfwResourceFinders reads when choosing which finders to attach. On each request, create()
 * builds the resource through SpringFinder. If the resource is an EntityResource, it checks that
 * the resource's type argument accepts the configured entity class. It then injects the entity
 * class, the "defaultUuid" metadata value and, for contained entities, the container class. Path
 * and entity class must be set before create runs, or it throws.
 */
package com.cisco.ngfw.onbox.rest;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.rest.resources.ContainerEntityResource;
import com.cisco.ngfw.onbox.rest.resources.EntityResource;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.ext.spring.SpringFinder;
import org.restlet.resource.ServerResource;
import org.springframework.core.ResolvableType;

public class NgfwResourceFinder<T extends IdEntity, U extends IdEntity, S extends ConfigEntity & ContainerObject>
        extends SpringFinder {

    /**
     * Metadata key read in create; because metadata compares keys case-insensitively,
     * "DEFAULTUUID" matches as well.
     */
    private static final String DEFAULT_UUID = "defaultUuid";
    private String path;
    /**
     * Path of another finder that this one replaces, read by NgfwResourceFinders; null means it
     * replaces nothing.
     */
    private String overridingPath;
    /**
     * When true, this finder is kept even if other finders override its path, and those overriders
     * are dropped.
     */
    private boolean isFinal = false;
    private Class<T> entityType;
    private Class<U> responseType;
    private Class<S> containerType;
    /**
     * Keys compare case-insensitively, so putting "key" and then "KEY" leaves one entry holding
     * the later value.
     */
    private Map<String, String> metadata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private boolean deprecated;


    public NgfwResourceFinder(String path, Class<T> entityType) {
        this.path = path;
        this.entityType = entityType;
        // Unchecked cast: the response type defaults to the entity class until setResponseType
        // changes it.
        this.responseType = (Class<U>) entityType;
        this.metadata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    public NgfwResourceFinder(String path, Class<T> entityType, Class<S> containerType) {
        this(path, entityType);
        this.containerType = containerType;
    }

    public NgfwResourceFinder(String path, Class<T> entityType, Map<String, String> metadata) {
        this(path, entityType);
        this.setMetadata(metadata);
    }

    public NgfwResourceFinder(String path, Class<T> entityType, Class<S> containerType,
            Map<String, String> metadata) {
        this(path, entityType, containerType);
        this.setMetadata(metadata);
    }

    /**
     * Unlike the path-only constructors, these leave responseType null.
     */
    public NgfwResourceFinder(Context context, String path, Class<T> entityType) {
        super(context);
        this.path = path;
        this.entityType = entityType;
    }

    public NgfwResourceFinder(Context context, Class<ServerResource> targetClass, String path,
            Class<T> entityType) {
        super(context, targetClass);
        this.path = path;
        this.entityType = entityType;
    }

    public NgfwResourceFinder(Restlet restlet, String path, Class<T> entityType) {
        super(restlet);
        this.path = path;
        this.entityType = entityType;
    }

    public Map<String, String> getMetadata() {
        // Read-only view over the live map, so later setMetadata calls show through it.
        return Collections.unmodifiableMap(metadata);
    }

    void setMetadata(Map<String, String> metadata) {
        // Merges into the existing entries instead of replacing them; keys that match
        // case-insensitively take the new values.
        this.metadata.putAll(metadata);
    }

    public String getPath() {
        return this.path;
    }

    public Class<T> getEntityType() {
        return entityType;
    }

    public Class<S> getContainerType() {
        return containerType;
    }

    public Class<U> getResponseType() {
        return responseType;
    }

    public void setResponseType(Class<U> responseType) {
        this.responseType = responseType;
    }

    public void setOverridingPath(String overridingPath) {
        this.overridingPath = overridingPath;
    }

    public String getOverridingPath() {
        return overridingPath;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setFinal(boolean aFinal) {
        isFinal = aFinal;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }

    /**
     * Returns the first type argument of the resource's class, climbing superclasses while none is
     * declared and the superclass is still an EntityResource. Example: FooResource extends
     * EntityResource<Foo> declares no generics, its superclass EntityResource<Foo> does, so Foo is
     * returned. Returns null once the climb leaves the EntityResource hierarchy.
     */
    private Class<?> getGenericType(ResolvableType resourceType) {
        ResolvableType[] generics = resourceType.getGenerics();
        if (generics.length == 0) {
            // For a type without a superclass getRawClass yields null, which ends the climb.
            Class<?> rawSuperType = resourceType.getSuperType().getRawClass();
            if (!Objects.isNull(rawSuperType) && EntityResource.class.isAssignableFrom(rawSuperType)) {
                return getGenericType(resourceType.getSuperType());
            }
            return null;
        }
        return generics[0].resolve();
    }

    @Override
    public ServerResource create(Request request, Response response) {
        Objects.requireNonNull(this.path, "Resource endpoint is not specified");
        Objects.requireNonNull(this.entityType,
                "Type to transform the incoming representation is not specified");

        // Only EntityResource instances are configured below; any other resource is returned as
        // created.
        ServerResource serverResource = create();
        if (serverResource instanceof EntityResource) {
            Class<T> resourceType = getEntityType();

            final Class<?> genericType = getGenericType(ResolvableType.forInstance(serverResource));
            // The configured entity class must equal or extend the type argument: entity SubFoo
            // against EntityResource<Foo> passes, Bar fails, and a null argument always fails.
            if (genericType == null || !genericType.isAssignableFrom(resourceType)) {
                throw new RuntimeException(String.format(
                        "Resource instance(%s) does not match with the entityType(%s) specified",
                        serverResource.getClass().getCanonicalName(), resourceType.getCanonicalName()));
            }
            EntityResource<T> entityResource = (EntityResource<T>) serverResource;
            entityResource.setEntityClass(resourceType);
            // Null when the metadata has no "defaultUuid" entry.
            entityResource.setDefaultUuid(metadata.get(DEFAULT_UUID));
            // The container class is set only for container-capable resources whose entity is a
            // ContainedObject; it is null when built without a container type.
            if (entityResource instanceof ContainerEntityResource
                    && ContainedObject.class.isAssignableFrom(this.entityType)) {
                ContainerEntityResource<? extends ConfigEntity, S> containerResource = (ContainerEntityResource) entityResource;
                containerResource.setContainerClass(getContainerType());
            }
        }
        return serverResource;
    }

}
