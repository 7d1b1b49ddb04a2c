/*
 * Lists and looks up active user-to-IP sessions from a SQL database, and logs single sessions out.
 * getAll and getASession both go through getAllSessions. That method reads the joined session rows
 * over a cached JDBC connection and gives each row an opaque Base64 session id built from its user
 * id, hex IP, VPN session index and netmap number. logOutUser decodes that same id back into its
 * four parts. A non-zero VPN index sends a logoff command through the config dispatcher; otherwise
 * a JSON request is posted through the PJB communicator, and a failed logout ends in an
 * ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.external.data.SqlConnectionSupplier;
import com.cisco.ngfw.onbox.models.UserSession;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class UserSessionsEntityService {

    /**
     * Base query shared by the list and single-session paths. The trailing space lets either the
     * ORDER BY/LIMIT clause or the WHERE clause be appended directly, and the join supplies the
     * username for each mapped id.
     */
    private static final String GET_ALL_SESSIONS_SQL =
            "SELECT c.netmap_num, c.id, u.username, c.realm_id, c.ipaddr, c.login_time, c.timestamp, " +
                    "c.authentication_type, c.endpoint_profile_id, c.security_group_id, c.location_ip, " +
                    "c.pat_range_start, c.user_pat_start, c.user_pat_end, " +
                    "c.vpn_session_index , c.vpn_session_type_id, c.vpn_group_policy, c.vpn_connection_profile, " +
                    "c.vpn_client_ip, c.vpn_client_os_name, c.vpn_client_app_name " +
                    "FROM current_user_ip_map c INNER JOIN user_identities u ON c.id = u.id ";

    /**
     * Binds limit as parameter 1 and skip as parameter 2, and pages follow username order.
     */
    private static final String LIMIT_CLAUSE = "ORDER BY u.username LIMIT ? OFFSET ?";
    /**
     * ipaddr is compared as binary, so UNHEX turns the hex IP taken from a session id back into
     * bytes.
     */
    private static final String GET_SESSION_WHERE_CLAUSE = "WHERE c.id = ? AND c.ipaddr = UNHEX(?)";

    /**
     * Holds the four dash-separated parts of a decoded session id, all kept as strings. Numeric
     * parts are parsed only where they are used.
     */
    private class SessionID {
        public String ipAddressHex;
        public String userId;
        public String netmapNum;
        public String vpnSessionIndex;

        /**
         * Argument order is id, ip, netmap, vpn index, which is not the order the parts appear in
         * the encoded id.
         */
        public SessionID(String id, String ip, String netmap, String vpnId) {
            this.ipAddressHex = ip;
            this.userId = id;
            this.netmapNum = netmap;
            this.vpnSessionIndex = vpnId;
        }
    }

    /**
     * Seconds passed to Connection.isValid before the cached connection is reused.
     */
    private static int CONNECTION_CHECK_TIMEOUT_SECONDS = 10;
    /**
     * Thirty seconds, the wait given to the dispatcher for a VPN logoff command.
     */
    private static Long VPN_LOGOUT_TIMEOUT_MILLIS = 30*1000L;

    /**
     * Index written into a session id when the row has no VPN session index. logOutUser reads this
     * exact value as a non-VPN session.
     */
    private static final String DEFAULT_VPN_SESSION_ID = "0";
    private static final String LOGOUT_NON_VPN_USERS_API = "SF::QueryEngine::Actions::deleteFTDNonVpnUser";
    private SqlConnectionSupplier sqlConnProvider;

    @Autowired
    private ConfigDispatcherCommunicator configDispatcherCommunicator;

    @Autowired
    protected PJBCommunicator pjbCommunicator;

    /**
     * Cached across calls and replaced only when it is missing or fails the validity check.
     * closeConnection closes it on shutdown.
     */
    private Connection connection = null;
    private Logger logger = LoggerFactory.getLogger(UserSessionsEntityService.class);

    /**
     * Returns null when no row matches. An empty id falls into the listing branch with limit 0 and
     * offset 0, which returns no rows, so it also yields null.
     */
    public UserSession getASession(String sessionId) throws NGFWApplicationException {
        EntityList<UserSession> entities = getAllSessions(null, (long)0, (long)0, sessionId);
        if (entities.getEntities().size() == 0) {
            return null;
        }
        return entities.getEntities().iterator().next();
    }

    private EntityList<UserSession> getAllSessions(Collection<String> sortBy, Long limit, Long skip, String sessionUuid) throws NGFWApplicationException {

        PreparedStatement statement = null;
        ResultSet rs = null;
        EntityList<UserSession> entities = new EntityList<>();
        List<UserSession> sessions = new ArrayList<>();
        try {
            // When the connection is missing or fails the check, a new one is fetched from the
            // supplier. Otherwise the same connection serves every call.
            if (connection == null || connection.isValid(CONNECTION_CHECK_TIMEOUT_SECONDS) != true) {
                connection = sqlConnProvider.getConnection();
            }

            if (StringUtils.isEmpty(sessionUuid)) {
                statement = connection.prepareStatement(GET_ALL_SESSIONS_SQL + LIMIT_CLAUSE);
                statement.setLong(1, limit);
                statement.setLong(2, skip);
            } else {
                statement = connection.prepareStatement(GET_ALL_SESSIONS_SQL + GET_SESSION_WHERE_CLAUSE);
                // Decoding checks the id first: an empty value, or one that does not split into
                // four parts, raises invalidSessionId before the query runs.
                SessionID sessionIdDetails = getSessionIdDetails(sessionUuid);
                try {
                    // Only the user id and hex IP filter the row. The VPN index and netmap parts
                    // of the id take no part in the query.
                    statement.setLong(1, Long.parseLong(sessionIdDetails.userId));
                } catch(NumberFormatException e) {
                    logger.error("invalid user id: {}", sessionIdDetails.userId);
                    throw new ApplicationException("USERSESSION.invalidSessionId");
                }
                statement.setString(2, sessionIdDetails.ipAddressHex);
            }

            rs = statement.executeQuery();
            while (rs.next()) {
                byte[] bytes = rs.getBytes("ipaddr");
                // getByAddress takes the raw 4 or 16 stored bytes. Any other length raises
                // UnknownHostException, which ends the loop and returns the sessions read so far.
                String ipStr = InetAddress.getByAddress(bytes).getHostAddress();
                String locationStr = InetAddress.getByAddress(rs.getBytes("location_ip")).getHostAddress();
                // Stays empty when the row has no VPN client address.
                String vpnIpStr = "";
                byte [] vpnIp = rs.getBytes("vpn_client_ip");
                if (vpnIp != null) {
                    vpnIpStr = InetAddress.getByAddress(vpnIp).getHostAddress();
                }
                UserSession session = new UserSession(rs.getLong("id"), rs.getString("username"),
                        rs.getLong("login_time"), rs.getLong("endpoint_profile_id"),
                        rs.getLong("security_group_id"), rs.getInt("pat_range_start"),
                        rs.getInt("user_pat_start"), rs.getInt("user_pat_end"),
                        rs.getLong("vpn_session_index"), rs.getShort("vpn_session_type_id"),
                        rs.getString("vpn_group_policy"), rs.getString("vpn_connection_profile"),
                        rs.getString("vpn_client_os_name"), rs.getString("vpn_client_app_name"),ipStr, locationStr,
                        vpnIpStr, rs.getString("realm_id"));

                session.setIpAddress(ipStr);
                // Built from the raw ipaddr bytes rather than ipStr, so the id carries the same
                // hex form that UNHEX expects on lookup.
                String sessionId = getSessionId(rs, bytes);
                session.setId(sessionId); // same value as the UUID
                session.setUuid(sessionId);
                session.setNetmapNum(rs.getInt("netmap_num"));
                sessions.add(session);
            }
        } catch (SQLException e) {
            logger.error("error fetching sessions: ", e);
        } catch (UnknownHostException e) {
            logger.error("unable to convert ipaddr/location_ip to string: ", e);
        } finally {
            // Only the result set and statement are closed here; the connection stays open for
            // reuse.
            if(rs != null) try { rs.close(); } catch (SQLException e) { logger.error("error: ", e); }
            if(statement != null) try { statement.close(); } catch (SQLException e) { logger.error("error: ", e); }
        }
       entities.setEntities(sessions);
        return entities;
        }

        /**
         * Public listing entry point. It passes a null id so that the paged query is used.
         */
        public EntityList<UserSession> getAll(Collection<String> sortBy, Long limit, Long skip) throws NGFWApplicationException {
        return getAllSessions(sortBy, limit, skip, null);
    }

    // Builds "id-HEXIP-vpnSessionIndex-netmapNum" and Base64-encodes it
    private String getSessionId(ResultSet rs, byte[] bytes) throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append(rs.getString("id")); sb.append("-");
        sb.append(Hex.encodeHexString(bytes).toUpperCase()); sb.append("-");
        String vpnSessionIndex = UserSessionsEntityService.DEFAULT_VPN_SESSION_ID;
        if (rs.getString("vpn_session_index") != null) {
            vpnSessionIndex = rs.getString("vpn_session_index");
        }
        sb.append(vpnSessionIndex); sb.append("-");
        sb.append(rs.getInt("netmap_num"));
        // With numeric columns the text is plain ASCII, so the platform default charset produces
        // the same bytes that getSessionIdDetails decodes.
        byte[] bytesEncoded = Base64.encodeBase64(sb.toString().getBytes());

        return new String(bytesEncoded);
    }

    /**
     * Runs when the container destroys the bean, closing the connection cached by getAllSessions.
     */
    @PreDestroy
    private void closeConnection() {
        if(connection != null) try { connection.close(); } catch (SQLException e) { logger.error("error: ", e); }
    }

    /**
     * Any index other than the literal "0" is treated as VPN, including a non-numeric one.
     * logoutVpnUser then fails to parse it and raises invalidSessionId.
     */
    public void logOutUser(String sessionUuid) throws NGFWApplicationException {
        SessionID sessionId = getSessionIdDetails(sessionUuid);
        if (!UserSessionsEntityService.DEFAULT_VPN_SESSION_ID.equals(sessionId.vpnSessionIndex)) {
            logoutVpnUser(sessionId.vpnSessionIndex);
        } else {
            logoutNonVpnUser(sessionId.userId, sessionId.ipAddressHex, sessionId.netmapNum);
        }
    }

    /**
     * Base64-decodes the id and splits it on dashes, keeping the parts as strings. For example,
     * 42-0A000001-0-3 yields user 42, ip 0A000001, vpn index 0 and netmap 3.
     */
    private SessionID getSessionIdDetails(String sessionId) throws NGFWApplicationException {
        final int SESSION_ID_COMPONENTS_COUNT = 4;
        if (StringUtils.isEmpty(sessionId)) {
            throw new ApplicationException("USERSESSION.invalidSessionId");
        }

        byte[] decodedBytes = Base64.decodeBase64(sessionId);
        String decodedSessionId = new String(decodedBytes);
        final String[] s = decodedSessionId.split("-");
        // A dash inside any part, such as a negative number, raises the count above four, so the
        // id is rejected here.
        if (s.length != SESSION_ID_COMPONENTS_COUNT) {
            throw new ApplicationException("USERSESSION.invalidSessionId");
        }
        return new SessionID(s[0], s[1], s[3], s[2]);
    }

    private void logoutVpnUser(String vpnSessionIndex) throws NGFWApplicationException {
        boolean isSuccessful = false;

        long vpnSessionIndexValue;
        try {
            // Parsing to long ensures that only a number is placed into the command text below.
            vpnSessionIndexValue = Long.parseLong(vpnSessionIndex);
        } catch (NumberFormatException e) {
            logger.error("invalid vpn session index: {}", vpnSessionIndex);
            throw new ApplicationException("USERSESSION.invalidSessionId");
        }

        // For index 1234 the single command is vpn-sessiondb logoff index 1234 noconfirm.
        List<String> commands = Arrays.asList("vpn-sessiondb logoff index " + vpnSessionIndexValue + " noconfirm");

        try {
            List<LinaCommandResponse> linaCommandResponse = configDispatcherCommunicator.runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                    ConfigDispatcherCommunicator.LinaCommandAction.MERGE, ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE, commands, UserSessionsEntityService.VPN_LOGOUT_TIMEOUT_MILLIS);
            // Only the first response's status decides success. A null or empty list, a
            // non-success status or a timeout all fall through to couldNotLogoutUser.
            if (linaCommandResponse == null || linaCommandResponse.isEmpty()) {
                logger.error("got empty response for user logout");
            } else {
                LinaCommandResponse response = linaCommandResponse.get(0);
                if (response.getStatus() == LinaCommandResponse.LinaCommandStatus.SUCCESS) {
                    isSuccessful = true;
                } else {
                    logger.error("reponse from lina {}", response.getStatus());
                }
            }
        } catch (TimeoutException e) {
            logger.error("Failed to logout vpn session, error: ", e);
        }

        if (!isSuccessful) {
            throw new ApplicationException("USERSESSION.couldNotLogoutUser");
        }
    }

    private void logoutNonVpnUser(String userId, String ipAddr, String netmapNum) throws NGFWApplicationException {
        if (StringUtils.isEmpty(ipAddr)) {
        }
        // The ip field holds the hex address and the netmap joined by a pipe, for example
        // 0A000001|3.
        StringBuffer ipStr = new StringBuffer(ipAddr);
        ipStr.append("|");
        ipStr.append(netmapNum);
        boolean isSuccessful = false;

        long userIdValue;
        try {
            // The user id is sent as a JSON number, so it must parse as a long. For user 42 the
            // body is [{"ip":"0A000001|3","id":42}].
            userIdValue = Long.parseLong(userId);
        } catch (NumberFormatException e) {
            logger.error("invalid user id: {}", userId);
            throw new ApplicationException("USERSESSION.invalidSessionId");
        }
        ObjectNode entry = JsonNodeFactory.instance.objectNode();
        entry.put("ip", ipStr.toString());
        entry.put("id", userIdValue);
        String requestData = JsonNodeFactory.instance.arrayNode().add(entry).toString();
        logger.info("user logout requestData: {}", requestData);

        try {
            String response =  this.pjbCommunicator.post(LOGOUT_NON_VPN_USERS_API, requestData);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(response);
            // The first "data" field found anywhere in the reply must equal 0 for success. A
            // missing field, an object (the error answer's {"message": ...}), an unparsable reply
            // or a PerlSyncException all lead to couldNotLogoutUser.
            JsonNode data = node == null ? null : node.findValue("data");
            if (data != null && !data.isContainerNode()) {
                int rval = data.asInt();
                if (rval == 0) {
                    isSuccessful = true;
                } else {
                    logger.error("logout user return code is: {}", rval);
                }
            }
        } catch (PerlSyncException|IOException e) {
            logger.error("logging user out failed: {}", e.getMessage());
        }

        if (isSuccessful == false) {
            throw new ApplicationException("USERSESSION.couldNotLogoutUser");
        }
    }

    /**
     * Lets subclasses or same-package code supply a different PJB communicator in place of the
     * autowired one.
     */
    protected void setCommunicator(PJBCommunicator comm) {
        this.pjbCommunicator = comm;
    }
    /**
     * Same as setCommunicator, but for the config dispatcher used by VPN logoff.
     */
    protected void setCDCommunicator(ConfigDispatcherCommunicator comm) {
        this.configDispatcherCommunicator = comm;
    }
    /**
     * The connection supplier arrives through this setter rather than field injection.
     * getAllSessions needs it set before the first query.
     */
    @Autowired
    public void setSqlConnProvider(SqlConnectionSupplier sqlConnProvider) {
        this.sqlConnProvider = sqlConnProvider;

    }
}
