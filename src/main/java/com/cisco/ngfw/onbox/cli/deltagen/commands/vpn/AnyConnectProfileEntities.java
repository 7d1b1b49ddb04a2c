/*
 * Gathers in one holder every entity that CLI generation for an AnyConnect profile needs, each
 * resolved through DeltaCliRuntime from the reference stored on the profile.
 * resolveAnyConnectProfile builds the holder and passes its isForDeploying flag to every
 * resolution, so the same code yields either the deploying or the deployed versions of the
 * referenced objects. The getters then expose the results. The list fields start empty and are
 * filled only from non-null profile collections, so a profile without such a collection leaves an
 * empty list rather than null.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to return all the objects that are required to generate all the cli lines 
 * related to an AnyConnectProfile(and its subentities).
 */
public class AnyConnectProfileEntities {

    /**
     * Records which side the entities were resolved from; it stays false unless
     * resolveAnyConnectProfile sets it.
     */
    private boolean forDeploying = false;

    private AnyConnectProfile profile;
    private AnyConnectGroupPolicy groupPolicy;
    
    /**
     * Kept as the broad IdentitySourceBase because the profile's source may be of more than one
     * kind, so callers must check its concrete type before using it.
     */
    private IdentitySourceBase authenticationIdentitySource;
    private LocalIdentitySource fallbackLocalIdentitySource;

    private InternalCertificate serverCertificate;
    private List<ExternalCACertificate> caCertificates;

    private InterfaceBase outsideInterface;
    private NetworkObject ipv4LocalAddressPool;
    private NetworkObject ipv6LocalAddressPool;

    private List<InterfaceBase> insideInterfaces;
    private List<NetworkObjectBase> insideNetworks;

    /**
     * A holder built directly with this constructor has nothing resolved: single references stay
     * null and lists stay empty until resolveAnyConnectProfile fills them.
     */
    public AnyConnectProfileEntities() {
        profile = null;
        groupPolicy = null;

        authenticationIdentitySource = null;

        serverCertificate = null;
        caCertificates = new ArrayList<>();
        outsideInterface = null;
        ipv4LocalAddressPool = null;
        ipv6LocalAddressPool = null;

        insideInterfaces = new ArrayList<>();
        insideNetworks = new ArrayList<>();
    }

    /**
     * Creates a new AnyConnectProfileEntities object for the deployed or deploying objects and returns it.
     */
    public static AnyConnectProfileEntities resolveAnyConnectProfile(AnyConnectProfile anyConnectProfile,
            boolean isForDeploying, DeltaCliRuntime deltaCliRuntime) {
        AnyConnectProfileEntities anyConnectProfileObjects = new AnyConnectProfileEntities();

        anyConnectProfileObjects.forDeploying = isForDeploying;
        anyConnectProfileObjects.profile = anyConnectProfile;
        // Every reference below is resolved with the same isForDeploying flag, so all fields
        // describe the same side of the deployment.
        anyConnectProfileObjects.groupPolicy =
                deltaCliRuntime.resolveReferencedEntity(anyConnectProfile.getGroupPolicy(), isForDeploying);

        anyConnectProfileObjects.authenticationIdentitySource =
                deltaCliRuntime.resolveReferencedEntity(anyConnectProfile.getAuthenticationIdentitySource(), isForDeploying);
        anyConnectProfileObjects.fallbackLocalIdentitySource =
                deltaCliRuntime.resolveReferencedEntity(anyConnectProfile.getFallbackLocalIdentitySource(), isForDeploying);

        anyConnectProfileObjects.serverCertificate =
                deltaCliRuntime.resolveReferencedEntity(anyConnectProfile.getServerCertificate(), isForDeploying);
        anyConnectProfileObjects.outsideInterface =
                deltaCliRuntime.resolveReferencedEntity(anyConnectProfile.getOutsideInterface(), isForDeploying);
        anyConnectProfileObjects.ipv4LocalAddressPool =
                deltaCliRuntime.resolveReferencedEntity(anyConnectProfile.getIpv4LocalAddressPool(), isForDeploying);
        anyConnectProfileObjects.ipv6LocalAddressPool =
                deltaCliRuntime.resolveReferencedEntity(anyConnectProfile.getIpv6LocalAddressPool(), isForDeploying);

        // Each collection is checked for null before iterating, and each element is resolved and
        // appended in the profile's iteration order.
        if (anyConnectProfile.getInsideInterfaces() != null) {
            for (InterfaceBase intf : anyConnectProfile.getInsideInterfaces()) {
                anyConnectProfileObjects.insideInterfaces.add(deltaCliRuntime.resolveReferencedEntity(intf, isForDeploying));
            }
        }

        // The profile returns inside networks as a sorted set, so copying them into this list
        // keeps that sorted order.
        if (anyConnectProfile.getInsideNetworks()!= null) {
            for (NetworkObjectBase nw : anyConnectProfile.getInsideNetworks()) {
                anyConnectProfileObjects.insideNetworks.add(deltaCliRuntime.resolveReferencedEntity(nw, isForDeploying));
            }
        }
        // Client CA certificates are resolved one by one like the other collections; a null
        // collection leaves caCertificates empty.
        if (anyConnectProfile.getClientCACertificates() != null) {
            for (ExternalCACertificate caCert : anyConnectProfile.getClientCACertificates()) {
				anyConnectProfileObjects.caCertificates
						.add(deltaCliRuntime.resolveReferencedEntity(caCert, isForDeploying));

			}
        }
        
        return anyConnectProfileObjects;
    }

    public boolean isForDeploying() {
        return forDeploying;
    }

    public AnyConnectProfile getProfile() {
        return profile;
    }

    public AnyConnectGroupPolicy getGroupPolicy() {
        return groupPolicy;
    }

    public IdentitySourceBase getAuthenticationIdentitySource() {
        return authenticationIdentitySource;
    }

    public LocalIdentitySource getFallbackLocalIdentitySource() {
        return fallbackLocalIdentitySource;
    }

    public InternalCertificate getServerCertificate() {
        return serverCertificate;
    }

    /**
     * The getters hand back the internal lists themselves, so a caller that changes a returned
     * list changes this holder too.
     */
    public List<ExternalCACertificate> getCaCertificates() {
        return caCertificates;
    }

    public InterfaceBase getOutsideInterface() {
        return outsideInterface;
    }

    public NetworkObject getIpv4LocalAddressPool() {
        return ipv4LocalAddressPool;
    }

    public NetworkObject getIpv6LocalAddressPool() {
        return ipv6LocalAddressPool;
    }

    public List<InterfaceBase> getInsideInterfaces() {
        return insideInterfaces;
    }

    public List<NetworkObjectBase> getInsideNetworks() {
        return insideNetworks;
    }
}
