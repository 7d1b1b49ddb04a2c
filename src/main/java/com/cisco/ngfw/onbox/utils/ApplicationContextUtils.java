/*
 * Stores the Spring ApplicationContext in a static field when Spring injects it into this bean, so
 * code outside Spring-managed beans can reach it. getAppContext returns null until that injection
 * has happened.
 */
package com.cisco.ngfw.onbox.utils;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * The Spring application context provides a means for obtaining connections
 * (autowired objects) to commonly used services/resources.
 *
 *
 */
@Component
public class ApplicationContextUtils implements ApplicationContextAware {

    private static ApplicationContext appContext;

    private static Logger logger = LoggerFactory.getLogger(ApplicationContextUtils.class);

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        appContext = applicationContext;
    }

    public static ApplicationContext getAppContext() {
        return appContext;
    }

    /**
     * Polls in 5-second sleeps until the context is set or timeToWait seconds run out. For
     * example, 12 checks at 0, 5 and 10 seconds and returns null after 15, while 0 or less returns
     * null at once without checking.
     */
    public static ApplicationContext getAppContext_WithPollTime(int timeToWait) throws InterruptedException {
        int sleepTime = 5;

        while (timeToWait > 0) {
            if (null != appContext)
                return appContext;

            logger.debug("Going to sleep for " + sleepTime + "seconds to get application context");
            TimeUnit.SECONDS.sleep(sleepTime);
            timeToWait-=sleepTime;
        }

        return null;

    }

    /**
     * Lowercases only the first character; for example, ADIUtils gives aDIUtils. An empty name
     * throws StringIndexOutOfBoundsException.
     */
    public static String getBeanName(String simpleClassName){
    	StringBuilder beanName = new StringBuilder(simpleClassName);
    	beanName.setCharAt(0,(Character.toLowerCase(beanName.charAt(0))));
    	return beanName.toString();
    }
}
