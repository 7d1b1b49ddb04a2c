package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.models.AuthenticationContext;

/**
 *  A general interface giving auth providers a hook to enhance the
 *  {@link TokenParams} used for token creation with custom attributes
 *  taken from the {@link AuthenticationContext}.
 */
public interface TokenParamsEnhancer {

    /**
     * Enhances the specified {@link TokenParams} with more information from
     * {@link AuthenticationContext}
     * 
     * @param tokenParams the current instance of {@link TokenParams}
     * @param authContext the current instance of {@link AuthenticationContext}
     * @return the enhanced instance of {@link TokenParams}
     */
    TokenParams enhance(TokenParams tokenParams, AuthenticationContext authContext);
}
