/*
 * Carries a list of RestRequest entries as a MessageType and converts it to and from JSON with
 * Jackson data binding. fromJson builds the object from a JSON string and ignores properties that
 * have no matching setter. toJson writes this object and leaves out null fields; if that fails, it
 * writes a fresh instance that holds only the SSPERROR100 code and string.
 */
package com.cisco.ngfw.messages;

import com.cisco.ngfw.utils.logger.LogUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class SspRestRequestResponse extends MessageType {
    private static final long serialVersionUID = -907922773024342512L;

    private static final Logger logger = LogUtil.getLogger(SspRestRequestResponse.class);

    public static final String SSP_REQUEST = "Ssp-Rest-Request";
    public static final String SSP_RESPONSE = "Ssp-Rest-Response";

    private List<RestRequest> restrequestlist;

    /**
     * A new mapper is configured on each call. The inclusion setting affects only writing, so here
     * only the unknown-property switch matters, and malformed JSON surfaces as the declared
     * exceptions.
     */
    public static SspRestRequestResponse fromJson(String jsonString) throws JsonParseException, IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        SspRestRequestResponse sspObj = objectMapper.readValue(jsonString, SspRestRequestResponse.class);
        return sspObj;
    }

    public String toJson() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Stays null, and is returned as null, only when both the original and the fallback
        // serialization fail.
        String jsonString = null;
        try {
            jsonString = objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            logger.error("Error while generating json string", e);
            // The fallback has no request list, so with NON_NULL inclusion the list is left out of
            // its JSON.
            SspRestRequestResponse errResp = new SspRestRequestResponse();
            errResp.setErrorCode(SspErrorsEnum.SSPERROR100.getErrorCode());
            errResp.setErrorString(SspErrorsEnum.SSPERROR100.getErrorString());
            try {
                jsonString = objectMapper.writeValueAsString(errResp);
            } catch (JsonProcessingException e1) {
                logger.error("Unable to form json", e1);
            }
        }
        return jsonString;
    }

    public List<RestRequest> getRestrequestlist() {
        return restrequestlist;
    }

    public void setRestrequestlist(List<RestRequest> restrequestlist) {
        this.restrequestlist = restrequestlist;
    }

}
