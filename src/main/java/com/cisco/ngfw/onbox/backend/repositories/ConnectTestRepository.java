/*
 * Checks outbound reachability by resolving a host and pinging it from the outside interface
 * through the config dispatcher. getEntity resolves the target and then calls connect. It calls
 * connect a second time if the first ping did not report success. connect reads the ping output
 * and updates the shared ConnectTest result, setting connected or a failure message. The bean has
 * prototype scope, so each injection gets its own instance.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.utils.ConnectTest;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.cisco.ngfw.onbox.utils.SpringProfilesUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ConnectTestRepository extends OperationalEntityRepository<ConnectTest> {

    private static Logger LOGGER = LoggerFactory.getLogger(ConnectTestRepository.class);

    @Autowired
    protected ConfigDispatcherCommunicator cdCommunicator;

    @Override
    public ConnectTest getEntity(String uuid, RepositoryParam<?> param) {
        ConnectTest connectTest = new ConnectTest();
        connectTest.setConnected(false);
        // The uuid is used directly as a host name or address; "default" maps to the configured
        // connect-test site, or to a built-in fallback host.
        String site = uuid;
        if ("default".equals(uuid)) {
            site = SpringProfilesUtil.getConnectTestSite() != null ?
                    SpringProfilesUtil.getConnectTestSite() : "www.cisco.com"; // default site to check
        }
        LOGGER.info("Checking connection to " + site);
        connectTest.setDestination(site);
        String ip;
        try {
            // A name that does not resolve ends the check at once with a failed-to-connect
            // message, and no ping is sent.
            InetAddress address = InetAddress.getByName(site);
            ip = address.getHostAddress();
        } catch (UnknownHostException e) {
            connectTest.setMsg(new MessageData("CONNECT_TEST.failedToConnect",
                    new String[] {connectTest.getDestination()}).getMessage());
            return connectTest;
        }

        List<String> cmds = new ArrayList<>(1);
        cmds.add("ping outside " + ip);
        // 120000 milliseconds for each ping attempt.
        Long timeout = TimeUnit.MINUTES.toMillis(2);

        connect(cmds, timeout, connectTest);
        if (!connectTest.isConnected()) { // retry one more time
            LOGGER.info("Failed to ping the first time, try one more time");
            // Clears the first attempt's failure message; connected stays false unless the second
            // attempt reports a positive rate.
            connectTest.setMsg("");
            connect(cmds, timeout, connectTest);
        }
        LOGGER.info("Connected: " + connectTest.isConnected());

        return connectTest;
    }

    private void connect(List<String> cmds, Long timeout, ConnectTest connectTest) {
        try {
            List<LinaCommandResponse> list = cdCommunicator.runLinaCommand(
                    ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                    ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                    ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE,
                    cmds,
                    timeout);
            for (LinaCommandResponse response : list) {
                LOGGER.info(response.getResponse());
                // The scanner closes itself after each response; a line without "Success rate is"
                // is skipped, but an "ERROR: " line records a failure message.
                try (Scanner scanner = new Scanner(response.getResponse())) {
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        LOGGER.debug(line);
                        if (!line.contains("Success rate is")) {
                            if (line.startsWith("ERROR: ")) {
                                connectTest.setMsg(new MessageData("CONNECT_TEST.failedToConnect",
                                        new String[] {connectTest.getDestination()}).getMessage());
                            }
                            continue;
                        }

                        List<String> lineList = new ArrayList<>(Arrays.asList(line.split(" ")));
                        // Splitting on single spaces puts the number at index 3: "Success rate is
                        // 80 percent (4/5)" gives "80".
                        String rate = lineList.get(3);
                        LOGGER.debug("ConnectTest success rate is " + rate);
                        // Any rate above zero counts as connected, so 1 percent passes and 0
                        // percent fails.
                        if (Integer.parseInt(rate) > 0) {
                            connectTest.setConnected(true);
                        } else {
                            connectTest.setMsg(new MessageData("CONNECT_TEST.failedToConnect",
                                    new String[] {connectTest.getDestination()}).getMessage());
                        }
                    }
                } catch (IllegalStateException ie) {
                    LOGGER.error("Error in parsing ping command: " + ie.getLocalizedMessage());
                    // The parser's own message replaces any localized failure message.
                    connectTest.setMsg(ie.getLocalizedMessage());
                }
            }
        } catch (TimeoutException e) {
            LOGGER.debug("Response timed out.");
            // A timeout leaves connected unchanged and sets the timeout message.
            connectTest.setMsg(new MessageData("CONNECT_TEST.timeout",
                    new String[] {connectTest.getDestination()}).getMessage());
        }
    }

    @Override
    public ConnectTest createEntity(@NotNull
            Class<ConnectTest> entityClass, @NotNull
            ConnectTest nwObject, @NotNull RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        // Always throws, because connect tests are only run and never created.
        throw new ApplicationException("GENERAL.unknownError", new String[] {});
    }
}
