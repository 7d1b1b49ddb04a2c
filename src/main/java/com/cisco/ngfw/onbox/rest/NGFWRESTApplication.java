/*
 * Restlet application bean that installs an error-formatting status service when constructed.
 * After injection, it appends each converter bean it was given to the engine's global converter
 * list, which makes the JSON converter available to Restlet conversions.
 */
package com.cisco.ngfw.onbox.rest;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.restlet.Application;
import org.restlet.engine.Engine;
import org.restlet.engine.converter.ConverterHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ngfwRESTApplication")
public class NGFWRESTApplication extends Application {
    static {
        // Set when the class loads, ahead of the constructor's Restlet calls, so Restlet logs
        // through SLF4J.
        System.setProperty("org.restlet.engine.loggerFacadeClass", "org.restlet.ext.slf4j.Slf4jLoggerFacade");
    }

    @Autowired(required = false)
    List<ConverterHelper> converters;

    public NGFWRESTApplication() {
        super();
        this.setStatusService(new NGFWStatusService());
    }

    @PostConstruct
    public void setup() {
        // With no converter beans the list is empty and nothing is appended.
        Engine.getInstance().getRegisteredConverters().addAll(Optional.ofNullable(converters).orElse(Lists.newArrayList()));
    }
}
