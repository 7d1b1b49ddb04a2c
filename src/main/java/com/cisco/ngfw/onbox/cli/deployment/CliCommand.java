/*
 * Models one line of CLI configuration for an owner identified by a UUID, held either as literal
 * text or as a template, and indented by one space per nested mode level. Instances come from the
 * static factories, from newSubCommand or from the Builder. The Builder's build checks the
 * required fields, swaps marked secret substrings for numbered {{{secret_N}}} placeholders kept in
 * metadata, then applies indentation before copying everything into a new command. The
 * placeholders let getMaskedCommand hide secrets, and getSecretScopeMetadata hands back the values
 * needed to fill them in again.
 */
package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;

public class CliCommand {

  /**
   * Prefix of the metadata keys that hold secret values; getSecretScopeMetadata selects entries by
   * it.
   */
  public static final String SECRET = "secret_";
  /**
   * Matches one placeholder exactly as markEncryptedSubstrings writes it, such as {{{secret_0}}}
   * or {{{secret_12}}}.
   */
  public static final String SECRET_MATCH_REGEX = "\\{\\{\\{secret_\\d+}}}";

  private long id;
  private String ownerUuid;
  /**
   * Nesting depth, which build turns into that many leading spaces on the command and template.
   */
  private int modeLevel;
  private CommandType type;
  private String command;
  private String template;
  /**
   * Set by build when markSecret was called at least once; it switches on masking in
   * getMaskedCommand.
   */
  private boolean hasSecret;
  private Map<String, Object> metadata;

  public static CliCommand newCommand(String ownerUuid, CommandType type, String command) {
    return new CliCommand.Builder()
        .ownerUuid(ownerUuid).type(type).command(command).build();
  }

  /**
   * Sets only the template; build accepts this because it rejects only the case where command and
   * template are both null.
   */
  public static CliCommand newTemplateCommand(String ownerUuid, CommandType type,
      String template) {
    return new CliCommand.Builder()
        .ownerUuid(ownerUuid).type(type).template(template).build();
  }

