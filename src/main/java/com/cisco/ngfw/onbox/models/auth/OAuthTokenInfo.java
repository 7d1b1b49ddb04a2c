package com.cisco.ngfw.onbox.models.auth;

import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents information about an OAuth
 * access or refresh token
 */
public class OAuthTokenInfo extends ManagementEntity {
  /**
   * Use TAB as field separator
   */
  public static final String SEP = "\t";

  /**
   * Field count of a serialized entry; must equal the number of index constants below and the
   * fields written by toString.
   */
  private static final int TOKEN_LENGTH = 9;

  // Instance variables
  private List<String> customTokenInfo;

  // Positional indices of a record stored in customTokenInfo
  private static final int TOKEN_ID_INDEX = 0;
  private static final int SUBJECT_INDEX = 1;
  private static final int ISSUED_AT_INDEX = 2;
  private static final int EXPIRE_AT_INDEX = 3;
  private static final int REFRESH_EXPIRES_AT_INDEX = 4;
  private static final int USER_UUID_INDEX = 5;
  private static final int USER_ROLE_INDEX = 6;
  private static final int USERNAME_INDEX = 7;
  private static final int ORIGINAL_ISSUED_AT_INDEX = 8;

  public OAuthTokenInfo() {
  }

  public List<String> getCustomTokenInfo() {
    return customTokenInfo;
  }

  public void setCustomTokenInfo(List<String> customTokenInfo) {
    this.customTokenInfo = customTokenInfo;
  }

  /**
   * Parses every stored string; a null list gives an empty result, and one malformed entry throws
   * and aborts the whole conversion.
   */
  public List<TokenInfoEntry> getCustomTokenInfoEntries() {
    List<TokenInfoEntry> entries = new ArrayList<>(customTokenInfo == null ? 0 : customTokenInfo.size());
    if (customTokenInfo != null) {
      for (String strEntry : customTokenInfo) {
        entries.add(new TokenInfoEntry(strEntry));
      }
    }

    return entries;
  }

  /**
   * Replaces the stored list with fresh strings; null gives an empty list rather than null.
   */
  public void setCustomTokenInfoEntries(List<TokenInfoEntry> entries) {
    List<String> strEntries = new ArrayList<>(entries == null ? 0 : entries.size());

    if (entries != null) {
      for (TokenInfoEntry entry : entries) {
        strEntries.add(entry.toString());
      }
    }
    this.customTokenInfo = strEntries;
  }

  /**
   * Represents an OAuth token with information about that token
   */
  public static class TokenInfoEntry {
    private String tokenId;
    private String subject;
    private long issuedAt;
    private long expireAt;
    private long refreshExpireAt;
    private String userUuid;
    private String userRole;
    private String username;
    private long originalIssuedAt;

    /**
     * No argument constructor
     */
    public TokenInfoEntry() {
    }

    /**
     * Constructs a token info entry with the provided values
     * @param tokenId token identifier
     * @param subject JWT subject
     * @param issuedAt token issue time
     * @param expireAt time in which the access token expires
     * @param refreshExpireAt time in which the refresh token expires
     * @param userUuid user identifier
     * @param userRole user role
     * @param username username
     * @param originalIssuedAt time in which the token was originally issued
     *                         (does not change when token is refreshed)
     */
    public TokenInfoEntry(String tokenId, String subject, long issuedAt, long expireAt, long refreshExpireAt, String userUuid, String userRole, String username, long originalIssuedAt) {
      this.tokenId = tokenId;
      this.subject = subject;
      this.issuedAt = issuedAt;
      this.expireAt = expireAt;
      this.refreshExpireAt = refreshExpireAt;
      this.userUuid = userUuid;
      this.userRole = userRole;
      this.username = username;
      this.originalIssuedAt = originalIssuedAt;
    }

    /**
     * Constructs a token info entry from a string tab-separated token info string
     * @param strEntry tab-separated token info
     */
    protected TokenInfoEntry(String strEntry) {
      // split drops trailing empty strings, so an entry whose last fields are empty yields fewer
      // than nine tokens and is rejected; a value containing a tab yields more.
      String[] toks = strEntry.split(SEP);
      if(toks.length != TOKEN_LENGTH) {
        throw new IllegalArgumentException("Invalid entry string. ");
      }

      this.tokenId = toks[TOKEN_ID_INDEX];
      this.subject = toks[SUBJECT_INDEX];
      // Timestamps must be plain longs; anything else throws NumberFormatException.
      this.issuedAt = Long.parseLong(toks[ISSUED_AT_INDEX]);
      this.expireAt = Long.parseLong(toks[EXPIRE_AT_INDEX]);
      this.refreshExpireAt = Long.parseLong(toks[REFRESH_EXPIRES_AT_INDEX]);
      this.userUuid = toks[USER_UUID_INDEX];
      this.userRole = toks[USER_ROLE_INDEX];
      this.username = toks[USERNAME_INDEX];
      this.originalIssuedAt = Long.parseLong(toks[ORIGINAL_ISSUED_AT_INDEX]);
    }

    public String getTokenId() {
      return tokenId;
    }

    public String getSubject() {
      return subject;
    }

    public long getIssuedAt() {
      return issuedAt;
    }

    public long getExpireAt() {
      return expireAt;
    }

    public long getRefreshExpireAt() {
      return refreshExpireAt;
    }

    public String getUserUuid() {
      return userUuid;
    }

    public String getUserRole() {
      return userRole;
    }

    public String getUsername() {
      return username;
    }

    public long getOriginalIssuedAt() {
      return originalIssuedAt;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    /**
     * @return Returns a tab-separated value string
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("");
      // Overwrites the fields themselves, so after toString a blank tokenId or subject reads back
      // as "<Invalid>"; this keeps the first two tokens non-empty so the record still splits into
      // nine parts.
      if(tokenId == null || tokenId.trim().isEmpty()) { tokenId = "<Invalid>"; }
      if(subject == null || subject.trim().isEmpty()) { subject = "<Invalid>"; }
      // Order must match the index constants; null userUuid, userRole or username are written as
      // the text "null", which parses back as that string.
      sb.append(tokenId).append(SEP).
              append(subject).append(SEP).
              append(issuedAt).append(SEP).
              append(expireAt).append(SEP).
              append(refreshExpireAt).append(SEP).
              append(userUuid).append(SEP).
              append(userRole).append(SEP).
              append(username).append(SEP).
              append(originalIssuedAt);

      return sb.toString();
    }
  }
}
