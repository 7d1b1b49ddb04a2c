/*
 * Exports an Identity Services Engine configuration entity. Before serializing, its network filter
 * references are resolved against the deploy runtime and written back onto the entity. The entity
 * is then wrapped, converted into IdentityServicesEngineEOData and written out as a JSON string.
 * The name and EO data class it reports feed the export logic inherited from ObjectExporterBase.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.IdentityServicesEngineEOData;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.IdentityServicesEngine;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IdentityServicesEngineExporter extends ObjectExporterBase<IdentityServicesEngine>{
	
	private static Logger logger = LoggerFactory.getLogger(IdentityServicesEngineExporter.class);
	
	 @Override
	 protected String getName(IdentityServicesEngine configEntity) {
	        return configEntity.getName();
	 }

	 @Override
	 protected Class<?> getEODataClass() {
	        return IdentityServicesEngineEOData.class;
	 }
	 
	 @Override
	 protected String serializeEntityToJson(IdentityServicesEngine configEntity, DeployRuntime deployRuntime) {
		 // This changes the passed entity in place, so the resolved filters stay on it after this
		 // call returns.
		 configEntity.setIseNetworkFilters(resolveNetworkReferences(NetworkObjectBase.class, configEntity.getIseNetworkFilters(), deployRuntime));
		 ISEWrapper wrapper = new ISEWrapper(configEntity);
		 IdentityServicesEngineEOData policyData = (IdentityServicesEngineEOData) objectMapper.convertValue(wrapper, getEODataClass());
		 String jsonStr = null;
		 try {
		    jsonStr = objectWriter.writeValueAsString(policyData);
			return jsonStr;
		 } catch (JsonProcessingException e) {
			logger.error("Error in converting Identity Services Engine EO Data");
			throw new IllegalStateException(e);
		 }
	}
	 
	/**
	 * The public field's name becomes the single top-level property seen by the conversion, so
	 * renaming it changes the key the EO data class is mapped from.
	 */
	public static class ISEWrapper{
		public IdentityServicesEngine identityservicesengine;
		public ISEWrapper(IdentityServicesEngine identityservicesengine)
		{
			this.identityservicesengine = identityservicesengine;
		}
	}
	

}
