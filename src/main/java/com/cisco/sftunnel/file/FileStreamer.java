package com.cisco.sftunnel.file;

import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;
import com.cisco.ngfw.utils.logger.LogUtil;
import com.cisco.sftunnel.NotConnectedException;
import com.cisco.sftunnel.message.TunnelMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jnr.unixsocket.UnixSocketAddress;
import jnr.unixsocket.UnixSocketChannel;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * The FileStreamer class is responsible for handling remote file query and
 * download requests from a remote UUID. It issues requests for file transfer
 * to, and receives status/result of tasks from the fstreamer process.
 * 
 */
public class FileStreamer implements Runnable {
	/**
	 * One instance starts its own worker thread; the public methods only queue work or change
	 * handlers for that thread.
	 */
	static final Logger logger = LogUtil.getLogger(FileStreamer.class.getName());
	// maximum number of times to retry a failed file transfer
	protected int MAX_RETRIES = 0;
	// the polling interval for file transfer status, in ms
	protected static Long POLL_INTERVAL = new Long(1000);
	// property defining the Unix domain socket name to use for
	// communication between FileStreamer and fstreamer processes
	protected static String UDS_FILE_STREAMER_NAME = "UDS_FILE_STREAMER_NAME";
	// the Unix domain socket name to use for communication between FileStreamer
	// and fstreamer processes
	protected static final String SOCKET_FILE =
		Util.relocate(NgfwMgrPropUtil.getProperty(UDS_FILE_STREAMER_NAME, "/var/sf/peers/sftunnel.sox"));
	protected Socket _socket;
	protected DataOutputStream _outputStream;
	protected DataInputStream _inputStream;

	protected AtomicBoolean bRunning = new AtomicBoolean(true);

	protected Thread myThread;

	// the ID of the service that should be used to communicate with fstreamer
	protected short fileServiceID;

	// the uuid of the host
	protected String localUuid;

	// the file transfer requests currently being processed
	protected Set<FileTransferInfo> filesInProgress = new HashSet<FileTransferInfo>();
	/**
	 * The only input to the worker thread; it is filled from any thread through transferFile.
	 */
	protected BlockingQueue<FileTransferInfo> filesQueue = new LinkedBlockingQueue<FileTransferInfo>();
	HashMap<FileTransferInfo, ArrayList<FileStatusHandler>> fileStatusHandlers = new HashMap<FileTransferInfo, ArrayList<FileStatusHandler>>();
	/**
	 * Seconds or another unit as understood by fstreamer; copied into every new transfer.
	 */
	public int fileTransferTimeout = 300;

	public short getFileServiceID() {
		return fileServiceID;
	}

	public void setFileServiceID(short fileServiceID) {
		this.fileServiceID = fileServiceID;
	}


	/**
	 * The worker thread starts inside the constructor, before the caller or a subclass has
	 * finished setting fields.
	 */
	public FileStreamer() throws IOException {
		this.localUuid = Util.getLocalAuthority();
		logger.debug(String.format("LOCAL_AUTHORITY=%s", this.localUuid));
		// elastic file copy service
		this.fileServiceID = 8122;
		Thread fileThread = new Thread(this, "FileStreamerTh");
		fileThread.start();
		this.setThread(fileThread);
	}

	/**
	 * Construct a FileStreamer.
	 * @param disableElasticFileCopy ElasticFileCopy usage flag.
	 */
	public FileStreamer(boolean disableElasticFileCopy) throws IOException {
		// The thread is already running when the service id is changed here, so a transfer queued
		// right away could still use 8122.
		this();
		if (disableElasticFileCopy) {
			// plain file copy service
			this.fileServiceID = 8120;
		}
	}

	/**
	 * Set the file transfer timeout value.
	 * 
	 * @param timeout
	 */
	public void setTransferTimeout(int timeout) {
		this.fileTransferTimeout = timeout;
	}

