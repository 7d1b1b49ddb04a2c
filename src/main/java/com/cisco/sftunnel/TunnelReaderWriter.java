/*
 * Keeps one shared read selector and one reader thread serving every registered tunnel client.
 * registerClient adds the client to the map, opens the selector and starts the thread if needed,
 * then registers the client's channel for reads with the client attached to the key. The reader
 * thread passes each ready key to that client's readAndProcessMessage. After each select it checks
 * message timeouts on every client that is not shut down. When select fails, it builds a new
 * selector for the clients still running, and unregisterClient stops the thread once the last
 * client leaves.
 */
package com.cisco.sftunnel;

import com.cisco.ngfw.utils.CustomExecutors;
import com.cisco.ngfw.utils.logger.LogUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jnr.enxio.channels.NativeSelectorProvider;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

class TunnelReaderWriter {
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	static final Logger logger = LogUtil.getLogger(TunnelReaderWriter.class
			.getName());

	protected static Selector readSelector = null;
	protected static TunnelReader readThread = null;
	protected static ExecutorService executor = Executors
			.newCachedThreadPool(CustomExecutors
					.customThreadFactory("TunnelRdrWr"));

	/**
	 * Used as a concurrent set: the value is always 1, and the reader loop runs only while the map
	 * is non-empty.
	 */
	protected static ConcurrentHashMap<TunnelClient, Integer> clients = new ConcurrentHashMap<TunnelClient, Integer>();

	private TunnelReaderWriter() {
		// never instantiated
	}

	/**
	 * Synchronized so that concurrent registrations cannot open two selectors or start two
	 * threads; a reader thread that has ended is replaced.
	 */
	public static synchronized void start() throws IOException {
		if (readSelector == null) {
			readSelector = NativeSelectorProvider.getInstance().openSelector();
		}
		if (readThread == null || readThread.isAlive() == false) {
			readThread = new TunnelReader("TunnelReaderTh");
			readThread.start();
		}
	}

	public static void registerClient(TunnelClient client) throws IOException {
		// Adding the client before start matters, since a new thread whose loop sees an empty map
		// returns at once.
		clients.put(client, 1);
		start();
		registerChannel(client);
	}

	private static void registerChannel(TunnelClient client) throws IOException {
		// Skips a channel that is already registered, so calling registerClient again for the same
		// client does not register it twice.
		if (client.channel != null && readSelector != null
				&& client.channel.isRegistered() == false) {
			client.channel.register(readSelector, SelectionKey.OP_READ, client);
		}
	}

	public static void unregisterClient(TunnelClient client) {
		clients.remove(client);
		if (clients.isEmpty() && readThread != null && readThread.isAlive()) {
			logger.debug("interrupting read thread...");
			readThread.interrupt();
			try {
				// Waits at most 5000 ms for the thread to notice the interrupt or the empty map.
				readThread.join(5000);
			} catch (InterruptedException e) {
				logger.debug("interrupted: ", e);
			}
		}
	}

	protected static class TunnelReader extends Thread {

		public TunnelReader(String tunnelReaderThread) {
			super(tunnelReaderThread);
		}

		@Override
		public void run() {
			String pid = ManagementFactory.getRuntimeMXBean().getName()
					.replaceAll("@.*", "");
			MDC.put("PID", pid);

			TunnelClient client = null;
			while (clients.size() > 0) {
				try {
					// The 9000 ms limit lets the timeout checks and the loop condition run even
					// when no channel has data.
					if (readSelector.select(9000) > 0) {
						if (Thread.interrupted()) {
							logger.debug("Read selector was interrupted, application shutting down ");
							return;
						}
						Set<SelectionKey> selectors = readSelector
								.selectedKeys();
						Iterator<SelectionKey> selectorIterator = selectors
								.iterator();
						while (selectorIterator.hasNext()) {
							SelectionKey key = selectorIterator.next();
							// The selector never clears its selected set, so a key left in it
							// would be handled again after the next select.
							selectorIterator.remove();

							try {
								client = (TunnelClient) key.attachment();
								if (client.bShutdown.get()) {
									continue;
								}
								client.readAndProcessMessage();
							} catch (InterruptedException e) {
								logger.debug(
										"Read loop interrupted, application shutting down: ",
										e);
								return;
							} catch (Throwable e) {
								// A failure on a client that is shutting down only cancels its
								// key; any other client also reconnects after its key is
								// cancelled.
								if (client.bShutdown.get()) {
									logger.debug("client is shut down!");
									key.cancel();
									continue;
								} else {
									logger.error("Exception reading from peer: "
											+ client.peerUuid
											+ " on channel: "
											+ key.channel()
											+ " with readyOps "
											+ key.readyOps()
											+ ", reconnecting...");
									logger.debug(
											"Exception reading from peer", e);
									key.cancel();
									client.reconnect();
								}
							}
						}
					}
					// Runs on every pass, including a select that timed out with no ready keys.
					long now = System.currentTimeMillis();
					for (TunnelClient otherClient : clients.keySet()) {
						if (otherClient.bShutdown.get()) {
							continue;
						}
						otherClient.checkMessageTimeout(now);
					}
				} catch (IOException e) {
					try {
						logger.error(
								"Error while selecting a channel with data", e);
						// The selector is rebuilt only if some client is still running; otherwise
						// the thread closes the selector and ends.
						boolean bAnyStillRunning = false;
						for (TunnelClient otherClient : clients.keySet()) {
							if (otherClient.bShutdown.get() == false) {
								bAnyStillRunning = true;
							}
						}

						if (bAnyStillRunning) {
							logger.debug("creating new selector...");
							synchronized (this) {
								readSelector.close();
								readSelector = null;
								// Keys die with the closed selector, so each running client's
								// channel is registered again with the new one.
								readSelector = NativeSelectorProvider
										.getInstance().openSelector();
							}
							logger.debug("re-registering clients with new selector...");
							for (TunnelClient otherClient : clients.keySet()) {
								if (otherClient.bShutdown.get() == false) {
									registerChannel(otherClient);
								}
							}
						} else {
							logger.debug("ending read thread... no clients to service");
							readSelector.close();
							readSelector = null;
							return;
						}
					} catch (IOException reopenError) {
						logger.error("Cannot re-establish sftunnel communications");
						return;
					}
				}
			}
		}
	}

}
