/*
 * Keeps the analyzer result in NGFWCache under three keys: the cached issue object, the write
 * timestamp it was computed for, and the last config write timestamp, which this class only reads.
 * getEntity recomputes when the two timestamps differ or when anything is missing, and otherwise
 * serves the cached object.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.configanalyzers.ConfigAnalyzerFactory;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigIssue;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Serves the result of the config analyzers, cached until the config entities
 * are written again.
 */
@Component
public class ConfigIssueRepository extends OperationalEntityRepository<ConfigIssue> {
	private static final Logger logger = LoggerFactory.getLogger(ConfigIssueRepository.class);

	public static final String LAST_CONFIG_ENTITY_WRITE_TIMESTAMP = "lastConfigEntityWriteTimestamp";
	public static final String CACHED_CONFIG_ENTITY_WRITE_TIMESTAMP = "cachedConfigEntityWriteTimestamp";
	public static final String CACHED_CONFIG_ISSUE_OBJECT = "cachedConfigIssueObject";

	@Autowired
	private ConfigAnalyzerFactory configAnalyzerFactory;

	@Autowired
	private NGFWCache ngfwCache;

	@Override
	public ConfigIssue getEntity(String uuid, RepositoryParam<?> param) {
		// Re-run the analyzers when forced, when nothing is cached, or when the config changed since the cached run
		if (param.isForceOperation() || null == ngfwCache.getKey(CACHED_CONFIG_ENTITY_WRITE_TIMESTAMP) || !Objects
				.equals((Long) ngfwCache.getKey(CACHED_CONFIG_ENTITY_WRITE_TIMESTAMP), (Long) ngfwCache.getKey(LAST_CONFIG_ENTITY_WRITE_TIMESTAMP)) || null == ngfwCache.getKey(CACHED_CONFIG_ISSUE_OBJECT)) {
			// The analyzers run before the timestamp is recorded, so a failure in runAnalyzer
			// leaves the old timestamp in place.
			ngfwCache.setKey(CACHED_CONFIG_ISSUE_OBJECT, configAnalyzerFactory.runAnalyzer());

			Long lastConfigEntityWriteTimestamp = (Long) ngfwCache.getKey(LAST_CONFIG_ENTITY_WRITE_TIMESTAMP);
			// With no write timestamp recorded, the current time is stored instead. It then never
			// equals the null last-write value, so each later call runs the analyzers again; for
			// example, cached 1700 against last null is not equal.
			ngfwCache.setKey(CACHED_CONFIG_ENTITY_WRITE_TIMESTAMP,
					lastConfigEntityWriteTimestamp == null ? System.currentTimeMillis() : lastConfigEntityWriteTimestamp);
		}
		return (ConfigIssue) ngfwCache.getKey(CACHED_CONFIG_ISSUE_OBJECT);
	}

	@Override
	public ConfigIssue createEntity(Class<ConfigIssue> entityClass, ConfigIssue newObject, RepositoryParam param) {
		logger.error("Invalid operation. Attempting get on " + entityClass.getSimpleName());
		// Always throws, because config issues are only computed and never created.
		throw new ApplicationException("VAL.invalidAction", new String[] { "createEntity in " + entityClass.getSimpleName() });
	}
}
