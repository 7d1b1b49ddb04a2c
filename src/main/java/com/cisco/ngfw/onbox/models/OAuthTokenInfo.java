/*
 * Stores custom token records as tab-separated strings and converts them to and from
 * TokenInfoEntry objects. getCustomTokenInfoEntries parses each string through the string
 * constructor, which needs exactly nine fields in the order fixed by the index constants.
 * setCustomTokenInfoEntries writes entries back with toString in that same order. Only the string
 * list is held, and entry lists are rebuilt on each call, so edits to a returned entry are lost
 * unless the list is set back.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnoreFor;
import com.cisco.ngfw.onbox.apiviewer.ApiviewerFileType;

import java.util.ArrayList;
import java.util.List;

public class OAuthTokenInfo extends ManagementEntity {

    /**
     * A field value containing a tab would split into extra tokens and fail parsing.
     */
    public static final String SEP = "\t";

    /**
     * Matches the nine index constants below, 0 through ORIGINAL_ISSUED_AT_INDEX at 8.
     */
    private static final int TOKEN_LENGTH = 9;
    private List<String> customTokenInfo;

    public List<String> getCustomTokenInfo() {
        return this.customTokenInfo;
    }

    public void setCustomTokenInfo(List<String> customTokenInfo) {
        this.customTokenInfo = customTokenInfo;
    }

    /**
     * A null list gives an empty result. One malformed string throws from the constructor,
     * IllegalArgumentException or NumberFormatException, and aborts the whole conversion.
     */
    public List<TokenInfoEntry> getCustomTokenInfoEntries() {
        List<TokenInfoEntry> entries = new ArrayList<TokenInfoEntry>(this.customTokenInfo == null ? 0
            : this.customTokenInfo.size());
        if (this.customTokenInfo != null) {
            for (String strEntry : this.customTokenInfo) {
                entries.add(new TokenInfoEntry(strEntry));
            }
        }
        return entries;
    }

    /**
     * Null input stores an empty list rather than null, so getCustomTokenInfo then returns an
     * empty list.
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
     * Each index is the previous plus one, giving token id 0 through original issued-at 8. This
     * order must match the append order in toString, or round trips break.
     */
    private static final int TOKEN_ID_INDEX = 0;
    private static final int SUBJECT_INDEX = TOKEN_ID_INDEX + 1;
    private static final int ISSUED_AT_INDEX = SUBJECT_INDEX + 1;
    private static final int EXPIRE_AT_INDEX = ISSUED_AT_INDEX + 1;
    private static final int REFRESH_EXPIRES_AT_INDEX = EXPIRE_AT_INDEX + 1;
    private static final int USER_UUID_INDEX = REFRESH_EXPIRES_AT_INDEX + 1;
    private static final int USER_ROLE_INDEX = USER_UUID_INDEX + 1;
    private static final int USERNAME_INDEX = USER_ROLE_INDEX + 1;
    private static final int ORIGINAL_ISSUED_AT_INDEX = USERNAME_INDEX + 1;

    @ApiViewerIgnoreFor({ApiviewerFileType.SWAGGER_DOC, ApiviewerFileType.SWAGGER_DOC_TEMPLATE})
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

        // Leaves strings null and times 0. toString then writes "<Invalid>" for the id and
        // subject.
        public TokenInfoEntry() {
        }

        public TokenInfoEntry(String tokenId, String subject, long issuedAt, long expireAt,
            long refreshExpireAt, String userUuid, String userRole, String username,
            long originalIssuedAt) {
            super();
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

        // Example: "t1\tsub\t10\t20\t30\tu1\tadmin\tbob\t5" splits into nine tokens, giving
        // issuedAt 10, expireAt 20, refreshExpireAt 30 and originalIssuedAt 5. String.split drops
        // trailing empty strings, so an entry ending in empty fields has fewer than nine tokens
        // and is rejected. A non-numeric time field throws NumberFormatException.
        protected TokenInfoEntry(String strEntry) {
            String[] toks = strEntry.split(SEP);
            if (toks.length != TOKEN_LENGTH) {
                throw new IllegalArgumentException("Invalid entry string. ");
            }

            this.tokenId = toks[TOKEN_ID_INDEX];
            this.subject = toks[SUBJECT_INDEX];
            this.issuedAt = Long.parseLong(toks[ISSUED_AT_INDEX]);
            this.expireAt = Long.parseLong(toks[EXPIRE_AT_INDEX]);
            this.refreshExpireAt = Long.parseLong(toks[REFRESH_EXPIRES_AT_INDEX]);
            this.userUuid = toks[USER_UUID_INDEX];
            this.userRole = toks[USER_ROLE_INDEX];
            this.username = toks[USERNAME_INDEX];
            this.originalIssuedAt = Long.parseLong(toks[ORIGINAL_ISSUED_AT_INDEX]);
        }


        public String getTokenId() {
            return this.tokenId;
        }

        public String getSubject() {
            return this.subject;
        }

        public long getIssuedAt() {
            return this.issuedAt;
        }

        public long getExpireAt() {
            return this.expireAt;
        }

        public long getRefreshExpireAt() {
            return this.refreshExpireAt;
        }

        public String getUserUuid() {
            return this.userUuid;
        }

        public String getUserRole() {
            return this.userRole;
        }

        public String getUsername() {
            return this.username;
        }

        public long getOriginalIssuedAt() {
            return this.originalIssuedAt;
        }

        // The only setter, so every other field is fixed once the entry is built.
        public void setUsername(String username) {
            this.username = username;
        }

        // Replaces a null or blank token id or subject with "<Invalid>" on the object itself, so
        // the change outlasts the call. A null uuid, role or username is appended as the text
        // "null".
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("");
            if ((this.tokenId == null) || this.tokenId.trim().isEmpty()) {
                this.tokenId = "<Invalid>";
            }
            if ((this.subject == null) || this.subject.trim().isEmpty()) {
                this.subject = "<Invalid>";
            }

            sb.append(this.tokenId).append(SEP).append(this.subject).append(SEP)
                .append(this.issuedAt).append(SEP).append(this.expireAt).append(SEP)
                .append(this.refreshExpireAt).append(SEP).append(this.userUuid).append(SEP)
                .append(this.userRole).append(SEP).append(this.username).append(SEP)
                .append(this.originalIssuedAt);

            return sb.toString();
        }
    }
}
