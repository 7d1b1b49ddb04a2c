/*
 * Servlet that forwards GET, POST and DELETE requests to a Spring-managed query handler, and falls
 * back to the default HttpServlet responses when no handler could be wired. The handler is
 * injected in init from the web application context rather than by the container, so init must
 * succeed before the request methods can reach it.
 */
package com.cisco.sensor;

import com.cisco.sensor.reporting.query.SensorQueryServerRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class NGFWEventingApplication extends HttpServlet
{

    private static Logger logger = LoggerFactory.getLogger(NGFWEventingApplication.class);

    /**
     * Filled only by the explicit autowireBean call in init, since the servlet container, not
     * Spring, creates this object.
     */
    @Autowired
    private SensorQueryServerRequestHandler handler;

    @Override
    public void init() throws ServletException
    {
        super.init();
        WebApplicationContext webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        try{
            // Injects the @Autowired fields of this existing instance; a BeansException here
            // leaves the servlet in fallback mode.
            webApplicationContext.getAutowireCapableBeanFactory().autowireBean(this);
            logger.info("Successfully auto-wired bean properties");
        } catch(BeansException e) {
            logger.info("Could not auto-wire bean properties - this is expected with FDM-cloudmgr profile: " + e.getMessage());
            // set the handler to null, so that we can invoke the parent doGet/Post methods
            handler = null;
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The request URI is passed as the routing target; the second argument is always null
        // here.
        if(handler != null) {
                handler.handle(request.getRequestURI(), null, request, response);
        } else {
            // Without a handler, HttpServlet's default rejects the request with an error status.
            super.doGet(request, response);
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        if(handler != null) {
            handler.handle(request.getRequestURI(), null, request, response);
        } else {
            super.doPost(request, response);
        }
    }

    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        if(handler != null) {
                handler.handle(request.getRequestURI(), null, request, response);
        } else {
            super.doDelete(request, response);
        }
    }

}
