/*
 * Handles create and update of syslog server entries, which both go through saveSyslogServer. When
 * the entry uses the management interface, each registered listener receives it before the save.
 * The save itself runs through the supplied callable. Listeners therefore see the object as it was
 * passed in, not the saved one, and the callable's result is what callers get back.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.SyslogServerEventListener;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SyslogServerServiceDelegate implements EntityServiceDelegate<SyslogServer> {

    /**
     * With required=false, Spring leaves this field alone when no listener beans exist, so the
     * empty-list initializer keeps the loop below at zero passes instead of hitting null.
     */
    @Autowired(required = false)
    private List<SyslogServerEventListener> syslogServerEventListeners = Collections.emptyList();

    @Override
    public SyslogServer create(@NotNull Class<SyslogServer> entityClass,
                               @NotNull SyslogServer object,
                               @NotNull ServiceParam serviceParam,
                               NgfwCallable<SyslogServer> entityService) throws NGFWApplicationException {

        return saveSyslogServer(object, entityService);
    }

    @Override
    public SyslogServer update(@NotNull Class<SyslogServer> entityClass,
                               @NotNull SyslogServer object,
                               @NotNull ServiceParam serviceParam,
                               NgfwCallable<SyslogServer> entityService) throws NGFWApplicationException {

        return saveSyslogServer(object, entityService);
    }

    public SyslogServer saveSyslogServer(@NotNull SyslogServer object, NgfwCallable<SyslogServer> entityService) throws
            NGFWApplicationException{
        // Notify listeners before saving when the management interface is used
        if (object.isUseManagementInterface()) {
            // Listeners run in list order before the save; an exception from any of them
            // propagates, so entityService.call() is skipped and nothing is saved.
            for (final SyslogServerEventListener syslogServerEventListener : syslogServerEventListeners) {
                syslogServerEventListener.updateSyslogServerEntriesInConvegedMode(object);
            }
        }
        // The argument is replaced by whatever the callable returns, so the result may be a
        // different instance from the one the listeners saw.
        object = entityService.call();

        return object;
    }
}