	/**
	 * Add a file transfer request to the queue.
	 * 
	 * @param info
	 *            the transfer request to add.
	 */
	public synchronized void transferFile(FileTransferInfo info) {
		filesQueue.add(info);
	}

	/**
	 * Register to receive file transfer status change notifications.
	 * 
	 * @param info
	 * @param handler
	 */
	public synchronized void addFileStatusHandler(FileTransferInfo info,
			FileStatusHandler handler) {
		if (fileStatusHandlers.containsKey(info) == false) {
			fileStatusHandlers.put(info,
					new ArrayList<FileStatusHandler>());
		}
		if (fileStatusHandlers.get(info).contains(handler) == false) {
			fileStatusHandlers.get(info).add(handler);
		}
	}

	/**
	 * Unregister a file transfer status change handler.
	 * 
	 * @param info
	 * @param handler
	 */
	public synchronized void removeFileStatusHandler(FileTransferInfo info,
			FileStatusHandler handler) {
		if (fileStatusHandlers.containsKey(info) == true
				&& fileStatusHandlers.get(info).contains(handler) == true) {
			fileStatusHandlers.get(info).remove(handler);
		}
	}

	/**
	 * execute remote file transfers
	 */
	@Override
	public void run() {
		String pid = ManagementFactory.getRuntimeMXBean().getName()
				.replaceAll("@.*", "");
		MDC.put("PID", pid);
		try {
			// Each pass first queues new transfers for up to about one poll interval, then polls
			// the status of every transfer in progress.
			while (bRunning.get()) {
				long nextWaitBeforeStatus = System.currentTimeMillis()
						+ POLL_INTERVAL;
				while (true) {
					// wait for a file, but only until the next poll time
					FileTransferInfo info;
					// The poll timeout means an empty queue still leads to a status pass after at
					// most one interval.
					if ( (info = filesQueue.poll(POLL_INTERVAL, TimeUnit.MILLISECONDS)) != null) {
						// if we got a file, ensure the base directory exists
						File f = new File( com.cisco.ngfw.utils.Util.relocate(info.getDstFilePath()) );
						// if the base directory cannot be created
						if (f.getParentFile().exists() == false
								&& f.getParentFile().mkdirs() == false) {
							// just skip this one
							logger.error("Unable to create directory "
									+ f.getParentFile().getAbsolutePath());
							// failed
							info.setTaskStatus(1);
							// A failed transfer is reported to its handlers at once and never
							// reaches fstreamer.
							triggerStatusHandlers(info);
							continue;
						} else {
							// make a request to fstreamer to transfer a file
							TunnelMessage response = null;
							UnixSocketChannel channel = null;
							DataOutputStream outputStream = null;
							DataInputStream inputStream = null;
							// One short Unix socket connection is used for each request; the
							// reply's first string is the numeric task id.
							try {
								final UnixSocketAddress address = new UnixSocketAddress(
										new File(SOCKET_FILE));
								channel = UnixSocketChannel.open(address);
								outputStream = new DataOutputStream(
										Channels.newOutputStream(channel));
								inputStream = new DataInputStream(
										Channels.newInputStream(channel));

								TunnelMessage sendFileMessage = new TunnelMessage(
										fileServiceID, new FileStreamRequest(
												info));
								sendFileMessage.write(outputStream);

								logger.debug(String.format(
										"file transfer %s queued",
										info.srcFilePath));

								// get our task id from the response
								response = new TunnelMessage(inputStream, false);

								String taskIdString = response.getData()
										.getString(0);
								int taskId = Integer.parseInt(taskIdString);
								info.setTaskId(taskId);

								//save the info for future status updates
								filesInProgress.add(info);

							} catch (NumberFormatException e) {
								// If the reply arrived but the id did not parse, this logs the
								// whole reply.
								logger.error("bad response from fstreamer: "
										+ response.toString());
								// failed
								info.setTaskStatus(1);
								triggerStatusHandlers(info);
							} catch (IOException e) {
								logger.error("transfer failed", e);
								// failed
								info.setTaskStatus(1);
								triggerStatusHandlers(info);
							} finally {
								try {
									if (null != inputStream)
										inputStream.close();
								} catch (Throwable t) {
									logger.error("Unable to close a inputStream : " + t.getMessage());
								}
								try {
									if (null != outputStream)
										outputStream.close();
								} catch (Throwable t) {
									logger.error("Unable to close a outputStream : " + t.getMessage());
								}
								try {
									if (null != channel)
										channel.close();
								} catch (Throwable t) {
									logger.error("Unable to close a channel : " + t.getMessage());
								}
							}
						}
						// keep taking files until the next poll time
						if (nextWaitBeforeStatus >= System.currentTimeMillis())
							continue;
					}
					break;
				}

				//gather file transfer progress / status from fstreamer
				Iterator<FileTransferInfo> tasks = filesInProgress.iterator();
				while (tasks.hasNext()) {
					FileTransferInfo info = tasks.next();
					int taskId = info.getTaskId();

					// check if the poll timeout has been exceeded
					synchronized (POLL_INTERVAL) {
						// Skips any task polled within the last interval, so each task is queried
						// at most once per interval.
						if (info.lastPolled > System.currentTimeMillis()
								- POLL_INTERVAL)
							continue;
					}

					TunnelMessage statusMessage = null;
					UnixSocketChannel channel = null;
					DataOutputStream outputStream = null;
					DataInputStream inputStream = null;
					try {
						// open our socket
						final UnixSocketAddress address = new UnixSocketAddress(
								new File(SOCKET_FILE));
						channel = UnixSocketChannel.open(address);
						outputStream = new DataOutputStream(
								Channels.newOutputStream(channel));
						inputStream = new DataInputStream(
								Channels.newInputStream(channel));

						// use remote uuid when requesting status
						String remoteUuid = info.dstPeerUuid;
						if (remoteUuid.equals(this.localUuid)) {
							remoteUuid = info.srcPeerUuid;
						}
						TunnelMessage pollStatusMessage = new TunnelMessage(
								fileServiceID, new FileStatusRequest(taskId,
										remoteUuid));
						pollStatusMessage.write(outputStream);
						info.lastPolled = System.currentTimeMillis();

						// get the status response from fstreamer
						statusMessage = new TunnelMessage(inputStream);
						String status = statusMessage.getData().getString(0);
						logger.debug("File status: " + status);
						switch(status){
							case "Completed" : {
								logger.debug(String.format(
										"file %s was successfully transferred from %s to %s",
										info.srcFilePath, info.srcPeerUuid,
										info.dstPeerUuid));
								// completed
								info.setTaskStatus(0);
								tasks.remove();
								break;
							}
							case "Failed" :
							case "State of FSTREAM is Unknown" :{
								// The count is checked before it is incremented, so MAX_RETRIES =
								// 2 allows two resubmissions after the first failure.
								if (info.getRetryCount() >= MAX_RETRIES) {
									logger.error(String
										.format("file %s failed being transferred from %s to %s.  Exceeded retry count.",
												info.srcFilePath, info.srcPeerUuid,
												info.dstPeerUuid));
									// failed
									info.setTaskStatus(1);
									tasks.remove();
								} else {
									logger.error(String
										.format("file %s failed being transferred from %s to %s.",
												info.srcFilePath, info.srcPeerUuid,
												info.dstPeerUuid));
									info.incrementRetryCount();
									// retried
									info.setTaskStatus(3);
									// The task is removed before requeueing; when it is taken from
									// the queue again it gets a new task id.
									tasks.remove();
									transferFile(info);
								}
								break;
							}
							case "Processing" :
							case "Started" :{
								logger.debug(String
									.format("file %s is being transferred from %s to %s",
											info.srcFilePath, info.srcPeerUuid,
											info.dstPeerUuid));
								// started
								info.setTaskStatus(2);
								break;
							}
							// Unknown status text leaves the task in progress, so it is polled
							// again next interval.
							default:{
								break;
							}
						}

						logger.debug("calling status handlers...");
						// Handlers run after every poll, even when the status has not changed.
						triggerStatusHandlers(info);
					} catch (IOException e) {
						logger.error("transfer failed", e);
						tasks.remove();
						// failed
						info.setTaskStatus(1);
						triggerStatusHandlers(info);
					} finally {
						try {
							if (null != inputStream)
								inputStream.close();
						} catch (Throwable t) {
							logger.error("Unable to close a resource : "
									+ t.getMessage());
						}
						try {
							if (null != outputStream)
								outputStream.close();
						} catch (Throwable t) {
							logger.error("Unable to close a resource : "
									+ t.getMessage());
						}
						try {
							if (null != channel)
								channel.close();
						} catch (Throwable t) {
							logger.error("Unable to close a resource : "
									+ t.getMessage());
						}
					}
				}
			}
		} catch (InterruptedException e) {
			logger.info("Ending file transfer thread - interrupted!");
		}
	}

