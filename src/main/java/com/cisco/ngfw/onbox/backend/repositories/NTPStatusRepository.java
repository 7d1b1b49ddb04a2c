/*
 * Runs "ntpq -pn" and turns each peer row into one status code based on the row's first character.
 * getEntity then reduces those codes to a single NTPStatus. Creating an entity is always rejected
 * with an error.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.NTPStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NTPStatusRepository extends OperationalEntityRepository<NTPStatus>{
    private static Logger LOGGER = LoggerFactory.getLogger(NTPStatusRepository.class);
    private static final int REMOTE_AVAILABLE = 1;
    private static final int REMOTE_SYNCED = 2;
    private static final int REMOTE_NOT_SYNCED = 3;
    private static final int UNKNOWN = 4;

    @Autowired
    private ProcessTaskHelper processTaskHelper;

    @Override
    public NTPStatus getEntity(String uuid, RepositoryParam<?> param) {
        List<Integer> statusList =  getPeerNTPStatus();
        NTPStatus ntpStatus = new NTPStatus();
        // Stays 3 (not synced) when the list is empty, including when ntpq failed, or when no peer
        // was classified as synced or available.
        ntpStatus.setStatus(REMOTE_NOT_SYNCED);

        for(Integer data : statusList) {
            // NTPStatus reports 1 for synced and 2 for available, the reverse of the per-peer
            // codes: a synced peer stores 1 and ends the scan, an available one stores 2.
            if(REMOTE_SYNCED == data) {
                ntpStatus.setStatus(REMOTE_AVAILABLE);
                break;
            }
            // Scanning continues after an available peer, because a synced peer later in the list
            // takes precedence.
            if(REMOTE_AVAILABLE == data) {
                ntpStatus.setStatus(REMOTE_SYNCED);
            }
        }
        return ntpStatus;

    }

    @Override
    public NTPStatus createEntity(Class<NTPStatus> entityClass, NTPStatus newObject, RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        // This entity is read-only, so every create attempt throws VAL.invalidMethod.
        throw new ApplicationException("VAL.invalidMethod");
    }

    private List<Integer> getPeerNTPStatus() {
        List<Integer> statusList = new ArrayList<>();
        String ntpqCommand = "/usr/sbin/ntpq";
        String[] cmd = {ntpqCommand, "-pn"};

        // Five-second limit, with the error stream included in the result lines.
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, 5000L, true);
        // A null response or a negative exit code is treated as failure and yields an empty list.
        if ((response != null) && (response.getExitCode() >= 0)) {
            List<String> output = response.getResult();
            int length = output.size();

            /* Skip over first two lines (column title & dash line)*/
            for (int i = 2; i < length; i++) {
                // StringUtils.split merges runs of spaces, so no token is ever empty. A row that
                // begins with a blank tally character starts with the remote address instead, and
                // becomes UNKNOWN.
                String[] tokens = StringUtils.split(output.get(i), " ");
                if ((tokens.length > 0) && (tokens[0].length() > 0)) {
                    /* Remote(1st column) and Refid */
                    LOGGER.info(String.format("Remote: %s Ref ID: %s", tokens[0], (tokens.length > 1) ? tokens[1] : ""));
                    int status = UNKNOWN;
                    char firstLetter = tokens[0].charAt(0);
                    switch (firstLetter) {
                        case '+':
                            status = REMOTE_AVAILABLE;
                            break;
                        case '*':
                        case 'o':
                            if ((tokens.length > 1) && !".LOCL.".equals(tokens[1])
                                    && !"LOCAL(0)".equals(tokens[1])) {
                                status = REMOTE_SYNCED;
                            }
                            break;
                        case '-':
                            status = REMOTE_NOT_SYNCED;
                            break;
                    }
                    // Each non-empty row after the header adds exactly one code, so the list keeps
                    // peer order.
                    statusList.add(status);
                }
            }
        } else {
            LOGGER.error("Error happened while using ntpq command");
        }

        return statusList;
    }
}
