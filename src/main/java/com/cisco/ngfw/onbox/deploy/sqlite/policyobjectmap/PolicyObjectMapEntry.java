/*
 * Holds one policy-to-object reference for the policy-object map: the uuid and class of each side,
 * plus an optional continent or country code. The ConfigEntity constructor fills in the code by
 * calling getCode on the object through reflection, when the object has that method. Equality and
 * hashing use only the two uuids, so entries that differ only in class or code count as the same
 * entry in sets and maps.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PolicyObjectMapEntry {

    private String policyEntityUuid = null;
    private Class<?> policyEntityClass = null;
    private String objectEntityUuid = null;
    private Class<?> objectEntityClass = null;
    /**
     * Stays null unless the object entity has a public no-argument getCode method.
     */
    private Integer continentOrCountryCode = null;

    public PolicyObjectMapEntry(String policyEntityUuid, Class<?> policyEntityClass, String objectEntityUuid,
            Class<?> objectEntityClass, Integer continentOrCountryCode) {
        this.policyEntityUuid = policyEntityUuid;
        this.policyEntityClass = policyEntityClass;
        this.objectEntityUuid = objectEntityUuid;
        this.objectEntityClass = objectEntityClass;
        this.continentOrCountryCode = continentOrCountryCode;
    }

    public PolicyObjectMapEntry(ConfigEntity policyEntity, ConfigEntity objectEntity) {
        // A null entity gives a null uuid and a null class, and the code starts as null before the
        // reflective lookup.
        this((null == policyEntity ? null : policyEntity.getUuid()),
                (null == policyEntity ? null : policyEntity.getClass()), (null == objectEntity ? null : objectEntity.getUuid()),
                (null == objectEntity ? null : objectEntity.getClass()), null);
        // set continentOrCountryCode if in fact it's a country object
        try {
            // getMethod finds only public methods, including inherited ones. An object without
            // getCode goes to the catch block and keeps a null code.
            Method codeMethod = objectEntity.getClass().getMethod("getCode");
            continentOrCountryCode = (Integer) codeMethod.invoke(objectEntity);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // A getCode that throws also ends here, because the invocation wraps its exception in
            // InvocationTargetException.
            continentOrCountryCode = null;
        }
    }

    public String getPolicyEntityUuid() {
        return policyEntityUuid;
    }

    public Class<?> getPolicyEntityClass() {
        return policyEntityClass;
    }

    public String getObjectEntityUuid() {
        return objectEntityUuid;
    }

    public Class<?> getObjectEntityClass() {
        return objectEntityClass;
    }

    public Integer getCountryOrContinentCode() {
        return continentOrCountryCode;
    }

    /**
     * Returns eoType for the class indicated annotated with @EOTypeInfo
     * 
     * @return eoType or null if none is indicated.
     */
    public String getPolicyEntityEoType() {

        // This guard covers entries built from a null policy entity or given a null class
        // directly.
        if (null == policyEntityClass) {
            return null;
        }

        EOTypeInfo eoInfo = getPolicyEntityClass().getAnnotation(EOTypeInfo.class);
        if (eoInfo != null) {
            return eoInfo.eoType();
        }
        return null;
    }

    /**
     * Returns eoType for the class indicated annotated with @EOTypeInfo
     * 
     * @return eoType or null if none is indicated.
     */
    public String getObjectEntityEoType() {

        // Uses the same lookup as the policy side, applied to the object class.
        if (null == objectEntityClass) {
            return null;
        }

        EOTypeInfo eoInfo = getObjectEntityClass().getAnnotation(EOTypeInfo.class);
        if (eoInfo != null) {
            return eoInfo.eoType();
        }
        return null;
    }

    @Override
    /**
     * Simple equality check based on matching policyId & objectId.
     */
    public boolean equals(Object other) {

        if (other instanceof PolicyObjectMapEntry) {

            PolicyObjectMapEntry otherEntry = (PolicyObjectMapEntry) other;
            // Compares the uuids only; class and country code play no part, which keeps equals in
            // line with hashCode.
            if (!otherEntry.getPolicyEntityUuid().equals(this.getPolicyEntityUuid())) {
                return false;
            }
            if (!otherEntry.getObjectEntityUuid().equals(this.getObjectEntityUuid())) {
                return false;
            }

            return true;
        }
        return false;
    }

    @Override
    /**
     * Hash of the combined object and policy uuids.
     */
    public int hashCode() {

        // Joins the object uuid and then the policy uuid, so equal entries hash alike. For
        // example, object "a" with policy "bc" and object "ab" with policy "c" both hash "abc",
        // yet they are not equal.
        String objToHash = getObjectEntityUuid() + getPolicyEntityUuid();
        return objToHash.hashCode();
    }

}
