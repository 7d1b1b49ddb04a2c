/*
 * Posts raw SSP configuration JSON to the chassis and fetches objects by DN, through one Retrofit
 * repo typed on SSPJson. The converter and an SSPError reader are built in the PostConstruct step,
 * which must run before any call. replaceObjects treats a transport failure, a null body or a body
 * that parses as SSPError as failure and throws VAL.SSPServerUnavailable; any other body counts as
 * success.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.ssp.converter.NGFWJsonConverter;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.SSPError;
import com.cisco.ngfw.onbox.ssp.models.SSPJson;
import com.cisco.ngfw.onbox.ssp.repos.APIRepo;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class APIService {

	@Autowired
	RetrofitUtils retrofitUtils;
	
	@Autowired
	SSPObjectMapper sspObjectMapper;
	
	@Autowired
	ApplicationContext applicationContext;
	
	private static Logger logger = LoggerFactory.getLogger(APIService.class);
	
	private NGFWJsonConverter ngfwJsonConverter;
	
	private ObjectReader sspErrorReader;
	
	private APIRepo getApiRepo() {
		return retrofitUtils.getRetrofit(APIRepo.class, SSPJson.class, ngfwJsonConverter, true);
	}
	
	private APIRepo getApiRepo(boolean verbose) {
		return retrofitUtils.getRetrofit(APIRepo.class, SSPJson.class, ngfwJsonConverter, verbose);
	}
	
	public void replaceObjects(String jsonConfiguration) {
		replaceObjects(jsonConfiguration, true);
	}
	
	public void replaceObjects(String jsonConfiguration, boolean verbose) {
		SSPJson sspJson = new SSPJson(jsonConfiguration);
		String responseJson;
		try {
			responseJson = retrofitUtils.execute(getApiRepo(verbose).replaceObjects(sspJson)).body();
		} catch (IOException e) {
			logger.error("Error posting to chassis, " + e.getMessage());
			throw new ApplicationException(new MessageData("VAL.SSPServerUnavailable", new String[0]));
		}
		// A missing body counts as failure, just like a transport error.
		if (responseJson == null) {
			throw new ApplicationException(new MessageData("VAL.SSPServerUnavailable", new String[0]));
		} else {
			try {
				SSPError sspError;  // if we can read it as error, we have an error from chassis.
				// The reader uses FAIL_ON_MISSING_CREATOR_PROPERTIES, so a normal response lacking
				// the error's creator properties fails to parse and lands in the catch below as
				// success.
				sspError = sspErrorReader.readValue(responseJson);
				logger.error("SSP Error from chassis: " + responseJson);
				// ApplicationException is unchecked and not an IOException, so it escapes the
				// catch below and reaches the caller.
				throw new ApplicationException(new MessageData("VAL.SSPServerUnavailable", new String[0]));
			} catch (IOException e) {
				// response json was not a valid SSP error response - we didn't have an exception and this must have been a good response
				logger.debug("SSP Response was good");
			}
		}
	}
	
	public String getSSPObjectJsonFromChassis(List<String> dnList) throws IOException {
		// Returns the response body as a string; an IOException goes to the caller unwrapped,
		// unlike replaceObjects.
		return retrofitUtils.execute(getApiRepo().getSSPObjectJsonFromChassis(dnList)).body();
	}
	
	@PostConstruct
	public void createNGFWJsonConverter() {
		// Fetches the NGFWJsonConverter bean with SSPJson passed for both type arguments, the same
		// call BaseService makes with its entity and SSP types.
		ngfwJsonConverter = applicationContext.getBean(NGFWJsonConverter.class, SSPJson.class, SSPJson.class);
		sspErrorReader = sspObjectMapper.readerFor(SSPError.class).with(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES);
	}
	
}
