/*
 * Describes one resource-finder entry. It adds to the NgfwResourceFinder base four string
 * properties, filled in through setters after construction. It also provides helpers that read the
 * base class metadata map: a resource group, a comma-separated dependency list, and key/value
 * checks.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.rest.NgfwResourceFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class NgfwResourceFinderXmlEntry<T extends IdEntity, U extends IdEntity, S extends ConfigEntity & ContainerObject> extends
		NgfwResourceFinder<T, U, S> {
	/*
	 * Supported associations:
	 *  1. resource_groups: whole group to which the resource belongs
	 *
	 */

	private String projectName;
	/**
	 * Plain properties with no defaults; each stays null until its setter is called.
	 */
	private String lookupMethod;
	private String lookupBean;
	private String resourceName;



	public NgfwResourceFinderXmlEntry(String path, Class<T> entityType, Map<String,String> metadata) {
		super(path, entityType, metadata);
	}

	public NgfwResourceFinderXmlEntry(String path, Class<T> entityType, Class<S> containerType, Map<String, String> metadata){
		super(path, entityType, containerType, metadata);

	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getLookupMethod() {
		return lookupMethod;
	}

	public void setLookupMethod(String lookupMethod) {
		this.lookupMethod = lookupMethod;
	}

	public String getLookupBean() {
		return lookupBean;
	}

	public void setLookupBean(String lookupBean) {
		this.lookupBean = lookupBean;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * Empty when the whole map is null, the key is absent, or the key maps to null.
	 */
	public Optional<String> getMetadata(String key){
		return Optional.ofNullable(this.getMetadata())
				.map(meta -> meta.get(key));
	}

	public String getEntityName(){
		// Falls back to an empty string, never null, when no entity type was given.
		return this.getEntityType() != null ? this.getEntityType().getSimpleName() : "";
	}

	public String getResourceGroup(){
		return this.getMetadata().get("resource_groups");
	}

	public List<String> getResourceDependencies(){
		List<String> dependencies = new ArrayList<>();
		String dependencyStr = this.getMetadata().get("dependencies");

		if (dependencyStr != null){
			// Splits and trims, so " a, b " gives ["a", "b"]; an empty value gives one
			// empty-string entry, while a missing key gives an empty list.
			for (String dependency: dependencyStr.split(",")){
				dependencies.add(dependency.trim());
			}
		}

		return dependencies;

	}

	public boolean hasMetadata(String key, String value){
		// True only when the key is present and its value matches exactly, case included.
		return this.getMetadata().containsKey(key) && this.getMetadata().get(key).equals(value);
	}

}
