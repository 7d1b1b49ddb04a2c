/*
 * Reads the management IP configuration from the SSP platform, mapping between ManagementIP and
 * SSPManagementIP through a converter registered after construction. Each fetch builds a fresh
 * repo, runs the call and returns the response body. Its DN query names several SSP objects at
 * once. The merge-level and other-keys hooks throw VAL.invalidUsage, so any caller asking for them
 * gets an ApplicationException naming the method and this class.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.ssp.models.SSPManagementIP;
import com.cisco.ngfw.onbox.ssp.repos.ManagementIPRepo;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Management IP.
 * 
 */
@Component
public class ManagementIPService extends BaseService<ManagementIP, SSPManagementIP> {
    @Autowired
    RetrofitUtils retrofitUtils;
    
    private ManagementIPRepo getManagementIPRepo() {
        return retrofitUtils.getRetrofit(ManagementIPRepo.class, ManagementIP.class, ngfwJsonConverter, true);  
    }
   
    @PostConstruct
    public void initializeMgmtIPService() {
        createConverterFactory(ManagementIP.class, SSPManagementIP.class);
    }
   
    @Override
    public ManagementIP getObjectImpl() throws IOException {
         // On a non-2xx response execute only logs, so this returns null.
         return retrofitUtils.execute(getManagementIPRepo().getObject()).body();
    }

   /**
    * Returns the SSP management IP object from chassis.
    * @return SSPManagementIP
    * @throws IOException
    */
    @Override
    public SSPManagementIP getSSPObjectFromChassisImpl() throws IOException {
        return retrofitUtils.execute(getManagementIPRepo().getSSPObjectFromChassis()).body();
    }
    
    @Override
    protected JsonNode getJsonNodeFromChassisImpl() throws IOException {
        return retrofitUtils.execute(getManagementIPRepo().getJsonNodeFromChassis()).body();
    }

    @Override
    public String getDnOfSSPObject() {
        // Three dn= terms joined with & in one query: sys/mgmt-ipv4, its ifConfig-ipv6/if-ipv6
        // child, and sys/service/dhcp-svc.
        return "dn=sys/mgmt-ipv4&dn=sys/mgmt-ipv4/ifConfig-ipv6/if-ipv6&dn=sys/service/dhcp-svc";
    }

    @Override
    public Integer getSSPConfigMergeLevel() {
        // The message arguments are the method name and the runtime simple class name, for example
        // getSSPConfigMergeLevel and ManagementIPService.
        throw new ApplicationException("VAL.invalidUsage", new String[] { "getSSPConfigMergeLevel", getClass().getSimpleName() });
    }

    @Override
    public String getSSPOtherKeysToReplace() {
        throw new ApplicationException("VAL.invalidUsage", new String[] { "getSSPOtherKeysToReplace", getClass().getSimpleName() });
    }
    
}
