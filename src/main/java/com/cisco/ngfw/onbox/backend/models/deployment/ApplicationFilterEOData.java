/*
 * Deserializes an application filter through its Jackson creator and converts it into a flat list
 * of export entries. It makes one ApplicationAppEntry per listed application, followed by one
 * ApplicationFilterAppEntry per condition. Entries keep each input set's iteration order, which
 * the LinkedHashSet parameters preserve from the JSON arrays.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationFilterCondition;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ApplicationFilterEOData extends BaseObjectEOData implements SqliteObjectData {
	
    /**
     * Not set by the creator, so it stays 0 unless setSystemGenerated is called.
     */
    private int systemGenerated;
	
	private List<AppEntryBase> appEntries;

	/**
	 * Jackson uses this constructor. The sizes and loops below tolerate null inputs, so a missing
	 * "applications" or "conditions" property yields no entries of that kind.
	 */
	@JsonCreator
	public ApplicationFilterEOData(@JsonProperty("name") String name, @JsonProperty("id") String uuid, 
										@JsonProperty("conditions") LinkedHashSet<ApplicationFilterCondition> applicationFilterConditions,
										@JsonProperty("applications") LinkedHashSet<Application> applications)
	{
		setName(name);
		setUuid(uuid);
		
		int appFilterConditionsSize = (applicationFilterConditions==null ? 0 : applicationFilterConditions.size());
		int applicationsSize = (applications==null ? 0 : applications.size());
		// Sized to the combined count so both loops fill it without regrowth; applications are
		// added first, so every app entry precedes every filter entry.
		this.appEntries = new ArrayList<AppEntryBase>(appFilterConditionsSize+applicationsSize);
		
		//iterate through applications and create internal application entries
		if(applications != null)
		for(Application application: applications)
		{
			ApplicationAppEntry applicationEntry = new ApplicationAppEntry(application);
			this.appEntries.add(applicationEntry);
		}
		//iterate through application filter conditions and create internal application filter entries 
		if(applicationFilterConditions != null)
		for(ApplicationFilterCondition applicationFilterCondition: applicationFilterConditions)
		{
			ApplicationFilterAppEntry applicationEntry = new ApplicationFilterAppEntry(applicationFilterCondition);
			this.appEntries.add(applicationEntry);
		}
	}
		
	
	
	
	public int getSystemGenerated() {
		return systemGenerated;
	}

	public void setSystemGenerated(int systemGenerated) {
		this.systemGenerated = systemGenerated;
	}

	

	public List<AppEntryBase> getAppEntries() {
		return appEntries;
	}

	public void setAppEntries(List<AppEntryBase> appEntries) {
		this.appEntries = appEntries;
	}
	

	/**
	 * Hides the inherited uuid getter from Jackson, so the uuid passed in as "id" is not written
	 * back out under the getter's property name.
	 */
	@JsonIgnore
	@Override
	public String getUuid(){
		return super.getUuid();
	}
	
	
}
