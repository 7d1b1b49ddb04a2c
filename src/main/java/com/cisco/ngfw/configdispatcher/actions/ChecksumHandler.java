/*
 * Base action that stores and reads Lina checksums through the StateStore singleton.
 * handleStartupCheckSumResponse takes a map keyed by command text, sanitizes the startup and
 * running checksums and saves them as the begin checksum. The getters read those values back from
 * the store, and subclasses reuse both sides.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.store.VersionInfo;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class ChecksumHandler extends CommunicatorAwareAction {

    private static final Logger logger = Logger.getLogger(ChecksumHandler.class);

    public ChecksumHandler(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator, AppCommunicatorInterface appCommunicator,
                           BlockingDeque<ResponseTrigger> deque) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }

    public void handleStartupCheckSumResponse(HashMapStringWrapper hashMapStringWrapper){
        // Keys must match the command strings exactly; a missing key yields null, which is passed
        // to sanitize as is.
        String startUpChecksum = hashMapStringWrapper.getMap().get("show startup-config");
        String runningCheckSum = hashMapStringWrapper.getMap().get("show checksum");
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.setLinaStartupCheckSum(StringUtils.sanitize(startUpChecksum));
        versionInfo.setLinaRunningCheckSum(StringUtils.sanitize(runningCheckSum));
        StateStore.getStateStoreInstance().saveBeginCheckSum(versionInfo);
        // The trace message logs the raw values, not the sanitized ones that were stored.
        logger.trace("Persisting StartupChecksum:"+startUpChecksum+" runningChecksum:"+runningCheckSum);
    }
    public String getStartupCheckSum(){
        // Each call reloads the saved record from the store instead of caching it.
        return StateStore.getStateStoreInstance().loadBeginCheckSum().getLinaStartupCheckSum();
    }
    public String getRunningCheckSum(){
        return StateStore.getStateStoreInstance().loadBeginCheckSum().getLinaRunningCheckSum();
    }
}
