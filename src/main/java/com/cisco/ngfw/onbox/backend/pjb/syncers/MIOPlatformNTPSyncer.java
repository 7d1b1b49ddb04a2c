/*
 * Provides an NTP syncer in which every operation does nothing. The parameter builders have empty
 * bodies, and each sync, lookup, function-name and conversion method returns null, so nothing is
 * posted to the Perl backend.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.NTPServerData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.NTP;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MIOPlatformNTPSyncer extends NTPSyncer {
    private static final Logger logger = LoggerFactory.getLogger(MIOPlatformNTPSyncer.class);

    /**
     * The three builders are empty. The sync methods below return null without calling them, so no
     * postParams are ever produced for them.
     */
    @Override
    protected void buildEditPostParameters(Object... params) {

    }

    @Override
    protected void buildCreatePostParameters(Object... params) {

    }

    @Override
    protected void buildDeletePostParameters(Object... args) {

    }

    /**
     * Returns null instead of a backend response, whatever the NTP object and arguments.
     */
    @Override
    public String syncCreate(NTP newObject, Object... args) {
        return null;
    }

    @Override
    public String syncEdit(NTP object, Object... args) throws PerlSyncException {
        return null;
    }

    @Override
    public String syncDelete(NTP objectToDelete, Object... args) throws PerlSyncException {
        return null;
    }

    /**
     * Returns null for any arguments, so a lookup yields no NTP data and a listing yields no list.
     */
    @Override
    protected NTPServerData getObject(Serializable... args) throws PerlSyncException {
        return null;
    }

    @Override
    protected List<NTPServerData> getAllObjects(Serializable... args) throws PerlSyncException {
        return null;
    }

    /**
     * Each Perl function name is null, because no backend call is made on this platform.
     */
    @Override
    public String getCreateFunction() {
        return null;
    }

    @Override
    public String getEditFunction() {
        return null;
    }

    @Override
    public String getDeleteFunction() {
        return null;
    }

    @Override
    public String getObjectFunction() {
        return null;
    }

    @Override
    public String getAllObjectFunction() {
        return null;
    }

    @Override
    protected void buildGetObjectParams(Serializable... args) {

    }

    @Override
    protected void buildGetAllObjectParams(Serializable... args) {

    }

    @Override
    protected NTPServerData convertJsonStrToObject(String json) {
        return null;
    }

    @Override
    protected List<NTPServerData> convertJsonStrToList(String json) {
        return null;
    }
}
