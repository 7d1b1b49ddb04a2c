/*
 * Turns an internal certificate change into device CLI lines in the runtime's list. CREATE
 * decrypts the stored certificate and private key, converts them to PKCS12 base64 lines and
 * imports them under a trustpoint named after the certificate. DEL removes that trustpoint and
 * zeroizes the RSA key with the same label. EDIT runs the delete lines and then the create lines,
 * in that order. Every base64 line is also registered in the runtime's real-to-masked line map,
 * and a failed conversion is logged and rethrown as IllegalStateException.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine.CommandType;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.cisco.ngfw.utils.CertPkcs12Util;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class generates cli commands for a InternalCertificate object.
 *
 */
public class InternalCertificateCliGen extends GenericDeployingObjectCli<InternalCertificate> {

    private static Logger logger = LoggerFactory.getLogger(InternalCertificateCliGen.class);

    public InternalCertificateCliGen(InternalCertificate deployingEntity,
                                         InternalCertificate deployedEntity,
                                         ActionType deployingAction) {

        super();
        this.deployingObject = deployingEntity;
        this.deployedObject = deployedEntity;
        this.deployingAction = deployingAction;
    }

    /**
     * Generate delta commands. Update the deltaCliRuntime with appropriate cli lines
     * @param deltaCliRuntime the runtime that collects the generated cli lines
     */
    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        if (this.deployingAction == ActionType.CREATE) {
            generateFullCliLines(deltaCliRuntime);
        } else if (this.deployingAction == ActionType.DEL) {
            generateDeleteLines(deltaCliRuntime);
        } else if (this.deployingAction == ActionType.EDIT) {
            // Delete runs first, using the deployed name, so the old trustpoint and key are gone
            // before the new import. A renamed certificate therefore loses its old name and is
            // created under the new one.
            generateDeleteLines(deltaCliRuntime);
            generateFullCliLines(deltaCliRuntime);
        } else {
            // Any other action type is rejected rather than silently producing no lines.
            throw new IllegalStateException("Invalid deployingAction: " + this.deployingAction.toString());
        }
    }

    private void generateFullCliLines(DeltaCliRuntime deltaCliRuntime) {
        InternalCertificate cert = this.deployingObject;
        List<String> certificateString = null;
        try {
            // Both secrets are decrypted here, so the plain key material exists only inside this
            // conversion and the returned base64 lines.
            certificateString = CertPkcs12Util.getPkcs12Base64Str(
                    EncryptionUtil.decrypt(cert.getCert().getEncryptedString()),
                    EncryptionUtil.decrypt(cert.getPrivateKey().getEncryptedString()),
                    "");
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException
                | NoSuchProviderException e) {
            logger.error("Failed to render public/private key to PKCS12 base64 string", e);
            throw new IllegalStateException(e);
        }
        Map<String, String> realToMaskedLineMap = deltaCliRuntime.getRealLineToMaskedLineMap();
        // All lines map to the same mask text. A repeated base64 line just overwrites its own map
        // entry.
        for (String certLine : certificateString) {
            realToMaskedLineMap.put(certLine, "*********");
        }
        logger.debug("sucessfully converted certString to base64");
        addCliLines(deltaCliRuntime, cert, certificateString);
    }

    private void addCliLines(DeltaCliRuntime deltaCliRuntime, InternalCertificate certificate, List<String> certificateString) {
        //While renewing certificate follow delete() workflow before coming to this point
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // Fixed order: import header, BEGIN marker, base64 body, END marker, quit, then the
        // trustpoint submode closed by exit. The two markers carry no NEW_OBJECT type, unlike the
        // lines around them.
        cliLines.add(new CliLine(0,"crypto ca import "+certificate.getName()+" pkcs12 \"\" nointeractive",CommandType.NEW_OBJECT));
        cliLines.add(new CliLine(1,"-----BEGIN PKCS12-----"));
        for (String line : certificateString) {
            cliLines.add(new CliLine(1,line,CommandType.NEW_OBJECT));
        }
        cliLines.add(new CliLine(1,"-----END PKCS12-----"));
        cliLines.add(new CliLine(1,"quit",CommandType.NEW_OBJECT));
        cliLines.add(new CliLine(0,"crypto ca trustpoint "+certificate.getName(),CommandType.NEW_OBJECT));
        cliLines.add(new CliLine(1,"revocation-check none",CommandType.NEW_OBJECT));
        cliLines.add(new CliLine(1,"enrollment terminal",CommandType.NEW_OBJECT));
        cliLines.add(new CliLine(1,"exit",CommandType.NEW_OBJECT));
    }

    private void generateDeleteLines(DeltaCliRuntime deltaCliRuntime) {
        // DEL and EDIT both read deployedObject, so they need the deployed certificate to be set;
        // the trustpoint is removed before its key pair.
        deltaCliRuntime.getCliLines().add(new CliLine(0,"no crypto ca trustpoint "+this.deployedObject.getName()+" noconfirm",CommandType.DELETE_OBJECT));
        deltaCliRuntime.getCliLines().add(new CliLine(0,"crypto key zeroize RSA label "+this.deployedObject.getName()+" noconfirm" ,CommandType.DELETE_OBJECT));
    }
}
