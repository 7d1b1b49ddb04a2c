package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnoreFor;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.apiviewer.ApiviewerFileType;

import javax.validation.constraints.Pattern;

/**
 * A class for status of file upload
 */
public class CertFileUploadStatus extends FileUploadStatus {

    /**
     * Rejects semicolons and HTML, so the uploaded certificate text must contain neither.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    // this field will correspond to uploaded Cert file
    private String cert;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    // this field will correspond to private key file uploaded
    private String privateKey;

    /**
     * Names of the response methods for the file upload types
     */
    @ApiViewerIgnoreFor(value = { ApiviewerFileType.SWAGGER_DOC, ApiviewerFileType.SWAGGER_DOC_TEMPLATE })
    public static class CertFileUploadType {
        // Each constant is the name of a method on this class; renaming generateCertUploadResponse
        // or generateKeyUploadResponse without updating it breaks the link.
        public static final String CERT_UPLOAD = "generateCertUploadResponse";
        public static final String KEY_UPLOAD = "generateKeyUploadResponse";
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * sets the cert of the cert file parsed
     *
     * @param certString
     *        return value from cert file upload
     */
    public void generateCertUploadResponse(String certString) {
        setCert(certString);
    }

    /**
     * sets the private key of the private key file parsed
     *
     * @param keyString
     *        return value from private key file upload
     */
    public void generateKeyUploadResponse(String keyString) {
        setPrivateKey(keyString);
    }

}
