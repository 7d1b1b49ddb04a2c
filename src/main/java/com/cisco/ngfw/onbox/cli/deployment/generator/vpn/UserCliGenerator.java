/*
 * Turns a User into username CLI lines, but only for users that carry the RA_VPN service type and
 * have both a name and a password. Create and update share generateCreateOrUpdateLines. It
 * decrypts the stored password, hashes it with PBKDF2-HMAC-SHA512 under a random salt and wraps
 * the username command in a header/sub-command pair. Delete emits a single "no username <name>"
 * line under the same qualifying test.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.utils.UserUtils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.javers.common.collections.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCliGenerator extends ConfigEntityCliGenerator<User> {

    private static Logger LOGGER = LoggerFactory.getLogger(UserCliGenerator.class);

    @Override
    public List<CliCommand> generateCreateCliCommands(User committedObject, DeltaGenContext context) {
        return generateCreateOrUpdateLines(committedObject, true);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(User committedObject, User deployedObject,
            DeltaGenContext context) {
        // Update sends the full username line again, so a fresh salt is used every time. If the
        // committed user no longer qualifies, the deployed user is deleted.
        List<CliCommand> lines = generateCreateOrUpdateLines(committedObject, false);
        if (lines.isEmpty()) {
            return generateDeleteLines(deployedObject);
        }
        return lines;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(User deployedObject, DeltaGenContext context) {
        return generateDeleteLines(deployedObject);
    }

    /**
     * isCreate only picks the command type, NEW_OBJECT or EDIT_OBJECT; the command text is
     * identical for both.
     */
    private List<CliCommand> generateCreateOrUpdateLines(User user, boolean isCreate) {
        List<CliCommand> cliCommands = new LinkedList<>();
        String userName = user.getName();

        try {
            // An early return gives an empty list. Update then falls back to the delete lines of
            // the deployed user; a user whose RA_VPN service was removed is not deleted here.
            if (!UserUtils.containsUserServiceType(user, UserServiceType.RA_VPN) || userName == null
                    || user.getPassword() == null) {
                return cliCommands;
            }

            // The stored password is decrypted and then hashed, so the device line carries the
            // hash rather than the plain text. A user named <name> yields "username <name>
            // password $sha512$5000$<salt>$<hash> pbkdf2 privilege 2".
            String password = pbkdf2_passwd(EncryptionUtil.decrypt(user.getPassword().getEncryptedString()));
            String command = "username " + userName + " password " + password + " privilege 2";

            CommandType type = isCreate ? CommandType.NEW_OBJECT : CommandType.EDIT_OBJECT;
            CliCommand headCommand = new CliCommand.Builder().ownerUuid(user.getUuid()).type(type).command(command).build();
            // The sub-command repeats the full username line that the header already carries.
            CliCommand subCommand = headCommand.newSubCommand(command);

            cliCommands.add(headCommand);
            cliCommands.add(subCommand);

            return cliCommands;
        } catch (ApplicationException ex) {
            LOGGER.error(
                    "Password decryption failed for user " + userName + ". Delete and recreate the user object: "
                            + ex.getMessage(), ex);

            // If decryption of the stored password fails, the deployment fails.
            throw new DeploymentException(
                    new MessageData("DEPLOY.pwdDecryptionError", new String[] { userName })
            );
        }
    }

    /**
     * Delete a Ra vpn user.
     */
    private List<CliCommand> generateDeleteLines(User deployedObject) {
        // Uses the same qualifying test as create, so a deployed user without RA_VPN, a name or a
        // password yields an empty list and nothing is sent.
        if (UserUtils.containsUserServiceType(deployedObject, UserServiceType.RA_VPN)
                && deployedObject.getName() != null && deployedObject.getPassword() != null) {
            StringBuilder sb = new StringBuilder("no username ");
            sb.append(deployedObject.getName());

            // Unlike create, delete is a single top-level DELETE_OBJECT command with no
            // sub-command.
            return Lists.asList(
                    CliCommand.newCommand(deployedObject.getUuid(), CommandType.DELETE_OBJECT, sb.toString())
            );
        }

        return Collections.emptyList();
    }

    /**
     * Implementation of PBKDF2 (RFC2898).
     *
     * @return  the pass string
     */
    private String pbkdf2_passwd(String pass) {
        // The result is "$" + "sha512" + "$" + "5000" + "$" + Base64(salt) + "$" + Base64(hash) +
        // " pbkdf2". SECRET_ALGORITHM is the JCA name that matches the sha512 label.
        int PBKDF2_DEFAULT_ITERS = 5000;
        String KEY_DERIVATION_FUNCTION = "pbkdf2";
        String HASHING_ALGORITHM = "sha512";
        String SECRET_ALGORITHM = "PBKDF2WithHmacSHA512";
        String DELIMITER = "$";
        // PBEKeySpec takes the key length in bits, so 128 gives a 16-byte hash, which Base64
        // encodes to 24 characters ending in "==".
        int KEYLENGTH = 128;

        byte[] salt = getSalt();

        StringBuilder passString = new StringBuilder();
        passString.append("$");
        passString.append(HASHING_ALGORITHM);
        passString.append("$");
        passString.append(PBKDF2_DEFAULT_ITERS);
        passString.append("$");

        try {
            PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, PBKDF2_DEFAULT_ITERS, KEYLENGTH);
            SecretKeyFactory skf = SecretKeyFactory.getInstance(SECRET_ALGORITHM);
            byte[] hash = skf.generateSecret(spec).getEncoded();
            // Base64 output is ASCII, so converting it with the default-charset String constructor
            // keeps it unchanged.
            passString.append(new String(Base64.getEncoder().encode(salt)));
            passString.append("$");
            passString.append(new String(Base64.getEncoder().encode(hash)));
            passString.append(" ");
            passString.append(KEY_DERIVATION_FUNCTION);
            return passString.toString();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            LOGGER.error("There was an error hashing the password!");
            return "";
        }
    }

    /**
     * Being protected, it can be overridden by a subclass to supply the salt; its bytes go
     * straight into PBEKeySpec and into the Base64 salt field.
     */
    protected byte[] getSalt() {
        // Sixteen random bytes from SecureRandom; like the hash, they encode to 24 Base64
        // characters.
        byte[] salt = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(salt);
        return salt;
    }
}
