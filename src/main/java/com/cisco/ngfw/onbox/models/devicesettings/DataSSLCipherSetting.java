/*
 * Holds the device's data-plane SSL settings: the minimum TLS and DTLS server versions, the
 * classic and elliptic-curve Diffie-Hellman groups, and the set of SSLCipher entries allowed.
 * Every field has a plain getter and setter, and defaults apply until a setter replaces them. The
 * two minimum-version fields are hidden from JSON, so API clients can neither read nor change
 * them. Bean validation checks only the cipher set and the name.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLGroupType;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLProtocolVersionType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class DataSSLCipherSetting extends ConfigEntity
{

    /**
     * Jackson skips this field in both directions, so the TLSV1 default stands unless server-side
     * code calls the setter.
     */
    @JsonIgnore
    private SSLProtocolVersionType minSSLServerVersion = SSLProtocolVersionType.TLSV1;

    /**
     * The minimum DTLS server version; null on platforms whose server-version command takes none.
     */
    @JsonIgnore
    private SSLProtocolVersionType minDTLSVSSLServerVersion;

    /**
     * Defaults to GROUP_2, and to GROUP_19 for the elliptic-curve group below, until a setter
     * replaces them.
     */
    private SSLGroupType diffieHellmanGroup = SSLGroupType.GROUP_2;

    private SSLGroupType ellipticalCurveDHGroup = SSLGroupType.GROUP_19;

    /**
     * A null set fails validation, but an empty set passes, because only presence is checked.
     */
    @NotNull
    private Set<SSLCipher> sslCiphers;

    public DataSSLCipherSetting()
    {

    }

    public SSLProtocolVersionType getMinSSLServerVersion()
    {
        return minSSLServerVersion;
    }

    public void setMinSSLServerVersion(SSLProtocolVersionType minSSLServerVersion)
    {
        this.minSSLServerVersion = minSSLServerVersion;
    }

    public SSLProtocolVersionType getMinDTLSVSSLServerVersion()
    {
        return minDTLSVSSLServerVersion;
    }

    public void setMinDTLSVSSLServerVersion(SSLProtocolVersionType minDTLSVSSLServerVersion)
    {
        this.minDTLSVSSLServerVersion = minDTLSVSSLServerVersion;
    }

    public SSLGroupType getDiffieHellmanGroup()
    {
        return diffieHellmanGroup;
    }

    public void setDiffieHellmanGroup(SSLGroupType diffieHellmanGroup)
    {
        this.diffieHellmanGroup = diffieHellmanGroup;
    }

    public SSLGroupType getEllipticalCurveDHGroup()
    {
        return ellipticalCurveDHGroup;
    }

    public void setEllipticalCurveDHGroup(SSLGroupType ellipticalCurveDHGroup)
    {
        this.ellipticalCurveDHGroup = ellipticalCurveDHGroup;
    }

    public Set<SSLCipher> getSslCiphers()
    {
        return sslCiphers;
    }

    public void setSslCiphers(Set<SSLCipher> sslCiphers)
    {
        this.sslCiphers = sslCiphers;
    }

    /**
     * The name is required, at most 128 characters and free of HTML. It must start with a letter,
     * digit or underscore, then may also use '.', '+' and '-'. For example, "Default.1" passes and
     * "-x" fails.
     */
    @Override
    @NotNull(message = "VAL.nullValue")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName()
    {
        return name;
    }
}
