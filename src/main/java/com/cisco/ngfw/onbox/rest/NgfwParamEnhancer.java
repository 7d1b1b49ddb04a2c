/*
 * Contract for enhancing a repository parameter; it returns the same parameter type it receives.
 */
package com.cisco.ngfw.onbox.rest;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;

public interface NgfwParamEnhancer {
    public <T extends RepositoryParam> T enhance(T t);
}
