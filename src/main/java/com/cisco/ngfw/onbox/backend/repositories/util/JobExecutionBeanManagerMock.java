package com.cisco.ngfw.onbox.backend.repositories.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * JobExecutionBeanManagerMock mocks the behavior of JobExecutionBeanManager.<br>
 * It will skip scheduling all the registered jobs.
 *
 */
public class JobExecutionBeanManagerMock extends JobExecutionBeanManager
{
	private static final Logger logger = LoggerFactory.getLogger(JobExecutionBeanManagerMock.class); 

	@Override
	public void startScheduledInterfaceBeans(ApplicationContext applicationContext) 
	{	
		// Does nothing, so no ScheduledInterface bean gets orderedPostConstruct called.
		logger.info("startScheduledInterfaceBeans() - Skipping scheduled jobs construction");
	}
}
