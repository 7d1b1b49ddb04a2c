/*
 * Holds what a rule contributes to the export: numeric id, action, disabled flag, application
 * entries, URL entry, user entry and comments. initAttrs fills identity and users and leaves
 * action, apps and urls to be set separately. Two helpers convert rule model objects into export
 * form: URL category matchers become category/reputation pairs, and applications plus filter
 * conditions become typed app entries. Collections start empty and disabled starts at 0, so an
 * object serializes with defaults before anything is set.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationFilterCondition;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.cisco.ngfw.onbox.models.RiskCondition;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.TrafficIdentity;
import com.cisco.ngfw.onbox.models.TypeCondition;
import com.cisco.ngfw.onbox.models.URLCategoryMatcher;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRuleEOData extends BaseObjectEOData {

	private Long id;

	protected String action;
	private Integer disabled = 0;

	protected List<AppEntry> apps = new ArrayList<>();
	protected UrlEntry urls = new UrlEntry();
	private UserEntry users = new UserEntry();
	private List<String> comments = new ArrayList<>(0);

	protected void initAttrs(Long _id, String _name, String uuid,
			Iterable<TrafficIdentity> _identitySources, Iterable<TrafficEntry> _users) {
		this.id = _id;
		this.setUuid(uuid);
		this.setName(_name);

		// Replaces the default empty UserEntry with one built from the identity sources and user
		// entries.
		users = EntryUtilities.buildUsers(_identitySources, _users);
		
	}
	
	/**
	 * Produces one CatRep per matcher in list order; a missing category or reputation leaves that
	 * field null instead of skipping the matcher, and the list itself must be non-null.
	 */
	protected List<CatRep> exportURLCategories (List<URLCategoryMatcher> urlCategories)
	{
		List<CatRep> categories = new ArrayList<>();
		for(URLCategoryMatcher cat: urlCategories)
		{
			CatRep catRep = new CatRep();
			if(cat.getUrlCategory()!=null)
			{
				catRep.setCategory(cat.getUrlCategory().getUuid());
			}
			if(cat.getUrlReputation()!=null)
			{
				catRep.setReputation(cat.getUrlReputation().getUuid());
			}
			categories.add(catRep);
		}
		return categories;
	}
	
	/**
	 * Emits all applications first, as "app" entries carrying the app id as a string, then one
	 * "filter" entry per condition; both arguments, and each condition's risk, productivity, type,
	 * tag and category lists, are iterated without null checks.
	 */
	protected List<AppEntry> exportAppsAndFilterConditions (Iterable<Application> applications, List<ApplicationFilterCondition> filterConditions)
	{
		List<AppEntry> filterapps = new ArrayList<>();
		for (Application app : applications) {
			AppEntry entry = new AppEntry();
			entry.setType("app");
			entry.setValue(app.getAppId().toString());//the model needs the app id as a string
			filterapps.add(entry);
		}
		for (ApplicationFilterCondition condition: filterConditions)
		{
			AppEntry entry = new AppEntry();
			entry.setType("filter");
			entry.setFilter(condition.getFilter());
			for (RiskCondition riskcondition: condition.getRisks())
			{
				// Risk, Productivity, Type and Tag are inner classes of AppEntry, so each is
				// created through the entry it belongs to.
				AppEntry.Risk risk = entry.new Risk(riskcondition.getRisk().getRisk());
				entry.getRisks().add(risk);
			}
			for (ProductivityCondition productivitycondition: condition.getProductivities())			{
				AppEntry.Productivity productivity = entry.new Productivity(productivitycondition.getProductivity().getProductivity());
				entry.getProductivities().add(productivity);
			}
			for (TypeCondition typeCondition: condition.getTypes())
			{
				AppEntry.Type type = entry.new Type();
				switch (typeCondition.getApplicationType()) {
				case SERVER:
					type.setType("isServer");
					break;
				case CLIENT:
					type.setType("isClient");
					break;
				case WEBAPP:
					type.setType("isWebApp");
					break;
				// Any application type other than SERVER, CLIENT and WEBAPP is exported as
				// isServer.
				default:
					type.setType("isServer");
					break;

				}
				entry.getTypes().add(type);
			}
			for (ApplicationTag appTag: condition.getTags())
			{
				AppEntry.Tag tag = entry.new Tag();
				tag.setTagId(appTag.getAppId());
				tag.setTagType("tag");
				entry.getTags().add(tag);
			}
			// Categories share the entry's tags list with tags and are told apart only by tagType
			// "category" versus "tag".
			for (ApplicationCategory appTag: condition.getCategories())
			{
				AppEntry.Tag tag = entry.new Tag();
				tag.setTagId(appTag.getAppId());
				tag.setTagType("category");
				entry.getTags().add(tag);
			}
			filterapps.add(entry);
		}
		return filterapps;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Integer getDisabled() {
		return disabled;
	}

	public void setDisabled(Integer disabled) {
		this.disabled = disabled;
	}

	public UrlEntry getUrls() {
		return urls;
	}

	public void setUrls(UrlEntry urls) {
		this.urls = urls;
	}

	public UserEntry getUsers() {
		return users;
	}

	public void setUsers(UserEntry users) {
		this.users = users;
	}

	public List<String> getComments() {
		return comments;
	}

	public void setComments(List<String> comments) {
		this.comments = comments;
	}

	public List<AppEntry> getApps() {
		return apps;
	}

	public void setApps(List<AppEntry> apps) {
		this.apps = apps;
	}	

}
