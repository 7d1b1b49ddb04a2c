/*
 * Turns an LDAPRealm model into JSON argument arrays and posts them through pjbCommunicator to
 * named Perl functions that create, save, delete, fetch and list identity realms, then parses the
 * JSON replies into IdentityRealmData. The create and edit payloads are built from shared mutable
 * state. buildObjectData fills objData, buildObjectWrapper puts objData and a timestamp into
 * objectWrapper, and the build*PostParameters methods serialize the result into the inherited
 * postParams, so they must run in that order. The class also posts a realm UUID to fetch a
 * certificate object, and posts UI test-bind data to test a directory bind, returning the raw
 * reply string in both cases.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.identity.IdentityRealmData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.models.TestDirectory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jayway.jsonpath.JsonPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class LDAPRealmSyncer<T extends LDAPRealm> extends BaseObjectSyncer<T, IdentityRealmData> {

    /**
     * Used twice: as the wrapper's constructor argument and as the value of getPerlTypeParameter.
     */
    private static final String LDAP_REALM = "LDAPRealm";
    /**
     * One wrapper is reused for every call on this instance; each build overwrites its data,
     * tstamp, type and uuid.
     */
    protected ObjectWrapper objectWrapper = new ObjectWrapper(LDAP_REALM);
    /**
     * Null until buildObjectData runs, so the create and delete builders, which call
     * objData.getUuid(), need buildObjectData to have run first.
     */
    protected ObjectData objData;
    private static Logger logger = LoggerFactory.getLogger(LDAPRealmSyncer.class);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
        // Edit sends exactly the create payload; its args are neither forwarded nor read.
        buildCreatePostParameters();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {

        // Puts the UUID on the wrapper itself as well as inside its data.
        objectWrapper.setUuid(objData.getUuid());

        ArrayList<ObjectWrapper> perlNOList = new ArrayList<ObjectWrapper>();
        // The Perl call receives a one-element JSON array holding the wrapper, e.g. [ {"uuid":
        // ..., "type": "IdentityRealm", "data": {...}} ].
        perlNOList.add(objectWrapper);
        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlNOList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {

        ArrayList<String> parms = new ArrayList<String>();
        parms.add(objData.getUuid());
        // Delete sends only the UUID, as a one-element array such as ["<uuid>"], written with the
        // delete-view writer.
        postParams = objMapperWriterWithDeleteView.writeValueAsString(parms);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildGetObjectParams(Serializable... args) {
        if (args.length < 1) {
            throw new PerlSyncException("Argument length less than 1");
        }
        // The first argument must be the realm UUID as a String; any other type fails here with
        // ClassCastException.
        String uuid = (String) args[0];
        List<String> params = new ArrayList<String>();
        params.add(uuid);
        try {
            postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(params);
        } catch (JsonProcessingException jsonProcEx) {
            // Serialization failures reach callers as PerlSyncException with the generic message
            // key.
            throw new PerlSyncException("GENERAL.unknownError", jsonProcEx);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildGetAllObjectParams(Serializable... args) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCreateFunction() {
        return "SF::IdentityRealm::IdentityRealm::createRealm";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEditFunction() {
        return "SF::IdentityRealm::IdentityRealm::saveRealm";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeleteFunction() {
        return "SF::IdentityRealm::IdentityRealm::deleteRealm";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getObjectFunction() {
        return "SF::IdentityRealm::IdentityRealm::getRealmByUUID";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildObjectWrapper() {
        objectWrapper.setData(objData);

        long currentTime = System.currentTimeMillis();
        // Converts milliseconds to seconds and keeps the fraction, e.g. 1234567 ms becomes
        // 1234.567.
        double timestamp = currentTime/1000.0;
        objectWrapper.setTstamp(timestamp);

        // Overrides the type given to the constructor, so the wrapper is sent with type
        // "IdentityRealm".
        objectWrapper.setType("IdentityRealm");

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildObjectData(LDAPRealm object) {
        // Jackson copies LDAPRealm's properties onto IdentityRealmData by property name; the UUID
        // is then set explicitly.
        IdentityRealmData objectData = objMapper.convertValue(object, IdentityRealmData.class);
        objectData.setUuid(object.getUuid());

        objData = objectData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAllObjectFunction() {
        return "SF::IdentityRealm::IdentityRealm::getRealmList";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<IdentityRealmData> getAllObjects(Serializable... args) throws PerlSyncException {
        // Build, post to getRealmList, then parse the reply into a list.
        buildGetAllObjectParams(args);
        String result = pjbCommunicator.post(getAllObjectFunction(), postParams);
        return convertJsonStrToList(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<IdentityRealmData> convertJsonStrToList(String json) {
        // The realms are read from the array at $.data.realms in the reply.
        List<Object> ldapRealmList = JsonPath.using(conf).parse(json).read("$.data.realms");
        List<IdentityRealmData> ldapRealmDataList = new ArrayList<IdentityRealmData>();
        // A null or empty realms array yields an empty list, never null.
        if (ldapRealmList != null && !ldapRealmList.isEmpty()) {
            for (Object object : ldapRealmList) {
                @SuppressWarnings("unchecked")
                LinkedHashMap<String, Object> ldapRealmMap = (LinkedHashMap<String, Object>) object;
                // Each realm element is taken to be a JSON object, which JsonPath hands back as a
                // LinkedHashMap, and is wrapped as an IdentityRealmData.
                ldapRealmDataList.add(new IdentityRealmData(ldapRealmMap));
            }
        }
        return ldapRealmDataList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IdentityRealmData getObject(Serializable... args) throws PerlSyncException {
        // Runs outside the try, so a missing UUID reaches the caller as its own PerlSyncException
        // and is not rewrapped.
        buildGetObjectParams(args);
        try {
            String result = pjbCommunicator.post(getObjectFunction(), postParams);
            return convertJsonStrToObject(result);
        } catch (Exception e) {
            logger.error("An error occurred while converting json str to an object", e);
            throw new PerlSyncException("GENERAL.unknownError", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IdentityRealmData convertJsonStrToObject(String json) {
        // A single realm sits one level deeper than in the list reply, at $.data.realm.data.
        Map<String, Object> identityRealmDataMap = JsonPath.using(conf).parse(json).read("$.data.realm.data");
        IdentityRealmData identityRealmData =  new IdentityRealmData(identityRealmDataMap);
        return identityRealmData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPerlTypeParameter() {
        return LDAP_REALM;
    }

    /**
     * This API will invoke a perl function to get the certificate object for a given realm
     * @param uuid UUID of the realm
     * @return perl object as an json string
     */
    public String getCertificateObjectForRealm(String uuid) {

        String returnString = "";

        List<Object> policyUUIDParam = new ArrayList<Object>();
        policyUUIDParam.add(uuid);

        try {
            // Overwrites postParams with ["<uuid>"], so any payload built earlier on this instance
            // is replaced.
            postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(policyUUIDParam);
            returnString = pjbCommunicator.post(getCertificateObjectForRealmFunction(), postParams);
            return returnString;

        } catch (Exception getCertEx) {
            logger.error("Error retrieving certificate for policy");
            // The cause is kept on the PerlSyncException, while the log line carries only a
            // message.
            throw new PerlSyncException("GENERAL.unknownError", getCertEx);
        }

    }

    /**
     * Return Class P function for get Certificate Object for Realm
     * @return Perl Function name
     */
    protected String getCertificateObjectForRealmFunction() {
        return "SF::IdentityPolicy::NGFWOnBoxIdentityCertMgmt::getExternalCAObj";
    }

    /**
     * Return Class P function for test directory bind
     * @return Perl Function name
     */
    protected String getTestLDAPBindFunction() {
        return "SF::IdentityPolicy::NGFWOnBoxIdentityCertMgmt::testDirectoryBind";
    }

    /**
     * Builds the POST parameters for the test LDAP bind Class P call and stores them in postParams
     * @param testRealmPostData Data sent over by the UI for the test bind
     */
    protected void buildTestLDAPBindPostParameters(TestDirectory testRealmPostData) throws JsonProcessingException {

        // The arguments are positional, so their order here is the order in which the Perl
        // function receives them: realm UUID, hostname, user, password, port, protocol,
        // certificate UUID, certificate text.
        List<Object> testLDAPParams = new ArrayList<Object>();

        testLDAPParams.add(testRealmPostData.getRealmUUID());
        testLDAPParams.add(testRealmPostData.getHostname());
        testLDAPParams.add(testRealmPostData.getDirectoryUsername());

        // A password given as the asterisk placeholder is sent as an empty string
        if ("*********".equals(testRealmPostData.getDirectoryPassword())) {
            testLDAPParams.add("");
        } else {
            testLDAPParams.add(testRealmPostData.getDirectoryPassword());
        }

        // Integer.valueOf turns the port into a JSON number in the array.
        testLDAPParams.add(Integer.valueOf(testRealmPostData.getPort()));
        testLDAPParams.add(testRealmPostData.getProtocol());
        testLDAPParams.add(testRealmPostData.getSslCertUUID());
        testLDAPParams.add(testRealmPostData.getSslCertString());

        postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(testLDAPParams);
    }

    /**
     * Invokes testLDAPBind Class P function to test
     * @param realmTestParam Data from test LDAP Bind from UI
     * @return Bind return message
     */
    public String testDirectoryBind(TestDirectory realmTestParam) {

        String returnString = "";
        try {
            // Builds postParams first; the post then sends them, so the two steps must stay in
            // this order.
            buildTestLDAPBindPostParameters(realmTestParam);
            returnString = pjbCommunicator.post(getTestLDAPBindFunction(), postParams);
        } catch (JsonProcessingException jsonProcEx) {
            // JsonProcessingException is caught before Exception because it is the more specific
            // type; both paths rethrow with the same key.
            logger.error("Error process post parmaeters for Test LDAP Bind");
            throw new PerlSyncException("GENERAL.unknownError", jsonProcEx);
        } catch(Exception testBindEx) {
            logger.error("Error testing LDAP Bind");
            throw new PerlSyncException("GENERAL.unknownError", testBindEx);
        }

        return returnString;
    }
}
