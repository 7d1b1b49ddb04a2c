/*
 * Callback contract that NgfwServletContainerInitializer instantiates, orders and calls once per
 * startup to configure the ServletContext.
 */
package com.cisco.ngfw.onbox.web;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.lang.NonNull;

/**
 * Use configure servlet context programmatically
 */
public interface NgfwWebApplicationInitializer {

    void onStartup(@NonNull ServletContext servletContext) throws ServletException;
}
