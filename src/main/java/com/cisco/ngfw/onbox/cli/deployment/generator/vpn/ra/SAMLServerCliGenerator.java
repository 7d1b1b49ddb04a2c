/*
 * Builds the webvpn CLI command lists that create, replace or remove a SAML identity provider
 * entry. Every list starts with a webvpn head command keyed by the server's uuid, adds
 * sub-commands under it and ends with exit. Creation emits every setting, using the no form for
 * each optional one that is absent so an earlier value on the device is dropped. Deletion removes
 * the whole idp entry by its issuer URL, and an update is a deletion of the deployed object
 * followed by a creation from the committed one. The base URL comes from the first RaVpn's gateway
 * settings, and a missing certificate falls back to the stored server.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.SAMLServer;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * SamlServerCliGenerator is responsible for generating the CLI commands if samlServer object(attributes) are added/modified.
 **/
public class SAMLServerCliGenerator<T extends SAMLServer> implements CliGenerator<T> {
    /**
     * Templates for the sub-commands inside the webvpn block; the %s and %d slots are filled by
     * String.format, and each no form is used when the matching optional setting is null or not
     * set to true.
     */
    private static final String SAML_IDP = "saml idp %s";
    private static final String REMOVE_SAML_IDP = "no saml idp %s";
    private static final String ADD_SIGN_IN_URL = "url sign-in %s";
    private static final String ADD_SIGN_OUT_URL = "url sign-out %s";
    private static final String REMOVE_SIGN_OUT_URL = "no url sign-out";
    private static final String ADD_BASE_URL = "base-url %s";
    private static final String TIMEOUT_ASSERTION = "timeout assertion %d";
    private static final String NO_TIMEOUT_ASSERTION = "no timeout assertion";
    private static final String TRUSTPOINT_IDP = "trustpoint idp %s";
    private static final String ADD_TRUSTPOINT_SP = "trustpoint sp %s";
    private static final String REMOVE_TRUSTPOINT_SP = "no trustpoint sp";
    private static final String ADD_FORCE_REAUTH = "force re-authentication";
    private static final String REMOVE_FORCE_REAUTH = "no force re-authentication";
    private static final String ADD_SIGNATURE = "signature %s";
    private static final String REMOVE_SIGNATURE = "no signature";
    private static final String ADD_INTERNAL = "internal";
    private static final String REMOVE_INTERNAL = "no internal";
    private static final String WEBVPN = "webvpn";
    /**
     * Put in front of the signature type, so a type value X becomes the sub-command signature
     * RSA-X.
     */
    private static final String RSA_PREFIX = "RSA-";
    private static final String EXIT = "exit";
    private static final String HTTPS_PROTOCOL = "https://";
    private static final String HTTP_PROTOCOL = "http://";