	/**
	 * Status codes: 0 completed, 1 failed, 2 started, 3 retried. Handlers are dropped only after a
	 * final status of 0 or 1.
	 */
	protected synchronized void triggerStatusHandlers(FileTransferInfo info) {
		if (fileStatusHandlers.containsKey(info)) {
			Iterator<FileStatusHandler> iterator = fileStatusHandlers.get(info)
					.iterator();
			// call all of the status change handlers for this transfer
			while (iterator.hasNext()) {
				FileStatusHandler handler = iterator.next();
				handler.handleFileStatus(info);

				// if the transfer is completed or failed, remove the notification handlers
				if (info.getTaskStatus() == 0
						|| info.getTaskStatus() == 1) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Shutdown the file streamer
	 */
	public void stop() {
		// Interrupting the worker ends run() through InterruptedException the next time it waits
		// on the queue.
		if (myThread != null && myThread.isAlive()) {
			myThread.interrupt();
		}
	}

	/**
	 * Set the poll interval
	 * 
	 * @param newPollInterval
	 */
	public static void setPollInterval(long newPollInterval) {
		synchronized (POLL_INTERVAL) {
			POLL_INTERVAL = newPollInterval;
		}
	}

	/**
	 * Associate your thread with your FileStreamer
	 * 
	 * @param t
	 */
	public synchronized void setThread(Thread t) {
		this.myThread = t;
	}

	/**
	 * Set the number of retry attempts in case of file transfer failure
	 * 
	 * @param retries
	 */
	public synchronized void setRetries(int retries) {
		this.MAX_RETRIES = retries;
	}

	/**
	 * Queues an upload from this host to peerUuid; the returned info is the key for status
	 * handlers.
	 */
	public FileTransferInfo uploadFile(String peerUuid,
			String localFile, String remoteFile, FileStatusHandler statusHandler)
			throws IOException, NotConnectedException {

		// this is never null, so this exception is never thrown here.
		if (this == null) {
			throw new NotConnectedException();
		}

		FileTransferInfo transferInfo = new FileTransferInfo(
				this.fileTransferTimeout, localUuid, peerUuid, localFile,
				remoteFile);
		if (statusHandler != null)
			addFileStatusHandler(transferInfo, statusHandler);
		transferFile(transferInfo);
		return transferInfo;
	}

	public FileTransferInfo downloadFile(String peerUuid,
			String remoteFile, String localFile,
			FileStatusHandler statusHandler) throws IOException,
			NotConnectedException {

		if (this == null) {
			throw new NotConnectedException();
		}

		logger.debug(String.format(
				"requested file download from %s: %s ---> %s",
				peerUuid, remoteFile, localFile));
		FileTransferInfo transferInfo = new FileTransferInfo(
				fileTransferTimeout, peerUuid, localUuid, remoteFile,
				localFile);
		if (statusHandler != null)
			addFileStatusHandler(transferInfo, statusHandler);
		transferFile(transferInfo);
		return transferInfo;
	}
}
