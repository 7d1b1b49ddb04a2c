/*
 * Reads and writes the web UI HTTPS certificate settings on the chassis through a Retrofit repo,
 * as a BaseService for WebUICertificate and HttpsSvc. The read methods each build a fresh repo
 * proxy and return the response body. replaceObjects splits one JSON document into three replace
 * calls, sent in order: trust point, key ring, then HTTPS service. bootstrapObjects creates the
 * FDM key ring and trust point entries.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.ssp.models.HttpsSvc;
import com.cisco.ngfw.onbox.ssp.models.SSPJson;
import com.cisco.ngfw.onbox.ssp.repos.WebUICertificateRepo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WebUICertificateService extends BaseService<WebUICertificate, HttpsSvc> {

  @Autowired RetrofitUtils retrofitUtils;

  /**
   * A new repo proxy is built on every call, using ngfwJsonConverter.
   */
  private WebUICertificateRepo getWebUICertificateRepo() {
    return retrofitUtils.getRetrofit(
        WebUICertificateRepo.class, WebUICertificate.class, ngfwJsonConverter, false);
  }

  @PostConstruct
  public void initializeWebUICertificateService() {
    // Runs once after injection, registering the conversion between WebUICertificate and HttpsSvc
    // with the base class.
    createConverterFactory(WebUICertificate.class, HttpsSvc.class);
  }

  @Override
  protected WebUICertificate getObjectImpl() throws IOException {
    return retrofitUtils.execute(getWebUICertificateRepo().getObject()).body();
  }

  @Override
  protected HttpsSvc getSSPObjectFromChassisImpl() throws IOException {
    return retrofitUtils.execute(getWebUICertificateRepo().getSSPObjectFromChassis()).body();
  }

  @Override
  protected JsonNode getJsonNodeFromChassisImpl() throws IOException {
    return retrofitUtils.execute(getWebUICertificateRepo().getJsonNodeFromChassis()).body();
  }

  @Override
  public String getDnOfSSPObject() {
    return "sys/service/https-svc";
  }

  @Override
  public Integer getSSPConfigMergeLevel() {
    // Always throws, because this service has no merge level.
    throw new ApplicationException("VAL.invalidUsage", "getSSPConfigMergeLevel", getClass().getSimpleName());
  }

  @Override
  public String getSSPOtherKeysToReplace() {
    throw new ApplicationException("VAL.invalidUsage", "getSSPOtherKeysToReplace", getClass().getSimpleName());
  }

  @Override
  public void replaceObjects(String jsonConfiguration) {
    //Call the API service 3 times: trust point, key ring, then the HTTPS service.

    try {
      // Each pass re-parses the original string, because remove changes the node in place; reusing
      // one node would strip all three sections. This first pass keeps pkiTP and any other
      // top-level keys.
      ObjectNode jsonNode = (ObjectNode) sspObjectMapper.readTree(jsonConfiguration);
      jsonNode.remove("pkiKeyRing");
      jsonNode.remove("commHttps");
      String trustPoint = jsonNode.toString();
      apiService.replaceObjects(trustPoint, false);

      jsonNode = (ObjectNode) sspObjectMapper.readTree(jsonConfiguration);
      jsonNode.remove("pkiTP");
      jsonNode.remove("commHttps");
      String certificate = jsonNode.toString();
      apiService.replaceObjects(certificate, false);

      try {
        // An ApplicationException from the third call is only logged, so the method still returns
        // normally.
        jsonNode = (ObjectNode) sspObjectMapper.readTree(jsonConfiguration);
        jsonNode.remove("pkiKeyRing");
        jsonNode.remove("pkiTP");
        String httpSvc = jsonNode.toString();
        apiService.replaceObjects(httpSvc, false);
      } catch (ApplicationException ae) {
        logger.info("Apache restarts after the second call if already using FDM certificate");
      }
    } catch (IOException ioe) {
      // A parse error is only logged; calls already sent stay applied.
      logger.error("Unable to parse configuration");
    }
  }


  public void bootstrapObjects() throws IOException {
    try {
      // The payload names only the DNs of the FDM key ring and trust point.
      SSPJson sspJson =
          new SSPJson(
              "{\"pkiKeyRing\":[{\"dn\":\"sys/pki/keyring/FDM\"}],\"pkiTP\":[{\"dn\":\"sys/pki/tp/FDM\"}]}");
      retrofitUtils.execute(getWebUICertificateRepo().bootstrapObjects(sspJson));
    } catch (IOException ioe) {
      // The IOException is logged and rethrown as an ApplicationException.
      logger.error("Failed to bootstrap the FDM items for web certificate" + ioe.getMessage());
      throw new ApplicationException("VAL.SSPServerUnavailable");
    }
  }
}