    @Override
    public List<CliCommand> generateCreateCliCommands(T committedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = generateSAMLServerCLILines(committedObject, context);
        return cliCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(T committedObject, T deployedObject, DeltaGenContext context) {
        List<CliCommand> commands = new ArrayList<>();
        commands.addAll(generateDeleteCliCommands(deployedObject, context));
        commands.addAll(generateCreateCliCommands(committedObject, context));
        return commands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(T deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand headCommand = CliCommand.newCommand(deployedObject.getUuid(), CommandType.SAML_WEBVPN, WEBVPN);
        cliCommands.add(headCommand);

        //Remove saml idp command.
        cliCommands.add(headCommand.newSubCommand(String.format(REMOVE_SAML_IDP,
                deployedObject.getSamlIssuerURL())));

        //Add exit command.
        cliCommands.add(headCommand.newSubCommand(EXIT));

        return cliCommands;
    }

    /**
     * All sub-commands hang off one head command and are added in a fixed order, with exit last so
     * it closes the webvpn block.
     */
    private List<CliCommand> generateSAMLServerCLILines(SAMLServer samlServer, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand headCommand = CliCommand.newCommand(samlServer.getUuid(), CommandType.SAML_WEBVPN, WEBVPN);
        cliCommands.add(headCommand);

        //Add saml idp command.
        cliCommands.add(headCommand.newSubCommand(String.format(SAML_IDP, samlServer.getSamlIssuerURL())));

        //Add saml url sign-in.
        cliCommands.add(headCommand.newSubCommand(String.format(ADD_SIGN_IN_URL, samlServer.getSignInURL())));

        //Add saml url sign-out. Remove sign out command if set to null.
        cliCommands.add(headCommand.newSubCommand(samlServer.getSignOutURL() != null
                ? String.format(ADD_SIGN_OUT_URL, samlServer.getSignOutURL()) : REMOVE_SIGN_OUT_URL));

        //Add saml base-url command.
        cliCommands.add(headCommand.newSubCommand(String.format(ADD_BASE_URL,
                determineOutsideUrl(context))));

        //Add trustpoint idp command.
        // If samlIssuerCert is specified here use it else get it from the stored object.
        String idpCertName = determineCertName(samlServer, context, SAMLServer::getSamlIssuerCert);
        cliCommands.add(headCommand.newSubCommand(String.format(TRUSTPOINT_IDP, idpCertName)));

        //Add trustpoint sp command (remove if null).
        // If ftd cert is specified here use it else get it from the stored object.
        String spCertName = determineCertName(samlServer, context, SAMLServer::getFtdCert);
        cliCommands.add(headCommand.newSubCommand(spCertName != null
                ? String.format(ADD_TRUSTPOINT_SP, spCertName)
                : REMOVE_TRUSTPOINT_SP));

        //Add timeout assertion (remove if null).
        cliCommands.add(headCommand.newSubCommand(samlServer.getRequestTimeout() != null
                ? String.format(TIMEOUT_ASSERTION, samlServer.getRequestTimeout())
                : NO_TIMEOUT_ASSERTION));

        //Add signature token type (remove if null).
        cliCommands.add(headCommand.newSubCommand(samlServer.getSignatureType() != null
                ? String.format(ADD_SIGNATURE, RSA_PREFIX + samlServer.getSignatureType())
                : REMOVE_SIGNATURE));

        //Add internal command (remove it if not set).
        cliCommands.add(headCommand.newSubCommand(Boolean.TRUE == samlServer.getServerOnInternalNetwork()
                ? ADD_INTERNAL : REMOVE_INTERNAL));

        //Add re-auth after login command (remove it if not set).
        cliCommands.add(headCommand.newSubCommand(Boolean.TRUE == samlServer.getReAuthAtLogin()
                ? ADD_FORCE_REAUTH : REMOVE_FORCE_REAUTH));

        //Add exit command.
        cliCommands.add(headCommand.newSubCommand(EXIT));
        return cliCommands;
    }

    private static String determineOutsideUrl(DeltaGenContext context) {
        String outsideURL;
        RaVpn raVpn = fetchGlobalRaVpn(context);
        VpnGatewaySettings gatewaySettings = raVpn.getVpnGatewaySettings();
        String fqdn = gatewaySettings.getOutsideFqdn();
        if (fqdn != null && !fqdn.isEmpty()) {
            if (fqdn.startsWith(HTTPS_PROTOCOL) || fqdn.startsWith(HTTP_PROTOCOL)) {
                outsideURL = fqdn;
            } else {
                outsideURL = HTTPS_PROTOCOL + fqdn;
            }
        } else {
            InterfaceBase interfaceBase = gatewaySettings.getOutsideInterface();
            InterfaceIPv4 interfaceIPv4 = interfaceBase.getIpv4();
            // A null IPv4 configuration and a non-static type both fall through to the empty-host
            // result.
            if (interfaceIPv4 != null && IPv4Type.STATIC == interfaceIPv4.getIpType()) {
                HAIPv4Address address = interfaceIPv4.getIpAddress();
                if (address != null && address.getIpAddress() != null) {
                    outsideURL = HTTPS_PROTOCOL + address.getIpAddress();
                } else {
                    outsideURL = HTTPS_PROTOCOL;
                }
            } else {
                // no interface/not static, leave the host empty.
                outsideURL = HTTPS_PROTOCOL;
            }
        }
        return outsideURL;
    }

    /**
     * Needs at least one RaVpn in the repository, since get(0) on an empty list throws. The listed
     * entry supplies only its uuid, and the returned object is looked up again by that uuid.
     */
    private static RaVpn fetchGlobalRaVpn(DeltaGenContext context) {
        ConfigurationEntityRepository repository = context.getConfigurationEntityRepository();
        EntityList<RaVpn> allVpns = repository.getAll(RaVpn.class, new RepositoryParam());
        List<RaVpn> RaVpnList = allVpns.getEntities();
        RaVpn raVpnSmall = RaVpnList.get(0);
        RaVpn raVpn = repository.getObjectByUuid(RaVpn.class, raVpnSmall.getUuid(), new RepositoryParam());
        return raVpn;
    }

    /**
     * Takes the certificate from the incoming server through certGetter. When that is null, it
     * loads the stored SAMLServer with the same uuid and the context param and applies the same
     * getter, so one method serves both the issuer certificate and the device certificate. Returns
     * null only when neither object has the certificate; for the sp trustpoint that becomes no
     * trustpoint sp.
     */
    private String determineCertName(SAMLServer samlServer, DeltaGenContext context,
            Function<SAMLServer, CertificateBase> certGetter) {
        CertificateBase incomingCert = certGetter.apply(samlServer);
        if (incomingCert != null) {
            return incomingCert.getName();
        }
        ConfigurationEntityRepository repo = context.getConfigurationEntityRepository();
        SAMLServer storedServer = repo.getObjectByUuid(SAMLServer.class, samlServer.getUuid(),
                context.getParam());
        CertificateBase storedCert = certGetter.apply(storedServer);
        return storedCert != null ? storedCert.getName() : null;
    }
}
