/*
 * Serves OpenSSL cipher information as a read-only repository. getAll passes the request's filter
 * criteria to SSLCipherUtils and wraps the filtered list, using the list's size as the count.
 * createEntity and getEntity log an error and throw ApplicationException with the invalid-method
 * message key.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.OpenSSLCipherInfo;
import com.cisco.ngfw.onbox.utils.SSLCipherUtils;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Class-based scoped proxy: callers hold a subclass proxy, and calls are delegated to the target
 * instance.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class OpenSSLCipherInfoRepository extends OperationalEntityRepository<OpenSSLCipherInfo> {
    
    @Autowired
    SSLCipherUtils sslCipherUtils;
    
    private static Logger LOGGER = LoggerFactory.getLogger(OpenSSLCipherInfoRepository.class);
    
    public OpenSSLCipherInfoRepository() {
    }
    
    /*
     * get all the Openssl cipher Info using SSL utils
     *
     * @param entityClass entities class
     * @param sortBy not used
     * @param skip not used
     * @param limit not used
     * @param param repository param object; its filter criteria are applied
     * @return EntityList entitylist after applying filters
     */
    @Override
    public EntityList<OpenSSLCipherInfo> getAll(Class<OpenSSLCipherInfo> entityClass,
            Collection<String> sortBy, Long skip, Long limit, RepositoryParam param) {
        // Sort, skip and limit are not applied. The count is the size of the returned list, so the
        // whole filtered result comes back in one page.
        EntityList<OpenSSLCipherInfo> returnList =  new EntityList<OpenSSLCipherInfo>();
        List<OpenSSLCipherInfo> tempList = getAllOpenSSLCipherInfoList(param);
        returnList.setEntities(tempList);
        returnList.setCount(tempList.size());
        return returnList;
    }
    
    @Override
    public OpenSSLCipherInfo createEntity(Class<OpenSSLCipherInfo> entityClass,
            OpenSSLCipherInfo newObject, RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("VAL.invalidMethod");
    }
    
    @Override
    public OpenSSLCipherInfo getEntity(String uuid, RepositoryParam<?> param) {
        String className = OpenSSLCipherInfo.class.getSimpleName();
        LOGGER.error("Invalid operation. Attempting create on " + className);
        throw new ApplicationException("VAL.invalidMethod");
    }
    
    /**
     * A null param leads to null criteria, and SSLCipherUtils decides how filtering behaves in
     * that case.
     */
    private List<OpenSSLCipherInfo> getAllOpenSSLCipherInfoList(RepositoryParam param) {
        List<FilterCriteria> criteria = null;
        if (param != null) {
            criteria = param.getFilterCriterias();
        }
        return sslCipherUtils.filterByOpenSSLCipherInfoList(criteria);
    }
    
}
