/*
 * Buffers events bound for a shared buffer and pushes them out the single output port. Serialized
 * lists are decoded into a bounded queue, which the run loop drains one event at a time, while
 * injectEv(Event) pushes at once on the caller's thread. Both paths sleep while
 * DeviceEventSharedBuffer.throttle equals 3.
 */
package com.cisco.smx.eventing.engine.sharedbuffer;

import com.cisco.smx.eventing.engine.component.EvRunnableComponent;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.utils.SerializedEvList;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedBufferEvInjector extends EvRunnableComponent<Event> implements EvInjectorApi {

	static public enum Port {
		PORT_OUT
	};

	static public int NUM_PORTS = 1;

	private boolean enabled;
	private long evCount = 0;
	private boolean run;
	private BlockingQueue<Event> q;
	private boolean setRecvTime;

	private static final Class<SharedBufferEvInjector> LGR = SharedBufferEvInjector.class;
	private static Logger logger = LoggerFactory.getLogger(SharedBufferEvInjector.class);

	public SharedBufferEvInjector(String name, int qSize, boolean setRecvTime) {
		super(name);

		// Bounded by qSize, so put blocks callers of injectEv(list) once the queue is full until
		// run drains it.
		q = new ArrayBlockingQueue<Event>(qSize);
		this.setRecvTime = setRecvTime;
		run = true;
		enabled = true;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void stopParser() {
		run = false;
	}

	/****************************************************
	 * Push a list of serialize event to send to sharedbuffer
	 *****************************************************/
	@Override
	public void injectEv(SerializedEvList evList) throws Exception {
		List<Event> evs = evList.getDecodedEvList();
		for (Event ev : evs) {
			// The receive time is stamped when an event is queued, not when it is pushed.
			if (setRecvTime && ev instanceof Event)
				ev.setRecvTime(getRecvTime());
			this.q.put(ev);
		}
	}

	/****************************************************
	 * Adds event to sharedbuffer
	 *****************************************************/
	@Override
	public boolean injectEv(Event ev) throws Exception {
		boolean success = false;

		// Polls once a second with no timeout, so the caller waits as long as throttle stays 3.
		while (DeviceEventSharedBuffer.throttle == 3) {
			logger.warn(
					"SharedBuffer is full. Delaying insertion of event", LGR);
			Thread.sleep(1000);
		}

		success = this.getPort(Port.PORT_OUT.ordinal()).push(ev);

		return success;
	}

	private static long getRecvTime() {
		return System.currentTimeMillis();
	}

	@Override
	public void run() {
		// When disabled, run returns at once and queued events are never pushed.
		if (!enabled) {
			return;
		}
		logger.debug(LGR.getName() , "TestEvInjector is enabled");

		// An interrupt or stopParser ends the loop; the flag is checked only between events.
		while (run) {

			try {
				// take blocks while the queue is empty, so clearing run does not end a thread
				// waiting here; an interrupt does.
				Event ev = this.q.take();
				// Counts every event taken, including those whose push fails.
				evCount++;
				while (DeviceEventSharedBuffer.throttle == 3) {
					System.out
							.println("Congestion detected ! Slowing down");
					Thread.sleep(500);
				}

				// push to inject port
				if (!this.getPort(Port.PORT_OUT.ordinal()).push(ev)) {
					System.out.println("Error injecting event " + ev
							+ "\nContinuing with next event");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt status that the caught exception cleared.
				Thread.currentThread().interrupt();
				break;
			} 
		}
	}

}
