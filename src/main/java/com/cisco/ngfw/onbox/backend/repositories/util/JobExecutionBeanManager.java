/*
 * Starts the application's ScheduledInterface beans in a fixed order. It gathers them from the
 * Spring context, skipping scoped-proxy targets, and sorts them by their declared order value. It
 * then calls orderedPostConstruct on each bean, one after another, on the calling thread.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * The Task of this class is to start "autostart" ScheduledInterface beans.<br>
 * It will sort the beans by the order declared by ScheduledInterface.order(), and will call:
 * ScheduledInterface.orderedPostConstruct(), allowing the bean itself to start its process.
 *
 */
public class JobExecutionBeanManager {
	private static final Logger logger = LoggerFactory.getLogger(JobExecutionBeanManager.class);

	private class BeanInfo 
	{
		String beanName;
		ScheduledInterface bean;
		int order;
	}

	public void startScheduledInterfaceBeans(ApplicationContext applicationContext) 
	{
		logger.info("startScheduledInterfaceBeans() - Starts");
		Map<String, ScheduledInterface> beanMap = applicationContext.getBeansOfType(ScheduledInterface.class);
		List<BeanInfo> beanInfoList = new ArrayList<BeanInfo>(beanMap.size());
		for (String beanName : beanMap.keySet()) {
			// Spring registers the real bean behind a scoped proxy under this prefix, so skipping
			// it keeps each such bean from being started twice.
			if (beanName.startsWith("scopedTarget."))
				continue;
			ScheduledInterface bean = beanMap.get(beanName);
			if (bean != null)
			{
				BeanInfo beanInfo = new BeanInfo();
				// The lowercased name is used only in the log line below.
				beanInfo.beanName = beanName.toLowerCase();
				beanInfo.bean = bean;
				beanInfo.order = bean.order();
				beanInfoList.add(beanInfo);
			}
		}		
		Collections.sort(beanInfoList,new Comparator<BeanInfo>()
				{ 
					@Override
					public int compare(BeanInfo o1, BeanInfo o2) 
					{
						// Ascending order, so orders 5, 1 and 3 run as 1, 3, 5. The sort is
						// stable, so equal orders keep the map's iteration order.
						return o1.order-o2.order;
					}
				});
		for (BeanInfo bi : beanInfoList)
		{
			logger.info("Invoking orderedPostProcessing on bean: name={}, type={}, order={}",bi.beanName, bi.bean.getClass().getSimpleName(), bi.bean.order());
			// No exception is caught here, so a bean that throws stops all later beans from
			// starting.
			bi.bean.orderedPostConstruct();			
		}
		logger.info("startScheduledInterfaceBeans() - Ends, Number of ScheduledInterface beans: {}",beanInfoList.size());
	}
}
