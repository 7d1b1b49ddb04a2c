package com.cisco.ngfw.onbox.backend.services.diff;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * Read and discard access to config changes made since the last deployment.
 */
public interface PendingChangesAnalyser {
	
	/**
	 * Default ordering used when no sort fields are given; names are matched against the diff
	 * result fields, not Java property names.
	 */
	public static final List<String> DEFAULT_SORT = ImmutableList.of("entitytype", "name", "entityid");
	/**
	 * A sort field written as "-name" sorts that field in descending order.
	 */
	public static final String REVERSE_SORT_PREFIX = "-";
	/**
	 * Null skip and limit mean "not given"; the implementation then caps the limit at its
	 * configured maximum.
	 */
	public static final Long NO_SKIP = null;
	public static final Long NO_LIMIT = null;
	/**
	 * Null filters mean every config entity type is considered.
	 */
	public static final List<FilterCriteria> NO_FILTERS = null;
	
	/**
	 * Analyze the differences of entities (filtered and sorted) between deployed and committed changes and return the list of changes.
	 * 
	 * The results are paged, if there are more items to show, then use skip to go to the next page.
	 * If a limit of the number of entities to fetch is not provided {@code limit}, a max number/limit will be used.
	 * 
	 * @param sortBy - The names of the sort fields. sort direction is provided be preceding '-' for descending sorter.
	 * @param skip - The number of results to skip
	 * @param limit - the max number of entities to fetch
	 * @param filterCriteria - The filter criteria.
	 * @return List of entity (type, name, id and operation: created, deleted, updated) of all config entities (that aren't statistical, NotDeployable or HA) that have differences.
	 * @throws NGFWApplicationException - In case of issued with buildingFilterCriteria
	 */
	 EntityList<BaseEntityDiff> analyzeChangesSinceLastDeployment(Collection<String> sortBy, Long skip, Long limit, List<FilterCriteria> filterCriteria)
			 throws NGFWApplicationException;


	/**
	 * Returns how many memory entities (config entities) in total where created/edited/removed since last deployment
	 * 
	 * @param filterCriteria - The filter criteria.
	 * @return total number of entities that have differences.
	 * @throws NGFWApplicationException - ApplicationException - In case of issued with buildingFilterCriteria
	 */
	int countChangesSinceLastDeployment(List<FilterCriteria> filterCriteria) throws NGFWApplicationException;

	/**
	 * Discards all changes in the memory up to the last deployment
	 * 
	 * @param principal - The details of the user that discards the changes.
	 * @throws NGFWApplicationException - The exceptions of deployment service methods
	 */
	void discardPendingChanges(RepositoryParam principal) throws NGFWApplicationException;

}
