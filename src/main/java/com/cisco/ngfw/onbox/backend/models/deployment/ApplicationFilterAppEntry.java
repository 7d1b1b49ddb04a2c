/*
 * Builds a FILTER-kind application entry from an ApplicationFilterCondition, copying its types,
 * risks, productivities, tags and categories into export lists and composing a readable name from
 * them. Unlike single-application entries, which carry the app id, the value is fixed at 0.
 * generateAppName builds the name section by section, reusing one sorted set that
 * _addSortedStringsToBuffer empties after each section.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationFilterCondition;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.cisco.ngfw.onbox.models.RiskCondition;
import com.cisco.ngfw.onbox.models.TypeCondition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationFilterAppEntry extends AppEntryBase {

	private static Logger logger = LoggerFactory.getLogger(ApplicationFilterAppEntry.class);

	protected int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public ApplicationFilterAppEntry(ApplicationFilterCondition applicationFilterCondition) {

		// The init helpers call size() on and iterate the condition's lists directly, so types,
		// risks and productivities must be non-null; empty lists give empty export lists.
		this.initTypes(applicationFilterCondition);
		this.initRisks(applicationFilterCondition);
		this.value = 0;
		this.filter = applicationFilterCondition.getFilter();
		this.name = generateAppName(applicationFilterCondition);
		this.type = AppEntryBase.ApplicationEntryType.FILTER.getLabel();
		this.initProductivities(applicationFilterCondition);
		this.initTags(applicationFilterCondition);
	}
	private void initTags(ApplicationFilterCondition applicationFilterCondition) {
		int numTags = applicationFilterCondition.getTags()==null ? 0 : applicationFilterCondition.getTags().size();
		int numCategories = applicationFilterCondition.getCategories()==null ? 0 : applicationFilterCondition.getCategories().size();
		// Capacity is tags plus categories because both kinds go into the one tags list: tags
		// first, then categories, each in the condition's iteration order.
		this.tags = new ArrayList<ApplicationTagEOData>(numTags+numCategories);
		for(ApplicationTag applicationTag: applicationFilterCondition.getTags())
		{
			ApplicationTagEOData tag = new ApplicationTagEOData(applicationTag); 
			tags.add(tag);
		}
		for(ApplicationCategory applicationCategory: applicationFilterCondition.getCategories())
		{
			ApplicationTagEOData tag = new ApplicationTagEOData(applicationCategory); 
			tags.add(tag);
		}
	}
	
	/**
	 * Concatenates labelled sections in a fixed order (filter, business relevance, risks, tags),
	 * each written only when its source is non-null and non-empty, separated by single spaces. The
	 * values in a section are deduplicated and sorted in natural String order. Example: filter "x"
	 * with risks labelled Low and High gives "Filter:x Risks:High, Low".
	 */
	private String generateAppName(
			ApplicationFilterCondition applicationFilterCondition) {
		StringBuffer sb = new StringBuffer();
		// Records whether anything has been written yet, so a section gets a leading space only
		// when an earlier section exists.
		boolean middleSpaceRequired = false;
		// Shared by every section; it must be empty at the start of each one, which the helper
		// ensures by clearing it.
		SortedSet<String> sortedStrings = new TreeSet<String>();
		Iterator<String> stringIter = null;
		
		// Only a null filter is skipped; any non-null filter string is written after the Filter:
		// label.
		if(applicationFilterCondition.getFilter()!=null)
		{
			sb.append("Filter:");
			sb.append(applicationFilterCondition.getFilter());
			middleSpaceRequired = true;
		}
		if(applicationFilterCondition.getProductivities()!=null && !applicationFilterCondition.getProductivities().isEmpty())
		{
			if(middleSpaceRequired)
			{
				sb.append(' ');
			}
			sb.append("Business Relevance:");
			middleSpaceRequired = true;
			Iterator<ProductivityCondition> productivityIter = applicationFilterCondition.getProductivities().iterator();
			while(productivityIter.hasNext())
			{
				ProductivityCondition productivity = productivityIter.next();
				// Values are collected by label, so two conditions with the same label appear
				// once.
				sortedStrings.add(productivity.getProductivity().getLabel());
			}
			this._addSortedStringsToBuffer(sb,sortedStrings);
			
		}
		if(applicationFilterCondition.getRisks()!=null && !applicationFilterCondition.getRisks().isEmpty())
		{
			if(middleSpaceRequired)
			{
				sb.append(' ');
			}
			sb.append("Risks:");
			middleSpaceRequired = true;
			Iterator<RiskCondition> risksIter = applicationFilterCondition.getRisks().iterator();
			while(risksIter.hasNext())
			{
				RiskCondition risk = risksIter.next();
				sortedStrings.add(risk.getRisk().getLabel());
			}
			this._addSortedStringsToBuffer(sb,sortedStrings);
			
		}
		boolean isTagsPresent = applicationFilterCondition.getTags()!=null && !applicationFilterCondition.getTags().isEmpty();
		boolean isCategoriesPresent = applicationFilterCondition.getCategories()!=null && !applicationFilterCondition.getCategories().isEmpty();
		
		if(isTagsPresent || isCategoriesPresent)
		{
			if(middleSpaceRequired)
			{
				sb.append(' ');
			}
			sb.append("Tags:");
			boolean someTagsFound = false;
			if(isTagsPresent)
			{
				Iterator<ApplicationTag> tagIter = applicationFilterCondition.getTags().iterator();
				while(tagIter.hasNext())
				{
					someTagsFound = true;
					sortedStrings.add(tagIter.next().getName());
				}
				stringIter = sortedStrings.iterator();
				this._addSortedStringsToBuffer(sb,sortedStrings);
			}
			if(isCategoriesPresent)
			{
				// Tags and categories are sorted as two separate groups joined here, so tag "z"
				// and category "c" give "Tags:z, c", not "Tags:c, z".
				if(someTagsFound)
				{
					sb.append(", ");
				}
				Iterator<ApplicationCategory> categoryIter = applicationFilterCondition.getCategories().iterator();
				while(categoryIter.hasNext())
				{
					ApplicationCategory category = categoryIter.next();
					sortedStrings.add(category.getName());
					
				}
				this._addSortedStringsToBuffer(sb,sortedStrings);
			}
			if(applicationFilterCondition.getTypes()!=null && !applicationFilterCondition.getTypes().isEmpty())
			{
				if(middleSpaceRequired)
				{
					sb.append(' ');
				}
				sb.append("Types:");
				middleSpaceRequired = true;
				Iterator<TypeCondition> typesIter = applicationFilterCondition.getTypes().iterator();
				while(typesIter.hasNext())
				{
					TypeCondition type = typesIter.next();
					sortedStrings.add(type.getApplicationType().getName());
				}
				this._addSortedStringsToBuffer(sb,sortedStrings);
			}
		}
		logger.debug("ApplicationEntry name is "+sb.toString());
		return sb.toString();
	}
	/**
	 * Appends the set's values joined by ", " with no trailing separator, then clears the set so
	 * the caller's next section starts empty; an empty set appends nothing.
	 */
	private void _addSortedStringsToBuffer(StringBuffer sb,
			SortedSet<String> sortedStrings) {
		Iterator<String> stringIter;
		stringIter = sortedStrings.iterator();
		while(stringIter.hasNext())
		{
			sb.append(stringIter.next());
			if(stringIter.hasNext())
			{
				sb.append(", ");
			}
		}
		sortedStrings.clear();
	}

	private void initProductivities(
			ApplicationFilterCondition applicationFilterCondition) {
		this.productivities = new ArrayList<ProductivityEOData>(applicationFilterCondition.getProductivities().size());
		for(ProductivityCondition productivityCondition: applicationFilterCondition.getProductivities())
		{
			ProductivityEOData productivity = new ProductivityEOData(productivityCondition);
			this.productivities.add(productivity);
		}
	}

	private void initRisks(ApplicationFilterCondition applicationFilterCondition) {
		this.risks = new ArrayList<RiskEOData>(applicationFilterCondition.getRisks().size());
		
		for(RiskCondition riskCondition: applicationFilterCondition.getRisks())
		{
			RiskEOData riskEOData = new RiskEOData(riskCondition);
			risks.add(riskEOData);
		}
	}

	private void initTypes(ApplicationFilterCondition applicationFilterCondition) {
		this.types = new ArrayList<ApplicationTypeEOData>(applicationFilterCondition.getTypes().size());
		
		for(TypeCondition typeCondition: applicationFilterCondition.getTypes())
		{
			ApplicationTypeEOData typeEOData = new ApplicationTypeEOData(typeCondition);
			types.add(typeEOData);
		}
	}
	
}