  /**
   * Makes a child one mode level deeper with the same owner and type; metadata, template and
   * secrets are not carried over. With modeLevel 1 and "shutdown", the child command is "
   * shutdown" (two spaces).
   */
  public CliCommand newSubCommand(String command) {
    int newLevel = this.modeLevel + 1;
    return new CliCommand.Builder()
        .ownerUuid(this.ownerUuid).type(this.type).modeLevel(newLevel).command(command).build();
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getOwnerUuid() {
    return ownerUuid;
  }

  public void setOwnerUuid(String ownerUuid) {
    this.ownerUuid = ownerUuid;
  }

  public int getModeLevel() {
    return this.modeLevel;
  }

  private void setModeLevel(int modeLevel) {
    this.modeLevel = modeLevel;
  }

  public CommandType getType() {
    return type;
  }

  public void setType(CommandType type) {
    this.type = type;
  }

  public String getCommand() {
    return command;
  }

  /**
   * Replaces every placeholder with nine asterisks, so "password {{{secret_0}}}" becomes "password
   * *********"; with no secrets the stored command comes back unchanged.
   */
  public String getMaskedCommand() {
    return hasSecret ? StringUtils.replaceAll(command, SECRET_MATCH_REGEX, "*********") : command;
  }

  public void setCommand(String command) {
    // Strips trailing spaces only, so the leading indentation added by the builder survives.
    this.command = (command == null) ? null : StringUtils.stripEnd(command, " ");
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = (template == null) ? null : StringUtils.stripEnd(template, " ");
  }

  public boolean hasSecret() {
    return hasSecret;
  }

  public void hasSecret(boolean hasSecret) {
    this.hasSecret = hasSecret;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  public void setMetadata(Map<String, Object> metadata) {
    // Validate only primitives and strings are held as a value for the metadata map.
    if (metadata != null) {
      metadata.values().forEach(v -> {
        // Wrapper classes pass because map values are always boxed; any other type throws before
        // the field is assigned, which leaves the previous metadata in place.
        boolean valueIsPrimitiveOrString = ClassUtils.isPrimitiveOrWrapper(v.getClass())
            || v instanceof String;
        if (!valueIsPrimitiveOrString) {
          throw new IllegalArgumentException("Metadata for CLI command can hold only primitive "
              + "types, wrappers, and string values");
        }
      });
    }
    this.metadata = metadata;
  }

  /**
   * Return the secret entries of the metadata, empty if there is no metadata.
   *
   * @return dictionary
   */
  public Map<String, String> getSecretScopeMetadata() {
    // Builds a new map from the secret_ keys only, whose values markEncryptedSubstrings stored as
    // strings.
    if (metadata != null) {
      return metadata.keySet().stream()
          .filter(key -> key.startsWith(SECRET))
          .collect(Collectors.toMap(key -> key, key -> (String)(metadata.get(key))));
    }
    return Collections.emptyMap();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CliCommand that = (CliCommand) o;
    // id and modeLevel are left out, so commands that differ only in stored id or nesting level
    // compare equal; hashCode uses the same fields to stay consistent.
    return hasSecret == that.hasSecret
        && ownerUuid.equals(that.ownerUuid)
        && type == that.type
        && Objects.equals(this.command, that.command)
        && Objects.equals(this.template, that.template)
        && Objects.equals(this.metadata, that.metadata);
  }

  @Override
  public int hashCode() {
    return Objects.hash(ownerUuid, type, command, template, hasSecret, metadata);
  }

  @Override
  public String toString() {
    // The template wins over the command when both are set.
    return this.type + ":" + ((template != null) ? template : command);
  }

  public static final class Builder {

    private String ownerUuid;
    private int modeLevel;
    private CommandType type;
    private String command;
    private String template;
    private Map<String, Object> metadata;
    /**
     * Values registered through markSecret, in call order; each value's position gives its
     * placeholder number.
     */
    private List<String> encryptedSubstrings = new ArrayList<>();

    public Builder() {
    }

    public Builder ownerUuid(String ownerUuid) {
      this.ownerUuid = ownerUuid;
      return this;
    }

    /**
     * Returns a builder one level below baseCommand with owner and type copied; a command or
     * template must still be set before build.
     */
    public static Builder newSubCommand(CliCommand baseCommand) {
      return new Builder()
          .ownerUuid(baseCommand.getOwnerUuid())
          .type(baseCommand.getType())
          .modeLevel(baseCommand.getModeLevel() + 1);
    }

    public Builder modeLevel(int modeLevel) {
      this.modeLevel = modeLevel;
      return this;
    }

    public Builder type(CommandType type) {
      this.type = type;
      return this;
    }

    public Builder command(String command) {
      this.command = command;
      return this;
    }

    public Builder template(String template) {
      this.template = template;
      return this;
    }

    public Builder metadata(Map<String, Object> metadata) {
      this.metadata = metadata;
      return this;
    }

    public Builder markSecret(String encryptedSubstring) {
      this.encryptedSubstrings.add(encryptedSubstring);
      return this;
    }

    public CliCommand build() {
      if (command == null && template == null) {
        throw new IllegalArgumentException(
            "CliCommand 'command' and 'template' cannot both be null.");
      }
      if (ownerUuid == null) {
        throw new IllegalArgumentException(
            "CliCommand 'ownerUuid' can not be null.");
      }
      if (type == null) {
        throw new IllegalArgumentException(
            "CliCommand 'type' can not be null.");
      }

      boolean hasSecret = !encryptedSubstrings.isEmpty();
      if (hasSecret) {
        // Runs before indentation, so replacement works on the text as given, and the placeholders
        // are then indented along with the rest.
        markEncryptedSubstrings();
      }

      CliCommand cliCommand = new CliCommand();
      cliCommand.setOwnerUuid(ownerUuid);
      cliCommand.setModeLevel(modeLevel);
      cliCommand.setType(type);
      cliCommand.setCommand(addSubCommandPrefixIfNeeded(command));
      cliCommand.setTemplate(addSubCommandPrefixIfNeeded(template));
      cliCommand.hasSecret(hasSecret);
      cliCommand.setMetadata(metadata);
      return cliCommand;
    }

    private String addSubCommandPrefixIfNeeded(String command) {
      if (command == null || command.isEmpty()) {
        return command;
      }
      // Trims both ends, then prepends modeLevel spaces, so modeLevel 2 and " no shutdown " become
      // "  no shutdown". Null and empty strings skip the prefix.
      return StringUtils.repeat(" ", modeLevel) + command.trim();
    }

    // Replaces each secret substring with a numbered placeholder and keeps the value in metadata.
    private void markEncryptedSubstrings() {
      int secretIndex = 0;
      // A map passed to metadata() is reused as is, so the secret entries are also put into the
      // caller's map.
      metadata = Optional.ofNullable(metadata).orElse(new HashMap<>());
      for (String encryptedValue : encryptedSubstrings) {
        String secretId = SECRET + secretIndex;
        String secretSubstringPlaceholder = String.format("{{{%s}}}", secretId);
        if (command != null) {
          // String.replace swaps every occurrence, so a repeated value maps to one placeholder.
          // For example, markSecret("abc") then markSecret("xyz") on "key abc xyz" gives "key
          // {{{secret_0}}} {{{secret_1}}}", with metadata secret_0=abc and secret_1=xyz.
          command = command.replace(encryptedValue, secretSubstringPlaceholder);
        }
        if (template != null) {
          template = template.replace(encryptedValue, secretSubstringPlaceholder);
        }
        metadata.put(secretId, encryptedValue);
        secretIndex++;
      }
    }
  }
}
