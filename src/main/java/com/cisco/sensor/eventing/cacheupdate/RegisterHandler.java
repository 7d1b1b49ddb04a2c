/*
 * After Spring has injected both fields, fetches the Guava EventBus bean named "ngfwEventBus" and
 * registers UpdateCachesHandler on it, so that its @Subscribe method receives posted events.
 */
package com.cisco.sensor.eventing.cacheupdate;

import com.google.common.eventbus.EventBus;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component 
public class RegisterHandler 
{   
    @Autowired
    ApplicationContext context;

	@Autowired
	UpdateCachesHandler updateCacheHandler;  
	
	@PostConstruct
	protected void registerHandlers() 
	{
		EventBus eventbus = (EventBus)context.getBean("ngfwEventBus");
		eventbus.register(updateCacheHandler);
	}
}
