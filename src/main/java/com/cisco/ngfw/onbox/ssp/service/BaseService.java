package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.ssp.converter.NGFWJsonConverter;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.SSPEntity;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Common base for services that read and write an SSP object on the chassis.
 */
public abstract class BaseService<T extends Entity, S extends SSPEntity> {
	
    @Autowired
    ApplicationContext applicationContext;
    
	@Autowired
	APIService apiService;
	
	@Autowired
	SSPObjectMapper sspObjectMapper;
	
	protected NGFWJsonConverter ngfwJsonConverter;
	
	/**
	 * The logger is created for BaseService, not for the subclass, so all subclass log lines carry
	 * this class name.
	 */
	protected Logger logger = LoggerFactory.getLogger(BaseService.class);
	
	@PostConstruct
	public void initBaseService() {
		// subclasses call createConverterFactory from their own @PostConstruct method
	}
	
	// public get of the entity object
	public T getObject() throws ApplicationException {
		try {
			return getObjectImpl();
		} catch (IOException ioe) {
			logger.error("Unable to get SSP Object ", ioe);
			throw new ApplicationException("VAL.SSPServerUnavailable", new String[0]);
		}

	}
	
	public String objectToJson(T entity) throws ApplicationException {
		try {
			return sspObjectMapper.writeValueAsString(entity);
		} catch (IOException ioe) {
			logger.error("Unable to serialize object ", ioe);
			throw new ApplicationException("VAL.SSPServerUnavailable", new String[0]);
		}
	}
	
	/**
	 * Subclasses may override this to add side effects after the push, as AAASettingService does.
	 */
	public void replaceObjects(String jsonConfiguration) {
		apiService.replaceObjects(jsonConfiguration);
	}

	// this is the get method that will be used to get the SSP object
	public S getSSPObjectFromChassis() throws ApplicationException {
		try {
			return getSSPObjectFromChassisImpl();
		} catch (IOException ioe) {
			logger.error("Unable to get SSP Object ", ioe);
			throw new ApplicationException("VAL.SSPServerUnavailable", new String[0]);
		}
	}
	
	// this is the get method that will be used to get the SSP vendor Json object
	public JsonNode getJsonNodeFromChassis() throws ApplicationException {
		try {
			return getJsonNodeFromChassisImpl();
		} catch (IOException ioe) {
			logger.error("Unable to get JsonNode Object ", ioe);
			throw new ApplicationException("VAL.SSPServerUnavailable", new String[0]);
		}
	}

	protected abstract T getObjectImpl() throws IOException;
	protected abstract S getSSPObjectFromChassisImpl() throws IOException;
	protected abstract JsonNode getJsonNodeFromChassisImpl() throws IOException;
	
	/**
	 * The converter is fetched per service as a prototype bean, with the model type and the SSP
	 * type as constructor arguments.
	 */
	protected void createConverterFactory(Class<T> destType, Class<S> sspType) {
		ngfwJsonConverter = applicationContext.getBean(NGFWJsonConverter.class, destType, sspType);
	}
	
	public abstract String getDnOfSSPObject();
	
	/**
	 * Merge depth used when chassis JSON is combined with generated JSON. Services that do not
	 * support merging throw instead of returning a value.
	 */
	public abstract Integer getSSPConfigMergeLevel();
	
	public abstract String getSSPOtherKeysToReplace();
}
