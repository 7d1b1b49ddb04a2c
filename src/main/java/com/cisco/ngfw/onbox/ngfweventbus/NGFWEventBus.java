/*
 * Dispatches posted events asynchronously to subscribers on a fixed pool of five threads named
 * eventbus-service-0 onward.
 */
package com.cisco.ngfw.onbox.ngfweventbus;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("ngfwEventBus")
public class NGFWEventBus extends AsyncEventBus {
	private static final int THREAD_POOL_SIZE = 5;

	@Autowired
	ApplicationContext applicationContext;

	public NGFWEventBus() {
		// The cast is needed because Guava's getExitingExecutorService takes a ThreadPoolExecutor.
		// It makes the pool threads daemon threads and adds a shutdown hook, so pending dispatches
		// do not keep the JVM alive.
		super(MoreExecutors.getExitingExecutorService(
				(ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_POOL_SIZE,
						new ThreadFactoryBuilder()
								.setNameFormat("eventbus-service-%d")
								.build())));
	}
}
