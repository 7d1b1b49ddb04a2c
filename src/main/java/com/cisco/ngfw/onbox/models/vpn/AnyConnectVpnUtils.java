/*
 * Turns a group policy's proxy exceptions into one string of host or host:port entries separated
 * by ';', in the set's sorted order.
 */
package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;

import java.util.SortedSet;

@ApiViewerIgnore
public class AnyConnectVpnUtils {

    public static String getProxyExceptionsStr(AnyConnectGroupPolicy pol) {
        return getProxyExceptionsStr(pol.getProxyExceptions());
    }

    public static String getProxyExceptionsStr(SortedSet<ServerHostAndPort> proxyExceptions) {
        // A null or empty set gives null rather than an empty string, so callers must expect null;
        // a set of host a and host b with port 8080 gives "a;b:8080".
        if(proxyExceptions != null && !proxyExceptions.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            for(ServerHostAndPort exp : proxyExceptions) {
                if(sb.length() > 0)
                    sb.append(';');

                sb.append(exp.getServerHost());

                if(exp.getPort() != null)
                    sb.append(':').append(exp.getPort());
            }

            return sb.toString();
        } else {
            return null;
        }
    }
}
