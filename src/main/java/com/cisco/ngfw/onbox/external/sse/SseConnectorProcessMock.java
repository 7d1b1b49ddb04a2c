/*
 * Stands in for the process under the dev profile, keeping only an in-memory running flag that
 * start and restart set and stop and reset clear. syncWith applies the same rule as the production
 * bean: stop when running with no enabled service, start when stopped with one. Nothing here
 * actually throws, despite the declared exception.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.models.cloudservices.CloudService;

import java.util.Collection;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("dev")
@Component
class SseConnectorProcessMock implements SseConnectorProcess {
    private boolean isRunning = false;

    public void reset() {
        isRunning = false;
    }

    @Override
    public void start() {
        isRunning = true;
    }

    @Override
    public void stop() {
        isRunning = false;
    }

    @Override
    public void restart() {
        isRunning = true;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void syncWith(Collection<CloudService> allCloudServices) throws SseProcessException {
        final boolean hasEnabledServices = allCloudServices.stream().anyMatch(CloudService::getEnableService);
        final boolean isProcessRunning = isRunning();
        if (isProcessRunning && !hasEnabledServices) {
            stop();
        } else if (!isProcessRunning && hasEnabledServices) {
            start();
        }
    }
}
