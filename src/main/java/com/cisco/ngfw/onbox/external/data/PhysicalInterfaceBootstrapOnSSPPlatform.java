/*
 * Aligns stored PhysicalInterface entities with the interface list reported by the SSP platform
 * service. It maps the platform interfaces by hardware name and checks that their count equals the
 * stored count, leaving out management. It then marks each stored non-management interface as full
 * duplex and writes every stored interface back through the repository. A count mismatch throws an
 * ApplicationException before anything is updated.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.ssp.service.InterfaceBaseService;
import com.cisco.ngfw.onbox.ssp.service.ServiceFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/*
 * Fetches the interfaces from the SSP platform, maps them by hardware name,
 * checks that their number matches the non-management interfaces in the db
 * and then updates the db interfaces.
 */

public class PhysicalInterfaceBootstrapOnSSPPlatform extends AbstractPhysicalInterfaceBootstrap {

	private static Logger logger = LoggerFactory.getLogger(PhysicalInterfaceBootstrapOnSSPPlatform.class);

	@Autowired
	private ServiceFactory serviceFactory;

	@Autowired
	ConfigurationEntityRepository configurationEntityRepository;

	@Transactional
	@Override
	public void bootstrapPhysicalInterface() throws NGFWApplicationException {

		RepositoryParam repoParam = new RepositoryParam().userName("");
		logger.info("fetching Interface objects from SSP platform");
		List<InterfaceBase> interfaceBaseObjectList = ((InterfaceBaseService) (Object) serviceFactory.get(InterfaceBase.class))
				.getInterfaces();
		Map<String, InterfaceBase> interfaceMap = new HashMap<String, InterfaceBase>();

		//putting in hashmap
		for (InterfaceBase intf : interfaceBaseObjectList) {
			interfaceMap.put(intf.getHardwareName(), intf);
		}

		EntityList<PhysicalInterface> interfacesListLina = configurationEntityRepository.getAll(PhysicalInterface.class,
				repoParam);

		// Only whether a management interface exists matters, because the count check subtracts at
		// most one.
		boolean managementInfExists = false;
		for (PhysicalInterface physicalInterface : interfacesListLina.getEntities()) {
			if (physicalInterface.isManagementInterface()) {
				managementInfExists = true;
				break;
			}
		}
		
		// Example: nine stored interfaces including management and eight from SSP give 8 == 9 - 1,
		// so the check passes; eight from SSP against nine stored interfaces with no management
		// fails.
		if (interfaceBaseObjectList.size() != (interfacesListLina.getCount() - (managementInfExists?1:0))) {
			logger.info("Num of interfaces from SSP: " + interfaceBaseObjectList.size());
			logger.info("Num of Lina interfaces excluding Management: " + (interfacesListLina.getCount() - (managementInfExists?1:0)));
			throw new ApplicationException("VAL.numberofinterfacesDoNotMatch", new String[0]);
		}

		for (PhysicalInterface interfaceLina : interfacesListLina.getEntities()) {
			if (interfaceLina.isManagementInterface()) {
				continue;
			}
			else{
			
			InterfaceBase interfaceSSP = interfaceMap.get(interfaceLina.getHardwareName());
			PhysicalInterface physialIntfSSP = (PhysicalInterface) interfaceSSP;
			interfaceLina.setDuplexType(InterfaceDuplexType.FULL);			
			}
		}

		// Every stored entity, management included, is passed to update, although only the
		// non-management ones were changed above.
		for (PhysicalInterface interfaceLina : interfacesListLina.getEntities()) {
			PhysicalInterface pi = configurationEntityRepository.update(PhysicalInterface.class,
					interfaceLina, repoParam);
		}
	}
}
