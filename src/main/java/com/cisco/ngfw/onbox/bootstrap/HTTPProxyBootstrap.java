/*
 * Seeds the HTTP proxy management entity during bootstrap. bootstrapEntities passes its flag to
 * bootstrapHttpProxy, which picks one of two paths. On upgrade it re-saves the first HTTPProxy
 * already stored through ManagementEntityService, or creates a disabled one if none exists.
 * Otherwise it creates an entity from the proxy configuration file at proxyInfoFile when that file
 * exists, else a disabled default. Failures are logged rather than thrown.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.watcher.CLISyncDefaultPlatformHttpProxyReader;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.HTTPProxy;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.File;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@BootstrapComponent(
    name = "HTTPProxyBootstrap",
    description = "Setting up the capability for Proxy over HTTP",
    timeUnit = 20,
    optionallyRequires = "LinaReadyBootstrapDelegate"
)
public class HTTPProxyBootstrap extends EntityBootstrap {

    private static final Logger LOGGER;

    /**
     * The path can be replaced through setProxyInfoFile, and it is read again on each
     * bootstrapHttpProxy call rather than cached.
     */
    @Value("${proxyConfiguration.location}")
    private String proxyInfoFile;
    private ManagementEntityService managementEntityService;


    static{
        LOGGER = LoggerFactory.getLogger(HTTPProxyBootstrap.class);
    }

    @Autowired
    public HTTPProxyBootstrap(ManagementEntityService managementEntityService) {
        this.managementEntityService = managementEntityService;
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        LOGGER.info("HTTPPROXY bootstrap - start");
        // The deltaBootstrap flag becomes isUpgrade, so a delta bootstrap takes the path that
        // syncs the database entry.
        bootstrapHttpProxy(deltaBootstrap);
        LOGGER.info("HTTPPROXY bootstrap - end");
    }

    public void bootstrapHttpProxy(boolean isUpgrade) throws NGFWApplicationException {
        CLISyncDefaultPlatformHttpProxyReader cliSyncDefaultPlatformHttpProxyReader = new CLISyncDefaultPlatformHttpProxyReader(proxyInfoFile);
        HTTPProxy bootstrapProxy;
        try {
            if (isUpgrade) {
                // Upgrade writes are tagged as REST_CLIENT requests with an empty user name,
                // unlike the INTERNAL source used on the fresh path.
                ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.REST_CLIENT);
                LOGGER.info("HTTPPROXY bootstrap - Upgrade path. Reading configuration from DB and syncing to platform...");
                Collection<HTTPProxy> proxyList = managementEntityService.getAll(HTTPProxy.class, serviceParam).getEntities();
                if (proxyList.size() > 0) {
                    LOGGER.info("Found existing HTTP Proxy entry in the DB. Using this object to create HTTP Proxy entry.");
                    // Only the first entity returned by the collection's iterator is re-saved; any
                    // further entries are left untouched.
                    HTTPProxy proxySettingInDB = proxyList.iterator().next();
                    if (proxySettingInDB.getAuthenticate()) {
                        // When authentication is on, the stored password is replaced by a new
                        // EncryptedString built from the decrypted value before the update, so
                        // getPassword must be non-null here.
                        proxySettingInDB.setPassword(new EncryptedString(EncryptionUtil.decrypt(proxySettingInDB.getPassword().getEncryptedString())));
                    }
                    managementEntityService.update(HTTPProxy.class, proxySettingInDB, serviceParam);
                } else {
                    LOGGER.info("HTTPPROXY bootstrap - Upgrade path from non supported version. Creating new object with HTTP proxy disabled.");
                    bootstrapProxy = new HTTPProxy();
                    bootstrapProxy.setEnabled(false);
                    managementEntityService.create(HTTPProxy.class, bootstrapProxy, serviceParam);
                }
            } else {
                ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
                LOGGER.info("HTTPPROXY bootstrap - Not an upgrade path. Reading configuration from file and updating to db...");
                File proxyFile = new File(proxyInfoFile);
                // A missing file yields a disabled proxy rather than an error, so this path still
                // reaches the create call.
                if (proxyFile.exists()) {
                    bootstrapProxy = cliSyncDefaultPlatformHttpProxyReader.getHttpProxyInfo();
                } else {
                    bootstrapProxy = new HTTPProxy();
                    bootstrapProxy.setEnabled(false);
                }
                managementEntityService.create(HTTPProxy.class, bootstrapProxy, serviceParam);
            }
        }catch(Exception e){
            LOGGER.error("Unable to update proxy configuration: {}",e.toString());
        }
    }

    /**
     * Takes effect on the next bootstrapHttpProxy call, because the reader and the File are built
     * inside that call.
     */
    public void setProxyInfoFile(String filename){
        this.proxyInfoFile = filename;
    }
}
