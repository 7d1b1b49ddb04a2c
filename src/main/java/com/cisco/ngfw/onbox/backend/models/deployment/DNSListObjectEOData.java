package com.cisco.ngfw.onbox.backend.models.deployment;

/**
 * DNS list (DNS domain feed object/category/global whitelist/global blacklist)
 * EO (Element Object) for writing into sqlite db.
 */
public abstract class DNSListObjectEOData extends BaseObjectEOData implements SqliteObjectData {
   /**
    * listType: the DNSListType value of the list
    * needUpdate: 0  --  don't need to be updated according to the fetched feed output
    *             1  --  need to be updated according to the fetched feed output
     */
    private int listType;
    private int needUpdate = 0;

    /**
     * The list type is fixed at construction from each subclass; needUpdate always starts at 0 and
     * only changes through its setter.
     */
    public DNSListObjectEOData(String name, String uuid, int listType) {
        setName(name);
        setUuid(uuid);
        this.listType = listType;
    }

    public int getListType() {
        return listType;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public int getNeedUpdate() {
        return needUpdate;
    }

    /**
     * Only 0 and 1 carry meaning per the field comment; nothing here rejects other values.
     */
    public void setNeedUpdate(int needUpdate) {
        this.needUpdate = needUpdate;
    }
}
