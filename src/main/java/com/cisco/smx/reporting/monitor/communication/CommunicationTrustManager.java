package com.cisco.smx.reporting.monitor.communication;

import javax.net.ssl.X509TrustManager;

/**
 * Decides whether the certificate a device presents on a request is trusted.
 */
public interface CommunicationTrustManager extends X509TrustManager {
}
