/*
 * Rejects certain redistributed protocols in BGP's IPv4 address family when the BGP process
 * belongs to a virtual router whose UUID differs from a fixed literal. validate resolves the
 * parent virtual router from the BGP process's UUID and VRF id and hands it to
 * validateRedistributeProtocols. That method picks out the redistribution entries of three
 * excluded types, RIP, EIGRP and ISIS, and adds one violation for each matching entry.
 */
package com.cisco.ngfw.onbox.backend.validators.redistribute;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.VRFValidationUtils;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeEIGRP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeISIS;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeRIP;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class RedistributeBGPVirtualRouterValidator extends NestedEntityValidator<BGP> {
    private static final Logger LOGGER = Logger.getLogger( RedistributeBGPVirtualRouterValidator.class );
    /**
     * Removed from the simple class names below to form the protocol label used in log lines and
     * messages.
     */
    private static final String REDISTRIBUTE_TYPE_PREFIX = "Redistribute";
    private static final String BLANK = "";

    /**
     * This function validates the redistribute protocols of Virtual Router Type: User Defined.
     * <p>Validations:</p>
     * <p>Redistribution support only for default virtual router</p>
     * <p>Virtual Router Id for the default type:</p><code>42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6</code>
     * @param violations
     * @param tracer
     * @param virtualRouter
     */
    private void validateRedistributeProtocols( List<MessageData> violations, Tracer<BGP> tracer, VirtualRouter virtualRouter ) {
        // Only the IPv4 address family's redistribution list is inspected here.
        Tracer<AFIPv4> addressFamilyIPv4Tracer = tracer.get( BGP::getAddressFamilyIPv4 );
        TracerList<RedistributeProtocol> redistributeProtocolTracers = addressFamilyIPv4Tracer.getList( AFIPv4::getRedistributeProtocols );
        // Only these three redistribution types are rejected; an entry of any other
        // RedistributeProtocol subtype passes without a violation.
        List<Class<? extends RedistributeProtocol>> excludedProtocolTypes = Arrays.asList( RedistributeRIP.class, RedistributeEIGRP.class, RedistributeISIS.class );
        // The check runs only when the list is non-empty and the router's UUID differs from the
        // fixed literal; for the router with that UUID nothing is reported.
        if( !redistributeProtocolTracers.isEmpty() && !( virtualRouter.getUuid().equals( "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6" ) )) {
            excludedProtocolTypes.forEach( redistributeProtocolType -> {
                // filterList keeps the entries that are instances of the current type, so
                // violations come out grouped by type in the order of excludedProtocolTypes.
                List<Tracer<RedistributeProtocol>> redistributeProtocols = redistributeProtocolTracers.filterList( redistributeProtocolType::isInstance );
                redistributeProtocols.forEach( redistributeProtocolTracer -> {
                    // getSimpleName gives, for example, RedistributeRIP; removing the prefix
                    // leaves RIP, which is logged and passed as the message argument.
                    String redistributionType = redistributeProtocolType.getSimpleName().replace( REDISTRIBUTE_TYPE_PREFIX, BLANK );
                    LOGGER.error( "Redistribution for "+ redistributionType +" is not supported for user defined virtual router" );
                    // Each matching entry adds its own violation, attached to that entry's tracer
                    // under the BGP-specific message key.
                    addViolation( violations, "VAL.invalidBgpRedistribution", redistributeProtocolTracer, redistributionType );
                } );
            } );
        }
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> tracer, ValidationContext validationContext) {
        String entityuuid = tracer.getString( BGP::getUuid ).value();
        String vrfId = tracer.getString( RoutingProtocol::getVrfId ).value();
        // The resolved router is passed on, so the UUID comparison is made against the router that
        // owns this BGP process.
        VirtualRouter virtualRouter = VRFValidationUtils.getParentVirtualRouter( BGP.class, entityuuid, vrfId, validationContext );

        validateRedistributeProtocols( violations, tracer, virtualRouter );
    }
}
