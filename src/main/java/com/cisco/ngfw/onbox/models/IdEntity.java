/*
 * Base identity for persisted graph entities: a client-facing id serialized as "id", a version
 * string and a tenant id hidden from JSON. The id and tenant id are rejected if they contain a
 * semicolon or HTML. Subclasses inherit a property copy that keeps the target's identity, and a
 * short text form.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EntityTitle;
import com.cisco.ngfw.onbox.resolvers.IdEntityTitleResolver;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.Pattern;

import org.javers.core.metamodel.annotation.Id;
import org.neo4j.ogm.annotation.Index;
import org.neo4j.ogm.annotation.NodeEntity;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;

/**
 * All models extend this base class. It has identifiers shared by
 * all entity models.
 */
@EntityTitle(resolverType = IdEntityTitleResolver.class)
@NodeEntity
public abstract class IdEntity extends Entity {

    // Client facing id, exposed as "id" in JSON.
    @Index
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @JsonProperty("id")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Id
	private String uuid;

    /**
     * Has no validation, and copyToTarget never overwrites it, so the target keeps its own
     * version.
     */
    private String version;

    /**
     * Excluded from JSON in both directions, but still held to the same no-semicolon and no-HTML
     * rules as the id.
     */
    @JsonIgnore
	@Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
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

    @JsonIgnore
    public Long getRootNodeId() {
        // Returns the inherited node id and is left out of JSON.
        return getNodeId();
    }

    /**
	 * Copies all bean properties except version, uuid and nodeId to the target;
	 * copy failures are ignored.
	 */
	public final void copyToTarget(IdEntity targetEntity) {
		BeansException e = null;
		try {
			// A property is copied only when this object has a getter for it and the target has a
			// matching setter.
			BeanUtils.copyProperties(this, targetEntity, new String[]{"version", "uuid", "nodeId"});
		} catch (BeansException e1) {
			e = e1;
		}
	}

	@Override
    public String toString() {
        StringBuilder description = new StringBuilder(256)
                .append(super.toString())
                .append('/');
        
        // With uuid "a1" the result is the parent's string followed by "/a1 "; with no id it ends
        // in "/n/a ".
        if (null != uuid) {
            description.append(uuid);
            description.append(' ');
        } else {
            description.append("n/a ");
        }
           
        return description.toString();
    }

}
