/*
 * Mirrors HTTPS access rules, taken from iptables rule listings, into the application's single
 * HTTPAccessList when the watched marker file appears. respondtoEvent runs
 * processHTTPSAccessEntries, which reads the management interface name in a short transaction,
 * then scans the IPv4 rule file and then the IPv6 one, handing each ACCEPT line for port 443 to
 * findCIDRFromIpTablesString to collect addresses. updateAppHTTPSAccessEntries compares those
 * addresses with the list's network objects and, only when they differ, rebuilds the list in a
 * second transaction, reusing matching objects and creating new named ones. The marker is deleted
 * only after a successful run.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.devicesetting.HTTPAccessList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
@Qualifier("httpAccess")
public class HandleCLISyncHTTPSAccessEvent implements HandleChangeEvent {
	/**
	 * Timeout handed to the write lock on updateAppHTTPSAccessEntries.
	 */
	private static final long DEFAULT_LOCK_TIMEOUT = 10000;

	/**
	 * Marker path the watcher monitors; its parent directory is also where
	 * removeHTTPSAccessChangeMarkerFile deletes an entry.
	 */
	@Value("${httpsAccessCLISyncNotify.location}")
	public String fileToBeWatched;

	/**
	 * Rule listing scanned first; if it cannot be opened or read, the whole sync returns false
	 * before any database change.
	 */
	@Value("${httpsAccessCLISyncData.location}")
	public String httpsAccessInfoFile;

	 /**
	  * Rule listing scanned second, with the same line test as the first file.
	  */
	 @Value("${httpsAccessCLISyncDatav6.location}")
	 public String httpsAccessInfoFilev6;
	
	
	private static Logger logger = LoggerFactory.getLogger(HandleCLISyncHTTPSAccessEvent.class);

	@Autowired
	protected PlatformTransactionManager txManager;

	@Autowired
	SystemInformationRepository systemInformationRepository;

	@Autowired
	ConfigurationEntityService configurationEntityService;

	@Autowired
	ConfigurationEntityRepository configurationEntityRepository;

	/**
	 * The event file f is not read; data always comes from the two configured rule files, and the
	 * marker stays in place whenever processing returns false.
	 */
	@Override
	public boolean respondtoEvent(File f) {

		boolean res = processHTTPSAccessEntries(httpsAccessInfoFile,httpsAccessInfoFilev6,configurationEntityService,systemInformationRepository,txManager);

		if (res) {
			removeHTTPSAccessChangeMarkerFile();
		}

		return res;
	}
	
	public boolean processHTTPSAccessEntries(String httpsAccessInfoFile, String httpsAccessInfoFilev6, ConfigurationEntityService configurationEntityService, SystemInformationRepository systemInformationRepository, PlatformTransactionManager txManager) {
		// This transaction only reads system information and is committed before any file is
		// opened, so no transaction is held during file I/O; a missing interface name ends the run
		// with false.
		TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
		String managementInterface;
		try {
			managementInterface=systemInformationRepository
						.getObjectForClass(FTDSystemInformation.class)
						.map(FTDSystemInformation::getManagementInterfaceName)
						.orElse(null);
			txManager.commit(txStatus);
		} catch (Exception e) {
			// Roll back and rethrow, so repository failures reach the caller instead of becoming a
			// false result.
			txManager.rollback(txStatus);
			throw e;
		}

		if (managementInterface == null) {
			logger.error("Unable to find management interface");
			return false;
		}

		Set<String> osHTTPSEntries=new LinkedHashSet<String>();
		try (BufferedReader br = new BufferedReader(new FileReader(httpsAccessInfoFile))) {	
			String line;
			while ((line = br.readLine()) != null) {
				// A plain substring test: only lines containing both texts are parsed, and the
				// position of the tokens is not checked.
				if(line.indexOf("--dport 443")!=-1 &&
						line.indexOf("ACCEPT")!=-1) {
					findCIDRFromIpTablesString(managementInterface,line,osHTTPSEntries);

				}

			}
		} catch (IOException e) {
			logger.error("Unable to get https access entries from OS "+ e.getMessage());
			return false;
		}
		
		try(BufferedReader brv6 = new BufferedReader(new FileReader(httpsAccessInfoFilev6))) {
			String line;
			while((line= brv6.readLine()) != null) {
				if(line.indexOf("--dport 443")!=-1 &&
						line.indexOf("ACCEPT")!=-1) {
					findCIDRFromIpTablesString(managementInterface,line,osHTTPSEntries);

				}
				
			}
		}catch(IOException e) {
			logger.error("Unable to get https access entries from OS "+ e.getMessage());
			return false;
			
		}
		
		if (!updateAppHTTPSAccessEntries(osHTTPSEntries,configurationEntityService,txManager))
			return false;
		
		return true;
	}

	@WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
	private boolean  updateAppHTTPSAccessEntries(Set<String> osHTTPSAccessEntries, ConfigurationEntityService configurationEntityService, PlatformTransactionManager txManager ) {

		// needUpdate becomes true if any OS address has no app object or any app object has no OS
		// address.
		boolean needUpdate=false;
		ServiceParam serviceParam= new ServiceParam().numRefLevels(-1);
		Collection<HTTPAccessList> appDeviceHTTPAccessCollection = configurationEntityRepository.getAll(HTTPAccessList.class, (RepositoryParam) serviceParam).getEntities();

		// Exactly one access list must exist; zero or several ends the sync with false and no
		// change.
		if(appDeviceHTTPAccessCollection.size() != 1) {
			logger.error("Too many or too few HTTPS Access Groups ");
			return false;
		}


		HTTPAccessList appHTTPAccessObject=appDeviceHTTPAccessCollection.iterator().next();
		SortedSet<NetworkObject> appNetworkObjList=appHTTPAccessObject.getNetworkObjects();
		List<NetworkObject> stillUsedNetworkObjList=new ArrayList<NetworkObject>();
		NetworkObject tmpNetworkObject = null;
		Iterator<NetworkObject> appNetworkIterator;

		// Each OS address is paired with an app object of equal value, which is moved out of the
		// list's own set into stillUsedNetworkObjList, so anything left in that set afterwards
		// exists only in the application.
		for(String osNetwork:osHTTPSAccessEntries) {
			boolean foundOsNetwork=false;
			for(appNetworkIterator= appNetworkObjList.iterator(); appNetworkIterator.hasNext(); ) {
				tmpNetworkObject=appNetworkIterator.next();
				if (tmpNetworkObject.getValue().equals(osNetwork)) {
					stillUsedNetworkObjList.add(tmpNetworkObject);
					appNetworkIterator.remove();
					foundOsNetwork=true;
					break;
				}
			}
			if (!foundOsNetwork) {
				needUpdate=true;
			}
		}
		if(appNetworkObjList.size() != 0) {
			needUpdate=true;
		}

		if(needUpdate) {
			TransactionStatus txStatus=txManager.getTransaction(new DefaultTransactionDefinition());
			try {
				logger.info("HTTPS Access List has been changed through the CLI, syncronizing");
				// The new set is built from scratch in OS order, reusing matched objects unchanged
				// and creating the rest.
				SortedSet<NetworkObject> newAppHTTPSAccessList=new TreeSet<NetworkObject>();

				for (String osNetworkString:osHTTPSAccessEntries) {
					NetworkObject newHTTPSNetwork=null;
					for(NetworkObject existingNO:stillUsedNetworkObjList) {
						if(existingNO.getValue().equals(osNetworkString)) {
							newHTTPSNetwork=existingNO;
							break;
						}
					}
					if(newHTTPSNetwork==null) {
						newHTTPSNetwork=new NetworkObject();
						if(osNetworkString.contains("/")) {
							newHTTPSNetwork.setSubType(NetworkObjectType.NETWORK);
						} else {
							newHTTPSNetwork.setSubType(NetworkObjectType.HOST);
						}
						newHTTPSNetwork.setValue(osNetworkString);

						Integer counter=0;


						while (true) {
							String newNetworkObjectName;
							if(counter==0) {
								newNetworkObjectName="HTTPS-ACCESS-CLI-" +osNetworkString.replace("/", "+").replace(":", "_");
							} else {
								newNetworkObjectName="HTTPS-ACCESS-CLI-" +osNetworkString.replace("/", "+").replace(":", "_") +"-"+counter.toString();
							}
							// A null result means the name is free, so the object is created under
							// it.
							NetworkObject candidateNetworkObject=configurationEntityService.getObjectByName(NetworkObject.class, newNetworkObjectName,serviceParam);
							if (candidateNetworkObject==null) {
								newHTTPSNetwork.setName(newNetworkObjectName);
								configurationEntityService.create(NetworkObject.class,newHTTPSNetwork,serviceParam);
								break;
							} else {
								counter++;
								logger.error("Duplicate network object name - incrementing filename");
							}
						}

					}
					newAppHTTPSAccessList.add(newHTTPSNetwork);

				}
				// The access list's whole network-object set is replaced, so app-only objects drop
				// out of it.
				appHTTPAccessObject.setNetworkObjects(newAppHTTPSAccessList);
				configurationEntityService.update(HTTPAccessList.class, appHTTPAccessObject,serviceParam);
				txManager.commit(txStatus);
			}catch(NGFWApplicationException e) {
				txManager.rollback(txStatus);
				logger.error("Unable to save HTTPS Access updates", e);
				return false;
			}catch(RuntimeException e) {
				if (!txStatus.isCompleted())
					txManager.rollback(txStatus);
				throw e;
			}

		}

		return true;
	}

	/**
	 * Deletes whichever entry listFiles returns first in the parent directory rather than a file
	 * chosen by name; an empty or unlistable directory leaves nothing to delete.
	 */
	private void removeHTTPSAccessChangeMarkerFile() {
		File dir = new File(fileToBeWatched).getParentFile();
		File[] fileList = dir.listFiles();

		if (fileList != null && fileList.length >= 1)
			fileList[0].delete();
	}

	public static void findCIDRFromIpTablesString(String managementInterface, String ipTableLine, Set<String> osEntries) {
		String[] components = ipTableLine.split("\\s+");
		if (components.length >= 4) {
			// Fourth token is either the source address or the management interface
				if(managementInterface.equals(components[3])) {
					// Rule bound to the management interface: open to everyone
					osEntries.add("0.0.0.0/0");
					osEntries.add("::/0");
				}else {
					osEntries.add(components[3]);
				}
			}

	}

	/**
	 * The same path also locates the directory cleared after a successful sync.
	 */
	@Override
	public String getPathOfFileToBeWatched() {
		return fileToBeWatched;
	}

	@Override
	public boolean isMonitoringForCreation() {
		return true;
	}

}
