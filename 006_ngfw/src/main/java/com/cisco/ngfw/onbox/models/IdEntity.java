/*
 * Abstract entity that adds a string id, a version and a tenant id to Entity, and can copy its
 * other bean properties onto another instance. The id is sent in JSON as "id", serves as the
 * Javers identity and is indexed; tenantId stays out of JSON.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.annotations.EntityTitle;
import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.resolvers.IdEntityTitleResolver;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.Pattern;

import org.javers.core.metamodel.annotation.Id;
import org.neo4j.ogm.annotation.Index;
import org.neo4j.ogm.annotation.NodeEntity;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;

@ApiViewerModel(postscripts = {"NoWrapper"})
@EntityTitle(resolverType = IdEntityTitleResolver.class)
@NodeEntity
public abstract class IdEntity extends Entity {
    
    @Index
    @JsonProperty("id")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message="VAL.shouldNotContainHTML")
    @Id
    private String uuid;

    // Not covered by the semicolon and HTML checks that uuid and tenantId carry.
    @FtsIgnore
    private String version;

    @JsonIgnore
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message="VAL.shouldNotContainHTML")
    private String tenantId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    // Returns this entity's own node id and stays out of JSON.
    @JsonIgnore
    public Long getRootNodeId() {
        return getNodeId();
    }

    // Copies every readable property to the target's matching writable ones except version, uuid
    // and nodeId, so the target keeps its identity while taking tenantId and subclass fields; a
    // BeansException does not reach the caller.
    public final void copyToTarget(IdEntity targetEntity) {
        try {
            BeanUtils.copyProperties(this, targetEntity,
                    new String[] {"version", "uuid", "nodeId"});
        } catch (BeansException e) {
            e = null;
        }
    }

    // Appends the id to Entity's form, e.g. "Foo(7)/abc " or "Foo(n/a)/n/a ", each with a trailing
    // space.
    @Override
    public String toString() {
        StringBuilder description = new StringBuilder(256).append(super.toString()).append('/');
        if (null != uuid) {
            description.append(uuid);
            description.append(' ');
        } else {
            description.append("n/a ");
        }
        return description.toString();
    }
}
