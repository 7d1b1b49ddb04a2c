/*
 * Keeps a websocket connection to a local proxy open, with retries, and on FTD switches it on and
 * off from the enable_csd value in /etc/sf/csd-service.json. main stops if another CSD process
 * exists or the environment can't be read, and otherwise connects with retries. The launcher
 * thread reads the flag on FTD, then watches /etc/sf for the file being created. toggleCSD
 * compares each new value with the last applied one and either connects or shuts the handler down.
 * The static fields hold state that the launcher thread, CSDLauncher.stop and the shutdown hook
 * share.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.CSDConstants;
import com.cisco.csd.websocket.common.utils.LogUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class CSDExecutor {

    /**
     * Read right after CSDConstants.setNGFWEnvironment() is called; null there stops startup.
     */
    public static CSDConstants.NGFWEnvironment ngfwEnvironment;
    public static WebsocketClientEndpoint websocketClient = null;
    /**
     * A new handler replaces this on every websocketSetup call. The shutdown paths check it for
     * null because no setup may have run yet.
     */
    public static WebsocketConnectionHandler connectionHandler = null;
    /**
     * Set back to true at each launcher run and cleared by CSDLauncher.stop. In this class only
     * enableWebSocketConnectionOnFTD reads it.
     */
    private static boolean retryWebSocketConnection = true;
    /**
     * The last enable_csd value that was applied. It starts at 0, so a first reading of 1 counts
     * as a change and causes a connect.
     */
    private static Integer enableCSDCurrentValue = 0;
    private static File csd_service_file = new File("/etc/sf/csd-service.json");


    public static void main(String[] args) throws Exception {
        
        if (CSDConstants.checkIfCSDProcessExists()) {
        	LogUtil.info(CSDExecutor.class, "CSD App is running already.Starting another process is not allowed");
            return;
        }

        CSDConstants.setNGFWEnvironment();
        if (ngfwEnvironment == null) {
        	LogUtil.error(CSDExecutor.class, "Not able to read MODEL_INFO, Exiting");
            return;
        }
       
        // main does not check for FTD; it goes straight to the retrying connect, which returns
        // only after a connection succeeds.
        enableWebSocketConnection();

    }

    public static CSDAppLauncher initializeConnectionHandlerThread() throws Exception {

        // Only creates the Runnable; the caller chooses the thread that runs it.
        CSDAppLauncher csdAppLauncher = new CSDAppLauncher();

        return csdAppLauncher;
    }

    /*
     * The method run() checks the environment of CSD. On FTD the setup is
     * driven by the enable_csd value of csd-service.json, watched for changes.
     */

    static class CSDAppLauncher implements Runnable {
        @Override
        public void run() {
            try {

                // Set again here so that a launch after an earlier stop can reconnect.
                retryWebSocketConnection = true;
                CSDConstants.setNGFWEnvironment();
                if (ngfwEnvironment == null) {
                	LogUtil.error(CSDExecutor.class, "Not able to read MODEL_INFO, Exiting");
                    return;
                }

                // On any other environment run returns at once, and the finally block below still
                // shuts down any existing handler.
                if (CSDConstants.NGFWEnvironment.FTD.equals(ngfwEnvironment)) {
                    enablewebSocketSetupWithRetryFTD();
                }
            } catch (Exception e) {
            	LogUtil.error(CSDExecutor.class, "Not able to read MODEL_INFO, Exiting", e);
                return;
            } finally {
            	// Runs on every exit from run, whether by normal return, a failed environment read
            	// or the end of the FTD watch.
            	LogUtil.error(CSDExecutor.class, "Calling clean-up as main thread exiting.");
                if (connectionHandler != null) {
                    connectionHandler.shutDownConnection();
                }
            }
        }
    }

    public static void enableWebSocketConnection() throws Exception {
        enableWebsocketSetupWithRetry();
    }

    public static void enableWebSocketConnectionOnFTD() throws Exception {
        if (!retryWebSocketConnection) {
        	LogUtil.info(WebsocketClientEndpoint.class,
                    "Skipping enableWebsocketSetupWithRetry as ngfwManager is stopped.");
            return;
        }

        // Waits one minute, then reads the flag again and connects only if it is 1; a missing or
        // unreadable file counts as not enabled.
        Thread.sleep(60000);
        Integer csdCurrentValue = getCSDEnableValue(csd_service_file);
        if (csdCurrentValue != null && csdCurrentValue == 1) {
        	LogUtil.info(WebsocketClientEndpoint.class,
                    "Before enableWebsocketSetupWithRetry");
            enableWebsocketSetupWithRetry();
        } else {
        	LogUtil.info(WebsocketClientEndpoint.class,
                    "Skipping enableWebsocketSetupWithRetry");
        }
    }

    private static void enablewebSocketSetupWithRetryFTD() {
        Path path = null;
        WatchService watchService = null;
        try {
            // Only a starting value of 1 acts here. A value of 0 or null leaves the connection
            // down until a later create event on the file.
            Integer csdFileValue = getCSDEnableValue(csd_service_file);

            if (csdFileValue != null && csdFileValue == 1) {
                toggleCSD(csdFileValue);
            }
            //check register of a watcher on the directory
            path = Paths.get("/etc/sf/");

            watchService = path.getFileSystem().newWatchService();

            path.register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);

            // take() blocks until events arrive. The loop ends only by an exception or by the
            // restart below when the flag can't be read.
            for (; ; ) {
                // wait for key to be signaled
                WatchKey monitoredKey = watchService.take();

                for (WatchEvent<?> event : monitoredKey.pollEvents()) {
                    WatchEvent.Kind kind = event.kind();
                    // Only ENTRY_CREATE acts. Delete and modify events are registered but pass
                    // through without effect.
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        Path relativeFilePath = (Path) event.context();
                        String fileName = relativeFilePath.getFileName().toFile().getName();
                        if (fileName.equalsIgnoreCase("csd-service.json")) {
                            LogUtil.info(CSDExecutor.class, "Create event triggered by the Directory-watcher for the file :csd-service.json");
                            csdFileValue = getCSDEnableValue(csd_service_file);
                            if (csdFileValue != null) {
                                try {
                                    // A failed toggle is logged and watching goes on at the next
                                    // event; nothing sleeps or retries here.
                                    toggleCSD(csdFileValue);
                                } catch (Exception e1) {
                                    LogUtil.error(CSDExecutor.class, "Error occured while toggling CSD", e1);
                                    LogUtil.error(CSDExecutor.class, "Will sleep for 1 minute and try again");
                                }
                            } else {
                                LogUtil.info(CSDExecutor.class, "csd_enable value is null");
                                // An unreadable or missing flag restarts the routine, which
                                // takes the place of this run and its closed watch service.
                                watchService.close();
                                // Each restart nests one more call of this method on the same
                                // thread.
                                enablewebSocketSetupWithRetryFTD();
                                return;
                            }
                        }
                    }
                }
                // A key must be reset before it can be signalled again; without this, later events
                // in the directory would never be seen.
                monitoredKey.reset();
            }
        } catch (Exception e) {
            LogUtil.error(CSDExecutor.class, "Error occurred in toggling or watcher service or enabling web socket setup", e);
            IOUtils.closeQuietly(watchService);
            // Any failure, including a bad enable_csd value or an interrupt during take(), closes
            // the watcher and starts the routine again after a minute.
            retrySocketSetupAfterSleep();
        }

    }

    /**
     * Retries the FTD setup after one minute. An interrupt during the sleep ends the retry chain,
     * so control returns and run's finally block can shut the connection down.
     */
    private static void retrySocketSetupAfterSleep() {
        try {
            Thread.sleep(60000);
            enablewebSocketSetupWithRetryFTD();
        } catch (InterruptedException e) {
            LogUtil.info(CSDExecutor.class, "CSD Thread interrupted.", e);
        }

    }

    /**
     * Only shuts down the current connection handler, if one exists.
     */
    public static void cleanUpExecutorAndDB() {
        if (connectionHandler != null) {
            connectionHandler.shutDownConnection();
        } else {
        	LogUtil.info(CSDExecutor.class, "Skipping clean-up as WebSocketConnectionhandler itself is null.");
        }
    }

    /**
     * Acts only on real flips, with the last applied value 1 and the new value 0, or the last
     * applied value not 1 and the new value 1. Other values are only recorded. Example: 0 then 2
     * records 2 and does nothing; a later 1 still connects, because 2 is not 1; a later 0 after
     * that 2 does nothing.
     */
    private static void toggleCSD(Integer csdFileValue) throws Exception {
        if (enableCSDCurrentValue.intValue() == csdFileValue.intValue()) {
            LogUtil.info(CSDExecutor.class, "Same value ... Nothing to do ");
        } else {
            LogUtil.info(CSDExecutor.class,
                    "The value of ENABLE_CSD_JSON_KEY in file "
                            + "/etc/sf/csd-service.json"
                            + " is flipped from " + enableCSDCurrentValue
                            + "to " + csdFileValue);

            if (enableCSDCurrentValue == 1) {
                if (csdFileValue == 0) {
                    LogUtil.info(CSDExecutor.class, "Now trying to disconnect the communication");
                    // Recorded before shutting down, so the new value stays even if the shutdown
                    // throws, and a repeat of the same value is then skipped as "Same value".
                    enableCSDCurrentValue = csdFileValue;
                    connectionHandler.shutDownConnection();

                }
            } else {
                if (csdFileValue == 1) {
                    LogUtil.info(CSDExecutor.class,
                            "Now trying to make the connection with CDX server via SSEConnector");
                    // Recorded before connecting. If the connect throws, 1 stays recorded and a
                    // later create event with 1 won't try again.
                    enableCSDCurrentValue = csdFileValue;
                    enableWebsocketSetupWithRetry();

                }

            }
            enableCSDCurrentValue = csdFileValue;
        }

    }

    /**
     * Joins the trimmed lines of the file, parses the result as a JSON object and converts
     * enable_csd through toString to an Integer: {"enable_csd": 1} and {"enable_csd": "1"} both
     * give 1. An empty file, an empty object, a missing key, a missing file or malformed JSON
     * gives null. A value such as 1.0 makes Integer.parseInt throw NumberFormatException, which is
     * not caught here.
     */
    private static Integer getCSDEnableValue(File file) {

        ObjectMapper objectMapper = new ObjectMapper();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            String line = null;
            StringBuffer jsonStringBuffer = new StringBuffer();
            while ((line = bufferedReader.readLine()) != null) {
                jsonStringBuffer.append(line.trim());
            }
            String jsonString = jsonStringBuffer.toString();
            LogUtil.info(CSDExecutor.class, "content of csd-service.json : " + jsonString);
            if (jsonString.isEmpty())
                return null;
            Map<String, Object> keyValueMap = objectMapper.readValue(jsonString, HashMap.class);

            if (keyValueMap == null || keyValueMap.isEmpty())
                return null;
            Object enableCsdValue = keyValueMap.get("enable_csd");
            if (enableCsdValue == null)
                return null;

            Integer enableCSD = Integer.parseInt(enableCsdValue.toString());
            return enableCSD;
        } catch (FileNotFoundException e) {
            LogUtil.error(CSDExecutor.class, "File Not found : csd-service.json", e);
        } catch (IOException e) {
            LogUtil.error(CSDExecutor.class, "Error occured while reading file : csd-service.json", e);
        }

        return null;
    }

    /**
     * Each call builds a fresh handler for the fixed local proxy URL; the previous handler is not
     * shut down here. The handler field is set before initWebsocket, so it is non-null even when
     * that call throws. The client stays null in that case, because it was cleared first.
     */
    public static void websocketSetup() {
        websocketClient = null;
        connectionHandler = new WebsocketConnectionHandler("ws://localhost:8989/v1/contexts/default/services/wsproxy");

        websocketClient = connectionHandler.initWebsocket();
        LogUtil.info(CSDExecutor.class, "websocket connection is Established");
    }

    /**
     * Clears leftover queue rows once, then tries until a connection succeeds. Failures 1 and 2
     * each wait one minute. Failure 3 waits one hour and resets the counter to 0, so the loop
     * condition never ends it. It ends only by the break after a success or by an
     * InterruptedException from a sleep.
     */
    public static void enableWebsocketSetupWithRetry() throws Exception {
        int retryCount = 0;
        LogUtil.info(CSDExecutor.class, "Check and clear any unstable data left due to last ungraceful shutdown of the service");
        CleanUpUtility.cleanUnstableData();
        while (retryCount <= 3) {
            try {
                websocketSetup();
                retryCount++;
                LogUtil.info(CSDExecutor.class, "Connection with websocket is successful in retry count=" + retryCount);
                break;

            } catch (Exception e) {
                retryCount++;
                LogUtil.error(CSDExecutor.class, e.getMessage(), e);
                if (retryCount < 3) {
                    LogUtil.info(CSDExecutor.class, "Attempt to connect websocket is failed. Waiting for 1 minute to start retry." +
                            "Retry Count=" + retryCount);
                    Thread.sleep(60000);

                } else {
                    LogUtil.info(CSDExecutor.class, "Attempt to connect websocket is failed. Maximum Number of retry attempt completed." +
                            "So,sleeping for 1 hours");
                    //if the retry attempt fails then Sleep for an hour
                    Thread.sleep(3600000);
                    retryCount = 0;
                }

            }
        }

    }

    public static void setRetryWebSocketConnection(boolean retry) {
        retryWebSocketConnection = retry;
    }


}
