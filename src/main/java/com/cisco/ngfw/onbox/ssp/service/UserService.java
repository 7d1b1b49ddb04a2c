/*
 * Reads and replaces local user accounts on the SSP platform, each addressed by a DN made of
 * baseDN plus the username. It stands outside the BaseService hierarchy, so it gets its own
 * NGFWJsonConverter from the application context after construction and serialises users with the
 * injected SSPObjectMapper. Failures in fetching, serialising or posting are logged and turned
 * into ApplicationException with VAL.SSPServerUnavailable. getSSPConfigMergeLevel returns a
 * constant 1.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.ssp.converter.NGFWJsonConverter;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.SSPJson;
import com.cisco.ngfw.onbox.ssp.models.UserWrapper;
import com.cisco.ngfw.onbox.ssp.repos.UserRepo;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * SSP service for local user accounts.
 */
@Component
public class UserService {

    @Autowired
    RetrofitUtils retrofitUtils;
    @Autowired
    ApplicationContext applicationContext;
    @Autowired
    SSPObjectMapper sspObjectMapper;

    /**
     * Null until initializeUserService runs, so getUserRepo called before then passes a null
     * converter.
     */
    protected NGFWJsonConverter ngfwJsonConverter;

    /**
     * DN prefix for users: for example, username admin gives sys/user/local/admin. It is public
     * and not final, so callers can change it.
     */
    public String baseDN = "sys/user/local/";
    
    /**
     * Logger for all service objects.
     */
    protected Logger logger = LoggerFactory.getLogger(BaseService.class);

    private UserRepo getUserRepo() {
        // verbose false keeps logging at BASIC, so user bodies are not logged.
        return retrofitUtils.getRetrofit(UserRepo.class, User.class, ngfwJsonConverter, false);
    }

    @PostConstruct
    public void initializeUserService() {
        // getBean with arguments passes User and UserWrapper to the bean's constructor or factory
        // method to build a converter for this pair.
        ngfwJsonConverter = applicationContext.getBean(NGFWJsonConverter.class, new Object[] { User.class, UserWrapper.class });
    }

    public User getObject(String username) {
    	System.out.println("starting UserService.getObject");
    	try {
    		// execute does not throw on a non-2xx status, so a failed lookup returns null rather
    		// than raising.
    		return retrofitUtils.execute(getUserRepo().getObject( baseDN + username)).body();
    	} catch (IOException ioe){
    		logger.error("Unable to get SSP Object ", ioe);
			throw new ApplicationException("VAL.SSPServerUnavailable", new String[]{});

    	}
    }
    
    public JsonNode getJsonNodeFromChassis(String username) throws ApplicationException {
        try {
            return retrofitUtils.execute(getUserRepo().getJsonNodeFromChassis(baseDN + username)).body();
        } catch (IOException ioe) {
            logger.error("Unable to get JsonNode Object ", ioe);
            throw new ApplicationException("VAL.SSPServerUnavailable", new String[] {});
        }
    }
    
    public String objectToJson(User user) throws ApplicationException {
        try {
            return sspObjectMapper.writeValueAsString(user);
        } catch (IOException ioe) {
            logger.error("Unable to serialize object ", ioe);
            throw new ApplicationException("VAL.SSPServerUnavailable", new String[] {});
        }
    }
    
    public void replaceObjects(String json) throws ApplicationException {
        
        // The raw JSON string is wrapped in SSPJson before being posted.
        SSPJson sspJson = new SSPJson(json);
        User responseJson;

        try {
            responseJson = retrofitUtils.execute(getUserRepo().replaceObjects(sspJson)).body();  
        } catch (IOException e) {
            logger.error("Error posting to chassis, " + e.getMessage());
            throw new ApplicationException(new MessageData("VAL.SSPServerUnavailable", new String[]{}));            
        }
        
        // A null body, as on a non-2xx response, is reported with the same error as a transport
        // failure.
        if (responseJson == null) {
            throw new ApplicationException(new MessageData("VAL.SSPServerUnavailable", new String[]{}));
        }
        
    }

    public Integer getSSPConfigMergeLevel() {
        return 1;
    }

}
