/*
 * Emits the `username` line for users that have the RA_VPN service type, a name and a password.
 * `generateDeltaCliLines` picks delete, create or edit from the deploying action and from whether
 * a deployed copy exists. Create and edit share one builder: it decrypts the stored password,
 * hashes it with PBKDF2 under a fresh random salt, and adds the line at level 0 and again at level
 * 1. Edit falls back to deleting the deployed user when the builder adds nothing. Because the salt
 * is new on every call, the emitted line differs between runs even for an unchanged password.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.utils.UserUtils;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCli extends GenericDeployingObjectCli<User> {

    private static Logger LOGGER = LoggerFactory.getLogger(UserCli.class);

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

        // A delete with no deployed copy emits nothing, since there is no user on the device to
        // remove.
        if (deployingAction == ActionType.DEL) {
            if (deployedObject != null) {
                generateDeleteLines(deltaCliRuntime);
            }
        } else if (deployingAction == ActionType.CREATE || deployedObject == null) {
            generateCreateLines(deltaCliRuntime);
        } else {
            generateEditLines(deltaCliRuntime);
        }

    }

    private void generateCreateLines(DeltaCliRuntime deltaCliRuntime) {
        generateCreateOrUpdateLines(deltaCliRuntime, true);
    }

    private void generateEditLines(DeltaCliRuntime deltaCliRuntime) {
        // If the deploying user no longer qualifies, the deployed user is deleted.
        int lineCount = deltaCliRuntime.getCliLines().size();
        generateCreateOrUpdateLines(deltaCliRuntime, false);
        if (deltaCliRuntime.getCliLines().size() == lineCount) {
            generateDeleteLines(deltaCliRuntime);
        }
    }

    private void generateCreateOrUpdateLines(DeltaCliRuntime deltaCliRuntime, boolean isCreate) {

        // A user qualifies only with the RA_VPN service type, a non-null name and a non-null
        // password; otherwise no line is written.
        if(!UserUtils.containsUserServiceType(this.deployingObject, UserServiceType.RA_VPN)
                || this.deployingObject.getName() == null || this.deployingObject.getPassword() == null) {
            return;
        }

        StringBuilder sb = new StringBuilder("username ");
        sb.append(this.deployingObject.getName());
        sb.append(" password ");
        // The stored password is decrypted and then re-hashed, so the device receives the PBKDF2
        // string rather than the stored ciphertext.
        sb.append(pbkdf2_passwd(EncryptionUtil.decrypt(this.deployingObject.getPassword().getEncryptedString())));
        sb.append(" privilege 2");

        // The same text is tagged NEW_OBJECT on create and EDIT_OBJECT on edit.
        deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(),
                isCreate ? CliLine.CommandType.NEW_OBJECT : CliLine.CommandType.EDIT_OBJECT));

        // also add the same line at level 1
        deltaCliRuntime.getCliLines().add(new CliLine(1, sb.toString()));
    }

    private void generateDeleteLines(DeltaCliRuntime deltaCliRuntime) {

        // Deletion applies the same qualification test to the deployed user, so a deployed user
        // that never qualified produces no `no username` line.
        if(!UserUtils.containsUserServiceType(this.deployedObject, UserServiceType.RA_VPN)
                || this.deployedObject.getName() == null || this.deployedObject.getPassword() == null) {
            return;
        }

        StringBuilder sb = new StringBuilder("no username ");
        sb.append(this.deployedObject.getName());

        deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(), CliLine.CommandType.DELETE_OBJECT));
    }

    /**
     * Hashed password format:
     * $<HASHING_ALGORITHM>$<ITERATIONS>$<base64 salt>$<base64 hash> <KEY_DERIVATION_FUNCTION>
     * using PBKDF2 with a key length of 128 bits.
     */
    private String pbkdf2_passwd(String pass) {

        int PBKDF2_DEFAULT_ITERS = 5000;
        String KEY_DERIVATION_FUNCTION = "pbkdf2";
        String HASHING_ALGORITHM = "sha512";
        String SECRET_ALGORITHM = "PBKDF2WithHmacSHA512";
        String DELIMITER = "$";

        int KEYLENGTH = 128;
        // The 16-byte salt encodes to 24 Base64 characters.
        byte[] salt = new byte[16];
        StringBuilder passString = new StringBuilder();
        SecureRandom secureRandom = new SecureRandom();

        secureRandom.nextBytes(salt);
        passString.append("$").append(HASHING_ALGORITHM).append("$")
                .append(PBKDF2_DEFAULT_ITERS).append("$");

        // Hash the password
        try {
            // There are 5000 iterations and a 128-bit key (16 bytes, 24 Base64 characters). A
            // result looks like "$sha512$5000$" + 24-char salt + "$" + 24-char hash + " pbkdf2".
            PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, PBKDF2_DEFAULT_ITERS, KEYLENGTH);
            SecretKeyFactory skf = SecretKeyFactory.getInstance(SECRET_ALGORITHM);
            byte[] hash = skf.generateSecret(spec).getEncoded();

            // Construct the password string
            passString.append(new String(Base64.getEncoder().encode(salt)))
                    .append("$").append(new String(Base64.getEncoder().encode(hash))).append(" ").append(KEY_DERIVATION_FUNCTION);
            return passString.toString();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // The exception object is not passed to the logger, so only this message appears.
            LOGGER.error("There was an error hashing the password!");
        }
        return "";
    }
}
