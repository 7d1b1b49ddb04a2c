/*
 * Serves the list of OpenSSL cipher descriptions, optionally filtered: getAll pulls the filter
 * criteria out of the request parameter, passes them to the cipher utility to select matching
 * entries, and wraps the resulting list in an EntityList.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.models.devicesettings.OpenSSLCipherInfo;
import com.cisco.ngfw.onbox.utils.SSLCipherUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpenSSLCipherInfoService {

    @Autowired
    private SSLCipherUtils sslCipherUtils;

    public EntityList<OpenSSLCipherInfo> getAll(RepositoryParam param) {
        EntityList<OpenSSLCipherInfo> returnList = new EntityList<>();
        returnList.setEntities(getAllOpenSSLCipherInfoList(param));
        return returnList;
    }

    private List<OpenSSLCipherInfo> getAllOpenSSLCipherInfoList(RepositoryParam param) {
        // A null param leaves the criteria null, and that null is passed to the utility as is
        // rather than being replaced by an empty list.
        List<FilterCriteria> criteria = null;
        if (param != null) {
            criteria = param.getFilterCriterias();
        }
        return sslCipherUtils.filterByOpenSSLCipherInfoList(criteria);
    }
}
