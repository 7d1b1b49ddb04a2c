/*
 * Base for an event engine process: it holds the Spring context that supplies the event system and
 * shared buffer beans, wires them together and drives startup and shutdown. A subclass either gets
 * the context by autowiring or builds it with initContext, then calls configure before
 * startEvSystem, because startEvSystem runs the event system that configure looked up. shutdown
 * stops the event system if one was configured and then hands off to the subclass hook.
 */
package com.cisco.smx.eventing.engine;

import com.cisco.smx.eventing.engine.sharedbuffer.DeviceEventSharedBuffer;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.xml.sax.InputSource;

public abstract class EventManagerBase {

	private static final String clazz = EventManagerBase.class.getName();
	
	private static Logger logger = LoggerFactory.getLogger(EventManagerBase.class);
	
	@Autowired
	protected ApplicationContext context;
	protected EvEventSystem evSystem = null; 
	
	/**
	 * These are JVM-wide system properties, so they affect every networking user in the process
	 * and only take effect if set before the networking classes first read them.
	 */
	protected EventManagerBase() {
		System.setProperty("java.net.preferIPv4Stack", "false");
		System.setProperty("java.net.preferIPv6Addresses", "true");
	}
	
	protected ApplicationContext getApplicationContext() {
		return context;
	}
	
	/**
	 * Replaces any autowired context. A file that exists on disk is loaded with XSD validation;
	 * otherwise the same name is resolved as a classpath resource. refresh instantiates the
	 * defined beans, so bean construction errors surface here.
	 */
	protected void initContext(String engineFile) throws BeanDefinitionStoreException,
			FileNotFoundException {
		File tempEngineFile = new File(engineFile);
		
		context = new GenericApplicationContext();
		XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader((BeanDefinitionRegistry) context);
		if (tempEngineFile.exists()) {
			xmlReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_XSD);
			xmlReader.loadBeanDefinitions(new InputSource(new FileInputStream(
					tempEngineFile)));
			((GenericApplicationContext)context).refresh();
		} else {
			ClassPathResource c  = new ClassPathResource (engineFile,EventManagerBase.class.getClassLoader());
			xmlReader.loadBeanDefinitions(c);
			((GenericApplicationContext)context).refresh();

		}
	}
	
	/**
	 * host and port are only logged. A failed lookup or cast of either bean is logged and
	 * rethrown, which can leave evSystem set while the buffer is still unwired.
	 */
	public void configure(String engineFile, String host, int port)
			throws Exception {
		logger.info(clazz, "Engine File : " + engineFile + " Host : " + host
				+ " Port : " + port);
		// TODO: Set Event IPC system parameters from host and port.
		try {
			evSystem = (EvEventSystem) context.getBean("eventSystem");
			DeviceEventSharedBuffer evSharedBuffer = (DeviceEventSharedBuffer) context.getBean("sharedBuffer");
			// Links the buffer to the same event system instance this manager later runs and shuts
			// down.
			evSharedBuffer.setSystem(evSystem);			
		} catch (Exception ex) {
			logger.error(clazz, "Failed to initialze the Event System", ex);
			throw ex;
		}
	}
	
	public void startEvSystem() {
		evSystem.run();

		Map<Integer,Object> fieldMap = new HashMap<Integer,Object>();
		fieldMap.put(EvFieldCatalogConsts.Module_Name,
				EvEventSystem.getInstance().getEventServerDisplayName());
	}
	
	public void shutdown() {
		shutdown(0);
	}
	
	/**
	 * sleepPeriod is in milliseconds and the wait comes after both the event system shutdown and
	 * the subclass hook; zero or negative skips it.
	 */
	public void shutdown(int sleepPeriod) {
		logger.info(clazz, "Shutdown called");
		Map<Integer,Object> fieldMap = new HashMap<Integer,Object>();
		fieldMap.put(EvFieldCatalogConsts.Module_Name,
				EvEventSystem.getInstance().getEventServerDisplayName());
		
		Thread.yield();
		if (evSystem != null) {
			evSystem.shutdown();
		}
		postEvSystemShutdown();
		
		if (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (InterruptedException e) {
				logger.warn(clazz, "Shutdown wait interrupted");
			}
		}
	}
	
	/**
	 * Called on every shutdown after the event system is stopped, and also when configure never
	 * set evSystem.
	 */
	protected abstract void postEvSystemShutdown();
}
