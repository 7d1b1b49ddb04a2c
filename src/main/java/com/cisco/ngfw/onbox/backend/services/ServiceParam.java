package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;

/**
 * POJO to contain optional parameters for service methods.
 */
public class ServiceParam extends RepositoryParam<ServiceParam> { }
