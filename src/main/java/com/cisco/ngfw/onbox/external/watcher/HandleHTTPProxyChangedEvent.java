/*
 * Responds to a watched-file event by reading HTTP proxy settings from a configuration file and
 * syncing them into the single stored HTTPProxy entity, then restarting stunnel for the proxy.
 * Control runs from respondtoEvent through processHTTPProxy to updateHTTPProxy, which writes the
 * database and then restarts stunnel. The database step compares the stored and file proxies,
 * using Javers for most fields and a separate decrypting check for the password, and then updates,
 * creates or fails. The watched path and configuration path are mutable fields shared by all
 * calls, and the setters replace them for later events.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.HTTPProxyUtils;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.HTTPProxy;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.File;
import java.util.Collection;

import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.diff.Diff;
import org.javers.core.metamodel.clazz.ValueObjectDefinitionBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Qualifier("httpproxy")
public class HandleHTTPProxyChangedEvent implements HandleChangeEvent {
    /**
     * Default path returned to the watcher; setPathOfFiletoBeWatched replaces it.
     */
    private String fileToBeWatched = "/var/sf/ngfw_HTTPProxy/httpproxy.run";
    /**
     * Read again on every processHTTPProxy call, so a path set through setPathofFiletoProcess
     * takes effect on the next event.
     */
    @Value("${proxyConfiguration.location}")
    private String proxyConfigurationFile;
    /**
     * Passed as the timeout of the WriteLock annotation on both updateHTTPProxy overloads.
     */
    private static final long DEFAULT_LOCK_TIMEOUT = 10000;
    private static final int CMD_TIMEOUT_MSECS = 60000;
    private static Logger logger = LoggerFactory.getLogger(HandleHTTPProxyChangedEvent.class);
    @Autowired
    ManagementEntityService managementEntityService;

    @Override
    public boolean respondtoEvent(File f) {
        logger.info("received CLI update for HTTP Proxy configuration. Updating/adding proxy information.");
        // The boolean is passed back so the caller sees whether reading, saving or the restart
        // failed.
        return processHTTPProxy();
    }

    /**
     *
     * @return true if processing is successful, else return false
     */
    public boolean processHTTPProxy() {
        return processHTTPProxy(new ServiceParam());
    }

    /**
     *
     * @param serviceParam service parameters
     * @return true if processing is sucessful, else return false
     */
    public boolean processHTTPProxy(ServiceParam serviceParam) {
        CLISyncDefaultPlatformHttpProxyReader cliSyncDefaultPlatformHttpProxyReader = new CLISyncDefaultPlatformHttpProxyReader(proxyConfigurationFile);
        HTTPProxy configHttpProxy = cliSyncDefaultPlatformHttpProxyReader.getHttpProxyInfo();

        // No proxy could be read, so nothing is written and stunnel is not restarted.
        if (null == configHttpProxy) {
            return false;
        }
        if (!updateHTTPProxy(configHttpProxy, serviceParam)) {
            return false;
        }

        return true;
    }

    /**
     * This method updates the HTTP proxy entity or adds one according to the change made in the CLI.
     *
     * @param configHttpProxy proxy from configuration file
     * @return true if update was successful, else return false
     *
     */
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    protected boolean updateHTTPProxy(HTTPProxy configHttpProxy) {
        return updateHTTPProxy(configHttpProxy, new ServiceParam());
    }

    /**
     * This method updates the HTTP proxy entity or adds one according to the change made in the CLI.
     *
     * @param configHttpProxy a HTTPProxy object as from configuration file
     * @param serviceParam service parameters
     * @return true if successful, else return false
     */
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    protected boolean updateHTTPProxy(HTTPProxy configHttpProxy, ServiceParam serviceParam) {
        // update DB
        try {
            // Any save failure arrives here as NGFWApplicationException and becomes false before
            // the restart, so stunnel keeps its old configuration.
            validateAndUpdateDBHttpProxyObject(configHttpProxy, serviceParam);
        } catch (NGFWApplicationException nae) {
            logger.error("Unable to save httpproxy", nae);
            return false;
        }
        // restart stunnel for the proxy
        HTTPProxyUtils httpProxyUtils = new HTTPProxyUtils();
        // Runs whenever the database step did not throw, including when no field differed and
        // nothing was written.
        if (!httpProxyUtils.restartStunnelForProxy()) {
            return false;
        }
        return true;

    }

    @Override
    public String getPathOfFileToBeWatched() {
        return fileToBeWatched;
    }

    @Override
    public boolean isMonitoringForCreation() {
        return false;
    }

    private void validateAndUpdateDBHttpProxyObject(HTTPProxy configHttpProxy, ServiceParam serviceParam) throws NGFWApplicationException {
        try {
            // Exactly one stored proxy is expected; zero means first-time creation and more than
            // one is an error.
            Collection<HTTPProxy> appHttpProxyCollection = managementEntityService.getAll(HTTPProxy.class, serviceParam).getEntities();
            if (appHttpProxyCollection.size() == 1) {
                HTTPProxy dbHTTPProxyObject = appHttpProxyCollection.iterator().next();
                // Password is checked separately because the Javers comparison ignores it. For
                // example, if only the port changes from 8080 to 3128, hasChanges is true and all
                // six fields are copied onto the stored object.
                if (compareHTTPProxyObjects(dbHTTPProxyObject, configHttpProxy) || isPasswordUpdated(configHttpProxy, dbHTTPProxyObject)) {
                    dbHTTPProxyObject.setProxyServer(configHttpProxy.getProxyServer());
                    dbHTTPProxyObject.setPort(configHttpProxy.getPort());
                    dbHTTPProxyObject.setEnabled(configHttpProxy.getEnabled());
                    dbHTTPProxyObject.setAuthenticate(configHttpProxy.getAuthenticate());
                    dbHTTPProxyObject.setUsername(configHttpProxy.getUsername());
                    dbHTTPProxyObject.setPassword(configHttpProxy.getPassword());
                    managementEntityService.update(HTTPProxy.class, dbHTTPProxyObject, serviceParam);
                }
            } else if (appHttpProxyCollection.size() == 0) {
                // The object read from the file is stored as is.
                managementEntityService.create(HTTPProxy.class, configHttpProxy, serviceParam);
            } else {
                throw new Exception("There are more than one Proxy Object in the database.");
            }
        } catch (Exception e) {
            logger.error(e.toString());
            // Every failure, including the count check and a null password reaching
            // isPasswordUpdated, is wrapped here so updateHTTPProxy can map it to false.
            throw new NGFWApplicationException(new ApplicationException(String.format("HTTP Proxy update failed for CLI change: %s", e.toString()), new String[]{}));
        }
    }

    /**
     * Version, nodeId and uuid are ignored because they exist only on the stored entity. Password
     * is ignored because the stored copy is encrypted.
     */
    private final static Javers JAVERS = JaversBuilder.javers().registerValueObject(ValueObjectDefinitionBuilder.valueObjectDefinition(HTTPProxy.class)
            .withIgnoredProperties("version", "nodeId", "uuid", "password").build()).build();

    private boolean compareHTTPProxyObjects(Object oldInstance, Object newInstance) {
        // The same reference skips the diff and counts as changed, so the update still runs.
        if (oldInstance != newInstance) {
            Diff diff = JAVERS.compare(oldInstance, newInstance);
            logger.info("Comparing the HTTP Proxy objects: " + diff.changesSummary());
            return diff.hasChanges();
        }
        return true;

    }

    private boolean isPasswordUpdated(HTTPProxy configHttpProxy, HTTPProxy dbHTTPProxyObject) {
        // Compares the file's password string with the decrypted stored password; any mismatch
        // counts as an update.
        if (configHttpProxy.getPassword().getEncryptedString().equals(EncryptionUtil.decrypt(dbHTTPProxyObject.getPassword().getEncryptedString())))  {
            return false;
        }
        return true;
    }

    /**
     * @param fileToBeWatched the fileToBeWatched to set
     */
    public void setPathOfFiletoBeWatched(String fileToBeWatched) {
        // Replaces the path reported by getPathOfFileToBeWatched.
        this.fileToBeWatched = fileToBeWatched;
    }


    public void setPathofFiletoProcess(String proxyConfigurationFile) {
        // Replaces the configuration file read on later processHTTPProxy calls.
        this.proxyConfigurationFile = proxyConfigurationFile;
    }
};
