/*
 * Adds nothing to CommonStartupLogicService except order 0 under Spring's @Order.
 */
package com.cisco.ngfw.onbox.backend.services;

import org.springframework.core.annotation.Order;

@Order(0)
public class DefaultStartupLogicService extends CommonStartupLogicService {

}
