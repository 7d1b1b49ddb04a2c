/*
 * Reports NTP synchronization by running "ntpq -pn" and classifying each peer line by its leading
 * tally character. getEntity then reduces those per-peer codes to one status number on an
 * NTPStatus, ignoring its uuid and param. Creating an entity is rejected with an
 * ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.NTPStatus;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * NTPStatusRepository to check on ntpq status. Refer man ntpq.
 */
@Component
public class NTPStatusRepository extends OperationalEntityRepository<NTPStatus> {
    private static Logger LOGGER = LoggerFactory.getLogger(NTPStatusRepository.class);

    /**
     * Per-peer codes used only inside this class; they are separate from the 1, 2 and 3 values
     * that getEntity stores on NTPStatus.
     */
    private static final int REMOTE_AVAILABLE = 1;
    private static final int REMOTE_SYNCED = 2;
    private static final int REMOTE_NOT_SYNCED = 3;
    private static final int UNKNOWN = 4;

    @Autowired
    private ProcessTaskHelper processTaskHelper;
    @Override
    public NTPStatus getEntity(final String uuid, final RepositoryParam<?> param) {
        List<Integer> statusList = getPeerNTPStatus();
        NTPStatus ntpStatus = new NTPStatus();
        // Mapping: the status is 1 as soon as any peer is synced, 2 when at least one peer is
        // available but none is synced, and 3 otherwise, including when the list is empty. For
        // example, codes [1, 2] first set 2, then reach 2 (REMOTE_SYNCED), set 1 and stop.
        ntpStatus.setStatus(3);
        for (Integer data : statusList) {
            if (REMOTE_SYNCED == data) {
                ntpStatus.setStatus(1);
                break;
            }
            if (REMOTE_AVAILABLE == data) {
                ntpStatus.setStatus(2);
            }
        }
        return ntpStatus;
    }

    @Override
    public NTPStatus createEntity(Class<NTPStatus> entityClass, final NTPStatus newObject, final RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("VAL.invalidMethod");
    }

    private List<Integer> getPeerNTPStatus() {
        List<Integer> statusList = new ArrayList<>();
        String ntpqCommand = Utils.relocateFile("/usr/bin/ntpq");

        String[] cmd = new String[] {ntpqCommand, "-pn"};

         // query ntpStatus using ntpq.
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, 5000L,
                true);
        // A null response or a negative exit code logs an error and leaves the list empty, which
        // getEntity turns into status 3.
        if (response != null && response.getExitCode() >= 0) {
            List<String> output = response.getResult();
            int length = output.size();
            // Output with two or fewer lines produces no peers; every line after the headers that
            // has a non-empty first token adds exactly one code.
            for (int i = 2; i < length; i++) { // first two lines contains headers
                String[] tokens = StringUtils.split(output.get(i), " ");
                if(tokens.length > 0 && tokens[0].length() > 0) {
                    int status = UNKNOWN;
                    char firstLetter = tokens[0].charAt(0);
                    switch (firstLetter) {
                    // '*' has no break, so it falls into the 'o' branch and both tallies are
                    // judged the same way.
                    case '*':
                        // "*" symbol preceding the remote host indicates the peer selected for synchronization.
                    case 'o':
                        // "o" symbol preceding the remote host indicates the peer selected for synchronization (pps).
                        if (tokens.length > 1) {
                            String remote = tokens[1];
                            // tokens[1] is the column after the tally-marked address. When it is
                            // ".LOCL." the peer counts as UNKNOWN instead of synced, and a line
                            // with only one token also stays UNKNOWN.
                            status = (!".LOCL.".equals(remote)) ? REMOTE_SYNCED : UNKNOWN;
                        }
                        break;
                    case '+':
                        // preceding indicates an acceptable peer selected for synchronization.
                        status = REMOTE_AVAILABLE;
                        break;
                    case '-':
                        //  it is discarded by the clustering algorithm
                        status = REMOTE_NOT_SYNCED;
                        break;
                    default:
                        // various- it is rejected,  x, ., #,  space
                        status = UNKNOWN;
                    }
                    statusList.add(status);
                }
            }
        }

        else {
            LOGGER.error("Error happened while using ntpq command");
        }
        return statusList;
    }
}
