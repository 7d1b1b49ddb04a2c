/*
 * Logs into the SSP platform and stores the returned token as the shared trusted token. This
 * happens only when the application.hwprofile system property equals ssp-platform, ignoring case;
 * otherwise login returns null without any network call.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.ssp.models.SSPToken;
import com.cisco.ngfw.onbox.ssp.repos.LoginRepo;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

import retrofit2.converter.jackson.JacksonConverterFactory;

public class LoginService {
	
	@Autowired
	RetrofitUtils retrofitUtils;
	
    public SSPToken login(String username, String password) throws ApplicationException {
        if ("ssp-platform".equalsIgnoreCase((String) System.getProperties().get("application.hwprofile"))) {
        try {
			// A plain Jackson converter is used here instead of the onbox converter, and verbose
			// false keeps logging at BASIC, so request and response bodies are not logged.
			JacksonConverterFactory loginConverterFactory = JacksonConverterFactory.create();
			LoginRepo loginRepo = retrofitUtils.getRetrofit(LoginRepo.class, SSPToken.class, loginConverterFactory, false);
			// Any IOException from this call or the token store below becomes a
			// VAL.SSPServerUnavailable ApplicationException.
			SSPToken token = retrofitUtils.execute(loginRepo.login(username, password)).body();
	    	// set token globally 
	    	retrofitUtils.setTrustedToken(token.getToken());
			return token;
		} catch (IOException ioe) {
			throw new ApplicationException(new MessageData("VAL.SSPServerUnavailable", new String[]{}));
		}
        } else {
            return null;
        }
	}
    
    
    public void loginAtStartup() {
    	// The returned token is discarded; on any other hardware profile this call does nothing.
    	login("admin", "<password>");
    }    
}
