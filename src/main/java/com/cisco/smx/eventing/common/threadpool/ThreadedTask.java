/*
 * Runs a fixed pool of worker threads that all execute this same Runnable and share one bounded
 * message queue. Callers build it with a name and a queue capacity, call start to spawn threads in
 * a ThreadGroup of that name, and feed work with pushMessage. Subclasses take that work with
 * popMessage. stop enqueues a single quit message and joins the threads it counted.
 */
package com.cisco.smx.eventing.common.threadpool;

import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class  ThreadedTask implements Runnable {
	
	
	
	public ThreadedTask(String name,int messageCapacity) {
		msgQueue = new ArrayBlockingQueue<ThreadedTaskMessage>(messageCapacity);
		maxCapacity=messageCapacity;
		taskName=name;
		logger.info(ThreadedTask.class.getName(), "The max messageCapacity for the Task " ,name, " = ",new Integer(messageCapacity));
		threads = new ThreadGroup(name);
	}
	
	public void start(int numThreads) {
		for (int i = 0; i < numThreads; i++) {

			// Threads are named group-index; a task named parser started with two threads gets
			// parser-0 and parser-1.
			Thread t = new Thread(threads, this, threads.getName() + '-' + i);

			t.start();
		}
	}
	
	public void stop() throws InterruptedException {
		int count = threads.activeCount();

		if (count == 0)
			return;

		Thread[] threadArray = new Thread[count];
		threads.enumerate(threadArray);

		ThreadedTaskMessage msgQuit = new ThreadedTaskQuitMessage();
		pushMessage(msgQuit);

		for (int i = 0; i < count; i++)
			threadArray[i].join();

	}
	
	public void pushMessage(ThreadedTaskMessage msg) {
		boolean inserted = false;
		Class<ThreadedTask> clazz = ThreadedTask.class;
		// The size check only drives the warning, because the put below blocks until space frees
		// up.
		if ( msgQueue.size() >=maxCapacity) {
			logger.warn("Inserting msg into Queue--> Queue is full for [ "+taskName+"]. Initiating a blocking call to queue." , clazz);
		}
		while (!inserted) {
			try {
				msgQueue.put(msg);
				inserted = true;
			} catch (InterruptedException e) {
				inserted = false;
				logger.error(e.getMessage(),clazz);
			}
		}

	}
	
	public int threadCount() {
		return threads.activeCount();
	}
	
	protected ThreadedTaskMessage popMessage() {

		ThreadedTaskMessage result = null;
		
		while (result == null) {
			try {
				result = msgQueue.take();
			} catch (InterruptedException e) {
				
				// Interrupts are logged and swallowed here too, so the loop ends only when take
				// yields a message.
				result = null;
				logger.error(e.getMessage(),ThreadedTask.class);
			}
		}
		return result;
	}
	
	
	protected ThreadGroup threads = null;
	protected ArrayBlockingQueue<ThreadedTaskMessage> msgQueue;	
	
	private int maxCapacity;
	
	private String taskName;
	
	private static Logger logger = LoggerFactory.getLogger(ThreadedTask.class);
}
