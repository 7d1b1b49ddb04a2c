package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.SystemInformation;

import java.util.Optional;

public interface SystemInformationRepository {

     /**
      * Returns the freshly rebuilt system information; null for any id other than "default".
      */
     SystemInformation getEntity(String uuid, RepositoryParam<?> param);

     /**
      * With refresh false the cached snapshot may be returned without calling cacheable providers.
      */
     SystemInformation getEntity(String uuid, RepositoryParam<?> param, boolean refresh);

     /**
      * Retrieve the object for the given class.
      * @param tClass class of the object that needs to be searched.
      * @param <T> type of the object.
      * @return object for the given class if found instance else Optional.empty()
      */
     <T extends IdEntity> Optional<T> getObjectForClass(Class<T> tClass);

}
