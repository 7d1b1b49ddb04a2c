/*
 * A prototype-scoped constraint validator that checks a Secret's plain-text password length
 * against the SecretLength annotation's bounds. It can also reject spaces. initialize copies the
 * bounds, and isValid accepts an absent value. Otherwise it works out the plain text from the
 * stored record in the repository, then runs both checks.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.SecretLength;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.Objects;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class SecretLengthValidatorImpl extends NgfwConstraintValidator<SecretLength, Secret>
    implements SecretLengthValidator {
  private static final Logger LOGGER = LoggerFactory.getLogger(SecretLengthValidatorImpl.class);

  private ConfigurationEntityRepository configurationEntityRepository;
  /**
   * One fixed parameter set is reused for every repository lookup: it resolves one reference level
   * and uses an empty user name.
   */
  private RepositoryParam repositoryParam = new RepositoryParam().numRefLevels(1).userName("");
  private int maxLength;
  private int minLength;
  private boolean spacesAllowed;

  @Autowired
  public SecretLengthValidatorImpl(ConfigurationEntityRepository configurationEntityRepository) {
    this.configurationEntityRepository = configurationEntityRepository;
  }

  @Override
  public void initialize(SecretLength constraintAnnotation) {
    maxLength = constraintAnnotation.maxLength();
    minLength = constraintAnnotation.minLength();
    spacesAllowed = constraintAnnotation.allowSpaces();
  }

  public boolean isValid(Graph<Secret> value, ConstraintValidatorContext context) {
    // An absent Secret counts as valid. Presence and nullness are left to other constraints.
    return !value.isPresent() || validateSecret(value);
  }

  private boolean validateSecret(Graph<Secret> objectGraph) {
    // Both checks always run, so both errors can be logged for one value before it returns false.
    boolean validationResult = true;
    Graph<Secret> secretGraph = objectGraph.cast(Secret.class);
    String passwordValue = getPasswordToValidate(secretGraph);

    // With minLength 8 and maxLength 16, "abc" (3) and a 20-character value fail, while 8 and 16
    // characters pass.
    int passwordLength = passwordValue.length();

    if (isPasswordLengthOutOfRange(passwordLength, minLength, maxLength)) {
        LOGGER.error("Invalid Secret length. Secret length should be in the range of "
            + "'{}' to '{}' characters", minLength, maxLength);
        validationResult = false;
    }

    if (isSpaceValidationFailed(passwordValue, spacesAllowed)) {
      LOGGER.error("Invalid Secret value. Secret must not contain spaces.");
      validationResult = false;
    }

    return validationResult;
  }

  private String getPasswordToValidate(Graph<Secret> secretGraph) {
    Graph<EncryptedString> encryptedStringGraph = secretGraph.get(Secret::getPassword);
    // A masked password means the client kept the current one, so the stored value is decrypted
    // and checked instead.
    if (encryptedStringGraph.booleanValue(EncryptedString::isMasked)) {
      return getDecryptedPasswordFromRepository(secretGraph);
    }

    String passwordValue =
        encryptedStringGraph.stringValue(EncryptedString::getEncryptedString);

    // A value that differs from the stored ciphertext, or has no stored record, is new plain text
    // and is measured as is.
    if (isValueChanged(secretGraph)) {
      return passwordValue;
    }

    // The request echoed the stored ciphertext unchanged, so it is decrypted before measuring.
    return EncryptionUtil.decrypt(passwordValue);
  }

  private String getDecryptedPasswordFromRepository(Graph<Secret> secretGraph) {
    Secret objectByUuid = configurationEntityRepository
        .getObjectByUuid(Secret.class, secretGraph.stringValue(IdEntity::getUuid), repositoryParam);
    return EncryptionUtil.decrypt(objectByUuid.getPassword().getEncryptedString());
  }

  /**
   * This method determines if Secret value has been changed.
   * It first retrieves the Secret object from configuration repository and compares its
   * password with the encrypted password sent via request.
   *
   * @param secretGraph Graph for Secret object.
   * @return Returns True if no stored Secret exists or the passwords differ, else False.
   */
  private boolean isValueChanged(Graph<Secret> secretGraph) {
    Secret objectByUuid = configurationEntityRepository
        .getObjectByUuid(Secret.class, secretGraph.stringValue(IdEntity::getUuid), repositoryParam);
    // When no record exists for this UUID, as on create, the value is treated as changed.
    if (Objects.isNull(objectByUuid)) {
      return true;
    }

    String encryptedString = secretGraph.get(Secret::getPassword)
        .stringValue(EncryptedString::getEncryptedString);
    String encryptedStringFromDb = objectByUuid.getPassword().getEncryptedString();
    // StringUtils.equals treats two nulls as equal and one null as different.
    return !StringUtils.equals(encryptedString, encryptedStringFromDb);
  }

  private boolean isSpaceValidationFailed(String decryptedValue, boolean spacesAllowed) {
    boolean spacesAreNotAllowed = !spacesAllowed;
    // Only the literal space character is checked, so tabs pass. StringUtils.contains returns
    // false for a null value.
    return spacesAreNotAllowed && StringUtils.contains(decryptedValue, " ");
  }


  private boolean isPasswordLengthOutOfRange(int passwordLength, int minLength, int maxLength) {
    // The bounds are inclusive on both ends.
    return passwordLength < minLength || passwordLength > maxLength;
  }

}
