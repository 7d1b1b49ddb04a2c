/*
 * Builds an object-usage report for one stored entity. It reads the target type and id from
 * request attributes and loads the target through the entity repository. It then runs a Cypher
 * query that finds the live target node and the nodes pointing directly at it. Each result row
 * becomes a dependent with an adjusted name and a slash-delimited path; at most 1000 are kept, but
 * every row is counted so the total and a truncation flag can be set afterwards. Creation is not
 * supported.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.messages.ObjectUsagesMessageTemplateNames;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DependentEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ObjectUsages;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Neo4JObjectUsagesRepository extends OperationalEntityRepository<ObjectUsages> implements ObjectUsagesRepository {
	private static final Logger LOGGER = LoggerFactory.getLogger(Neo4JObjectUsagesRepository.class);
	
	/**
	 * Matches the target by uuid only if no node points to it through PREDECESSOR and it has no
	 * outgoing PREDECESSOR edge with action DEL. It then returns each direct incoming node as
	 * result and its relation string as relations; the {uuid} placeholder is filled from the
	 * parameter map.
	 */
	private static final String GET_DIRECT_INCOMING_QUERY_FMT = new StringBuilder()
		.append("MATCH (target:IdEntity) WHERE (target.uuid = {uuid}) AND (")
			.append("(NOT (target)<-[:PREDECESSOR]-()) AND (NOT (target)-[:PREDECESSOR {action:'DEL'}]->())")
		.append(") ")
		.append("CALL relations.get.directIncoming(target) ")
			.append("YIELD endNode as result, ")
				.append("reversePathRels as relations ")
		.append("RETURN result, relations")
	.toString();
	
	private NgfwTemplate template;
	private EntityRepository entityRepository;
	
	@Autowired
	public Neo4JObjectUsagesRepository(NgfwTemplate template, EntityRepository entityRepository) {
		this.template = template;
		this.entityRepository = entityRepository;
	}
	
	/**
	 * The class argument is not used here, because the other overload reads the type from the
	 * request attributes.
	 */
	@Override
	public ObjectUsages getEntity(Class entityClass, String uuid, RepositoryParam param) {
		return getEntity(uuid, param);
	}

	@Override
	public ObjectUsages getEntity(String uuid, RepositoryParam param) {
		// Limits reference loading to one level before the target lookup below uses this param.
		param.numRefLevels(1);
        // The requested type must be an IdEntity subclass; otherwise the error is logged and the
        // request is rejected with an ApplicationException.
        Class entityClass = (Class) param.getRequestAttribute(Class.class, "objectusages.type");
        if (!IdEntity.class.isAssignableFrom(entityClass)) {
            LOGGER.error("Object usages type parameter {} is not a subclass of {}", entityClass.getSimpleName(), IdEntity.class.getSimpleName());
            
            throw new ApplicationException(ObjectUsagesMessageTemplateNames.VAL_WRONG_OBJECT_USAGES_TYPE_PARAM);
        }
        
        // The target id comes from this request attribute rather than from the uuid argument, and
        // the same value drives both the entity lookup and the query.
        final String uuidToSearchFor = (String) param.getRequestAttribute(String.class, "objectusages.id");
        ObjectUsages objectUsages = new ObjectUsages(entityRepository.getObjectByUuid(entityClass, uuidToSearchFor, param));
        
        // Populate rest response formatting info
        objectUsages.setRestResponseEndpointType((Integer) param.getRequestAttribute(Integer.class, "objectusages.endpointType"));
        objectUsages.setRestResponseTypeParam(entityClass.getSimpleName().toLowerCase());

        // Endpoint type 1 echoes the id in the response, and type 2 echoes the name; any other
        // value sets neither.
        if (objectUsages.getRestResponseEndpointType() == 1) {
        	objectUsages.setRestResponseIdParam(uuidToSearchFor);
        } else if (objectUsages.getRestResponseEndpointType() == 2) {
        	objectUsages.setRestResponseNameParam((String) param.getRequestAttribute(String.class, "objectusages.name"));
        }
        
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("uuid", uuidToSearchFor);
        
        // The query fills the kept dependents and returns the count of all rows, which then sets
        // the total and the truncation flag.
        long total = populateDependentsList(objectUsages, parameterMap);
        
        populateTotalReferenceCount(objectUsages, total);
        
		return objectUsages;
	}

	private long populateDependentsList(ObjectUsages objectUsages, Map<String, Object> parameterMap) {
		Result result = template.query(GET_DIRECT_INCOMING_QUERY_FMT, parameterMap);
        // A null or empty result logs a debug message and yields 0, leaving the dependents list
        // empty.
        if (null != result && result.iterator().hasNext()) {
            long total = 0;
        	for (Map<String, Object> row : result) {
                // Only the first 1000 rows become dependents, but the loop keeps counting, so 1500
                // rows leave 1000 in the list and a total of 1500.
                if (objectUsages.getDependents().size() < 1000) {
                	DependentEntity dependentEntity = new DependentEntity();
                	
                	dependentEntity.setEntity((IdEntity)row.get("result"));
                	updateName(dependentEntity);
                	
                	// Fix path format to use '/' delimiters
                	StringBuilder stringBuilder = new StringBuilder();
                	String path = (String)row.get("relations");
                	dependentEntity.setPath(formatPath(stringBuilder, path).toString());
                	
                    objectUsages.getDependents().add(dependentEntity);
                }
                
            	++total;
        	}
        	
        	return total;
        }
		LOGGER.debug("UUID is not found in database.");
		return 0;
	}
	
	/**
	 * Turns an underscore-separated relation name into camel case after a leading slash, so
	 * ACCESS_RULES becomes /accessRules; null or empty input leaves the builder unchanged.
	 */
	private static StringBuilder formatPath(StringBuilder sb, String name) {
        if (null != name && name.length() > 0) {
        	sb.append('/');
        	if (!name.contains("_")) {
                sb.append(name.toLowerCase());
        	} else {
        		String[] parts = name.split("_");
                sb.append(parts[0].toLowerCase());
        		for (int i = 1; i < parts.length; ++i) {
                    sb.append(parts[i].substring(0, 1).toUpperCase());
            		sb.append(parts[i].substring(1).toLowerCase());
        		}
        	}
        }
        // return the StringBuilder for chaining.
        return sb;
    }
	
	/**
	 * When a ConfigEntity's name parses as a nonzero integer such as "42", it is replaced with
	 * "unnamed". Names such as "0" or "web" parse to 0 through NumberUtils and are kept. The
	 * change is made on the entity object itself.
	 */
	private void updateName(DependentEntity dependentEntity) {
		if (dependentEntity.getEntity() instanceof ConfigEntity) {
			ConfigEntity configEntity = (ConfigEntity)dependentEntity.getEntity();
			if (NumberUtils.toInt(configEntity.getName()) != 0) {
				configEntity.setName("unnamed");
			}
		}
	}
	
	private void populateTotalReferenceCount(ObjectUsages objectUsages, long total) {
    	objectUsages.setTotalReferenceCount(total);
        // Truncation is flagged only above 1000, which matches the list cap, so exactly 1000 rows
        // all fit and are not marked truncated.
        if (total > 1000) {
        	LOGGER.warn("Target object has more than 1000 dependents.");
            objectUsages.setTruncated(true);
        }
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ObjectUsages createEntity(Class<ObjectUsages> entityClass, ObjectUsages newObject, RepositoryParam param) {
		// Object usages can only be read through this repository, so creation always fails.
		throw new ApplicationException("VAL.invalidMethod", new String[] { "Unsupported operation" });
	}
}
