/*
 * Supplies a proxy target to each WebSocket handshake by asking a local service registry over HTTP
 * for a service's events URL and sending that URL in the X-WebSocket-Proxy-To header.
 * beforeRequest drives the lookup through getCSDWSUrl and executeSSERegistryRequest, and
 * getWebsocketURL parses the registry's JSON reply. Any failure to obtain a URL aborts the
 * handshake with a RuntimeException.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.LogUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UserAwareConfigurator extends ClientEndpointConfig.Configurator {
	/**
	 * A single client serves the configurator's whole life; executeSSERegistryRequest shuts down
	 * its connection manager in the finally block after each call, whatever the outcome.
	 */
	private DefaultHttpClient httpClient = new DefaultHttpClient();
	private ObjectMapper mapper = new ObjectMapper();

	@Override
	public void beforeRequest(Map<String, List<String>> headers) {
		String csdWSUrl = getCSDWSUrl();
		if (csdWSUrl != null) {
			List<String> proxyURLList = new ArrayList<String>();
			proxyURLList.add(csdWSUrl);
			LogUtil.info(UserAwareConfigurator.class,"Setting X-WebSocket-Proxy-To : " + csdWSUrl);
			// Replaces any existing value of this header with a list holding the single URL.
			headers.put("X-WebSocket-Proxy-To", proxyURLList);
			super.beforeRequest(headers);
		} else {
			LogUtil.error(UserAwareConfigurator.class, "CSD WSS URL is null");
			// A null URL covers both a non-200 registry reply and a reply with no matching service
			// or Events API.
			throw new RuntimeException("CDX WebSocket URL received from SSE registry service is null");
		}
	}

	private String getCSDWSUrl() {
		String cdxWebsocketURL = executeSSERegistryRequest();
		return cdxWebsocketURL;
	}

	private String executeSSERegistryRequest() {
		LogUtil.info(UserAwareConfigurator.class,"Calling SSE registry service URL : http://localhost:8989/v1/contexts/default/services/registry");
		String webSocketURL = null;
		try {
			HttpGet getRequest = new HttpGet("http://localhost:8989/v1/contexts/default/services/registry");
			getRequest.addHeader("accept", "application/json");
			HttpResponse response = httpClient.execute(getRequest);
			// A non-200 status returns null rather than throwing, and beforeRequest turns that
			// null into an exception; protocol and I/O errors are rethrown wrapped.
			if (response.getStatusLine().getStatusCode() != 200) {
				LogUtil.error(UserAwareConfigurator.class,"The call to fetch websocket URL Failed : HTTP error code : " + response.getStatusLine().getStatusCode());
				return null;
			}
			webSocketURL = getWebsocketURL(response);
			LogUtil.info(UserAwareConfigurator.class,"Found CDX WebService URL :" + webSocketURL);

		} catch (ClientProtocolException e) {
			LogUtil.error(UserAwareConfigurator.class, e.getMessage());
			throw new RuntimeException(e);
		} catch (IOException e) {
			LogUtil.error(UserAwareConfigurator.class, e.getMessage());
			throw new RuntimeException(e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return webSocketURL;
	}

	/**
	 * Walks services, then the first entry whose name matches either accepted name ignoring case,
	 * then its apis, then the first API with type Events, and returns that API's url. For example,
	 * {services:[{name:N, apis:[{type:Events, url:U}]}]} gives U. A null entity or any missing key
	 * gives null, and entries of another JSON shape fail with ClassCastException.
	 */
	private String getWebsocketURL(HttpResponse response) throws IllegalStateException, IOException {
		if (response.getEntity() != null) {
			String jsonStringResponse = EntityUtils.toString(response.getEntity());

			Map<String, Object> responseMap = mapper.readValue(jsonStringResponse,
					new TypeReference<Map<String, Object>>() {
					});

			if (responseMap.containsKey("services")) {
				List<Object> sseServicesList = (ArrayList<Object>) responseMap.get("services");
				if (sseServicesList != null) {
					for (Object obj : sseServicesList) {
						Map<String, Object> sseServiceMap = (Map<String, Object>) obj;
						String serviceName = (String) sseServiceMap.get("name");
						if ("CX Diagnostics Service".equalsIgnoreCase(serviceName)
								|| "CX-Diagnostics-Service".equalsIgnoreCase(serviceName)) {
							List<Object> sseServicesApis = (List<Object>) sseServiceMap.get("apis");
							if (sseServicesApis != null) {
								for (Object obj1 : sseServicesApis) {
									Map<String, Object> sseServiceApiMap = (Map<String, Object>) obj1;
									String apiType = (String) sseServiceApiMap.get("type");
									if ("Events".equalsIgnoreCase(apiType)) {
										String cdxWebServiceURL = (String) sseServiceApiMap.get("url");
										return cdxWebServiceURL;
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
}
