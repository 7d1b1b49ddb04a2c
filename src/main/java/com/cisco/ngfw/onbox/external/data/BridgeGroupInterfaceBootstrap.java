/*
 * During a full bootstrap, creates a BridgeGroupInterface entity for each bridge group interface
 * parsed into ConfigDataHolder; a delta bootstrap creates none. Each entity gets a bridge group ID
 * taken from its hardware name. Its members are the physical interfaces whose hardware names map
 * to that ID in the holder's member map. Each entity is then saved through the service, and the
 * whole run takes place in one transaction.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.ConfigDataHolder;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

public class BridgeGroupInterfaceBootstrap extends EntityBootstrap {

    @Autowired
    ConfigurationEntityService service;

    @Value("${bridgeGroupInterfaceBootstrap.ipAddress}")
    private String ipAddress;

    @Value("${bridgeGroupInterfaceBootstrap.netmask}")
    private String netmask;

    private final String BRIDGEGROUPINTERFACE = "BVI";

    @Autowired
    ConfigDataHolder configDataHolder;

    protected static Logger logger = LoggerFactory.getLogger(BridgeGroupInterfaceBootstrap.class);

    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        if (deltaBootstrap) {
            logger.info("Delta-Bootstrap - BridgeGroup Interface will not be created.");
            return;
        }

        // Internal request with an empty user name, reused for every read and create below.
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        BridgeGroupInterface[] interfaceList = configDataHolder.getAllBGInterfaces();
        Map<String, String> memberInterfaces = configDataHolder.getInterfaceHwNameToBviIdMap();

        BridgeGroupInterface bgi = null;

        for (BridgeGroupInterface tmpBgi : interfaceList) {
            bgi = tmpBgi;

            SortedSet<InterfaceBase> selectedInterfaces = new TreeSet<>();
            // Drops the first three characters and parses the rest, e.g. "BVI2" gives 2. A
            // non-numeric suffix throws NumberFormatException.
            int bviId = Integer.valueOf(tmpBgi.getHardwareName().substring(3));
            bgi.setBridgeGroupId(bviId);

            // The physical interface list is read again for every bridge group.
            Collection<PhysicalInterface> interfaces = service.getAll(PhysicalInterface.class, serviceParam).getEntities();
            for (PhysicalInterface iface : interfaces) {
                Iterator<Map.Entry<String, String>> it = memberInterfaces.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> ent = it.next();
                    if (iface.getHardwareName().equals(ent.getKey())) {
                        // The map holds hardware name to BVI ID as text, so a member of "BVI2" has
                        // the value "2"; the comparison is done on strings.
                        if (ent.getValue().equals(String.valueOf(bviId))) {
                            selectedInterfaces.add(iface);
                            // The set is assigned only once a member matches, so a group without
                            // members keeps whatever selection the parsed object already had.
                            bgi.setSelectedInterfaces(selectedInterfaces);
                        }
                    }
                }
            }
            service.create(BridgeGroupInterface.class, bgi, serviceParam);
        }

        // Counts every parsed interface, because each one is passed to create.
        logger.info("The number of BVI objects created from startup configuration:{}", interfaceList.length);
        logger.info("BridgeGroupInterfaceBootstrap completed");
    }
}
