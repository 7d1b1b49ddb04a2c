/*
 * Spring component that brings up the eventing system. Its init method registers it on the NGFW
 * async event bus, merges the ui-controller properties into the JVM system properties, and
 * configures the base manager with the onbox engine XML. It then disables report engines as the
 * config lists, starts the event system and starts the HPM thread. It also listens on the bus for
 * rate-change strings and scales the shared token filler's tokens per timeslice down or back up.
 * Before the bean is destroyed, the base system is shut down.
 */
package com.cisco.sensor.event.engine;

import com.cisco.sensor.reporting.SensorReportEngineManager;
import com.cisco.smx.eventing.common.ratelimit.TokenFiller;
import com.cisco.smx.eventing.engine.EventManagerBase;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SensorEventManager extends EventManagerBase  {
	private static Logger logger = LoggerFactory.getLogger(SensorEventManager.class);
	private static final String clazz = SensorEventManager.class.getName();
	private static SensorEventManager instance = new SensorEventManager();
	public static final String CONFIG = "config";
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String uiControllerProperties = "ui-controller.properties";
	
	@Autowired
	@Qualifier("eventingTokenFiller")
    private TokenFiller tokenFiller;
	
	@Autowired
	@Qualifier("ngfwEventBus")
	AsyncEventBus ngfwEventBus;

    public static SensorEventManager getInstance() {
        return instance;
    }
    
   protected void postEvSystemShutdown() {
    }
    
    public Object getConfigBean(String name) {
        return context.getBean(name);
    }
    
    public void init() {
    	logger.info(clazz, "SensorEventManager.init() - Starts"); 
    	
    	// Registration sits outside the try, so receiveEvents still gets rate messages from the
    	// bus even if the setup below fails.
    	ngfwEventBus.register(this);
        
        InputStream inputStream = null;
        
        try {
        	String config = "engine-sensor-onbox.xml";
        	String host = null;
        	int port = 0;
        	
        	String msg = "Starting Sensor Event Manager. config=" + config + ", host=" + host + ", port=" + port;
        	logger.info(clazz, msg);

            Properties systemProperties = System.getProperties();	
            inputStream = SensorEventManager.class.getClassLoader().getResourceAsStream(uiControllerProperties);
            // The Properties object returned by System.getProperties is the live one, so loading
            // into it overrides same-named system properties. If the resource is absent, the
            // stream is null, load throws, and the catch skips all remaining setup.
            systemProperties.load(inputStream);
        	
    		configure(config, host, port);
    		
            // Disable the report engines as given in the configuration
            SensorReportEngineManager reportEngineManager = (SensorReportEngineManager) context.getBean("reportEngineManager");
            reportEngineManager.disableReportEnginesFromConfig();
            
    		// Report engines are disabled before the event system starts, and the HPM thread is
    		// started only after it.
    		startEvSystem();
    		// the receiver of the HPM task's events, which hands them on as the sensor's events
    		reportEngineManager.initializeHPMThread();
        } catch (Exception e) {
            logger.error(clazz, e.getMessage(), e);
        } finally { 
        	if(inputStream != null) {
	           try { 
	        	   inputStream.close();
	              } catch (IOException e) {
	            	  logger.error(clazz, e.getMessage(), e);
	           }
        	}
        } 
        
        logger.info(clazz, "SensorEventManager.init() - Ends"); 
    }

	@Subscribe
	public void receiveEvents(String event) {
		// The reduced flag makes each message act only once: a repeated reduce, or a normal
		// message while already normal, changes nothing. For example, with 100 tokens and a factor
		// of 4, reducing gives 25 and restoring gives 100 again.
		if (event.equals("ngfw.event.rate.reducedDeployRate") && !tokenFiller.isReducedEventRate()) {
			logger.info(clazz, tokenFiller.getName() + "Current event rate is :-  " + tokenFiller.getAmountTokensPerTimeslice());
			tokenFiller.setReducedEventRate(true);
			tokenFiller.setAmountTokensPerTimeslice(tokenFiller.getAmountTokensPerTimeslice() / tokenFiller.REDUCING_FACTOR);
			logger.info(clazz, tokenFiller.getName() + "Reducing the event rate to :-  "
					+ tokenFiller.getAmountTokensPerTimeslice());
		} else if (event.equals("ngfw.event.rate.normalEventRate") && tokenFiller.isReducedEventRate()) {
			logger.info(clazz, tokenFiller.getName() + "Current event rate is :-  " + tokenFiller.getAmountTokensPerTimeslice());
			tokenFiller.setAmountTokensPerTimeslice(tokenFiller.getAmountTokensPerTimeslice() * tokenFiller.REDUCING_FACTOR);
			tokenFiller.setReducedEventRate(false);
			logger.info(clazz, tokenFiller.getName() + "Setting the event rate back to :-  "
					+ tokenFiller.getAmountTokensPerTimeslice());
		}

	}
	
    /**
     * Runs when the Spring container destroys the bean and hands off to the base class shutdown.
     */
    @PreDestroy
    public void shutdownEvSystem() {
        shutdown();
    }
}
