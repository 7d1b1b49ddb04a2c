package com.cisco.smx.reporting.query;

import com.cisco.smx.eventing.engine.component.EvComponent;
import com.cisco.smx.eventing.event.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClientRequestManager extends EvComponent<Event> {

	private static Logger logger = LoggerFactory.getLogger(ClientRequestManager.class);

	private Map<String, ClientTask> tasks = new HashMap<String, ClientTask>();
	private Thread idleKiller = null;
	private IdleKiller idleKillerRunnable = null;
	private int maxTask = 1;
	private int maxBufferSize = 500;
	//Needed to throttle number of concurrent threads executing
	//query tasks at any given time
	protected ExecutorService executorService = 
			Executors.newFixedThreadPool(5);
			
	
	/**
	 * Starts the idle-killer thread at once, checking every second with a 60 second idle limit.
	 */
	public ClientRequestManager(String name, int maxTask, int maxBufferSize) {
		super(name);
		this.maxTask = maxTask;
		this.maxBufferSize = maxBufferSize;
		idleKillerRunnable = new IdleKiller(this, 60*1000);
		idleKiller = new Thread(idleKillerRunnable);
		idleKiller.start();
	}

	public int getMaxBufferSize() {
		return maxBufferSize;
	}
	

	protected abstract void execute(ClientTask task);

	/**
	 * An overriding method which extending classes may choose to implement if they
	 * wish to use the concurrency throttle offered by the Executor Service.
	 * 
	 * @param task
	 * @return Future<?> 
	 */
	public abstract Future<?> executeQuery(ClientTask task);
	
	protected abstract void finishTask(ClientTask task);

	/**
	 * Returns null when maxTask tasks are already held; the buffer size is clamped to
	 * maxBufferSize before the task is stored.
	 */
	public String manageTask(ClientTask task) {
		boolean added = false;
		task.touchAccessTime();
		synchronized(tasks) {
			if (tasks.size() < maxTask) {
				if (task.getBufferSize() > this.getMaxBufferSize()) {
					task.setBufferSize(this.getMaxBufferSize());
				}
				tasks.put(task.getID(), task);
				added = true;
			}
		}

		if (added) {
			// execute runs outside the lock so a slow start cannot block other callers or the idle
			// killer.
			execute(task);
			return task.getID();
		} else {
			return null;
		}
	}
	
	/**
	 * Interrupting wakes the idle killer from its sleep so it exits without waiting a full second.
	 */
	public void setStop() {
		this.idleKillerRunnable.stopped = true;
		idleKiller.interrupt();
		
		/**
		 * Clear any tasks that need to be executed as we are shutting 
		 * down now.
		 */
		this.executorService.shutdownNow();
	}
	

	/**
	 * finishTask is called while holding the tasks lock.
	 */
	public void unmanageTask(String id) {
		synchronized(tasks) {
			if (tasks.containsKey(id)) {
				ClientTask task = tasks.remove(id);
				if (task != null) {
					finishTask(task);
				}
			}
		}
	}
	
	public ClientTask getTask(String id) {
		ClientTask t = null;
		
		synchronized(tasks) {
			t = tasks.get(id);
		}
		
		return t;
	}
	
	private class IdleKiller implements Runnable {
		private int maxIdleTime = 0;
		private ClientRequestManager manager;
		private boolean stopped = false;
		public IdleKiller(ClientRequestManager manager, int maxIdleTime) {
			this.manager = manager;
			this.maxIdleTime = maxIdleTime;
		}
		
		/**
		 * Touched between one and two idle limits: the task is softened; beyond two: it is
		 * removed. With the 60 second limit, 90 seconds idle softens and 130 seconds kills.
		 */
		public void run() {
			while (!stopped) {
				synchronized(tasks) {
					Set<String> keys = tasks.keySet();
					List<String> deadTasks = new ArrayList<String>();
					long now = System.currentTimeMillis();
					for (String key : keys) {
						ClientTask t = tasks.get(key);
						long lastTouched = now - t.getAccessTime();
						
						if (lastTouched > maxIdleTime && lastTouched < 2*maxIdleTime) {
						
							//query taking long.
							//lets try and release some of the resources the queries
							//holding onto
							t.softenResourceReference();
							continue;
						}
						
						if (lastTouched > 2*maxIdleTime) {
						
							//kill the Query task.
							logger.info("Killing long running query: " + key);
							deadTasks.add(key);
						}
					}
					
					// Removal is done after the scan to avoid modifying the key set while
					// iterating; unmanageTask re-enters the same lock, which Java allows.
					for (String dead_key : deadTasks) {
						manager.unmanageTask(dead_key);
					}
				}
				
				try {
					if (!stopped) {
						Thread.sleep(1000);
					}
					continue;
				} catch (InterruptedException e) {
					//lets exit gracefully
					logger.error(e.getMessage());
				}
				break;
			}
		}
	}
}
