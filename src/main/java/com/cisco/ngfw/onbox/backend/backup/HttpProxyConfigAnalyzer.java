/*
 * Config analyzer that reports a single warning, asking the user to check the HTTP proxy settings.
 * It does so only when the database was restored from a backup and the stored proxy is enabled.
 * Otherwise getMessages returns an empty list. Both facts are queried on each call, so the result
 * can change as soon as the proxy or restore state does.
 */
package com.cisco.ngfw.onbox.backend.backup;

import com.cisco.ngfw.onbox.backend.HTTPProxyUtils;
import com.cisco.ngfw.onbox.backend.repositories.configanalyzers.ConfigAnalyzer;
import com.cisco.ngfw.onbox.backend.services.BackupRestoreUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.ConfigResolution;
import com.cisco.ngfw.onbox.models.HTTPProxy;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpProxyConfigAnalyzer implements ConfigAnalyzer {
   private final HTTPProxyUtils httpProxyUtils;
   private final BackupRestoreUtils backupRestoreUtils;

    @Autowired
    public HttpProxyConfigAnalyzer(HTTPProxyUtils httpProxyUtils,
                                   BackupRestoreUtils backupRestoreUtils) {
        this.httpProxyUtils = httpProxyUtils;
        this.backupRestoreUtils = backupRestoreUtils;
    }

    @Override
    public List<ConfigIssueMessage> getMessages() {
        // The restore check runs first, and the proxy object is never read when no restore
        // happened.
        if (isAfterRestore() && isProxyEnabled()) {
            // singletonList and emptyList both return immutable lists, so callers cannot add to
            // the result.
            return Collections.singletonList(newCheckProxyConfigMessage());
        }
        return Collections.emptyList();
    }

    private Boolean isProxyEnabled() {
        Optional<HTTPProxy> httpProxy = Optional.ofNullable(httpProxyUtils.getProxyObject());
        // A missing proxy object, or a null enabled flag, maps to an empty Optional and counts as
        // disabled.
        return httpProxy.map(HTTPProxy::getEnabled).orElse(false);
    }

    private boolean isAfterRestore() {
        return backupRestoreUtils.isDatabaseRestoredFromBackup();
    }

    private static ConfigIssueMessage newCheckProxyConfigMessage() {
        // The description text is resolved from the message key, not written inline.
        final String description = new MessageData("VAL.HTTPProxyCheckConfigAfterRestore").getMessage();
        ConfigIssueMessage message = new ConfigIssueMessage();
        message.setConfigResolution(ConfigResolution.HTTP_PROXY);
        message.setErrorType(ConfigIssueMessageType.WARNING);
        message.setDescription(description);

        return message;
    }
}
